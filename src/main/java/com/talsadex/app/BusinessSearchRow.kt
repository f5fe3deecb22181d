/*
 * Lays out one business search result as a single tappable row: an initials tile, the name with a
 * verified mark, an industry and address line, the operating status, an optional reputation grade
 * badge and a trailing arrow. The row keeps no state and reads everything from business on each
 * composition. Opening the result is left to the caller's onOpen callback.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No field of business is checked for null here. Blank industry and address parts are dropped, and
 * every other value is shown as given.
 */
@Composable
fun BusinessSearchRow(business: BusinessSearchResult, onOpen: () -> Unit) {
    // Modifier order matters here. The white background is drawn first, and clickable comes before
    // padding, so the touch area covers the whole row including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // First letters of up to two words of the name
        val initials = business.name.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase()
        // The whole row and each tappable child all invoke the same onOpen.
        Surface(
            onClick = onOpen,
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF111827),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // "Acme Trading" gives "AT". Empty parts from repeated spaces give no letter and
                // are skipped. A blank name yields no letters, so the tile is drawn empty.
                Text(initials.take(2), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the tile, badge and arrow, so
        // a long name or address is squeezed instead of them.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Zero content padding stops the button's default padding from pushing the name
                // away from the tile and the verified mark.
                TextButton(onClick = onOpen, contentPadding = PaddingValues(0.dp)) {
                    Text(business.name, color = Color(0xFF101828), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.width(5.dp))
                // The verified mark has no condition, so it is drawn for every result, and it has
                // no content description.
                Icon(Icons.Default.Verified, null, Modifier.size(15.dp), tint = Color(0xFF175CD3))
            }
            // maxLines = 1 keeps a long address from making the row taller. When both parts are
            // blank, the line is empty but still laid out.
            Text(
                listOf(business.industry, business.address).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color(0xFF667085),
                fontSize = 11.sp,
                maxLines = 1,
            )
            // For example, "ACTIVE" becomes "Active".
            Text("Business · ${business.operatingStatus.lowercase().replaceFirstChar { it.uppercase() }}", color = Color(0xFF98A2B3), fontSize = 10.sp)
        }
        // "N/A" means no grade, so no badge is drawn.
        if (business.reputationGrade != "N/A") {
            // Any grade other than the exact string "N/A" is shown as given, and that includes a
            // blank one.
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF1F2F4)) {
                Text(business.reputationGrade, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFF344054), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(4.dp))
        // The arrow is its own IconButton with the same onOpen, so it keeps the standard touch
        // target even though the icon is only 13 dp.
        IconButton(onClick = onOpen) { Icon(Icons.Default.ArrowForwardIos, null, tint = Color(0xFF64748B), modifier = Modifier.size(13.dp)) }
    }
}
