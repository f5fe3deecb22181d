/*
 * Empty-state item for care arrangements that passes its fixed message to SocEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NoActiveCareEmpty: @Composable LazyItemScope.() -> Unit = {
    SocEmpty("No active care arrangement.")
}
