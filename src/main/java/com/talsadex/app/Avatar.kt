/*
 * Draws a light grey circle of the given size with the initials centred in dark bold text, and the
 * text size follows the circle's size.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** A round badge with a person's initials, for people shown without a photo. */
@Composable
internal fun Avatar(initials: String, size: Dp) {
    Box(Modifier.size(size).background(Color(0xFFE4E7EC), CircleShape), contentAlignment = Alignment.Center) {
        // The font size is 36% of the diameter, so a 40 dp avatar gets 14.4 sp initials.
        Text(initials, color = Color(0xFF344054), fontWeight = FontWeight.Bold, fontSize = (size.value * 0.36f).sp)
    }
}
