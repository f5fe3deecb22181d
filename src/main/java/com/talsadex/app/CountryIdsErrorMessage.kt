/*
 * Draws the given message as 12sp text in the theme's error colour, padded 14dp on every side;
 * CountryIdsErrorCard places it inside its surface.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CountryIdsErrorMessage(
    private val message: String,
) {
    @Composable
    fun Content() {
        Text(
            text = message,
            modifier = Modifier.padding(14.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
    }
}
