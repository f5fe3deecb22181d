/*
 * Draws the icon and label of a row-based button. Both come from the shared adding flag, so the
 * button reads as an add action when the flag is false and as a cancel action when it is true.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CitizenLocationCheckinTextButtonContent(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no content description, so the text beside it carries the meaning.
        Icon(
            imageVector = if (adding.value) Icons.Default.Close else Icons.Default.AddBusiness,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // Fixed 6 dp gap between the 16 dp icon and its label.
        Spacer(Modifier.width(6.dp))
        Text(if (adding.value) "Cancel" else "Add missing business")
    }
}
