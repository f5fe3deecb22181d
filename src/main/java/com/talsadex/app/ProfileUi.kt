/*
 * Compose icons that mark a profile's identity. ProfileIdentityBadge picks an icon and tint from
 * the badge type, and DeceasedCandleBadge draws a candle emoji inside an orange circle; both take
 * a caller modifier for size and placement.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ProfileIdentityBadge(
    badge: ProfileBadgeState,
    modifier: Modifier = Modifier,
) {
    // Uppercasing makes "verified" match "VERIFIED"; any unknown or empty type falls through to
    // the grey cancel icon.
    val (icon, color) = when (badge.type.uppercase()) {
        "VERIFIED" -> Icons.Default.Verified to Color(0xFF1266E9)
        "GOVERNMENT" -> Icons.Default.AccountBalance to Color(0xFF8B5E3C)
        "PUBLIC_FIGURE" -> Icons.Default.Star to Color(0xFFC99700)
        else -> Icons.Default.Cancel to Color(0xFF98A2B3)
    }
    // The badge label becomes the accessibility description that screen readers announce.
    Icon(
        imageVector = icon,
        contentDescription = badge.label,
        tint = color,
        modifier = modifier,
    )
}

/**
 * Round candle badge for deceased accounts.
 */
@Composable
fun DeceasedCandleBadge(
    modifier: Modifier = Modifier,
) {
    // The candle emoji looks like a candle but isn't a tintable vector icon.
    Surface(
        modifier = modifier,
        shape = androidx.compose.foundation.shape.CircleShape,
        color = Color(0xFFF79009),
    ) {
        // The Box centres the emoji, and its 2dp padding keeps the glyph off the circle's edge.
        androidx.compose.foundation.layout.Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(2.dp),
        ) {
            // The emoji stays at 14sp whatever size the modifier gives the circle.
            Text(
                text = "🕯",
                fontSize = androidx.compose.ui.unit.TextUnit(14f, androidx.compose.ui.unit.TextUnitType.Sp),
            )
        }
    }
}
