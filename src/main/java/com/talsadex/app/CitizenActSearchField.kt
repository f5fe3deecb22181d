/*
 * Binds a single-line, full-width, rounded search box to the shared search state, so every
 * keystroke is written straight into that state and the field redraws with the new text.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

private class CitizenActSearchField(
    private val search: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val s = search.value
        val modifier = Modifier.fillMaxWidth()
        val shape = RoundedCornerShape(16.dp)
        // remember keeps one change callback across recompositions, and it captures the search
        // holder from the first composition, so a different holder passed later would not be
        // written.
        val onChange: (String) -> Unit = remember { { v -> search.value = v } }
        OutlinedTextField(
            value = s,
            onValueChange = onChange,
            modifier = modifier,
            label = { Text("Search") },
            singleLine = true,
            shape = shape
        )
    }
}
