/*
 * Renders a small bold grey heading in a lazy list item that reads ADD CHILD when scope is exactly
 * "CHILD" and ADD GRANDCHILD for any other scope value.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AddChildLabel(scope: String) {
                    // The check is exact and case-sensitive, so "child" or an empty scope still
                    // shows ADD GRANDCHILD.
                    Text(
                        text = if (scope == "CHILD") "ADD CHILD" else "ADD GRANDCHILD",
                        color = Color(0xFF667085),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp),
                    )
}
