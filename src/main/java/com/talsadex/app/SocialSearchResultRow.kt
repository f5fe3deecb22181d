/*
 * Renders one social search hit as a tappable row: a circular photo or initials avatar, the name
 * with a candle or identity badge, a one-line summary, an optional reputation chip and a chevron,
 * then an inset divider. Tapping the row sends username and name to onOpenProfile, while tapping
 * the chip sends the whole item to onOpenReputation. Both deceased checks compare accountState
 * with "DECEASED", ignoring case.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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

@Composable
internal fun SocialSearchResultRow(
    item: SocialSearchResult,
    onOpenProfile: (String, String) -> Unit,
    onOpenReputation: (SocialSearchResult) -> Unit
) {
    // Takes the first character of each space-separated word, keeps at most two and uppercases
    // them. For "ada  lovelace king" the double space yields an empty word that firstOrNull drops,
    // so the result is "AL". A blank name gives "".
    val initials = item.name.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenProfile(item.username, item.name) }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (item.photoUrl.isNotBlank()) {
            AsyncImage(
                model = item.photoUrl,
                contentDescription = item.name,
                modifier = Modifier.size(48.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Avatar(initials, 48.dp)
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the leftover width, which pushes the chip and
        // chevron to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Color(0xFF101828))
                Spacer(Modifier.width(5.dp))
                if (item.accountState.equals("DECEASED", ignoreCase = true)) {
                    DeceasedCandleBadge(Modifier.size(17.dp))
                } else {
                    ProfileIdentityBadge(item.badge, Modifier.size(16.dp))
                }
            }
            // A private account shows only "Private account". Otherwise the non-null parts are
            // joined with spaces: age 30, occupation "Nurse" and city "Oslo" give "30yo Nurse in
            // Oslo". A negative age is dropped, and a deceased account shows "from" its origin
            // country instead of the city.
            val meta = if (item.privateAccount) "Private account" else listOfNotNull(
                item.age?.takeIf { it >= 0 }?.let { "${it}yo" },
                item.occupation.trim().takeIf { it.isNotBlank() },
                if (item.accountState.equals("DECEASED", ignoreCase = true)) {
                    item.originCountry.trim().takeIf { it.isNotBlank() }?.let { "from $it" }
                } else {
                    item.city.trim().takeIf { it.isNotBlank() }?.let { "in $it" }
                }
            ).joinToString(" ")
            // When every part is missing, meta is "" and no second line is drawn.
            if (meta.isNotBlank()) {
                Text(meta, fontSize = 12.sp, color = Color(0xFF667085), maxLines = 1)
            }
        }
        if (item.reputation.isNotBlank() && !item.reputation.equals("N/A", ignoreCase = true)) {
            Surface(
                modifier = Modifier.clickable { onOpenReputation(item) },
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF1F2F4)
            ) {
                // The trailing () invokes the composable lambda that SocialSearchReputationLabel
                // returns.
                SocialSearchReputationLabel(item)()
            }
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color(0xFF98A2B3))
    }
    // The 76dp start inset is 16 row padding plus the 48 avatar plus the 12 spacer, so the divider
    // lines up with the text column.
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = Color(0xFFF2F4F7))
}
