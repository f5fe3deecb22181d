/*
 * Shows a small grey placeholder line when no candidates are listed, with wording chosen from a
 * shared mode state, so the text follows any change to that mode.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FamilyPeopleTabEmptyMessage(private val modeDelegate: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Only the exact value ADOPTIVE selects the adoptive wording; any other mode, including an
        // empty one, gets the sponsorship text.
        val message = if (modeDelegate.value == "ADOPTIVE") {
            "No State-authorized adoptive candidates are available right now."
        } else {
            "No State-authorized sponsorship candidates are available right now."
        }
        Text(
            message,
            modifier = Modifier.padding(16.dp),
            color = Color(0xFF667085),
            fontSize = 12.sp
        )
    }
}
