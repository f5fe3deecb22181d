/*
 * Shows a signed-in citizen's pet record as a screen with five tabs, loading a CitizenAnimalsData
 * through CitizenAnimalsApi. CitizenPetsScreen keeps the data, loading and error state and passes
 * the loaded record to one list per tab. The loading flag drives the fetch: any path that sets it
 * true restarts the load effect. Those paths are refresh, retry, signing in and the reload
 * callback given to the eligibility form. Each tab is a LazyColumn that starts with service
 * buttons, which hand an Entry built by aService to the caller's open callback, and then shows
 * cards built from AnimalCard and AR label-value rows.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Primary text colour for titles and values; it is internal so other files in the package share
 * it.
 */
internal val AnimalInk = Color(0xFF101828)

/**
 * Secondary colour for labels, notes and the summary captions.
 */
internal val AnimalMuted = Color(0xFF667085)

/**
 * Accent used for the header icons and the selected tab.
 */
internal val AnimalBlue = Color(0xFF1266E9)

/**
 * Background of AnimalCard and the summary panel; private to this file.
 */
private val AnimalSoft = Color(0xFFF5F7FA)

/**
 * Data is never cleared, so it survives a failed reload, but the when below checks loading and
 * error first, which hides old data until a load succeeds.
 */
@Composable
fun CitizenPetsScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    var data by remember { mutableStateOf<CitizenAnimalsData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Indexes the tabs list below; it is untouched by reloads, so the user stays on the same tab.
    var tab by remember { mutableIntStateOf(0) }
    // Key of both effects below, so when its value differs on a recomposition they restart.
    val signedIn = CitizenAccountSession.signedIn
    // Setting loading back to true restarts the LaunchedEffect below.
    fun reload() {
        loading = true
        error = null
    }
    // Signing in while the screen is shown starts a load.
    LaunchedEffect(signedIn) {
        if (signedIn) reload()
    }
    // Fetches only when loading is true and the session is signed in. Because loading starts true,
    // the first composition fetches at once. A sign-out while data is shown restarts this effect
    // and sets the sign-in message, so the error branch hides the data.
    LaunchedEffect(loading, signedIn) {
        if (!loading || !CitizenAccountSession.signedIn) {
            if (!CitizenAccountSession.signedIn) {
                error = "Sign in to view your Environment · Animals record."
                loading = false
            }
            return@LaunchedEffect
        }
        runCatching { CitizenAnimalsApi.load() }
            .onSuccess {
                data = it
                loading = false
            }
            .onFailure {
                // runCatching also catches the CancellationException raised when a key change or
                // leaving composition cancels this effect; rethrowing it ends the coroutine
                // without writing an error for an abandoned load.
                if (it is CancellationException) throw it
                // A failure with a null message gets a general message, so the error branch and
                // its retry button still show.
                error = it.message ?: "Could not load your Environment · Animals record."
                loading = false
            }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Pets, null, tint = AnimalBlue)
            Spacer(Modifier.width(8.dp))
            Text(
                "Pets",
                Modifier.weight(1f),
                color = AnimalInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // Same two writes as reload(). If a load is already running, loading is already true,
            // so the key does not change and no second request starts.
            IconButton(onClick = {
                loading = true
                error = null
            }) { reloadIcon() }
        }
        Text(
            "Your registered pets, care, welfare and State records",
            Modifier.padding(bottom = 8.dp),
            color = AnimalMuted,
            fontSize = 12.sp
        )

        val tabs = listOf("My Pets", "Eligibility", "Health", "Welfare", "Records")
        ScrollableTabRow(
            selectedTabIndex = tab,
            containerColor = Color.White,
            contentColor = AnimalBlue,
            edgePadding = 0.dp
        ) {
            // The tab index is the list position, matching the when(tab) branches: 0 is My Pets
            // and 4, Records, falls to else.
            tabs.forEachIndexed { index, title ->
                PetTab(title, selected = tab == index) { tab = index }
            }
        }

        when {
            // Branch order matters: loading wins over a stale error, and error wins over stale
            // data.
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            error != null -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.TopCenter) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error!!, color = AnimalMuted)
                    OutlinedButton(onClick = {
                        loading = true
                        error = null
                    }) { retryLabel() }
                }
            }

            // data!! is needed because a delegated var cannot be smart cast after the null check.
            data != null ->
                when (tab) {
                    0 -> AnimalOverview(data!!, open)
                    // Calling reload switches this when to the spinner. That removes the
                    // Eligibility tab from composition and discards its remembered form state.
                    1 -> AnimalEligibility(data!!) { reload() }
                    2 -> AnimalHealth(data!!, open)
                    3 -> AnimalWelfare(data!!, open)
                    else -> AnimalRecords(data!!, open)
                }
        }
    }
}

/**
 * Card with a rounded soft background and bold title; the content runs in the ColumnScope, so rows
 * stack with 5dp gaps after the title.
 */
@Composable
internal fun AnimalCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = AnimalSoft) {
        Column(
            Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) { Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = AnimalInk); content() }
    }
}

/**
 * Label sits in a fixed 100dp column and the value takes the rest; a blank or whitespace value
 * shows a dash, e.g. AR("Case", "  ") renders Case and —.
 */
@Composable
internal fun AR(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(100.dp), color = AnimalMuted, fontSize = 10.sp)
        Text(
            value.ifBlank { "—" },
            Modifier.weight(1f),
            color = AnimalInk,
            fontSize = 11.sp
        )
    }
}

/**
 * Builds the Entry passed to open, pairing the given title, subtitle and icon with the record's
 * services entry under key, e.g. "welfare" or "register" below.
 */
internal fun aService(
    d: CitizenAnimalsData,
    key: String,
    title: String,
    subtitle: String,
    icon: ImageVector
) = Entry(title, subtitle, icon, d.services[key])

/**
 * My Pets tab: summary, optional pet rights and service actions come first, then pets and groups.
 */
@Composable
private fun AnimalOverview(data: CitizenAnimalsData, open: (Entry) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AnimalSummary(data) }
        if (data.petRights.isNotEmpty()) {
            item { PetRights(data) }
        }
        item { AnimalServices(open, data) }
        // The note stands in for the pet list only when it is empty; the groups header shows only
        // when there are groups.
        if (data.animals.isEmpty()) {
            item { noAnimalsNote() }
        }
        // Record ids are item keys, so each row's state follows its record when the list changes;
        // Compose requires keys to be unique across this whole LazyColumn.
        items(data.animals.size, key = { data.animals[it].id }, ) { AnimalItem(data.animals)(this, it) }
        if (data.groups.isNotEmpty()) {
            item { groupsHeader() }
        }
        items(data.groups.size, key = { data.groups[it].id }, ) { GroupItem(data.groups)(this, it) }
    }
}

/**
 * Health tab: service button, empty note, then events keyed by id.
 */
@Composable
private fun AnimalHealth(data: CitizenAnimalsData, open: (Entry) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AnimalHealthServices(open, data) }
        if (data.health.isEmpty()) {
            item { noHealthNote() }
        }
        items(data.health.size, key = { data.health[it].id }) { AnimalHealthItem(data.health)(this, it) }
    }
}

@Composable
private fun AnimalWelfare(data: CitizenAnimalsData, open: (Entry) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AnimalWelfareServices(open, data) }
        if (data.welfare.isEmpty()) {
            item { noWelfareNote() }
        }
        // This list passes the records themselves rather than indexes.
        items(data.welfare, key = { it.id }) { AnimalWelfareItem(it) }
    }
}

/**
 * Records tab: deaths and cases each get a header only when non-empty; the registration link
 * always closes the list, even when both are empty.
 */
@Composable
private fun AnimalRecords(data: CitizenAnimalsData, open: (Entry) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AnimalRecordServices(open, data) }
        if (data.deaths.isNotEmpty()) {
            item { deathsHeader() }
        }
        items(data.deaths, key = { it.id }) { AnimalDeathItem(it) }
        if (data.cases.isNotEmpty()) {
            item { casesHeader() }
        }
        items(data.cases, key = { it.id }) { AnimalCaseItem(it) }
        item { AnimalRecordLinks(open, data) }
    }
}

/**
 * All form values and flags are remembered here, so they last only while this tab is composed.
 * They reset when the user switches tabs or the screen shows the spinner, and the
 * rememberCoroutineScope scope is cancelled at that point.
 */
@Composable
private fun AnimalEligibility(data: CitizenAnimalsData, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    val showForm = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Fields hold raw typed text; count starts at "1" and the rest start empty. Each is passed as
    // MutableState so the field composables write straight into it.
    val species = remember { mutableStateOf("") }
    val breed = remember { mutableStateOf("") }
    val count = remember { mutableStateOf("1") }
    val residence = remember { mutableStateOf("") }
    val income = remember { mutableStateOf("") }
    val humanObligations = remember { mutableStateOf("") }
    val existingAnimalCost = remember { mutableStateOf("") }
    val expectedPetCost = remember { mutableStateOf("") }
    val emergencyCapacity = remember { mutableStateOf("") }
    val emergencyRequired = remember { mutableStateOf("") }

    if (showForm.value) {
        // Outside taps are ignored while submitting, so the dialog stays open until the request
        // ends. The submit button closes it and reloads the record on success.
        AlertDialog(
            onDismissRequest = { if (!submitting.value) showForm.value = false },
            confirmButton = {
                AnimalEligibilitySubmitButton(
                    scope, reload, species, submitting, error, breed, count, residence, income, humanObligations,
                    existingAnimalCost, expectedPetCost, emergencyCapacity, emergencyRequired, showForm,
                )()
            },
            dismissButton = { AnimalEligibilityDismissButton(submitting, showForm)() },
            title = { eligibilityTitle() },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { eligibilityIntro() }
                    item { AnimalEligibilitySpeciesField(species)(this) }
                    item { AnimalEligibilityBreedField(breed)(this) }
                    item { AnimalEligibilityCountField(count)(this) }
                    item { AnimalEligibilityResidenceField(residence)(this) }
                    item { AnimalEligibilityIncomeField(income)(this) }
                    item { AnimalEligibilityHumanObligationsField(humanObligations)(this) }
                    item { AnimalEligibilityExistingAnimalCostField(existingAnimalCost)(this) }
                    item { AnimalEligibilityExpectedPetCostField(expectedPetCost)(this) }
                    item { EmergencyCapacityItem(emergencyCapacity).Content() }
                    item { AnimalEligibilityEmergencyRequiredField(emergencyRequired)(this) }
                    // The failure message is the last item, so it shows below the fields. It is
                    // cleared when a new request starts.
                    error.value?.let { message -> item { AnimalEligibilityErrorLabel(message)(this) } }
                }
            }
        )
    }

    // List behind the dialog: the card item receives showForm, the flag that shows the dialog
    // above, and the requests follow, keyed by id.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { EligibilityCardItem(showForm).Content() }
        if (data.eligibility.isEmpty()) {
            item { noEligibilityNote() }
        }
        items(data.eligibility.size, key = { data.eligibility[it].id }) { EligibilityItemsContent(data.eligibility).Item(it) }
    }
}

@Composable
private fun reloadIcon() = Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = AnimalBlue)

@Composable
private fun retryLabel() = Text("Retry")

@Composable
private fun PetTab(title: String, selected: Boolean, onClick: () -> Unit) = Tab(selected = selected, onClick = onClick, text = { Text(title) })

/**
 * Shared muted style for the empty-list notes and the eligibility intro.
 */
@Composable
private fun AnimalNote(text: String) = Text(text, color = AnimalMuted, fontSize = 12.sp)

@Composable
private fun noAnimalsNote() = AnimalNote("No pets are registered to you yet.")

@Composable
private fun noHealthNote() = AnimalNote("No veterinary events recorded.")

@Composable
private fun noWelfareNote() = AnimalNote("No welfare reports or cases.")

@Composable
private fun noEligibilityNote() = AnimalNote("No eligibility requests yet.")

/**
 * Bold section title for the Groups, Death records and Cases headers.
 */
@Composable
private fun AnimalHeader(text: String) = Text(text, color = AnimalInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)

@Composable
private fun groupsHeader() = AnimalHeader("Groups")

@Composable
private fun deathsHeader() = AnimalHeader("Death records")

@Composable
private fun casesHeader() = AnimalHeader("Cases")

@Composable
private fun eligibilityTitle() = Text("Pet eligibility", fontWeight = FontWeight.Bold)

@Composable
private fun eligibilityIntro() = AnimalNote("Tell us about the proposed pet and the monthly costs you carry; the review weighs them against your other responsibilities.")

/**
 * Four counts in equal-width columns (each weight 1f), followed by the constitutional section.
 */
@Composable
private fun LazyItemScope.AnimalSummary(data: CitizenAnimalsData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = AnimalSoft) {
            Row(Modifier.padding(13.dp)) {
                listOf(
                    "Pets" to data.summary.animals, "Groups" to data.summary.groups,
                    "Welfare" to data.summary.openWelfare, "Care due" to data.summary.upcomingCare,
                ).forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        // The string template accepts whatever type the summary count has.
                        Text("$value", color = AnimalInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = AnimalMuted, fontSize = 10.sp)
                    }
                }
            }
        }
        // Inside Column the implicit receiver is ColumnScope, so the label selects the
        // LazyItemScope this function extends.
        AnimalOverviewConstitutional(data)(this@AnimalSummary)
    }
}

@Composable
private fun LazyItemScope.PetRights(data: CitizenAnimalsData) = AnimalOverviewPetRightsProfile(data)(this)

@Composable
private fun LazyItemScope.AnimalServices(open: (Entry) -> Unit, data: CitizenAnimalsData) = AnimalOverviewActions(open, data)(this)

@Composable
private fun AnimalHealthServices(open: (Entry) -> Unit, data: CitizenAnimalsData) = HealthVetButton(open, data).Content()

/**
 * Opens the "welfare" service entry.
 */
@Composable
private fun AnimalWelfareServices(open: (Entry) -> Unit, data: CitizenAnimalsData) {
    OutlinedButton(onClick = { open(aService(data, "welfare", "Animal welfare report", "Report neglect, cruelty or danger", Icons.Default.Pets)) }, modifier = Modifier.fillMaxWidth()) {
        Text("Report a welfare concern")
    }
}

/**
 * The card title falls back to "Welfare report" when the report text is blank.
 */
@Composable
private fun AnimalWelfareItem(welfare: CitizenAnimalWelfare) {
    AnimalCard(welfare.report.ifBlank { "Welfare report" }) {
        // Shows the animal id, or the group id when it is blank; if both are blank AR prints a
        // dash.
        AR("Animal / group", welfare.animalId.ifBlank { welfare.groupId })
        // Immediate reports add a marker, e.g. severity "high" with immediate set reads "high ·
        // immediate danger".
        AR("Severity", if (welfare.immediate) "${welfare.severity} · immediate danger" else welfare.severity)
        AR("Finding", welfare.finding)
        AR("Case", welfare.caseId)
        AR("State", welfare.state)
    }
}

@Composable
private fun LazyItemScope.AnimalRecordServices(open: (Entry) -> Unit, data: CitizenAnimalsData) = HumaneDeathItem(open, data)(this)

/**
 * The title falls back to "Death record" when the purpose is blank.
 */
@Composable
private fun AnimalDeathItem(death: CitizenAnimalDeath) = AnimalCard(death.purpose.ifBlank { "Death record" }) { DeathCardContent(death)(this) }

/**
 * The title uses the service name, or the case type when the service is blank.
 */
@Composable
private fun AnimalCaseItem(animalCase: CitizenAnimalCase) = AnimalCard(animalCase.service.ifBlank { animalCase.type }) { CaseCardContent(animalCase)(this) }

/**
 * Last item of the Records tab, opening the "register" service entry.
 */
@Composable
private fun AnimalRecordLinks(open: (Entry) -> Unit, data: CitizenAnimalsData) {
    OutlinedButton(onClick = { open(aService(data, "register", "Register animal", "Registration and custodianship", Icons.Default.Pets)) }, modifier = Modifier.fillMaxWidth()) {
        Text("Registration and custodianship")
    }
}
