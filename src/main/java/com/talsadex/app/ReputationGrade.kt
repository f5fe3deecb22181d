/*
 * Composable that shows a credit reputation's grade string as bold white 19sp text with padding.
 * It is private, so only code in this file can call it.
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
private fun ReputationGrade(reputation: CreditReputation) {
    Text(
        reputation.grade,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = Color.White,
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold
    )
}
