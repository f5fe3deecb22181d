/*
 * Shows an error message as a full-width lazy list item on a pale red surface with 14dp rounded
 * corners and no border; the text and its styling come from CountryIdsErrorMessage.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CountryIdsErrorCard(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFFFF4F2),
        ) {
            CountryIdsErrorMessage(message = message).Content()
        }
    }
}
