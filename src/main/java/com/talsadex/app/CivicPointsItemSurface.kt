/*
 * Shows one civic points entry as a full-width white list card with rounded corners and a thin
 * grey border, filled by the content lambda from CivicPointsSurfaceContent.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CivicPointsItemSurface(private val civicPointsData: CitizenCivicPointsData) {

    @Composable
    fun LazyItemScope.Content() {
        // The 14dp horizontal padding insets the card from the list edges, and each recomposition
        // builds a fresh content lambda from civicPointsData.
        Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp), shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC)), content = CivicPointsSurfaceContent(civicPointsData))
    }
}
