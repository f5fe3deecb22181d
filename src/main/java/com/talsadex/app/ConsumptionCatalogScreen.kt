/*
 * Shows a paged product catalogue read as JSON through ConsumptionCatalogApi.get, with pickers for
 * country and store and a search box. One effect loads the country list once. A second reloads the
 * stores whenever the country changes. A third fetches a 40-item page whenever the country, store,
 * committed query or page changes. Choosing a country, a store or a search resets the page to 1,
 * and typed text becomes the query only when Search is pressed.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

// The catalogue title's colour, a parchment brown.
private val Parchment = Color(0xFF8C6A3F)

@Composable
fun ConsumptionCatalogScreen() {
    var country by remember { mutableStateOf("PH") }
    var store by remember { mutableStateOf("") }
    // The text being typed lives in filter, while query holds the search actually sent, so typing
    // alone starts no request.
    var filter by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    var countries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var stores by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var results by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var storeMenuOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition; if no countries come
    // back, country becomes blank and the other two effects return early, so nothing else loads.
    LaunchedEffect(Unit) {
        runCatching { ConsumptionCatalogApi.get("catalog_countries") }
            .onSuccess { response ->
                countries = response.optJSONArray("countries").ccList()
                // Fall back to the first available country when the current one is not offered.
                if (country !in countries.map { it.cc("countryCode") }) {
                    // For example, if "PH" is not offered but the list is SG, MY, the country
                    // becomes "SG".
                    country = countries.firstOrNull()?.cc("countryCode") ?: ""
                }
            }
            .onFailure { error = it.message ?: "Unable to load countries" }
    }

    // A new country cancels the running fetch and starts another; the CancellationException is
    // rethrown so the cancellation propagates instead of being shown as an error message.
    LaunchedEffect(country) {
        if (country.isBlank()) return@LaunchedEffect
        // Clearing the store keeps a store chosen for the old country from being sent with the new
        // one.
        store = ""
        runCatching {
            ConsumptionCatalogApi.get("catalog_stores", mapOf("country" to country))
        }.onSuccess { response -> stores = response.optJSONArray("stores").ccList() }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Unable to load stores" }
    }

    // Any change in these keys cancels the request in flight and starts a new one; clearing error
    // first removes an older message once a new request begins.
    LaunchedEffect(country, store, query, page) {
        if (country.isBlank()) return@LaunchedEffect
        error = ""
        runCatching {
            ConsumptionCatalogApi.get(
                "catalog_products",
                mapOf(
                    "country" to country,
                    "store" to store,
                    "q" to query,
                    "page" to page.toString(),
                    "limit" to "40",
                ),
            )
        }.onSuccess { response ->
            results = response.optJSONArray("items").ccList()
            // optInt yields 0 when "total" is absent, which keeps Next disabled.
            total = response.optInt("total")
        }.onFailure {
            if (it is CancellationException) throw it
            error = it.message ?: "Unable to load products"
            // Results are emptied on failure so "No products" shows instead of the previous page's
            // items.
            results = emptyList()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("Consumption catalog", fontWeight = FontWeight.Medium, fontSize = 18.sp, color = Parchment)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    // Shows the chosen code, or "Country" while none is set.
                    OutlinedButton(onClick = { menuOpen = true }) { Text(country.ifBlank { "Country" }) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        countries.forEach { option ->
                            val code = option.cc("countryCode")
                            DropdownMenuItem(
                                text = { Text(code) },
                                onClick = {
                                    country = code
                                    page = 1
                                    menuOpen = false
                                },
                            )
                        }
                    }
                }
                Box {
                    OutlinedButton(onClick = { storeMenuOpen = true }) { Text(store.ifBlank { "All stores" }) }
                    DropdownMenu(expanded = storeMenuOpen, onDismissRequest = { storeMenuOpen = false }) {
                        // This entry sets a blank store, which is still sent as the "store"
                        // parameter, only empty.
                        DropdownMenuItem(
                            text = { Text("All stores") },
                            onClick = {
                                store = ""
                                page = 1
                                storeMenuOpen = false
                            },
                        )
                        stores.forEach { option ->
                            val name = option.cc("store")
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    store = name
                                    page = 1
                                    storeMenuOpen = false
                                },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    label = { Text("Search") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = {
                    query = filter
                    page = 1
                }) { Text("Search") }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item { Text("$total products \u00b7 page $page") }
        // This also shows before the first response arrives, because results starts empty.
        if (results.isEmpty()) item { Text("No products") }
        items(results) { item -> Text(item.cc("product_name")) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled on page 1, so page never drops below 1.
                OutlinedButton(onClick = { page -= 1 }, enabled = page > 1) { Text("Previous") }
                // The 40 must match the "limit" sent with the request; with a total of 85, page 2
                // checks 80 < 85 and stays enabled, while page 3 checks 120 < 85 and is disabled.
                OutlinedButton(onClick = { page += 1 }, enabled = page * 40 < total) { Text("Next") }
            }
        }
    }
}

/**
 * A missing array yields an empty list, and entries that are not objects are dropped; for example,
 * [{…}, 5, {…}] gives two objects.
 */
private fun JSONArray?.ccList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

// Blank values and the literal "null" are treated as missing.
internal fun JSONObject.cc(k: String): String =
    optString(k).takeIf { it.isNotBlank() && it != "null" } ?: ""
