/*
 * Renders a full-width "School enrollment" button inside a lazy list item. Tapping it passes a
 * fixed Entry to the open callback. The Entry holds a title, a description, the School icon and a
 * code string.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier

internal class EnrollButton(
        private val open: (Entry) -> Unit,
    ) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
        ) {
            // remember is keyed on open, so the click lambda survives recomposition and is rebuilt
            // only when a different open callback arrives.
            val onClick = remember(open) {
                {
                    open(
                        Entry(
                            "School enrollment",
                            "Apply for admission or a school transfer",
                            Icons.Default.School,
                            "SVC-031"
                        )
                    )
                }
            }
            Button(
                onClick,
                Modifier.fillMaxWidth()
            ) {
                Text("School enrollment")
            }
    }
}
