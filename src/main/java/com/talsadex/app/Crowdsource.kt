/*
 * Builds a Compose screen where the user adds people, optionally with a first fact about each, and
 * browses them as cards with counts and expandable fact lists. CrowdsourceScreen keeps all form,
 * list and selection state in remembered variables. It loads the list from CrowdsourceApi when it
 * first enters composition and reloads it after each successful save. Network calls run in
 * coroutines from the composition's scope, and every success or error message goes out through
 * onAction as a string. CrowdInput, CrowdDivider and CrowdConfidenceChip build the form rows,
 * while CrowdPersonCard draws one person and expands when its id matches the screen's selectedId.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun CrowdsourceScreen(onAction: (String) -> Unit) {
    // The scope is tied to this composition, so loads and saves still running when the screen
    // leaves composition are cancelled with it.
    val scope = rememberCoroutineScope()
    var people by remember { mutableStateOf(emptyList<CrowdPerson>()) }
    var loading by remember { mutableStateOf(true) }
    var showForm by remember { mutableStateOf(false) }
    // At most one card is expanded at a time; null means every card is collapsed.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    // Both save buttons check this flag in their enabled condition, so neither can start a second
    // request while one is running.
    var saving by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var occupation by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var field by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    var relationship by remember { mutableStateOf("") }
    var sourceKind by remember { mutableStateOf("FIRSTHAND") }
    // runCatching keeps a failed call from skipping the last step, so loading is cleared on both
    // paths. On failure the previous list stays on screen and the error message, or a fallback
    // text, goes to onAction.
    fun refresh() {
        scope.launch { loading = true; runCatching { CrowdsourceApi.list() }.onSuccess { people = it }.onFailure { onAction(it.message ?: "Couldn't load Crowdsource") }; loading = false }
    }
    // The key is Unit, so the load runs once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { refresh() }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Crowdsource", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("Add people you know and contribute structured facts about them.", color = Color(0xFF667085), fontSize = 13.sp)
            }
            // Closing the form only hides it; the remembered field values stay and reappear when
            // it is opened again.
            FilledIconButton(onClick = { showForm = !showForm }) { Icon(if (showForm) Icons.Default.ExpandLess else Icons.Default.Add, if (showForm) "Close" else "Add person") }
        }
        Spacer(Modifier.height(12.dp))
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF3F6FB)) { Text("Every contribution is timestamped and attributed. Contradictions are flagged, never overwritten.", modifier = Modifier.padding(12.dp), fontSize = 12.sp) }
        if (showForm) {
            Spacer(Modifier.height(14.dp))
            Surface(shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE5E7EB))) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Add a person", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Known contacts land as VERIFIED imports.", color = Color(0xFF667085), fontSize = 12.sp)
                    CrowdInput("Name *", name, { name = it }, "")
                    CrowdDivider()
                    CrowdInput("Role / occupation", occupation, { occupation = it }, "")
                    CrowdDivider()
                    CrowdInput("City", city, { city = it }, "")
                    Text("Add a fact now", fontWeight = FontWeight.Bold)
                    CrowdInput("What do you know? *", field, { field = it }, "e.g. owes you money, works at…")
                    CrowdDivider()
                    CrowdInput("Details", value, { value = it }, "")
                    CrowdDivider()
                    CrowdInput("Relationship", relationship, { relationship = it }, "")
                    // Each pair holds the value sent to the API and the label shown. Because
                    // sourceKind is not reset after a save, the last choice carries over to the
                    // next entry.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("FIRSTHAND" to "First-hand", "SECONDHAND" to "Second-hand").forEach { option -> CrowdConfidenceChip(option.first, option.second, sourceKind) { sourceKind = it } } }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Creates the person without a fact and then reloads the list. The fact
                        // fields are cleared along with the others on success even though they are
                        // not sent. On failure the form keeps its input and the message passed on
                        // may be empty.
                        TextButton({ scope.launch { saving = true; runCatching { CrowdsourceApi.addPerson(name, occupation, city); CrowdsourceApi.list() }.onSuccess { list -> name = ""; occupation = ""; city = ""; field = ""; value = ""; relationship = ""; showForm = false; people = list }.onFailure { onAction(it.message.orEmpty()) }; saving = false } }, enabled = name.isNotBlank() && !saving) { Text("Add only") }
                        Spacer(Modifier.weight(1f))
                        // The three calls run in order inside one runCatching. A failure at any
                        // step skips the later steps and the form reset, keeps the typed values
                        // and reports the error. Name and the fact field must be non-blank;
                        // details and relationship may be empty.
                        Button(onClick = { scope.launch { saving = true; runCatching { val person = CrowdsourceApi.addPerson(name, occupation, city); CrowdsourceApi.contribute(person.id, field, value, relationship, sourceKind); CrowdsourceApi.list() }.onSuccess { list -> name = ""; occupation = ""; city = ""; field = ""; value = ""; relationship = ""; showForm = false; people = list; onAction("Person added with first contribution") }.onFailure { onAction(it.message ?: "Couldn't add person") }; saving = false } }, enabled = name.isNotBlank() && field.isNotBlank() && !saving) { Text("Add with contribution") }
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("YOUR CONTRIBUTIONS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF667085))
        Spacer(Modifier.height(7.dp))
        // There are three states: a spinner while loading, an empty-state card when the list is
        // empty, and otherwise one card per person. Tapping the open card sets selectedId back to
        // null, and tapping another card moves the selection to it.
        if (loading) Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
        else if (people.isEmpty()) Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFF8F9FB)) {
            Column(Modifier.padding(16.dp)) {
                Text("No contributions yet", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(5.dp))
                Text("Add someone you know and the first fact you remember. Each addition becomes structured, traceable data.", fontSize = 12.sp)
            }
        } else people.forEach { person -> CrowdPersonCard(person, selectedId == person.id) { selectedId = if (selectedId == person.id) null else person.id }; Spacer(Modifier.height(9.dp)) }
    }
}

/**
 * The label takes 38% of the row and the field 62%, and the field stays on a single line.
 */
@Composable internal fun CrowdInput(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(0.38f), color = Color(0xFF667085), fontSize = 12.sp)
        Box(Modifier.weight(0.62f)) {
            // Placeholder sits under the field while it is empty
            if (value.isBlank()) Text(placeholder, color = Color(0xFFB0B5BD), fontSize = 14.sp)
            // Drawn after the placeholder, the transparent field lies over it. Since the check
            // uses isBlank, a value made only of spaces still shows the placeholder behind it.
            BasicTextField(value, onValueChange, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color(0xFF202124), fontSize = 14.sp, fontWeight = FontWeight.Medium), singleLine = true)
        }
    }
}

@Composable internal fun CrowdDivider() {
    HorizontalDivider(color = Color(0xFFF0F1F3))
}

/**
 * The chip is selected when its value equals the current choice, and clicking it always reports
 * its own value. Chips sharing one selected value therefore act as a single-choice group, and
 * clicking the chosen chip again keeps it chosen.
 */
@Composable internal fun CrowdConfidenceChip(value: String, label: String, selected: String, onSelect: (String) -> Unit) {
    FilterChip(selected == value, { onSelect(value) }, label = { Text(label, fontSize = 11.sp) })
}

/**
 * The whole card is clickable, and whether it is expanded is decided by the caller's selection,
 * not by the card itself.
 */
@Composable private fun CrowdPersonCard(person: CrowdPerson, expanded: Boolean, onClick: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE5E7EB))) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Splits on single spaces and keeps the first letter of the first two words. "ada
                // lovelace byron" gives "AL"; the empty part a double space leaves is skipped, so
                // "ada  lovelace" gives "AL" too. A blank name leaves the circle empty.
                Box(Modifier.size(44.dp).background(Color(0xFF111827), CircleShape), Alignment.Center) { Text(person.name.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase(), color = Color.White, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(person.name, fontWeight = FontWeight.Bold, fontSize = 16.sp); Spacer(Modifier.width(7.dp)); Surface(shape = RoundedCornerShape(7.dp), color = Color(0xFFFFF4E5)) { Text("CROWD", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 9.sp, fontWeight = FontWeight.Bold) } }
                    // Blank parts are dropped before joining: an occupation of "Engineer" with a
                    // blank city gives "Engineer", and if both are blank the line is not shown.
                    val details = listOf(person.occupation, person.city).filter { it.isNotBlank() }.joinToString(" · ")
                    if (details.isNotBlank()) Text(details, color = Color(0xFF667085), fontSize = 12.sp)
                }
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = Color(0xFF98A2B3))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Only a count of exactly 1 drops the "s", so 0 gives "0 contributors" and 1 gives
                // "1 contributor".
                Text("${person.contributorCount} contributor${if (person.contributorCount == 1) "" else "s"}", color = Color(0xFF667085), fontSize = 10.sp)
                Text("${person.factCount} facts", color = Color(0xFF667085), fontSize = 10.sp)
                // The warning row appears only for a positive count: 1 shows "1 conflict", 3 shows
                // "3 conflicts".
                if (person.conflictCount > 0) Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Warning, null, modifier = Modifier.size(13.dp), tint = Color(0xFFB54708)); Spacer(Modifier.width(3.dp)); Text("${person.conflictCount} conflict${if (person.conflictCount != 1) "s" else ""}", color = Color(0xFFB54708), fontSize = 10.sp) }
            }
            if (expanded) {
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = Color(0xFFF0F1F3))
                // Facts are drawn only on the expanded card, in the order the list holds them.
                person.facts.forEach { fact ->
                    Column(Modifier.padding(vertical = 9.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Every underscore becomes a space and only the first character is
                            // uppercased, so "works_at" shows as "Works at".
                            Text(fact.field.replace("_", " ").replaceFirstChar { it.uppercase() }, Modifier.weight(1f), color = Color(0xFF667085), fontSize = 11.sp)
                            // Only the exact status "CONFLICTED" shows the warning label. Any
                            // other status, including an unknown one, shows the green check.
                            if (fact.status == "CONFLICTED") Text("CONFLICT", color = Color(0xFFB54708), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            else Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(13.dp), tint = Color(0xFF039855))
                        }
                        Text(fact.value, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // This uses the same blank-skipping join as the details line, so a fact
                        // with only a contributor shows just that name.
                        val meta = listOf(fact.relationship, fact.source, fact.contributor).filter { it.isNotBlank() }.joinToString(" · ")
                        if (meta.isNotBlank()) Text(meta, color = Color(0xFF98A2B3), fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
