/*
 * Builds a one-line summary from a person's age, occupation and city, and draws a 50dp circular
 * avatar that shows a remote photo or falls back to initials. The two private helpers are
 * independent and share no state.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Ages of zero or below are dropped, and the other parts are trimmed, so blank parts never appear;
 * for example, (30, " nurse ", "") gives "30yo nurse".
 */
internal fun personMeta(age: Int, occupation: String, city: String): String {
    val ageText = if (age > 0) "${age}yo" else ""
    val occupationText = occupation.trim()
    val cityText = city.trim()
    return when {
        ageText.isNotBlank() && occupationText.isNotBlank() && cityText.isNotBlank() -> "$ageText $occupationText in $cityText"
        ageText.isNotBlank() && occupationText.isNotBlank() -> "$ageText $occupationText"
        occupationText.isNotBlank() && cityText.isNotBlank() -> "$occupationText in $cityText"
        ageText.isNotBlank() && cityText.isNotBlank() -> "$ageText in $cityText"
        else -> listOf(ageText, occupationText, cityText).filter { it.isNotBlank() }.joinToString(" · ")
    }
}

// Shows the photo when a URL is given, otherwise up to two initials of the name ("?" if none).
@Composable
internal fun RelationshipAvatar(name: String, photoUrl: String) {
    // Only the first two space-separated words count, so "Mary Ann Lee" gives "MA".
    val initials = name.trim()
        .split(" ")
        .take(2)
        .mapNotNull { part -> part.firstOrNull()?.toString() }
        .joinToString("")
        .uppercase()
        .ifBlank { "?" }

    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(CircleShape)
            .background(Color(0xFFE9EEF7)),
        contentAlignment = Alignment.Center,
    ) {
        if (photoUrl.isNotBlank()) {
            // The crop fills the clipped circle, and the light background shows while the photo
            // loads.
            AsyncImage(
                model = photoUrl,
                contentDescription = "$name profile photo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(initials, color = Color(0xFF344054), fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    }
}
