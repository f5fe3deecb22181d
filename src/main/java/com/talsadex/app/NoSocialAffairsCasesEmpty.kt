/*
 * Empty-state item for the case list that passes its fixed message to SocEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NoSocialAffairsCasesEmpty: @Composable LazyItemScope.() -> Unit = {
    SocEmpty("No Social Affairs cases.")
}
