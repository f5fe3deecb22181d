/*
 * Renders one entry of a country's wallet ID list as a white rounded card with a light grey
 * border. The card's contents come from CountryIdsSurfaceContent, which gets the entry and every
 * shared screen state. Item takes a LazyItemScope and an index so it can act as a lazy list item
 * builder.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private class CountryIdsItemContent(
    private val items: List<CitizenWalletId>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val catalog: MutableState<CountryIdCatalog?>,
    private val countryCode: String,
    private val busyId: MutableState<String?>,
    private val wallet: MutableState<List<CitizenWalletId>>,
) {
    @Composable
    fun Item(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val id = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
        ) {
            // This passes on the same MutableState objects held here, so any change made inside
            // the card is seen by every row built from them.
            CountryIdsSurfaceContent(
                id,
                scope,
                error,
                loading,
                catalog,
                countryCode,
                busyId,
                wallet,
            )
        }
    }
}
