/*
 * Shows one fixed message in a set green at 12sp, as an entry of a lazy list.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class CitizenManageAssetsNoteItem(private val msg: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(msg, color = Color(0xFF11764B), fontSize = 12.sp)
    }
}
