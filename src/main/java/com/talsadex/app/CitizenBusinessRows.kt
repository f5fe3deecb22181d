/*
 * Builds the small pieces that the business screens place in their lists: white row cards, section
 * labels, the editor header and body, plan lines, the public profile blocks, and address and time
 * text helpers. Most rows wrap their text in BusinessRowCard. Each piece reads its values from the
 * model or JSON object it is given and keeps no state of its own. Taps are reported only through
 * the callbacks or mutable states passed in. Money amounts go through businessMoney.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// The rows and blocks of the business screens (CitizenBusinessKt.kt and its parts): each tab's
// list rows, the editors' header, body and plan lines, and the public profile blocks.

@Composable
private fun BusinessRowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content) }

/**
 * sectionKey only chooses the weight and is never shown: a blank key gives normal text, and any
 * other value gives bold.
 */
@Composable
internal fun CitizenBusinessSectionLabel(text: String, sectionKey: String = "") =
    Text(text, Modifier.padding(vertical = 6.dp), color = Color.Gray, fontSize = 12.sp, fontWeight = if (sectionKey.isBlank()) FontWeight.Normal else FontWeight.Bold)

/**
 * The whole card is clickable and hands back the same item. The title falls back to the legal name
 * when the trade name is blank.
 */
@Composable
internal fun ExploreListRow(item: CitizenBusinessDirectoryItem, onSelect: (CitizenBusinessDirectoryItem) -> Unit) = BusinessRowCard(Modifier.clickable { onSelect(item) }) {
    Text(item.tradeName.ifBlank { item.legalName }, fontWeight = FontWeight.Bold)
    // Blank parts are dropped, so a business with only an address shows just the address with no
    // separator.
    Text(listOf(item.industry, item.address).filter { it.isNotBlank() }.joinToString(" · "), color = Color.Gray, fontSize = 11.sp)
    Text("Reputation ${item.reputationGrade} · ${item.permits} permits · ${item.verifiedTransactions} verified transactions", fontSize = 10.sp)
}

/**
 * A full-width button. Everything that starting a business involves is left to onCreate.
 */
@Composable
internal fun OwnedCreateBlock(onCreate: () -> Unit) = Button(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("Start a business") }

/** The owned-business row: BusinessOwnedRowContent draws it. */
@Composable
internal fun OwnedListRow(business: CitizenBusiness, onOpenApplication: (CitizenBusiness) -> Unit, onSelectMode: (String) -> Unit, onPublish: (CitizenBusiness) -> Unit) =
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { BusinessOwnedRowContent(business, onOpenApplication, onSelectMode, onPublish)() }

@Composable
internal fun ApplicationsHeaderBlock(onIssueHosting: (String) -> Unit, business: CitizenBusiness) = BusinessRowCard {
    Text(business.tradeName.ifBlank { business.legalName }, fontWeight = FontWeight.Bold)
    // An unregistered business shows "Not registered" in place of the number, after its status.
    Text("${business.status} · ${business.registrationNo.ifBlank { "Not registered" }}", color = Color.Gray, fontSize = 11.sp)
    // The button passes only the business id to onIssueHosting, not the whole business.
    Button(onClick = { onIssueHosting(business.id) }) { Text("New application") }
}

/**
 * A tap selects the case id, or the application id when the case id is blank.
 */
@Composable
internal fun ApplicationsListRow(application: CitizenBusinessApplication, workspace: CitizenBusinessWorkspace?, onSelect: (String) -> Unit) = BusinessRowCard(Modifier.clickable { onSelect(application.caseId.ifBlank { application.id }) }) {
    // The business is found by id in the workspace. A null workspace or no match leaves its legal
    // name out of the detail line.
    val business = workspace?.businesses?.firstOrNull { it.id == application.businessId }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Underscores become spaces, so "BUSINESS_PERMIT" shows as "BUSINESS PERMIT".
        Text(application.type.replace('_', ' '), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // The chip only displays the state, and its click does nothing.
        AssistChip(onClick = {}, label = { Text(application.state, fontSize = 10.sp) })
    }
    // listOfNotNull drops a missing business name, and ifBlank { null } turns a blank permit type
    // or stage into null so it is dropped too.
    Text(listOfNotNull(business?.legalName, application.permitType.ifBlank { null }, application.stage.ifBlank { null }).joinToString(" · "), color = Color.Gray, fontSize = 11.sp)
    Text("Case ${application.caseId} · ${application.submittedAt}", fontSize = 10.sp)
}

@Composable
internal fun TransactionsListRow(transaction: CitizenBusinessTransaction) = BusinessRowCard {
    Text(transaction.label, fontWeight = FontWeight.Bold)
    Text("${transaction.type} · ${transaction.status} · ${businessMoney(transaction.currency, transaction.amount)}", color = Color.Gray, fontSize = 11.sp)
}

@Composable
internal fun BusinessProfileHeader(snapshot: CitizenBusinessWorkspace?) {
    // A null snapshot or a blank subject name shows "Business profile".
    Text(snapshot?.subjectName.orEmpty().ifBlank { "Business profile" }, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    // A null snapshot counts as 0 businesses and 0 authorised professionals.
    Text("${snapshot?.businesses?.size ?: 0} businesses · ${snapshot?.authorizations?.size ?: 0} authorised professionals", color = Color.Gray, fontSize = 11.sp)
}

@Composable
internal fun BusinessProfileDetail(business: CitizenBusiness, openOperations: () -> Unit, openDetails: () -> Unit) = BusinessRowCard {
    Text(business.tradeName.ifBlank { business.legalName }, fontWeight = FontWeight.Bold)
    // All three parts are joined as given, so blank ones still leave their separators.
    Text("${business.structure} · ${business.industryLabel} · ${business.address}", color = Color.Gray, fontSize = 11.sp)
    Button(onClick = openOperations) { Text("Authorize professional") }
    TextButton(onClick = openDetails) { Text("Taxes and payments") }
}

@Composable
internal fun BusinessRouteRow(route: CitizenBusinessAuthorization) = BusinessRowCard {
    Text(route.professionalId, fontWeight = FontWeight.Bold)
    // The "until" part is added only when validTo is not blank.
    Text("${route.scope} · ${route.status}" + if (route.validTo.isBlank()) "" else " · until ${route.validTo}", color = Color.Gray, fontSize = 11.sp)
}

@Composable
internal fun BusinessEditorHeader(title: String, close: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    // close is called directly. This header does not go through the system back dispatcher the way
    // TopBarNavigation does.
    IconButton(onClick = close) { Text("←") }
    Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

@Composable
internal fun BusinessEditorBody(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)

/** One plan in the plan explorer; difference is the typed capital less the plan's requirement. */
@Composable
internal fun BusinessPlanOption(plan: CitizenBusinessPlan, capitalValue: Double?, difference: Double, selected: Boolean) = Column(Modifier.fillMaxWidth()) {
    // A selected plan is marked with a leading dot.
    Text((if (selected) "● " else "") + plan.name, fontWeight = FontWeight.Bold)
    Text("${plan.businessClass} · revenue ${businessMoney(plan.currency, plan.monthlyRevenue)}/mo · profit ${businessMoney(plan.currency, plan.monthlyProfit)}/mo", fontSize = 10.sp)
    // With no capital typed, nothing is added. A difference of 0 or more reads covered, and a
    // negative one shows its absolute value. For example, capital 80,000 against a requirement of
    // 100,000 gives a difference of -20,000 and "short by" 20,000.
    Text("Capital needed ${businessMoney(plan.currency, plan.requiredCapital)}" + when {
        capitalValue == null -> ""
        difference >= 0 -> " · covered"
        else -> " · short by ${businessMoney(plan.currency, -difference)}"
    }, fontSize = 10.sp)
}

/**
 * A null capital asks for it first. Otherwise the label names the chosen plan.
 */
@Composable
internal fun BusinessContinueLabel(capitalValue: Double?, plan: CitizenBusinessPlan) =
    Text(if (capitalValue == null) "Enter your capital" else "Continue with ${plan.name}")

@Composable
internal fun BusinessCreateEditorPlanSummary(plan: CitizenBusinessPlan, availableCapital: Double) = Column(Modifier.padding(12.dp)) {
    Text(plan.name, fontWeight = FontWeight.Bold)
    // availableCapital is formatted in the plan's currency.
    Text("Capital needed ${businessMoney(plan.currency, plan.requiredCapital)} · available ${businessMoney(plan.currency, availableCapital)} · ${plan.permitType}", fontSize = 10.sp)
}

// The blocks of the public profile list (publicProfileItems in CitizenBusinessKt.2.kt).
@Composable
internal fun PublicProfileHeaderBlock(onPrimaryDraft: () -> Unit, profile: JSONObject) = Row(verticalAlignment = Alignment.CenterVertically) {
    // A missing business object or name shows an empty title, and Review still calls
    // onPrimaryDraft.
    Text(profile.optJSONObject("business")?.optString("name").orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
    TextButton(onClick = onPrimaryDraft) { Text("Review") }
}
@Composable internal fun PublicProfileSummaryBlock(business: JSONObject) = Text(business.optString("address"), color = Color.Gray, fontSize = 11.sp)
@Composable internal fun PublicProfileContactBlock(profile: JSONObject) = Text(profile.optString("contact"), fontSize = 11.sp)
/**
 * Shows whatever the category state holds, so the text updates when that state changes.
 */
@Composable internal fun PublicProfileActionBlock(category: MutableState<String>) = Text(category.value, fontSize = 11.sp)
@Composable internal fun PublicProfileListRow(item: JSONObject) = Text(item.optString("name"), fontSize = 12.sp)
@Composable internal fun PublicProfileSecondRow(item: JSONObject) = Text(item.optString("name"), fontSize = 12.sp)
/**
 * A tap copies the item's name and section into the passed states and increments secondEdit.
 * Observers of that counter therefore see every tap, even when the same item is tapped twice.
 */
@Composable internal fun PublicProfileThirdRow(item: JSONObject, label: MutableState<String>, secondEdit: MutableIntState, secondSection: MutableState<String>) =
    Text(item.optString("name"), Modifier.clickable { label.value = item.optString("name"); secondSection.value = item.optString("section"); secondEdit.intValue++ }, fontSize = 12.sp)
@Composable internal fun PublicProfileFourthRow(item: JSONObject) = Text(item.optString("message"), fontSize = 12.sp)
/**
 * updated_at is printed as stored, not through businessDateTime.
 */
@Composable internal fun PublicProfileFooterBlock(assets: JSONObject) = Text(assets.optString("updated_at"), color = Color.Gray, fontSize = 9.sp)

// The public business profile's location rows (CitizenBusiness.6.kt) and its address and time texts.
@Composable
internal fun LocationRow(location: JSONObject) = BusinessRowCard {
    // A blank or missing name shows "Location".
    Text(location.optString("name").ifBlank { "Location" }, fontWeight = FontWeight.Bold)
    // The structured address object is preferred. When it is missing or all of its parts are
    // blank, the plain address string is used.
    Text(businessAddress(location.optJSONObject("address")).ifBlank { location.optString("address") }, color = Color.Gray, fontSize = 11.sp)
}

/** The non-blank parts of an address object, street first: {"street":"1 Rizal St","city":"Cebu"} gives "1 Rizal St, Cebu". */
internal fun businessAddress(address: JSONObject?): String =
    listOf("street", "barangay", "city", "province", "postal_code", "country").mapNotNull { address?.optString(it)?.takeIf(String::isNotBlank) }.joinToString(", ")

/** An ISO time as date and minutes: "2025-03-04T09:30:00Z" gives "2025-03-04 09:30"; a blank one gives "". */
internal fun businessDateTime(value: String): String = value.replace('T', ' ').take(16)
