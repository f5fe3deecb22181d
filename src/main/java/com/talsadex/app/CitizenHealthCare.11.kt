package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val healthInk = Color(0xFF101828)

/**
 * Full-width muted card shown when a section has nothing to list.
 */
@Composable
private fun HealthEmpty(text: String) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color(0xFFF8FAFC)) {
    Text(text, Modifier.padding(15.dp), color = healthMuted, fontSize = 12.sp)
}
@Composable
private fun HealthPill(value: String) = Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFF2F4F7)) {
    // Underscores become spaces, so a value such as "WAITING_LIST" shows as "WAITING LIST"; letter
    // case is left unchanged.
    Text(value.replace("_", " "), Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = healthInk, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
}
/**
 * The number is drawn above its label; the modifier goes to the card so callers can set its width
 * or weight.
 */
@Composable
private fun HealthStat(label: String, value: Int, modifier: Modifier = Modifier) = Surface(modifier, RoundedCornerShape(13.dp), Color(0xFFF7F9FC)) {
    Column(Modifier.padding(12.dp)) { Text(value.toString(), color = healthInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(label, color = healthMuted, fontSize = 9.sp) }
}
