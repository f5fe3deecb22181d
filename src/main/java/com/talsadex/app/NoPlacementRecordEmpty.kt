/*
 * Empty-state item for placements that passes its fixed message to SocEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NoPlacementRecordEmpty: @Composable LazyItemScope.() -> Unit = {
    SocEmpty("No placement record.")
}
