package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One person of the Around list; a real (non-demo) person opens their profile on tap. */
@Composable
internal fun AroundPersonRow(person: HomeAroundPerson, onOpenProfile: (String, String) -> Unit) {
    ListItem(
        headlineContent = { Text(person.name, fontWeight = FontWeight.SemiBold) },
        modifier = if (person.isDemo) Modifier else Modifier.clickable { onOpenProfile(person.username, person.name) },
        overlineContent = { Text(if (person.isDemo) "Demo person" else aroundTypeLabel("PEOPLE"), fontSize = 11.sp) },
        // The place label when shared, else the city; the approximate precision follows when known.
        supportingContent = {
            val place = person.label.ifBlank { person.city }
            val precision = person.precisionM?.let { " · ±${it.toInt()} m" }.orEmpty()
            Text(place + precision, fontSize = 12.sp, color = Color(0xFF667085))
        },
        leadingContent = { AroundDisc(if (person.isDemo) "D" else aroundInitials(person.name), Color(0xFF212730)) },
    )
    HorizontalDivider(color = Color(0xFFEAECF0))
}

@Composable
internal fun AroundItemHeadline(item: HomeAroundItem) {
    Text(item.title, fontWeight = FontWeight.SemiBold)
}

/** The item's type, with its priority when it is not the usual NORMAL. */
@Composable
internal fun AroundItemOverline(item: HomeAroundItem) {
    val priority = if (item.priority.isBlank() || item.priority == "NORMAL") "" else " · ${item.priority.lowercase()}"
    Text(aroundTypeLabel(item.type) + priority, fontSize = 11.sp)
}

/** Summary, then the place label and the start time when the item has them. */
@Composable
internal fun AroundItemSupporting(item: HomeAroundItem) {
    val details = listOf(item.summary, item.locationLabel, item.startsAt).filter(String::isNotBlank).joinToString(" · ")
    Text(if (item.isDemo) "Demo preview · $details" else details, fontSize = 12.sp, color = Color(0xFF667085))
}

@Composable
internal fun AroundItemLeading(item: HomeAroundItem) {
    AroundDisc(aroundTypeGlyph(item.type), if (item.type == "ALERT") Color(0xFFB42318) else Color(0xFF175CD3))
}

@Composable
private fun AroundDisc(label: String, color: Color) {
    Box(Modifier.size(40.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(label, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}
