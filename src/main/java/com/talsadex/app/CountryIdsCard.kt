/*
 * Wraps the country ID summary in a full-width white card with 16dp rounded corners and a 1dp grey
 * border. The three MutableState holders pass unchanged to CountryIdsCardContent, so the caller's
 * updates and the showAdd flag the content sets stay shared with the caller.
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

internal class CountryIdsCard(
    private val countryName: String,
    private val catalog: MutableState<CountryIdCatalog?>,
    private val loading: MutableState<Boolean>,
    private val showAdd: MutableState<Boolean>,
) {
    /**
     * An extension on LazyItemScope, so it can only be called from inside a lazy list item; the
     * body never uses the scope itself.
     */
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
        ) {
            CountryIdsCardContent(
                countryName = countryName,
                catalog = catalog,
                loading = loading,
                showAdd = showAdd,
            ).Content()
        }
    }
}
