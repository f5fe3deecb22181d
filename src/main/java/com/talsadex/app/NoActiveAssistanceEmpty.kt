/*
 * Empty-state item for assistance that passes its fixed message to SocEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NoActiveAssistanceEmpty: @Composable LazyItemScope.() -> Unit = {
    SocEmpty("No active assistance record.")
}
