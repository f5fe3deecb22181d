/*
 * Searches people and businesses with one term and lists both in one lazy column, people first.
 * search() skips blank terms and overlapping runs, queries both on the IO dispatcher, and replaces
 * both lists and sets searched only on success. A person's reputation chip sets reputationOf,
 * which replaces the screen with ReputationCreditScreen until the back button clears it.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Search of people and businesses with one term. A person opens their profile, a business its
 * page, and a person's reputation chip their reputation credit.
 */
@Composable
fun SocialSearchScreen(
    onOpenProfile: (String, String) -> Unit,
    onOpenBusiness: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var term by remember { mutableStateOf("") }
    var people by remember { mutableStateOf(emptyList<SocialSearchResult>()) }
    var businesses by remember { mutableStateOf(emptyList<BusinessSearchResult>()) }
    var searched by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reputationOf by remember { mutableStateOf<String?>(null) }

    // All state is remembered above this return, so the term and results are still there when "←
    // Search" clears reputationOf.
    reputationOf?.let { username ->
        Column(Modifier.fillMaxSize()) {
            TextButton({ reputationOf = null }) { Text("← Search") }
            ReputationCreditScreen(username)
        }
        return
    }

    // The error is cleared at the start, and the old results stay visible while a search runs and
    // after it fails.
    fun search() {
        if (term.isBlank() || busy) return
        busy = true
        error = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { searchSocialAndBusiness(term) } }
                .onSuccess { (found, firms) -> people = found; businesses = firms; searched = true }
                .onFailure { error = it.message ?: "Search failed" }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The keyboard Search action calls search() even when the button is disabled, so the
            // guard inside search() is what stops blank or overlapping searches from it.
            OutlinedTextField(
                term, { term = it }, Modifier.weight(1f),
                placeholder = { Text("Search people and businesses") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            TextButton(::search, enabled = term.isNotBlank() && !busy) { Text("Search") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Shows only after a successful search finds nothing in either list; before the first
            // search the list is empty without a message.
            if (searched && people.isEmpty() && businesses.isEmpty()) item {
                Text("No people or businesses found.", Modifier.padding(16.dp), color = Color(0xFF667085))
            }
            if (people.isNotEmpty()) item { SearchSection("People") }
            // The "P-" and "B-" prefixes keep a username from clashing with a business id among
            // the column's item keys.
            items(people, key = { "P-${it.username}" }) { person ->
                SocialSearchResultRow(person, onOpenProfile) { reputationOf = it.username }
            }
            if (businesses.isNotEmpty()) item { SearchSection("Businesses") }
            // Business rows are built by index, and each key reads the business at that same
            // index.
            items(businesses.size, key = { "B-${businesses[it].businessId}" }) { index ->
                with(SocialSearchBusinessItem(businesses, onOpenBusiness)) { invoke(index) }
            }
        }
    }
}

@Composable
private fun SearchSection(title: String) {
    // Section title placed above the people and business groups.
    Text(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp), fontWeight = FontWeight.SemiBold, color = Color(0xFF344054))
}
