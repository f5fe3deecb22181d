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
import org.json.JSONObject

private val PropertyInk = Color(0xFF101828)
private val PropertyMuted = Color(0xFF667085)
private val PropertyBlue = Color(0xFF1266E9)
private val PropertySoft = Color(0xFFF5F7FA)

// Reads the named array from root; missing or non-object entries become empty objects.
private fun propertyJsonRows(root: JSONObject?, name: String): List<JSONObject> = buildList {
    val array = root?.optJSONArray(name) ?: return@buildList
    // Non-object entries still become a card, with every value shown as "—", so the card count
    // always equals the array length.
    for (i in 0 until array.length()) add(array.optJSONObject(i) ?: JSONObject())
}

// The first field names the card title; the remaining fields become rows.
@Composable
private fun CitizenPropertyJsonSection(title: String, rows: List<JSONObject>, fields: List<Pair<String, String>>) {
    // Returns early, so an empty array adds neither a heading nor any cards.
    if (rows.isEmpty()) return
    Text(title, Modifier.padding(top = 4.dp, bottom = 2.dp), color = PropertyInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    rows.forEach { row ->
        ResidenceSection(row.optString(fields.firstOrNull()?.second ?: "").ifBlank { title }) {
            fields.drop(1).forEach { (label, key) -> PropertyRow(label, row.optString(key)) }
        }
    }
}

@Composable
private fun CitizenPropertyProfileDialog(propertyId: String, onDismiss: () -> Unit) {
    // These states are keyed on propertyId, so opening a different property starts again from the
    // spinner on the first tab instead of showing the previous profile.
    var root by remember(propertyId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(propertyId) { mutableStateOf<String?>(null) }
    var tab by remember(propertyId) { mutableIntStateOf(0) }
    // The order of these names sets the tab indices used by the tab state.
    val names = listOf("Overview", "Title", "Owners", "Occupancy", "Building", "Planning", "Permits", "Documents", "History")
    LaunchedEffect(propertyId) {
        runCatching { CitizenPropertyProfileApi.load(propertyId) }
            .onSuccess { root = it }
            .onFailure { error = it.message }
    }
    Dialog(onDismissRequest = onDismiss) {
        // Caps the dialog at 92% of the window height, so the tab content scrolls inside it.
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.92f), shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Property $propertyId", Modifier.weight(1f), color = PropertyInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close") }
                }
                ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = PropertyBlue, edgePadding = 0.dp) {
                    names.forEachIndexed { index, name -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(name) }) }
                }
                // The state is copied into locals so the when branches below can smart-cast the
                // nullable values.
                val message = error
                val current = root
                when {
                    // An error takes precedence over the loaded data. Until either one is set, the
                    // spinner is shown.
                    message != null -> Text(message, color = PropertyMuted, fontSize = 13.sp)
                    current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    else -> {
                        // The tab label, lowercased, is the name of the JSON array that tab reads,
                        // so "Overview" reads root["overview"] and "Planning" reads
                        // root["planning"]. Renaming a label changes which array is shown.
                        val rows = propertyJsonRows(current, names[tab].lowercase())
                        // Columns come from the keys of the first row only, each used as both
                        // label and key. If the first row has keys id, name and area, every card
                        // uses the id value as its title and shows name and area rows. Keys that
                        // appear only in later rows are never shown, and keys missing from a row
                        // show as "—".
                        val fields = rows.firstOrNull()?.keys()?.asSequence()?.map { it to it }?.toList().orEmpty()
                        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            CitizenPropertyJsonSection(names[tab], rows, fields)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CitizenPropertyScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    var data by remember { mutableStateOf<CitizenPropertyData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    var selectedPropertyId by remember { mutableStateOf<String?>(null) }

    fun reload() {
        loading = true
        // Clearing the error here means a failed load is not shown again once the retry starts.
        error = null
    }

    // This effect restarts whenever loading or the sign-in state changes, and reload() works only
    // by setting loading back to true. It fetches only while loading is true and the user is
    // signed in. When the effect runs with loading already false, it returns without touching the
    // current data.
    LaunchedEffect(loading, CitizenAccountSession.signedIn) {
        if (!loading || !CitizenAccountSession.signedIn) {
            // A signed-out user gets the sign-in message as an error, and loading is cleared so
            // the spinner gives way to it. Signing in later changes the key, but loading is then
            // false, so a refresh is still needed before anything is fetched.
            if (!CitizenAccountSession.signedIn) {
                error = "Sign in to view your Property record."
                loading = false
            }
            return@LaunchedEffect
        }
        runCatching { CitizenPropertyApi.load() }
            .onSuccess { data = it; loading = false }
            .onFailure { error = it.message; loading = false }
    }

    val tabs = listOf("Overview", "Household", "Ownership & tenure", "Care", "Cases", "History")
    // The profile dialog is shown while a property id is selected. Dismissing it clears the id,
    // which removes the dialog.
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
        ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = PropertyBlue, edgePadding = 0.dp, divider = {}) {
            tabs.forEachIndexed { index, label -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) }) }
        }
        when {
            // The order matters here. While loading, the spinner hides any stale error or data. An
            // error then wins over data kept from an earlier successful load.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                ResidenceEmpty(error!!, onRetry = { reload() })
            }
            data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No Residence data") }
            else -> when (tab) {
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

internal fun propertyService(data: CitizenPropertyData, key: String, title: String, subtitle: String, icon: ImageVector) =
    Entry(title, subtitle, icon, data.services[key])

/**
 * The literal text "null" is treated as missing, as that is what a JSON null becomes when it is
 * read as a string.
 */
private fun clean(v: String) = if (v.isBlank() || v == "null") "—" else v

/**
 * Falls back to PHP when the currency is blank, so 1234.5 with "" becomes "PHP 1,234.50". The
 * grouping and decimal marks follow the default locale.
 */
internal fun amount(v: Double?, currency: String): String =
    if (v == null) "—" else "${currency.ifBlank { "PHP" }} ${String.format("%,.2f", v)}"

@Composable
internal fun ResidenceSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = PropertyInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            content()
        }
    }
}

@Composable
internal fun PropertyRow(label: String, value: String, emphasize: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A fixed label width keeps the values aligned in one column across rows.
        Text(label, Modifier.width(112.dp), color = PropertyMuted, fontSize = 11.sp)
        Text(clean(value), Modifier.weight(1f), color = PropertyInk, fontSize = 11.sp, fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
internal fun PropertyStatus(text: String) {
    // This match runs on the raw text before cleaning and is case-sensitive, so "active" or
    // "Active" get the neutral colours.
    val good = text in setOf("COMPLIANT", "PASS", "ACTIVE", "REGISTERED", "VERIFIED", "APPROVED", "OCCUPIED")
    // A corner radius far larger than the chip height draws a pill shape.
    Surface(shape = RoundedCornerShape(999.dp), color = if (good) Color(0xFFECFDF3) else PropertySoft) {
        Text(
            clean(text).replace('_', ' '), Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (good) Color(0xFF027A48) else PropertyMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        )
    }
}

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
        // Only PENDING notifications feed the banner, capped at eight. Without any, the banner is
        // omitted.
        val pending = data.notifications.filter { it.state == "PENDING" }.take(8)
        if (pending.isNotEmpty()) item { PendingArrearBanner(pending) }
        item { ResidenceFooterLinks(open) }
    }
}

@Composable
private fun ResidenceHousehold(data: CitizenPropertyData, open: (Entry) -> Unit) {
    val residence = data.residences.firstOrNull()
    // With no residence, members of every household are listed. Otherwise only members sharing the
    // first residence's household are shown.
    val members = data.householdMembers.filter { residence == null || it.householdId == residence.householdId }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HouseholdHeader(residence, open) }
        if (members.isEmpty()) item { ResidenceSection("Members") { Text("No household members", color = PropertyMuted, fontSize = 12.sp) } }
        else items(members, key = { "${it.householdId}-${it.personId}" }) { HouseholdMemberCard(it) }
    }
}

@Composable
private fun ResidenceTenure(data: CitizenPropertyData, open: (Entry) -> Unit, onSelect: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TenureHeader(data) }
        // A section with empty content serves as a group heading, and it is added only when its
        // group has rows.
        if (data.owned.isNotEmpty()) item { ResidenceSection("OWNED PROPERTY") {} }
        items(data.owned, key = { it.id }) { row ->
            ResidenceSection(
                row.propertyReferenceNumber ?: row.parcelName ?: "Owned Property",
            ) {
                // Identifiers are cut to their first eight characters for display only. The full
                // propertyId is still what onSelect receives.
                PropertyRow("Property ID", row.propertyId.take(8))
                // Prefers the registry reference, then the parcel id, and shows "Pending" when
                // both are null.
                PropertyRow("Registry ID", row.propertyReferenceNumber ?: row.parcelId ?: "Pending")
                PropertyRow("Parcel", (row.parcelName ?: row.parcelCode).orEmpty())
                PropertyRow("Ownership", row.ownershipType.ifBlank { "OWNED" })
                PropertyRow("Role", row.role)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PropertyStatus(row.status)
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { onSelect(row.propertyId) }) { Text("Open profile") }
                }
            }
        }
        if (data.titles.isNotEmpty()) item { ResidenceSection("PROPERTY RIGHTS / TITLES") {} }
        items(data.titles, key = { it.id }) { title ->
            ResidenceSection(title.titleNumber ?: title.titleId.take(8)) {
                PropertyRow("Property ID", title.propertyId.take(8))
                PropertyRow("Title no.", title.titleNumber ?: title.titleId.take(8))
                PropertyRow("Title type", title.titleType)
                PropertyRow("Current ownership", title.ownershipPercent?.let { "$it%" }.orEmpty())
                PropertyStatus(title.status)
            }
        }
        if (data.ownershipInterests.isNotEmpty()) item { ResidenceSection("OWNERSHIP INTERESTS") {} }
        items(data.ownershipInterests, key = { it.id }) { interest ->
            ResidenceSection("${interest.interestType} · ${interest.sharePercent}%") {
                PropertyRow("Current ownership", "${interest.sharePercent}%")
                PropertyRow("Legacy property ref.", interest.propertyReference.take(8))
                PropertyStatus(interest.status)
            }
        }
        if (data.encumbrances.isNotEmpty()) item { ResidenceSection("ACTIVE ENCUMBRANCES / LEGAL FLAGS") {} }
        items(data.encumbrances, key = { it.id }) { encumbrance ->
            ResidenceSection(encumbrance.encumbranceType) {
                PropertyRow("Current ownership", encumbrance.status)
                PropertyRow("Legacy property ref.", encumbrance.propertyReference.take(8))
                // take(10) keeps the first ten characters, the yyyy-MM-dd part of an ISO-8601
                // timestamp.
                PropertyRow("As of", encumbrance.asOf?.take(10).orEmpty())
            }
        }
        if (data.tenancies.isNotEmpty()) item { ResidenceSection("ACTIVE / RECENT RECORDS") {} }
        items(data.tenancies, key = { it.id }) { tenancy ->
            ResidenceSection(tenancy.parcelName ?: tenancy.parcelCode ?: "Property") {
                PropertyRow("Property ID", (tenancy.propertyId?.take(8) ?: tenancy.parcelId).orEmpty())
                PropertyRow("Property code", tenancy.parcelCode.orEmpty())
                PropertyRow("Municipality", tenancy.municipality)
                PropertyRow("Current ownership", tenancy.mode)
                PropertyRow("Verification", tenancy.verification)
                // The profile button appears only when the tenancy has a resolved propertyId.
                tenancy.propertyId?.let { propertyId ->
                    OutlinedButton(onClick = { onSelect(propertyId) }) { Text("Open resolved profile") }
                }
            }
        }
        item { ResidenceFooterLinks(open) }
    }
}

@Composable
private fun ResidenceCare(data: CitizenPropertyData, open: (Entry) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CareHeader(data) }
        if (data.inspections.isNotEmpty()) item { ResidenceSection("INSPECTIONS") {} }
        items(data.inspections, key = { it.id }) { record ->
            ResidenceSection(record.inspectionNumber ?: record.inspectionType) {
                PropertyRow("Property ID", record.propertyId.take(8))
                PropertyRow("Type", record.inspectionType)
                PropertyRow("Result", record.result)
                PropertyRow("Date", record.inspectedAt?.take(10).orEmpty())
                PropertyStatus(record.status)
            }
        }
        if (data.repairs.isNotEmpty()) item { ResidenceSection("REPAIRS / OBJECTIONS / ORDERS") {} }
        items(data.repairs, key = { it.id }) { record ->
            ResidenceSection(record.recordReference ?: record.recordType) {
                PropertyRow("Property ID", record.propertyId.take(8))
                PropertyRow("Description", record.description)
                PropertyRow("Due", record.dueDate?.take(10).orEmpty())
                PropertyStatus(record.status)
            }
        }
        if (data.compliance.isNotEmpty()) item { ResidenceSection("COMPLIANCE") {} }
        items(data.compliance, key = { it.id }) { record ->
            ResidenceSection(record.complianceType ?: "Compliance") {
                PropertyRow("Property ID", record.propertyId.take(8))
                PropertyRow("Fixed asset", record.fixedAssetId.take(8))
                PropertyRow("Documents", record.documentCount.toString())
                PropertyStatus(record.status)
            }
        }
        item { ResidenceFooterLinks(open) }
    }
}

@Composable
private fun ResidenceCases(data: CitizenPropertyData, open: (Entry) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.applications.isNotEmpty()) item { ResidenceSection("APPLICATIONS") {} }
        items(data.applications, key = { it.id }) { row ->
            ResidenceSection(row.applicationNumber) {
                PropertyRow("Type", row.applicationType); PropertyRow("Source", row.sourceView); PropertyRow("Submitted", row.submittedAt?.take(10).orEmpty())
                PropertyStatus(row.applicationStatus)
            }
        }
        if (data.cases.isNotEmpty()) item { ResidenceSection("OPEN CASES") {} }
        items(data.cases, key = { it.id }) { row ->
            ResidenceSection(row.caseNumber ?: row.title) {
                PropertyRow("Type", row.caseType); PropertyRow("Title", row.title); PropertyRow("Opened", row.openedAt?.take(10).orEmpty())
                PropertyStatus(row.status)
            }
        }
        if (data.permits.isNotEmpty()) item { ResidenceSection("PERMITS") {} }
        items(data.permits, key = { it.id }) { row ->
            ResidenceSection(row.referenceNumber ?: row.permitId.take(8)) {
                PropertyRow("Property ID", row.propertyId.take(8))
                PropertyRow("Permit type", row.permitType)
                // Each missing end of the range shows as "—", and both ends are cut to the date
                // part.
                PropertyRow("Issued / valid until", "${row.issuedDate?.take(10) ?: "—"} → ${row.validUntil?.take(10) ?: "—"}")
                PropertyStatus(row.status)
            }
        }
        if (data.propertyDocuments.isNotEmpty()) item { ResidenceSection("PROPERTY DOCUMENTS") {} }
        items(data.propertyDocuments, key = { it.id }) { row ->
            ResidenceSection(row.title ?: row.documentKind) {
                PropertyRow("Property ID", row.propertyId.take(8))
                PropertyRow("Type", row.documentKind)
            }
        }
        if (data.documents.isNotEmpty()) item { ResidenceSection("DOCUMENTS") {} }
        items(data.documents, key = { it.id }) { row ->
            ResidenceSection(row.documentNumber ?: row.title) {
                PropertyRow("Source label", row.sourceLabel); PropertyRow("Document type", row.documentType)
                row.issuedAt?.let { PropertyRow("Issued", it.take(10)) }
                val supported = row.supportedByLiveSource
                // Documents without a live source show NOT_EXPOSED in place of their own state.
                PropertyStatus(if (supported) row.documentState else "NOT_EXPOSED")
            }
        }
        // Only applications, cases and documents decide the empty message. Permits and property
        // documents do not count.
        if (data.applications.isEmpty() && data.cases.isEmpty() && data.documents.isEmpty()) {
            item { ResidenceEmpty("No open cases, applications or documents", onRetry = {}) }
        }
    }
}

@Composable
private fun ResidenceHistory(data: CitizenPropertyData) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (data.propertyHistory.isNotEmpty()) item { ResidenceSection("PROPERTY HISTORY") {} }
        items(data.propertyHistory, key = { it.id }) { event ->
            ResidenceSection(event.eventType) {
                PropertyRow("Description", event.description); PropertyRow("Actor", event.actor); PropertyRow("Date", event.occurredAt?.take(10).orEmpty())
            }
        }
        if (data.history.isNotEmpty()) item { ResidenceSection("CITIZEN HISTORY") {} }
        // The empty message appears only when both history lists are empty. It is placed before
        // the history items, which are then absent.
        if (data.propertyHistory.isEmpty() && data.history.isEmpty()) item {
            ResidenceEmpty("No property history has been issued for your account yet", onRetry = {}) }
        items(data.history, key = { it.id }) { row ->
            ResidenceSection(row.summary) {
                PropertyRow("Type", row.recordType); PropertyRow("Date", row.occurredAt?.take(10).orEmpty()); PropertyRow("Status", row.status)
                if (row.verificationCode != null) PropertyRow("Verification code", row.verificationCode)
            }
        }
    }
}

@Composable private fun ResidenceEmpty(message: String, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Default.Home, null, Modifier.size(38.dp), tint = PropertyBlue)
        Text(message, color = PropertyMuted, fontSize = 13.sp)
        OutlinedButton(onClick = onRetry) { Text("Refresh") }
    }
}
