/*
 * Shows the signed-in citizen's property, residence and tenure record as a six-tab Compose screen,
 * plus a dialog with one property's full profile. CitizenPropertyScreen holds the loaded
 * CitizenPropertyData together with loading and error flags. A LaunchedEffect keyed on loading and
 * the sign-in state calls CitizenPropertyApi.load whenever reload() sets loading back to true.
 * Every tab reads that same data object and draws ResidenceSection cards built from PropertyRow
 * and PropertyStatus. The tenure tab's onSelect sets selectedPropertyId, which opens
 * CitizenPropertyProfileDialog; the dialog loads JSON through CitizenPropertyProfileApi.load and
 * draws the selected tab's array with propertyJsonRows and CitizenPropertyJsonSection.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Shared palette for the property screens: ink for primary text, muted for labels and secondary
 * text, and blue for icons and selected tabs. The first four colours are internal; PropertySoft
 * stays private and fills the metric tiles and the neutral status chips.
 */
internal val PropertyInk = Color(0xFF101828)
internal val PropertyMuted = Color(0xFF667085)
internal val PropertyBlue = Color(0xFF1266E9)
internal val PropertyIndigo = Color(0xFF444CE7)
private val PropertySoft = Color(0xFFF5F7FA)

// Reads the named array from root; missing or non-object entries become empty objects.
internal fun propertyJsonRows(root: JSONObject?, name: String): List<JSONObject> = buildList {
    // A null root, or a name that is missing or not an array, ends the builder early, so the
    // result is an empty list rather than an exception.
    val array = root?.optJSONArray(name) ?: return@buildList
    // Each slot that is not an object still gets an empty placeholder, so the list keeps the
    // array's length; for example an array of an object, a number and an object gives three rows,
    // and the middle one is empty.
    for (i in 0 until array.length()) add(array.optJSONObject(i) ?: JSONObject())
}

// The first field names the card title; the remaining fields become rows.
@Composable
internal fun CitizenPropertyJsonSection(title: String, rows: List<JSONObject>, fields: List<Pair<String, String>>) {
    // With no rows nothing is drawn, not even the heading, so a tab whose array is empty or absent
    // shows a blank area.
    if (rows.isEmpty()) return
    Text(title, Modifier.padding(top = 4.dp, bottom = 2.dp), color = PropertyInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // Each row gets its own card. The card is titled by the row's value for the first field's key,
    // and the section title is used when that value is blank.
    rows.forEach { row ->
        ResidenceSection(row.optString(fields.firstOrNull()?.second ?: "").ifBlank { title }) {
            // The first field is skipped because it already titles the card. Every other value
            // goes through PropertyRow, so a missing or blank value shows as a dash.
            fields.drop(1).forEach { (label, key) -> PropertyRow(label, row.optString(key)) }
        }
    }
}

/**
 * Shows one property's profile in a dialog with nine tabs. The profile is fetched once per
 * propertyId, and each tab label, lowercased, picks the JSON array to show, so the labels must
 * match the array names in the profile.
 */
@Composable
private fun CitizenPropertyProfileDialog(propertyId: String, onDismiss: () -> Unit) {
    // All three states are keyed on propertyId, so opening the dialog for another property starts
    // again with no data, no error and the first tab.
    var root by remember(propertyId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(propertyId) { mutableStateOf<String?>(null) }
    var tab by remember(propertyId) { mutableIntStateOf(0) }
    val names = listOf("Overview", "Title", "Owners", "Occupancy", "Building", "Planning", "Permits", "Documents", "History")
    // Runs again only when propertyId changes. A CancellationException is rethrown rather than
    // stored, so coroutine cancellation keeps working and is not shown as a failure message.
    LaunchedEffect(propertyId) {
        runCatching { CitizenPropertyProfileApi.load(propertyId) }
            .onSuccess { root = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    // A back press or a tap outside calls onDismiss. The screen clears selectedPropertyId there,
    // which removes this dialog from composition.
    Dialog(onDismissRequest = onDismiss) {
        // The surface is capped at 92% of the available height, so long tab content scrolls inside
        // it instead of growing the dialog.
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.92f), shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Property $propertyId", Modifier.weight(1f), color = PropertyInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close") }
                }
                ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = PropertyBlue, edgePadding = 0.dp) {
                    names.forEachIndexed { index, name -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(name) }) }
                }
                // Delegated state can't be smart-cast, so both values are read once into locals;
                // the else branch below can then treat current as non-null.
                val message = error
                val current = root
                // An error takes precedence over data. While neither has arrived, a spinner fills
                // the dialog.
                when {
                    message != null -> Text(message, color = PropertyMuted, fontSize = 13.sp)
                    current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    else -> {
                        // The selected label, lowercased, names the array: choosing "Owners" reads
                        // root's "owners" array, and "Overview" reads "overview".
                        val rows = propertyJsonRows(current, names[tab].lowercase())
                        // Fields come from the first row only, and each key serves as both label
                        // and lookup key, so keys found only in later rows are not shown. The
                        // first key in the JSONObject's iteration order becomes every card's
                        // title.
                        val fields = rows.firstOrNull()?.keys()?.asSequence()?.map { it to it }?.toList().orEmpty()
                        // A plain scrolling Column is used because CitizenPropertyJsonSection
                        // draws its cards directly rather than as lazy items.
                        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            CitizenPropertyJsonSection(names[tab], rows, fields)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The main property screen. Loading follows the loading flag: the first composition starts with
 * loading true, so a signed-in user's record is fetched at once. After that, reload() or signing
 * in sets the flag again to start another fetch.
 */
@Composable
fun CitizenPropertyScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    var data by remember { mutableStateOf<CitizenPropertyData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    var selectedPropertyId by remember { mutableStateOf<String?>(null) }

    // reload() starts nothing by itself; setting loading to true restarts the effect below, which
    // does the fetch. Clearing error first stops an earlier failure from outranking the new
    // result. data is not cleared here: it is replaced on success and left as it was on failure.
    fun reload() {
        loading = true
        error = null
    }

    // This effect restarts whenever loading or the sign-in state changes, and reload() works only
    // by setting loading back to true. It fetches only while loading is true and the user is
    // signed in. When the effect runs with loading already false, it returns without touching the
    // current data.
    // Signing in while the screen is shown starts a load.
    LaunchedEffect(CitizenAccountSession.signedIn) { if (CitizenAccountSession.signedIn) reload() }
    LaunchedEffect(loading, CitizenAccountSession.signedIn) {
        if (!loading || !CitizenAccountSession.signedIn) {
            // A signed-out user gets the sign-in message as an error, and loading is cleared so
            // the spinner gives way to it. Signing in later starts a load through the effect above.
            if (!CitizenAccountSession.signedIn) {
                error = "Sign in to view your Property record."
                loading = false
            }
            return@LaunchedEffect
        }
        // On success, data and loading change together, so the screen goes straight from spinner
        // to content. On failure the error is set and the old data is kept, but the error branch
        // hides it. A CancellationException, such as when the sign-in state changes mid-fetch and
        // the effect restarts, is rethrown rather than shown as an error.
        runCatching { CitizenPropertyApi.load() }
            .onSuccess { data = it; loading = false }
            .onFailure { if (it is CancellationException) throw it; error = it.message; loading = false }
    }

    // Each label's index must match the when (tab) branches below: 0 Overview, 1 Household, 2
    // Ownership & tenure, 3 Care, 4 Cases, and any other index History.
    val tabs = listOf("Overview", "Household", "Ownership & tenure", "Care", "Cases", "History")
    // The dialog is composed outside the Column, so it floats over whichever tab is showing. It
    // appears once a tenure item reports a property id and goes away when dismissed.
    selectedPropertyId?.let { CitizenPropertyProfileDialog(it, onDismiss = { selectedPropertyId = null }) }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Property", Modifier.weight(1f), color = PropertyInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { reload() }) { Icon(Icons.Default.Refresh, "Refresh") }
        }
        Text(
            "Your authoritative property, residence and tenure record",
            Modifier.padding(horizontal = 4.dp).padding(bottom = 8.dp),
            color = PropertyMuted, fontSize = 12.sp,
        )
        // The empty divider lambda removes the tab row's default line under the tabs.
        ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = PropertyBlue, edgePadding = 0.dp, divider = {}) {
            tabs.forEachIndexed { index, label -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) }) }
        }
        when {
            // Branch order sets precedence: the spinner beats an error, and an error beats loaded
            // data. So a failed refresh shows the error even though earlier data is still held.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                // The assertion is needed because error is delegated state and can't be
                // smart-cast; the branch condition has just read it as non-null. Retry calls
                // reload(), the same path as the refresh icon.
                ResidenceEmpty(error!!, onRetry = { reload() })
            }
            // Reached when loading has finished with neither data nor an error set.
            data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No Residence data") }
            else -> when (tab) {
                // Every tab gets the same data object. Only the tenure tab at index 2 gets
                // onSelect, so it is the one way to open the profile dialog.
                0 -> ResidenceOverview(data!!, open)
                1 -> ResidenceHousehold(data!!, open)
                2 -> ResidenceTenure(data!!, open, onSelect = { selectedPropertyId = it })
                3 -> ResidenceCare(data!!, open)
                4 -> ResidenceCases(data!!, open)
                else -> ResidenceHistory(data!!)
            }
        }
    }
}

/**
 * Builds an Entry whose fourth argument is the service stored under key in data.services; when the
 * key is absent, null is passed.
 */
internal fun propertyService(data: CitizenPropertyData, key: String, title: String, subtitle: String, icon: ImageVector) =
    Entry(title, subtitle, icon, data.services[key])

/**
 * Turns blank text and the exact word "null" into an em dash. For example, "" and "null" both
 * become "—", while "Null" and "n/a" pass through unchanged.
 */
internal fun clean(v: String) = if (v.isBlank() || v == "null") "—" else v

/**
 * A null amount shows as a dash. Otherwise the value is formatted with digit grouping and two
 * decimals in the default locale, with PHP used when currency is blank; for example 1234.5 with a
 * blank currency gives "PHP 1,234.50" under a comma-grouping locale.
 */
internal fun amount(v: Double?, currency: String): String =
    if (v == null) "—" else "${currency.ifBlank { "PHP" }} ${String.format("%,.2f", v)}"

/**
 * The card used by every tab: a bordered, rounded surface with a bold title, with the caller's
 * content placed in the same column at 8dp spacing.
 */
@Composable
internal fun ResidenceSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = PropertyInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            content()
        }
    }
}

/**
 * Labels sit in a fixed 112dp column so values line up across rows, and long labels wrap inside
 * it. The value passes through clean, so callers can hand over blank or "null" values unchanged.
 */
@Composable
internal fun PropertyRow(label: String, value: String, emphasize: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(112.dp), color = PropertyMuted, fontSize = 11.sp)
        Text(clean(value), Modifier.weight(1f), color = PropertyInk, fontSize = 11.sp, fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
internal fun PropertyStatus(text: String) {
    // The match is exact and case-sensitive, and it is checked before cleaning: "ACTIVE" is green,
    // while "active", "IN_REVIEW" or a blank value get the neutral colours. Underscores become
    // spaces for display, so "IN_REVIEW" reads "IN REVIEW" and a blank value reads "—".
    val good = text in setOf("COMPLIANT", "PASS", "ACTIVE", "REGISTERED", "VERIFIED", "APPROVED", "OCCUPIED")
    Surface(shape = RoundedCornerShape(999.dp), color = if (good) Color(0xFFECFDF3) else PropertySoft) {
        Text(
            clean(text).replace('_', ' '), Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (good) Color(0xFF027A48) else PropertyMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A tile with a count above its label. Callers pass a weight modifier so the tiles in a row share
 * its width evenly.
 */
@Composable
internal fun ResidenceMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = PropertySoft) {
        Column(Modifier.padding(12.dp)) {
            Text("$value", color = PropertyInk, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text(label, color = PropertyMuted, fontSize = 10.sp)
        }
    }
}

@Composable
internal fun ResidenceAction(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the content also responds to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(40.dp), shape = RoundedCornerShape(11.dp), color = Color(0xFFEFF4FF)) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, null, tint = PropertyBlue, modifier = Modifier.size(20.dp)) }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = PropertyInk, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            Text(subtitle, color = PropertyMuted, fontSize = 10.sp)
        }
        Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF98A2B3), modifier = Modifier.size(18.dp))
    }
}

/**
 * Only the first residence is shown. Without one, an empty state appears whose refresh button does
 * nothing, and the quick actions, metrics and footer still follow it.
 */
@Composable
private fun ResidenceOverview(data: CitizenPropertyData, open: (Entry) -> Unit) {
    val residence = data.residences.firstOrNull()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (residence == null) {
            item { ResidenceEmpty("No active residence", onRetry = {}) }
        } else {
            item { ResidenceAddressCard(residence) }
        }
        item { ResidenceQuickActions(open) }
        item { PropertyMetrics(data) }
        // Only notifications whose state is exactly "PENDING" are listed, at most eight, in list
        // order. With none, the banner is left out.
        val pending = data.notifications.filter { it.state == "PENDING" }.take(8)
        if (pending.isNotEmpty()) item { PendingArrearBanner(pending) }
        item { ResidenceFooterLinks(open) }
    }
}

@Composable
private fun ResidenceHousehold(data: CitizenPropertyData, open: (Entry) -> Unit) {
    // Members are limited to the first residence's household. With no residence, the filter lets
    // every member through.
    val residence = data.residences.firstOrNull()
    val members = data.householdMembers.filter { residence == null || it.householdId == residence.householdId }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HouseholdHeader(residence, open) }
        // Items are keyed by household id and person id, and LazyColumn requires unique keys, so
        // each pair may appear only once in householdMembers.
        if (members.isEmpty()) item { ResidenceSection("Members") { Text("No household members", color = PropertyMuted, fontSize = 12.sp) } }
        else items(members, key = { "${it.householdId}-${it.personId}" }) { HouseholdMemberCard(it) }
    }
}

/**
 * Lists owned properties, tenancies, titles, ownership interests and encumbrances, in that order,
 * under one header. The owned, tenancy, title and encumbrance rows are index-based items whose
 * content objects are built from the whole list for each item.
 */
@Composable
private fun ResidenceTenure(data: CitizenPropertyData, open: (Entry) -> Unit, onSelect: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TenureHeader(data) }
        items(data.owned.size) { with(PropertyItem(data.owned, onSelect)) { Content(it) } }
        items(data.tenancies.size) { with(TenancyItem(data.tenancies, onSelect)) { Content(it) } }
        items(data.titles.size) { with(PropertyTitleItem(data.titles)) { Content(it) } }
        // Interests are keyed by id. Each card is titled by its type with underscores spaced, then
        // its share with a percent sign, or a dash when the share is null; for example type
        // "SOLE_OWNER" with no share reads "SOLE OWNER · —".
        items(data.ownershipInterests, key = { it.id }) { interest ->
            ResidenceSection("${interest.type.replace('_', ' ')} · ${interest.share?.let { "$it%" } ?: "—"}") {
                PropertyRow("Title", interest.titleId); PropertyRow("Holder", "${interest.principalType} · ${interest.principalId}")
                PropertyStatus(interest.state)
            }
        }
        items(data.encumbrances.size) { with(EncumbranceItem(data.encumbrances)) { Content(it) } }
        // The item's body is the content lambda of a TenancyServiceButton built from open and
        // data.
        item(content = TenancyServiceButton(open, data).content)
        item { ResidenceFooterLinks(open) }
    }
}

/**
 * Shows inspections, then repairs, then compliance findings. Only the repairs and compliance
 * groups get a heading, each only when it has rows. The empty state appears only when all three
 * lists are empty.
 */
@Composable
private fun ResidenceCare(data: CitizenPropertyData, open: (Entry) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each group is keyed by id. LazyColumn needs keys to be unique across the whole list, so
        // ids must not repeat between the three groups either.
        items(data.inspections, key = { it.id }) { record ->
            ResidenceSection(record.type.replace('_', ' ')) {
                PropertyRow("Object", "${record.objectType} · ${record.objectId}")
                PropertyRow("Result", record.result); PropertyRow("Findings", record.findings)
                PropertyRow("Scheduled", record.scheduled); PropertyRow("Completed", record.completed)
                PropertyRow("Correct by", record.correctionDue); PropertyRow("Next due", record.nextDue)
                PropertyStatus(record.state)
            }
        }
        if (data.repairs.isNotEmpty()) item(content = propertyRepairsHeading)
        items(data.repairs, key = { it.id }) { record ->
            ResidenceSection(record.category.replace('_', ' ')) {
                PropertyRow("Description", record.description); PropertyRow("Severity", record.severity)
                PropertyRow("Due", record.due); PropertyRow("Completed", record.completed); PropertyRow("Verification", record.verification)
                PropertyStatus(record.state)
            }
        }
        if (data.compliance.isNotEmpty()) item(content = propertyComplianceHeading)
        items(data.compliance, key = { it.id }) { record ->
            ResidenceSection(record.code.ifBlank { "Compliance" }) {
                PropertyRow("Object", "${record.objectType} · ${record.objectId}")
                PropertyRow("Finding", record.finding); PropertyRow("Correction", record.correction); PropertyRow("Due", record.due)
                PropertyStatus(record.state)
            }
        }
        if (data.inspections.isEmpty() && data.repairs.isEmpty() && data.compliance.isEmpty()) {
            item { ResidenceEmpty("No inspections, repairs or compliance findings", onRetry = {}) }
        }
        item { ResidenceFooterLinks(open) }
    }
}

/**
 * Shows applications, cases, permits, property documents and general documents, in that order, as
 * cards keyed by id. The first three groups get a heading when they have rows.
 */
@Composable
private fun ResidenceCases(data: CitizenPropertyData, open: (Entry) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.applications.isNotEmpty()) item(content = propertyApplicationsHeading)
        items(data.applications, key = { it.id }) { row ->
            ResidenceSection(row.type.replace('_', ' ')) {
                PropertyRow("Case", row.caseId); PropertyRow("Priority", row.priority); PropertyRow("Due", row.due)
                // Decision and reason are joined with a dot after blanks are dropped. Decision
                // "APPROVED" with a blank reason gives "APPROVED", and two blanks give an empty
                // string that PropertyRow shows as a dash.
                PropertyRow("Decision", listOf(row.decision, row.reason).filter { it.isNotBlank() }.joinToString(" · "))
                PropertyStatus(row.state)
            }
        }
        if (data.cases.isNotEmpty()) item(content = propertyCasesHeading)
        // A case is titled by its service name, or by its type when that name is blank.
        items(data.cases, key = { it.id }) { row ->
            ResidenceSection(row.serviceName.ifBlank { row.type }) {
                PropertyRow("Case", row.id); PropertyRow("Stage", row.stage); PropertyRow("Status", row.citizenStatus)
                PropertyRow("Updated", row.updated); PropertyRow("Outcome", row.closure)
                PropertyStatus(row.state)
            }
        }
        if (data.permits.isNotEmpty()) item(content = propertyPermitsHeading)
        items(data.permits, key = { it.id }) { row ->
            ResidenceSection(row.type.replace('_', ' ')) {
                // Each date is cleaned on its own, so a permit with no issue date reads "— → "
                // followed by the expiry.
                PropertyRow("Property", row.propertyId); PropertyRow("Issued / expires", "${clean(row.issued)} → ${clean(row.expires)}")
                PropertyStatus(row.state)
            }
        }
        items(data.propertyDocuments, key = { it.id }) { row ->
            ResidenceSection(row.type.replace('_', ' ')) {
                PropertyRow("Reference", row.reference); PropertyRow("Issued", row.issued)
                PropertyStatus(row.verification)
            }
        }
        items(data.documents, key = { it.id }) { row ->
            ResidenceSection(row.label.ifBlank { "Property document" }) {
                PropertyRow("Type", row.type); PropertyRow("Reference", row.reference); PropertyRow("Case", row.caseId); PropertyRow("Added", row.created)
                PropertyStatus(row.verification)
            }
        }
        if (data.applications.isEmpty() && data.cases.isEmpty() && data.documents.isEmpty()) {
            item { ResidenceEmpty("No open cases, applications or documents", onRetry = {}) }
        }
    }
}

/**
 * Shows property events first, then general history entries. Each is drawn by invoking a content
 * object with the item scope and index, and the empty state appears only when both lists are
 * empty.
 */
@Composable
private fun ResidenceHistory(data: CitizenPropertyData) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(data.propertyHistory.size) { ResidenceEventContent(data.propertyHistory).invoke(this, it) }
        items(data.history.size) { ResidenceHistoryItemContent(data.history).invoke(this, it) }
        if (data.propertyHistory.isEmpty() && data.history.isEmpty()) item {
            ResidenceEmpty("No property history has been issued for your account yet", onRetry = {}) }
    }
}

@Composable
private fun ResidenceAddressCard(residence: CitizenPropertyResidence) {
    ResidenceSection(residence.address.ifBlank { "Residence" }) {
        // Building name, unit number and floor are joined with dots after blanks are dropped. Only
        // a unit number shows just that number, and none at all shows a dash.
        PropertyRow("Unit", listOf(residence.buildingName, residence.unitNo, residence.floorNo).filter { it.isNotBlank() }.joinToString(" · "))
        PropertyRow("Residence type", residence.residenceType)
        PropertyRow("Role", residence.occupancyRole)
        // Occupancy is shown as count over maximum: a count of 3 with a maximum of 4 gives "3 /
        // 4".
        PropertyRow("Occupants", "${residence.occupancyCount} / ${residence.maxOccupants}")
        PropertyRow("Rooms", "${residence.bedrooms} bedrooms · ${residence.bathrooms} bathrooms")
        // A null floor area becomes an empty string, which PropertyRow shows as a dash.
        PropertyRow("Floor area", residence.floorArea?.let { "$it m²" } ?: "")
        PropertyRow("Moved in", residence.moveInDate)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PropertyStatus(residence.householdCompliance)
            PropertyStatus(residence.ownershipState)
        }
    }
}

/** The residence's neighbouring records: the residency allowance ledger and the property services. */
@Composable
private fun ResidenceQuickActions(open: (Entry) -> Unit) {
    // Both actions navigate through open with a new Entry. The residency action also sets
    // serviceDomain to "residency"; the property action leaves it at its default.
    ResidenceSection("Quick actions") {
        ResidenceAction(Icons.Default.Home, "Residency allowance", "Months lived per town or city") {
            open(Entry("Residency", "Months lived per town or city", Icons.Default.Home, serviceDomain = "residency"))
        }
        ResidenceAction(Icons.Default.Handshake, "Property services", "Registration, tenancy and permits") {
            open(Entry("Property", "Registration, tenancy and permits", Icons.Default.Handshake))
        }
    }
}

@Composable
private fun PropertyMetrics(data: CitizenPropertyData) {
    // Counts come from data.summary, not from the list sizes, and are laid out as two rows of
    // three equally weighted tiles.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ResidenceMetric("Residences", data.summary.residenceCount, Modifier.weight(1f))
            ResidenceMetric("Owned", data.summary.ownedCount, Modifier.weight(1f))
            ResidenceMetric("Tenancies", data.summary.tenancyCount, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ResidenceMetric("Applications", data.summary.openApplications, Modifier.weight(1f))
            ResidenceMetric("Repairs", data.summary.openRepairs, Modifier.weight(1f))
            ResidenceMetric("Compliance", data.summary.openCompliance, Modifier.weight(1f))
        }
    }
}

@Composable
private fun PendingArrearBanner(pending: List<CitizenPropertyNotification>) {
    // All pending notices stack in one amber card. Each title falls back to the type with
    // underscores spaced, and the body and due lines appear only when they are not blank.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFFFFAEB), border = BorderStroke(1.dp, Color(0xFFFEC84B))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            pending.forEach { notice ->
                Text(notice.title.ifBlank { notice.type.replace('_', ' ') }, color = PropertyInk, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                if (notice.body.isNotBlank()) Text(notice.body, color = PropertyMuted, fontSize = 11.sp)
                if (notice.due.isNotBlank()) Text("Due ${notice.due}", color = Color(0xFFB54708), fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun ResidenceFooterLinks(open: (Entry) -> Unit) {
    // These buttons build the same two Entry values as ResidenceQuickActions, and the two places
    // are kept identical by hand.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { open(Entry("Residency", "Months lived per town or city", Icons.Default.Home, serviceDomain = "residency")) }) { Text("Residency") }
        OutlinedButton(onClick = { open(Entry("Property", "Registration, tenancy and permits", Icons.Default.Handshake)) }) { Text("Property services") }
    }
}

@Composable
private fun HouseholdHeader(residence: CitizenPropertyResidence?, open: (Entry) -> Unit) {
    ResidenceSection("Household") {
        // Without a residence only a placeholder line is shown, but the dependants action below is
        // offered either way.
        if (residence == null) {
            Text("No active residence", color = PropertyMuted, fontSize = 12.sp)
        } else {
            PropertyRow("Household type", residence.householdType)
            PropertyRow("Couples", residence.constituentCouples.toString())
            PropertyRow("Occupants", "${residence.occupancyCount} / ${residence.maxOccupants}")
            PropertyRow("Case", residence.householdCaseId)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PropertyStatus(residence.capacityState)
                PropertyStatus(residence.relationshipState)
            }
        }
        ResidenceAction(Icons.Default.Home, "Children, grandchildren & pets", "Dependants and their support") {
            open(Entry("Children, grandchildren & pets", "Dependants and their support", Icons.Default.Home))
        }
    }
}

@Composable
private fun HouseholdMemberCard(member: CitizenPropertyMember) {
    ResidenceSection(member.personId) {
        PropertyRow("Role", member.role)
        PropertyRow("Financially liable", if (member.financiallyLiable) "Yes" else "No")
        PropertyRow("Bedroom", member.bedroom)
        // Each date is cleaned separately, so a blank move-out date shows as a dash after the
        // arrow.
        PropertyRow("Moved in / out", "${clean(member.moveIn)} → ${clean(member.moveOut)}")
    }
}

@Composable
private fun TenureHeader(data: CitizenPropertyData) {
    // The counts here are the sizes of the loaded lists, unlike PropertyMetrics, which reads
    // data.summary.
    ResidenceSection("Ownership & tenure") {
        PropertyRow("Owned properties", data.owned.size.toString())
        PropertyRow("Tenancies", data.tenancies.size.toString())
        PropertyRow("Titles", data.titles.size.toString())
        PropertyRow("Encumbrances", data.encumbrances.size.toString())
    }
}

/**
 * Lets callers place a PropertySection's content inside their own column. The section is built
 * from property and onProperty, and its content is invoked with this ColumnScope as receiver.
 */
@Composable
internal fun ColumnScope.propertyDetail(property: CitizenPropertyProperty, onProperty: (String) -> Unit) = PropertySection(property, onProperty).content(this)

/**
 * Same pattern as propertyDetail: a TenancyDetailsSection's content is drawn into the caller's
 * column.
 */
@Composable
internal fun ColumnScope.tenancyDetail(tenancy: CitizenPropertyTenancy, onProperty: (String) -> Unit) = TenancyDetailsSection(tenancy, onProperty).content(this)

/**
 * Emits rows and a status chip with no container of its own, so the caller supplies the
 * surrounding layout, such as a ResidenceSection.
 */
@Composable
internal fun titleDetail(title: CitizenPropertyTitle) {
    PropertyRow("Property", title.propertyId); PropertyRow("Title type", title.type)
    PropertyRow("Issued", title.issued); PropertyRow("Effective", title.effective)
    PropertyStatus(title.state)
}

/**
 * Same shape as titleDetail. Priority is a number shown through toString, so that row is never
 * blank.
 */
@Composable
internal fun encumbranceDetail(encumbrance: CitizenPropertyEncumbrance) {
    PropertyRow("Property", encumbrance.propertyId); PropertyRow("Holder", encumbrance.holderId)
    PropertyRow("Reference", encumbrance.reference); PropertyRow("Priority", encumbrance.priority.toString())
    PropertyStatus(encumbrance.state)
}

/**
 * A centred icon, message and refresh button. Only the screen's error state wires the button to
 * reload(); the other callers in this file pass an empty lambda.
 */
@Composable private fun ResidenceEmpty(message: String, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Default.Home, null, Modifier.size(38.dp), tint = PropertyBlue)
        Text(message, color = PropertyMuted, fontSize = 13.sp)
        OutlinedButton(onClick = onRetry) { Text("Refresh") }
    }
}
