/*
 * Shows a row of three credential cards and a per-credential details list, both built from one
 * JSON object returned by JourneyCredentialApi.load(). Helper functions reduce that object to a
 * status, holder name and number, choosing the JSON path by a domain string. Tapping a card calls
 * onOpen with an Entry that carries the card's domain, and the details screen uses that domain to
 * pick its type and its items. Each screen loads the data itself, and loads again when its refresh
 * counter or the session username changes.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every helper below switches on these domain strings. List order sets the order of the cards in
 * the row, and the first entry is the fallback type when the details screen gets an unknown
 * domain.
 */
private val journeyPassTypes = listOf(
    JourneyPassType("Transit Pass", "journey-pass-transit", Icons.Default.Train, Color(0xFF126B73), Color(0xFF0C394C)),
    JourneyPassType("State ID", "journey-pass-state", Icons.Default.Badge, Color(0xFF295E96), Color(0xFF142A4D)),
    JourneyPassType("Company ID", "journey-pass-company", Icons.Default.Business, Color(0xFF615C88), Color(0xFF2E304D))
)

// Non-object entries are skipped; a missing array yields an empty list.
private fun JSONArray?.objects(): List<JSONObject> = this?.let { array -> buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add) } }.orEmpty()

/**
 * Null data gives "UNAVAILABLE", which credentialLabel turns into "Unavailable". Company status is
 * summarised over all entries: statuses [EXPIRED, ISSUED] give ISSUED, [EXPIRED] gives NOT_ACTIVE,
 * and an empty or missing array gives NOT_ISSUED. Any domain other than state or company reads the
 * transit pass.
 */
private fun credentialState(data: JSONObject?, domain: String): String {
    data ?: return "UNAVAILABLE"
    return when (domain) {
        "journey-pass-state" -> data.optJSONObject("stateId")?.optString("status", "NOT_VERIFIED") ?: "NOT_VERIFIED"
        "journey-pass-company" -> data.optJSONArray("companyIds").objects().let { ids -> if (ids.any { it.optString("status") == "ISSUED" }) "ISSUED" else if (ids.isNotEmpty()) "NOT_ACTIVE" else "NOT_ISSUED" }
        else -> data.optJSONObject("transitPass")?.optString("status", "NOT_ISSUED") ?: "NOT_ISSUED"
    }
}

/**
 * Strings with no mapping, including "UNAVAILABLE", fall to "Unavailable". "UNVERIFIED" and
 * "NOT_VERIFIED" both read "Not verified".
 */
internal fun credentialLabel(status: String): String = when (status) {
    "VERIFIED" -> "Verified"
    "UNVERIFIED" -> "Not verified"
    "ISSUED" -> "Issued"
    "NOT_YET_VALID" -> "Not yet valid"
    "PENDING" -> "Pending"
    "NOT_ISSUED" -> "Not issued"
    "NOT_ACTIVE" -> "Not active"
    "INACTIVE" -> "Inactive"
    "NOT_VERIFIED" -> "Not verified"
    "ACTIVE" -> "Active"
    "REVOKED" -> "Revoked"
    "EXPIRED" -> "Expired"
    else -> "Unavailable"
}

/**
 * For companies, the name of the first ISSUED entry is used, otherwise the first entry's name, so
 * a holder still shows when no ID is active.
 */
private fun credentialName(data: JSONObject?, domain: String): String = when (domain) {
    "journey-pass-state" -> data?.optJSONObject("stateId")?.optString("name").orEmpty()
    "journey-pass-company" -> data?.optJSONArray("companyIds").objects().let { ids -> ids.firstOrNull { it.optString("status") == "ISSUED" }?.optString("name") ?: ids.firstOrNull()?.optString("name").orEmpty() }
    else -> data?.optJSONObject("transitPass")?.optString("holder").orEmpty()
}

/**
 * Unlike the name, a company number comes only from an ISSUED entry. With none, the result is
 * empty and the card shows the status label in its place.
 */
private fun credentialNumber(data: JSONObject?, domain: String): String = when (domain) {
    "journey-pass-state" -> data?.optJSONObject("stateId")?.optString("identifier").orEmpty()
    "journey-pass-company" -> data?.optJSONArray("companyIds").objects().firstOrNull { it.optString("status") == "ISSUED" }?.optString("employeeNumber").orEmpty()
    else -> data?.optJSONObject("transitPass")?.optString("credentialId").orEmpty()
}

/**
 * Draws one card face from the shared data. Each blank field falls back to fixed text or the
 * status label, so a card still renders while data is null.
 */
@Composable
internal fun JourneyCredentialFace(type: JourneyPassType, data: JSONObject?, onOpen: (Entry) -> Unit) {
    val status = credentialState(data, type.domain)
    val name = credentialName(data, type.domain)
    val number = credentialNumber(data, type.domain)
    val company = data?.optJSONArray("companyIds").objects().firstOrNull { it.optString("status") == "ISSUED" }?.optString("companyName").orEmpty()
    Surface(
        Modifier.width(304.dp).aspectRatio(1.586f).clickable { onOpen(Entry(type.title, "Credential details", type.icon, serviceDomain = type.domain)) },
        shape = RoundedCornerShape(19.dp),
        shadowElevation = 2.dp
    ) {
        Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(type.start, type.end)))) {
            // Corners of 90 dp on a 176 dp box make a circle. The offset moves it 70 dp past the
            // right edge (198 + 176 − 304) and 68 dp above the top, and the Surface's shape clips
            // the overflow.
            Box(Modifier.size(176.dp).offset(x = 198.dp, y = (-68).dp).background(Color.White.copy(alpha = 0.045f), RoundedCornerShape(90.dp)))
            // SpaceBetween keeps the title row at the top and the holder block at the bottom.
            Column(Modifier.fillMaxSize().padding(19.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(type.icon, null, Modifier.size(27.dp), tint = Color.White)
                    Spacer(Modifier.width(10.dp))
                    Text(type.title, Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Icon(Icons.Default.ChevronRight, null, tint = Color.White.copy(alpha = 0.75f))
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (company.isNotBlank() && type.domain == "journey-pass-company") {
                        Text(company, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(name.ifBlank { "No issued credential" }, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // When there is no number, the status label appears here and again, in
                        // upper case, on the right.
                        Text(number.ifBlank { credentialLabel(status) }, Modifier.weight(1f), color = Color.White.copy(alpha = 0.82f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            credentialLabel(status).uppercase(),
                            color = Color.White.copy(alpha = 0.86f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card strip with its own load state. All cards share the one data object.
 */
@Composable
fun JourneyCredentialCards(onOpen: (Entry) -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    val actor = CitizenAccountSession.username
    LaunchedEffect(refresh, actor) {
        error = ""
        runCatching { JourneyCredentialApi.load() }.onSuccess { data = it }.onFailure { if (it is CancellationException) throw it; error = it.message.orEmpty() }
    }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("My cards", Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { refresh++ }, Modifier.size(32.dp)) { Icon(Icons.Default.Refresh, null) }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            items(journeyPassTypes) { type -> JourneyCredentialFace(type, data, onOpen) }
        }
        if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/**
 * A blank value draws nothing, so callers can pass optional fields without checking. Weights 0.9
 * and 1.2 give the label about 43% of the row and the value about 57%.
 */
@Composable
internal fun JourneyCredentialFact(label: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(.9f), color = Color(0xFF667085), fontSize = 12.sp)
        Text(value, Modifier.weight(1.2f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The state is kept as State objects, not only as delegates, so the same holders can be passed to
 * the item builders below.
 */
@Composable
fun JourneyCredentialDetails(domain: String, onOpen: (Entry) -> Unit) {
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val actor = CitizenAccountSession.username
    LaunchedEffect(refresh, actor) {
        message = ""
        runCatching { JourneyCredentialApi.load() }.onSuccess { data = it }.onFailure { if (it is CancellationException) throw it; message = it.message.orEmpty() }
    }
    // An unknown domain gets the first type's header. The status still uses the raw domain, which
    // credentialState treats as transit. The domain items below need exact matches, so an unknown
    // domain shows only the header item.
    val type = journeyPassTypes.firstOrNull { it.domain == domain } ?: journeyPassTypes.first()
    val status = credentialState(data, domain)
    LazyColumn(Modifier.fillMaxSize().background(Color(0xFFF6F8FB)), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        // The header item gets the same holders that the effect above writes, passed as
        // references.
        item { JourneyCredentialDetailsItem(type, onOpen, status, refreshState, dataState, messageState)(this) }
        if (domain == "journey-pass-state") item { with(JourneyCredentialShowIdItem(onOpen, dataState)) { Content() } }
        if (domain == "journey-pass-company") {
            val ids = data?.optJSONArray("companyIds").objects()
            // The placeholder is needed because items() with an empty list adds nothing.
            if (ids.isEmpty()) item { Text("No company ID issued.", color = Color(0xFF667085), fontSize = 13.sp) }
            items(ids) { Surface(shape = RoundedCornerShape(15.dp), color = Color.White) { JourneyCredentialCompanyFields(it).Content() } }
        }
        if (domain == "journey-pass-transit") {
            // The list reads the "transitPasses" array, while the card status reads the single
            // "transitPass" object.
            val passes = data?.optJSONArray("transitPasses").objects()
            items(passes) { Surface(shape = RoundedCornerShape(15.dp), color = Color.White) { JourneyPassFields(it).Content() } }
            // The callback bumps refresh, which restarts the LaunchedEffect and loads the data
            // again.
            item { JourneyExternalPassManager(data) { refresh++ } }
        }
    }
}
