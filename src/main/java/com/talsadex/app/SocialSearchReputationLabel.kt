/*
 * Shows a person's reputation text as a small, bold, padded label.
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

/**
 * Holds one search result and reads its reputation string on each composition, with no formatting
 * and no fallback for empty text.
 */
internal class SocialSearchReputationLabel(private val person: SocialSearchResult) {
    @Composable
    operator fun invoke() {
        Text(
            text = person.reputation,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color(0xFF245CCB),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
