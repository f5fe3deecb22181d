/*
 * Renders the business search result at a given index, followed by an inset divider.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Clicking a row reports the business id and name, in that order, to onOpenBusiness.
 */
internal class SocialSearchBusinessItem(
    private val items: List<BusinessSearchResult>,
    private val onOpenBusiness: (String, String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val business = items[index]
        BusinessSearchRow(business, { onOpenBusiness(business.businessId, business.name) })
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = Color(0xFFF2F4F7),
        )
    }
}
