package com.talsadex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The accents and shapes of the milestone detail's sections. */
object JourneyTheme {
    val Info = Color(0xFF1266E9)
    val Success = Color(0xFF12B76A)
    val Danger = Color(0xFFD92D20)
    val ButtonShape = RoundedCornerShape(14.dp)
}
