/*
 * Shows the family record in three tabs. FamilyDependantsScreen loads a FamilyPayload once and
 * keeps it, with an error message, in state it hands down. The Pets tab goes to CitizenPetsScreen
 * and does not use that payload. The Children and Grandchildren tabs share FamilyPeopleTab, whose
 * list familyPeopleItems fills with the dependants, a mode chooser, and either a form or
 * candidates. The submit, candidate and pay actions receive the same payload, error and busy
 * states, so what they write there is seen by the whole screen.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Shared text colours: ink for names and headings, muted for secondary lines and status messages.
 */
private val FamilyInk = Color(0xFF101828)
private val FamilyMuted = Color(0xFF667085)

/**
 * Children, grandchildren and pets. The family record is loaded once and every write answers
 * with the whole updated record, which replaces it.
 */
@Composable
fun FamilyDependantsScreen(onOpen: (Entry) -> Unit, onAction: (String) -> Unit) {
    // A null payload means the record is still loading or failed to load; error tells the two
    // apart.
    val payload = remember { mutableStateOf<FamilyPayload?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableIntStateOf(0) }
    // Keyed on Unit, this runs once when the screen enters composition, so switching tabs does not
    // reload. A failure leaves the payload null and stores the exception's message.
    LaunchedEffect(Unit) {
        runCatching { FamilyApi.load() }
            .onSuccess { payload.value = it }
            .onFailure { error.value = it.message }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Children, grandchildren & pets", color = FamilyInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        TabRow(selectedTabIndex = tab.intValue, containerColor = Color.White) {
            listOf("Children", "Grandchildren", "Pets").forEachIndexed { index, label ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(label) })
            }
        }
        val current = payload.value
        // Order matters. Pets is checked first, so it shows even while the record is loading or
        // has failed; then a missing payload; then locked grandchildren. For example, tab 1 during
        // loading shows the loading text, not the lock message.
        when {
            tab.intValue == 2 -> CitizenPetsScreen(onOpen, onAction)
            current == null -> Text(error.value ?: "Loading your family record…", color = FamilyMuted, fontSize = 12.sp)
            // Grandchildren stay closed until the record says they are unlocked.
            tab.intValue == 1 && !current.grandchildrenUnlocked ->
                Text("Grandchildren are not unlocked for your account yet.", color = FamilyMuted, fontSize = 12.sp)
            else -> FamilyPeopleTab(if (tab.intValue == 0) "CHILD" else "GRANDCHILD", current, payload, error, onOpen, onAction)
        }
    }
}

/**
 * The list for the Children or Grandchildren tab. The relation is "CHILD" or "GRANDCHILD" and
 * selects both the dependants and the candidates shown.
 */
@Composable
private fun FamilyPeopleTab(
    relation: String,
    payload: FamilyPayload,
    payloadState: MutableState<FamilyPayload?>,
    errorState: MutableState<String?>,
    open: (Entry) -> Unit,
    onAction: (String) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Only the mode is keyed on relation, so moving between Children and Grandchildren resets it
    // to "BIOLOGICAL". The busy flag, chosen candidate, query and sheet flag are not keyed, so
    // they carry over across that switch.
    val modeState = remember(relation) { mutableStateOf("BIOLOGICAL") }
    val busyState = remember { mutableStateOf(false) }
    val selectedCandidate = remember { mutableStateOf<FamilyCandidate?>(null) }
    val candidateQuery = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf(emptyList<FamilyCandidate>()) }
    val showSheet = remember { mutableStateOf(false) }
    // The candidates offered are those of this relation and of the chosen mode.
    candidates.value = payload.candidates.filter { it.scope == relation && it.candidateType == modeState.value }
    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = FamilyPeopleListLambda(
            payload, true, relation, modeState, payloadState, coroutineScope, errorState, onAction, busyState,
            selectedCandidate, candidateQuery, candidates, showSheet, open,
        ),
    )
}

/**
 * Adds the rows for one relation to a LazyListScope in a fixed order: contribution, section
 * header, one row per dependant, and then, only when expanded, the mode chips with either the
 * entry form or the candidates. Any error comes last. With expanded false only the first three
 * parts and the error appear.
 */
internal fun familyPeopleItems(
    payload: FamilyPayload,
    expanded: Boolean,
    relation: String,
    modeState: MutableState<String>,
    payloadState: MutableState<FamilyPayload?>,
    coroutineScope: CoroutineScope,
    errorState: MutableState<String?>,
    onAction: (String) -> Unit,
    busyState: MutableState<Boolean>,
    selectedCandidate: MutableState<FamilyCandidate?>,
    candidateQuery: MutableState<String>,
    candidates: MutableState<List<FamilyCandidate>>,
    showSheet: MutableState<Boolean>,
    open: (Entry) -> Unit,
    list: LazyListScope,
) = with(list) {
    item { FamilyContributionItem(payload)(this) }
    item { FamilySectionHeader(relation)(this) }
    val dependants = payload.dependants.filter { it.scope == relation }
    // Dependants are matched on scope, so a record that lists children and grandchildren shows
    // each only under its own tab.
    items(dependants.size) { index -> with(FamilyDependantItem(dependants, busyState, coroutineScope, payloadState, onAction, errorState)) { ItemContent(index) } }
    if (expanded) {
        item { FamilyModeSurface(modeState) }
        if (modeState.value == "BIOLOGICAL") {
            item {
                // The draft fields are remembered inside the lazy item, so they last only while
                // that item stays composed. The currency starts as "PHP".
                val name = remember { mutableStateOf("") }
                val birthDate = remember { mutableStateOf("") }
                val amount = remember { mutableStateOf("") }
                val currency = remember { mutableStateOf("PHP") }
                FamilyPeopleTabItemSurface(name, birthDate, busyState, coroutineScope, relation, amount, currency, payloadState, onAction, errorState)(this)
            }
        } else {
            val shown = candidates.value
            // When no candidate fits this relation and mode, a single message item stands in for
            // the list.
            if (shown.isEmpty()) item { FamilyPeopleTabEmptyMessage(modeState)() }
            items(shown.size) { index ->
                with(FamilyCandidateItem(shown, { FamilyCandidateOpenProfile(it, open)() }, busyState, coroutineScope, relation, modeState, payloadState, onAction, errorState)) { ItemContent(index) }
            }
        }
    }
    errorState.value?.let { msg -> item { FamilyErrorMessageItem(msg)(this) } }
}

@Composable
internal fun LazyItemScope.FamilyModeSurfaceContent(mode: MutableState<String>) {
    Row(Modifier.padding(10.dp)) { ModeChipsRow(mode) }
}

@Composable
internal fun FamilyModeChip(key: String, label: String, current: String, onSelect: (String) -> Unit) {
    // The chip is selected when its key equals the current mode. A tap only reports the key; the
    // caller decides whether the mode changes.
    FilterChip(selected = current == key, onClick = { onSelect(key) }, label = { Text(label, fontSize = 12.sp) })
}

@Composable
private fun FamilyCard(content: @Composable () -> Unit) {
    // The shared frame for record and candidate cards: white, 16 dp rounded corners and a thin
    // grey border around a 4 dp spaced column.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * Puts the currency code before the amount, grouped and with two decimals: 1234.5 in "PHP" gives
 * "PHP 1,234.50". String.format uses the default locale, so the separators follow the device's
 * settings.
 */
private fun familyAmount(amount: Double, currency: String) = "$currency ${String.format("%,.2f", amount)}"

@Composable
internal fun FamilyRecordCard(dependant: FamilyDependant, busy: Boolean, onPay: () -> Unit) {
    FamilyCard {
        Text(dependant.name, color = FamilyInk, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining, so a blank birth date gives "type · state" with
        // no empty slot between the dots.
        Text(listOf(dependant.relationshipType, dependant.birthDate, dependant.state).filter { it.isNotBlank() }.joinToString(" · "), color = FamilyMuted, fontSize = 11.sp)
        if (dependant.caseId.isNotBlank()) Text(dependant.caseId, color = FamilyMuted, fontSize = 10.sp)
        Text("Support ${familyAmount(dependant.supportAmount, dependant.currency)} · ${dependant.frequency}", color = FamilyInk, fontSize = 12.sp)
        // The due date line appears only when the record carries one.
        if (dependant.nextDueAt.isNotBlank()) Text("Next due ${dependant.nextDueAt}", color = FamilyMuted, fontSize = 11.sp)
        // Only a record with support to pay offers the payment.
        if (dependant.supportAmount > 0) Button(onClick = onPay, enabled = !busy) { Text("Pay support") }
    }
}

@Composable
internal fun FamilyCandidateCard(candidate: FamilyCandidate, busy: Boolean, onOpen: () -> Unit, onSelect: () -> Unit) {
    FamilyCard {
        Text(candidate.name, color = FamilyInk, fontWeight = FontWeight.Bold)
        // A missing age and a blank jurisdiction or state are dropped: age 7, a blank jurisdiction
        // and state "OPEN" give "Age 7 · OPEN".
        Text(listOfNotNull(candidate.age?.let { "Age $it" }, candidate.jurisdiction.ifBlank { null }, candidate.state.ifBlank { null }).joinToString(" · "), color = FamilyMuted, fontSize = 11.sp)
        Text("Support ${familyAmount(candidate.supportAmount, candidate.currency)}", color = FamilyInk, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Profile is offered only when the candidate has a profile slug. Choose always shows
            // but is disabled while another write is busy.
            if (candidate.profileSlug.isNotBlank()) OutlinedButton(onClick = onOpen) { Text("Profile") }
            Button(onClick = onSelect, enabled = !busy) { Text("Choose") }
        }
    }
}

/** The contribution stays raw JSON: each of its fields is shown as a row. */
@Composable
internal fun FamilyContributionPanel(contribution: JSONObject?) {
    // A null or empty contribution draws nothing at all.
    if (contribution == null || contribution.length() == 0) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF4F8FF)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("Contribution", color = FamilyInk, fontWeight = FontWeight.Bold)
            // Each value is printed with opt's toString, so a nested object or array appears as
            // its JSON text.
            contribution.keys().forEach { key -> Text("$key: ${contribution.opt(key)}", color = FamilyMuted, fontSize = 11.sp) }
        }
    }
}

/**
 * Returns a suspend block for launch that passes the form's states to submitBiologicalRecord.
 * Nothing is sent until the block is launched.
 */
internal fun FamilyPeopleTabSubmit(
    scope: String,
    name: MutableState<String>,
    birthDate: MutableState<String>,
    amount: MutableState<String>,
    currency: MutableState<String>,
    onAction: (String) -> Unit,
    payload: MutableState<FamilyPayload?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { submitBiologicalRecord(scope, name, birthDate, amount, currency, onAction, payload, error, busy) }

/**
 * Builds a FamilyCandidateSubmitAction and invokes it at once, so calling this runs the action and
 * returns the result of that invocation.
 */
internal fun candidateAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    relation: String,
    candidate: FamilyCandidate,
    mode: MutableState<String>,
    onAction: (String) -> Unit,
    payload: MutableState<FamilyPayload?>,
    error: MutableState<String?>,
) = FamilyCandidateSubmitAction(scope, busy, relation, candidate, mode, onAction, payload, error)()

/**
 * Builds a FamilyDependantPayAction for one record and invokes it at once, in the same way as
 * candidateAction.
 */
internal fun dependantAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    dependant: FamilyDependant,
    onAction: (String) -> Unit,
    payload: MutableState<FamilyPayload?>,
    error: MutableState<String?>,
) = FamilyDependantPayAction(scope, busy, dependant, onAction, payload, error)()
