/*
 * Shows a small white spinner while busy is true; otherwise shows "Start service" until
 * createdCase holds a non-null value, then "Case created".
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.CitizenServiceDetailButtonContent(busy: MutableState<Boolean>, createdCase: MutableState<String?>) {
    if (busy.value) {
        // The fixed 18dp size and 2dp stroke keep the spinner small inside the row.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(if (createdCase.value == null) "Start service" else "Case created")
    }
}
