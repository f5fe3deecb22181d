/*
 * Shows one fixed message in the theme's error colour at 12sp, as an entry of a lazy list.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The text is fixed when the item is built, so new text needs a new instance.
 */
class CitizenManageAssetsErrorItem(private val msg: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
