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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.launch

internal val AnimalInk = Color(0xFF101828)

internal val AnimalMuted = Color(0xFF667085)

internal val AnimalBlue = Color(0xFF1266E9)

private val AnimalSoft = Color(0xFFF5F7FA)

@Composable
fun CitizenPetsScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    var data by remember { mutableStateOf<CitizenAnimalsData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    val signedIn = CitizenAccountSession.signedIn
    // Setting loading back to true restarts the LaunchedEffect below.
    fun reload() {
        loading = true
        error = null
    }
    // Keyed on loading and signedIn, so this reruns whenever a reload sets loading back to true or
    // the session changes. With loading false and a signed-in session there is nothing to do.
    LaunchedEffect(loading, signedIn) {
        if (!loading || !CitizenAccountSession.signedIn) {
            // When signed out, loading is cleared so the spinner stops and the message shows
            // through the error branch. A later refresh sets the same message again.
            if (!CitizenAccountSession.signedIn) {
                error = "Sign in to view your Environment · Animals record."
                loading = false
            }
            return@LaunchedEffect
        }
        // Earlier data is kept when a load fails. Error is checked before data below, so the
        // message still shows in its place.
        runCatching { CitizenAnimalsApi.load() }
            .onSuccess {
                data = it
                loading = false
            }
            .onFailure {
                // A failure with a null message leaves error null, so the body falls through to
                // the data branch. That branch shows nothing if no load has succeeded yet.
                error = it.message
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
            // This has the same effect as reload(): it restarts the load effect.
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
            tabs.forEachIndexed { index, title ->
                PetTab(title, selected = tab == index) { tab = index }
            }
        }

        when {
            // Branch order matters: spinner first, then error, then data. When none of them holds,
            // the area below the tabs stays empty.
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

            // Index 4 and any higher value fall to the records tab. The selected tab is kept
            // across reloads.
            data != null ->
                when (tab) {
                    0 -> AnimalOverview(data!!, open)
                    // A reload shows the spinner, which takes this tab out of composition. The
                    // dialog and its typed values are dropped after a successful check.
                    1 -> AnimalEligibility(data!!) { reload() }
                    2 -> AnimalHealth(data!!, open)
                    3 -> AnimalWelfare(data!!, open)
                    else -> AnimalRecords(data!!, open)
                }
        }
    }
}

@Composable
internal fun AnimalCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = AnimalSoft) {
        Column(
            Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) { Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = AnimalInk); content() }
    }
}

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
 * A key missing from services gives null, which is passed to Entry unchanged.
 */
internal fun aService(
    d: CitizenAnimalsData,
    key: String,
    title: String,
    subtitle: String,
    icon: ImageVector
) = Entry(title, subtitle, icon, d.services[key])

@Composable
private fun AnimalOverview(data: CitizenAnimalsData, open: (Entry) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AnimalSummary(data) }
        // The rights card appears only when there are rights. The no-animals note stands in for an
        // empty list.
        if (data.petRights.isNotEmpty()) {
            item { PetRights(data) }
        }
        item { AnimalServices(open, data) }
        if (data.animals.isEmpty()) {
            item { noAnimalsNote() }
        }
        // Lazy keys must be unique across the whole list, so animal ids and group ids must not
        // collide. A duplicate key throws at runtime.
        items(data.animals, key = { it.id }) { AnimalItem(it) }
        if (data.groups.isNotEmpty()) {
            item { groupsHeader() }
        }
        items(data.groups, key = { it.id }) { AnimalGroupItem(it) }
    }
}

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
        items(data.health, key = { it.id }) { AnimalHealthItem(it) }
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
        items(data.welfare, key = { it.id }) { AnimalWelfareItem(it) }
    }
}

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
        // Death and case ids share one lazy list, so they must not collide either.
        items(data.deaths, key = { it.id }) { AnimalDeathItem(it) }
        if (data.cases.isNotEmpty()) {
            item { casesHeader() }
        }
        items(data.cases, key = { it.id }) { AnimalCaseItem(it) }
        item { AnimalRecordLinks(open, data) }
    }
}

@Composable
private fun AnimalEligibility(data: CitizenAnimalsData, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    var showForm by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var species by remember { mutableStateOf("") }
    var breed by remember { mutableStateOf("") }
    var count by remember { mutableStateOf("1") }
    var residence by remember { mutableStateOf("") }
    var income by remember { mutableStateOf("") }
    var humanObligations by remember { mutableStateOf("") }
    var existingAnimalCost by remember { mutableStateOf("") }
    var expectedPetCost by remember { mutableStateOf("") }
    var emergencyCapacity by remember { mutableStateOf("") }
    var emergencyRequired by remember { mutableStateOf("") }

    if (showForm) {
        // Outside taps and Cancel are ignored while submitting, so the dialog stays open until the
        // check ends.
        AlertDialog(
            onDismissRequest = { if (!submitting) showForm = false },
            confirmButton = {
                TextButton(
                    enabled = !submitting,
                    onClick = {
                        scope.launch {
                            submitting = true
                            error = null
                            runCatching {
                                // All fields go as raw strings, with count starting at "1". No
                                // parsing or validation happens here.
                                CitizenAnimalsApi.checkEligibility(
                                    species,
                                    breed,
                                    count,
                                    residence,
                                    income,
                                    humanObligations,
                                    existingAnimalCost,
                                    expectedPetCost,
                                    emergencyCapacity,
                                    emergencyRequired
                                )
                            }
                                .onSuccess {
                                    showForm = false
                                    // The parent's reload() sets its loading flag. The code after
                                    // this line still runs before the screen swaps to the spinner.
                                    reload()
                                }
                                .onFailure { error = it.message }
                            // This runs on both outcomes and re-enables the buttons after a
                            // failure.
                            submitting = false
                        }
                    }
                ) { checkLabel() }
            },
            dismissButton = {
                TextButton(enabled = !submitting, onClick = { showForm = false }) { cancelLabel() }
            },
            title = { eligibilityTitle() },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { eligibilityIntro() }
                    item { OutlinedTextField(species, { species = it }, label = { Text("Species") }) }
                    item { OutlinedTextField(breed, { breed = it }, label = { Text("Breed") }) }
                    item { OutlinedTextField(count, { count = it }, label = { Text("Count") }) }
                    item { OutlinedTextField(residence, { residence = it }, label = { Text("Residence") }) }
                    item { OutlinedTextField(income, { income = it }, label = { Text("Income") }) }
                    item {
                        OutlinedTextField(
                            humanObligations,
                            { humanObligations = it },
                            label = { Text("Human obligations") }
                        )
                    }
                    item {
                        OutlinedTextField(
                            existingAnimalCost,
                            { existingAnimalCost = it },
                            label = { Text("Existing animal cost") }
                        )
                    }
                    item {
                        OutlinedTextField(
                            expectedPetCost,
                            { expectedPetCost = it },
                            label = { Text("Expected pet cost") }
                        )
                    }
                    item {
                        OutlinedTextField(
                            emergencyCapacity,
                            { emergencyCapacity = it },
                            label = { Text("Emergency capacity") }
                        )
                    }
                    item {
                        OutlinedTextField(
                            emergencyRequired,
                            { emergencyRequired = it },
                            label = { Text("Emergency required") }
                        )
                    }
                    // The failure message is the last item, so it shows below the fields. It is
                    // cleared when a new check starts.
                    error?.let { message ->
                        item { Text(message, color = Color.Red) }
                    }
                }
            }
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { EligibilityHeader { showForm = true } }
        if (data.eligibility.isEmpty()) {
            item { noEligibilityNote() }
        }
        items(data.eligibility, key = { it.id }) { EligibilityItem(it) }
    }
}
