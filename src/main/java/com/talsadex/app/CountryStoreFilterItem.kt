/*
 * Renders a lazy list item holding a country picker, a store picker, a search field and a search
 * button, all reading and writing state holders supplied by the caller. Each picker is an outlined
 * button that opens its dropdown by setting its menu flag, and the dropdown clears that flag when
 * dismissed. Typed text stays only in the search holder until the button copies it, trimmed, into
 * the submitted holder and resets the page to 1.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Because it implements the composable item-content function type, an instance can be passed
 * directly as a lazy list item's content; the caller owns every state holder and shares it with
 * other readers.
 */
internal class CountryStoreFilterItem(
    private val countryMenu: MutableState<Boolean>,
    private val countries: MutableState<List<JSONObject>>,
    private val country: MutableState<String>,
    private val page: MutableIntState,
    private val storeMenu: MutableState<Boolean>,
    private val stores: MutableState<List<JSONObject>>,
    private val store: MutableState<String>,
    private val search: MutableState<String>,
    private val submitted: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { countryMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                countryButtonContent(countries, country)
            }
            DropdownMenu(expanded = countryMenu.value, onDismissRequest = { countryMenu.value = false }) {
                countryMenuItems(countries, country, countryMenu, page)
            }
        }
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { storeMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                storeButtonContent(stores, store)
            }
            DropdownMenu(expanded = storeMenu.value, onDismissRequest = { storeMenu.value = false }) {
                storeMenuItems(store, storeMenu, page, stores)
            }
        }
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { searchLabel() },
            singleLine = true,
        )
        // For example, typing "  shoes " and pressing gives submitted "shoes" and page 1, while
        // editing the field alone changes neither.
        Button(
            onClick = {
                submitted.value = search.value.trim()
                page.intValue = 1
            },
            modifier = Modifier.fillMaxWidth(),
        ) { searchButtonLabel() }
    }
}
