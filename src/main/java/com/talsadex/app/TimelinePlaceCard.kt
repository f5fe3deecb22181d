package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

/** One visited place (or journey) of the Timeline day: name, address and the times of the stay. */
@Composable
internal fun TimelinePlaceCard(visit: TimelineLocationVisit, onOpen: (TimelineLocationVisit) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onOpen(visit) },
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE3E7EE)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(visit.businessName.ifBlank { visit.name }, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            val details = listOf(visit.category, visit.address).filter(String::isNotBlank).joinToString(" · ")
            if (details.isNotBlank()) Text(details, fontSize = 12.sp, color = Color(0xFF667085))
            // An open stay has no check-out time yet.
            Text(
                "${visit.checkedInAt} → ${visit.checkedOutAt.ifBlank { "now" }}",
                fontSize = 11.sp,
                color = Color(0xFF344054),
            )
            if (visit.source.isNotBlank()) Text("Source · ${visit.source.lowercase()}", fontSize = 11.sp, color = Color(0xFF667085))
        }
    }
}
