/*
 * Loads the law provisions once, then shows them on two tabs, one for the constitution and one for
 * Acts, narrowed by a search box, with one expandable card per provision. The fetch sets either
 * the provisions or an error and then the loaded flag. The filtered list is derived from the
 * provisions, the query and the tab's category. Tapping a card changes the single open id, which
 * decides which card shows its body.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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

@Composable
fun CitizenLawContent() {
    var provisions by remember { mutableStateOf<List<CitizenLawProvision>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableIntStateOf(0) }
    // Holds the id of the one expanded card, so at most one body shows at a time; tapping another
    // card replaces it.
    var openId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // runCatching turns any thrown exception into the error text, using a fallback when it has
        // no message, and the provisions stay empty.
        runCatching { CitizenStateApi.law() }.onSuccess { provisions = it }.onFailure { error = it.message ?: "Couldn't load the law." }
        // Set after either outcome, so the progress bar stops even when the load fails.
        loaded = true
    }

    // Tab 0 maps to "CONSTITUTION" and any other index to "ACT"; provisions with any other type
    // never appear.
    val category = if (tab == 0) "CONSTITUTION" else "ACT"
    // Recomputed only when the list, query or category changes. A blank query keeps the whole
    // category. Otherwise the query is matched case-insensitively against citation, title and body
    // joined by spaces, so a query can span fields: "5 Freedom" matches citation "Art 5" with
    // title "Freedom of Speech".
    val filtered = remember(provisions, query, category) {
        provisions.filter { p ->
            p.type == category && (query.isBlank() ||
                "${p.citation} ${p.title} ${p.body}".contains(query, ignoreCase = true))
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TabRow(selectedTabIndex = tab, containerColor = Color.White) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("The Constitution") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Acts of Parliament") })
        }
        TalsadexTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = {
            Text(if (tab == 0) "Find a constitutional right" else "Find a statute")
        }, singleLine = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Shown until the load finishes, whether it succeeds or fails.
        if (!loaded) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        filtered.forEach { p ->
            val expanded = openId == p.id
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { openId = if (expanded) null else p.id },
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFF7F8FA),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("${p.citation} · ${p.title}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(p.release, color = Color(0xFF667085), fontSize = 10.sp)
                    if (expanded) {
                        Spacer(Modifier.height(8.dp))
                        Text(p.body, color = Color(0xFF344054), fontSize = 12.sp, lineHeight = 18.sp)
                        // Any contentScope other than "FULL_TEXT" adds the scope note under the
                        // body.
                        if (p.contentScope != "FULL_TEXT") {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Published scope: synchronized statutory register entry.",
                                color = Color(0xFF667085),
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
        // Waits for a successful load, so this message never appears during loading.
        if (loaded && error == null && filtered.isEmpty()) {
            // Also shown after a successful load when the chosen tab has no provisions at all.
            Text(
                "No matching ${if (tab == 0) "constitutional provisions" else "Acts"}.",
                color = Color(0xFF667085),
                fontSize = 12.sp,
            )
        }
    }
}
