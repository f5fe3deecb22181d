/*
 * Renders one row of the nearby-items list. It looks up the item by position and fills a Material
 * ListItem with a headline, overline, supporting text and leading slot, each drawn from that item.
 * A light divider closes the row.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

internal class AroundListItemContent(
    private val items: List<HomeAroundItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the lookup throws.
        val item = items[index]
        val context = LocalContext.current
        // Only real businesses with a known id open a profile on tap
        val canShowProfile = item.type == "BUSINESS" && !item.isDemo && item.businessId.isNotBlank()
        // The click lambda is remembered per context and item, so recompositions reuse it. It is
        // built even when the row is not clickable.
        val onCardClickAction = remember(context, item) { { aroundOpenBusiness(context, item.businessId) } }
        ListItem(
            headlineContent = { AroundItemHeadline(item) },
            modifier = if (canShowProfile) Modifier.clickable(onClick = onCardClickAction) else Modifier,
            overlineContent = { AroundItemOverline(item) },
            supportingContent = { AroundItemSupporting(item) },
            leadingContent = { AroundItemLeading(item) }
        )
        HorizontalDivider(color = Color(0xFFEAECF0))
    }
}
