/*
 * Empty-state item for social-service visits that passes its fixed message to SocEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NoScheduledVisitEmpty: @Composable LazyItemScope.() -> Unit = {
    SocEmpty("No scheduled social-service visit.")
}
