/*
 * Shows a small grey status line built from two shared integer holders, the listing total and the
 * current page; for example, total 42 and page 3 give "42 indexed store listings · Page 3".
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class TotalCountItem(
    private val total: MutableIntState,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("${total.intValue} indexed store listings · Page ${page.intValue}", color = Color.Gray, fontSize = 12.sp)
    }
}
