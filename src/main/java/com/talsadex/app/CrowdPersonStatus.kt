/*
 * Renders a person's status as a small bold label in sentence case.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CrowdPersonStatus(person: CrowdPerson) {
    // Lowercases the whole status, then uppercases only its first character, so "VERIFIED" shows
    // as "Verified"; an empty status stays empty.
    Text(
        text = person.status.lowercase().replaceFirstChar { it.uppercase() },
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color(0xFF9A6700),
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}
