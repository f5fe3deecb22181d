/*
 * Renders a form for drafting a new business application and hands the result to a caller-supplied
 * save callback as JSON. The plan profile stored on the business is parsed once per profile
 * string, and its capital_profile section seeds twelve editable money fields. The chosen
 * application type decides which parts of the form show, and the permit choices come from the
 * supplied policy list. Pressing the button turns the current field texts into numbers and passes
 * a single payload to onSave; the editor itself neither validates nor stores anything.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Business application editor: builds its form state from the business's plan profile and
// reports the filled-in application through the save callback.
@Composable
internal fun BusinessApplicationEditor(
    business: CitizenBusiness?,
    list: List<CitizenBusinessPolicy>,
    onBack: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // With no business there is nothing to attach the application to, so a placeholder is shown
    // and the function returns before any state below is created.
    if (business == null) {
        BusinessEmpty("Select a business first.")
        return
    }
    // An unparsable plan profile falls back to an empty object.
    val profile = remember(business.planProfile) {
        runCatching { JSONObject(business.planProfile) }.getOrDefault(JSONObject())
    }
    // Keyed on the same profile string as profile, so the seed section is re-read exactly when the
    // parsed profile changes; a profile without a capital_profile object yields an empty seed.
    val capitalPlannerSeed = remember(business.planProfile) {
        profile.optJSONObject("capital_profile") ?: JSONObject()
    }
    // These form states are remembered without keys, so each takes its starting value only on
    // first composition and then keeps the user's edits across recompositions. A new planProfile
    // re-parses profile but does not reset these fields.
    val applicationType = remember { mutableStateOf("REGISTRATION") }
    // Starts from the profile's permit_type; optString gives an empty string when the key is
    // absent, which matches the blank first entry of permitOptions.
    val permitType = remember { mutableStateOf(profile.optString("permit_type")) }
    // Each capital field starts as the text seedValue produces for its key in the seed object. The
    // keys here must match the ones written into capitalProfile on submit so a saved profile seeds
    // the same fields when it is reopened.
    val startupCosts = remember { mutableStateOf(seedValue(capitalPlannerSeed, "startupCosts")) }
    val premisesSetup = remember { mutableStateOf(seedValue(capitalPlannerSeed, "premisesSetup")) }
    val equipment = remember { mutableStateOf(seedValue(capitalPlannerSeed, "equipment")) }
    val inventory = remember { mutableStateOf(seedValue(capitalPlannerSeed, "inventory")) }
    val projectedRevenueMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "projectedRevenueMonthly")) }
    val cogsMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "cogsMonthly")) }
    val rentMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "rentMonthly")) }
    val payrollMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "payrollMonthly")) }
    val utilitiesMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "utilitiesMonthly")) }
    val debtMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "debtMonthly")) }
    val insuranceTaxMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "insuranceTaxMonthly")) }
    val otherFixedMonthly = remember { mutableStateOf(seedValue(capitalPlannerSeed, "otherFixedMonthly")) }
    // Rebuilt on every recomposition: a leading empty entry allows no permit, then policy permit
    // types with blanks dropped and duplicates removed in first-seen order. For example, policies
    // with "FOOD", "", "FOOD", "SIGN" give ["", "FOOD", "SIGN"].
    val permitOptions = listOf("") + list.map { it.permitType }.filter { it.isNotBlank() }.distinct()
    BusinessEditorScaffold("New application · ${business.legalName}", onBack) {
        // The plan summary line appears only when the business has a plan name, and the available
        // capital is always labelled with the PHP currency code.
        if (business.planName.isNotBlank()) {
            Text(
                "Plan: ${business.planName} · available capital ${businessMoney("PHP", business.availableCapital)}",
                color = Color.Gray,
                fontSize = 10.sp,
            )
        }
        // The choice is written straight into applicationType, which drives the two conditional
        // sections below.
        BusinessSimpleDropdown(
            "Application type",
            applicationType.value,
            listOf("REGISTRATION", "PERMIT", "BRANCH", "RENEWAL", "AMENDMENT", "CLOSURE"),
        ) { applicationType.value = it }
        // The permit dropdown is shown only for these three types, but permitType keeps its value
        // when hidden and is still sent for the other types.
        if (applicationType.value in setOf("PERMIT", "BRANCH", "RENEWAL")) {
            BusinessSimpleDropdown("Permit type", permitType.value, permitOptions) { permitType.value = it }
        }
        // Closure hides the capital inputs, yet the submitted payload still carries a
        // capital_profile built from whatever values the fields currently hold.
        if (applicationType.value != "CLOSURE") {
            Text("Capital and operating profile", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            TalsadexTextField(
                value = startupCosts.value,
                onValueChange = { startupCosts.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Startup costs") },
            )
            TalsadexTextField(
                value = premisesSetup.value,
                onValueChange = { premisesSetup.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Premises setup") },
            )
            TalsadexTextField(
                value = equipment.value,
                onValueChange = { equipment.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Equipment") },
            )
            TalsadexTextField(
                value = inventory.value,
                onValueChange = { inventory.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Inventory") },
            )
            TalsadexTextField(
                value = projectedRevenueMonthly.value,
                onValueChange = { projectedRevenueMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Projected revenue monthly") },
            )
            TalsadexTextField(
                value = cogsMonthly.value,
                onValueChange = { cogsMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("COGS monthly") },
            )
            TalsadexTextField(
                value = rentMonthly.value,
                onValueChange = { rentMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rent monthly") },
            )
            TalsadexTextField(
                value = payrollMonthly.value,
                onValueChange = { payrollMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Payroll monthly") },
            )
            TalsadexTextField(
                value = utilitiesMonthly.value,
                onValueChange = { utilitiesMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Utilities monthly") },
            )
            TalsadexTextField(
                value = debtMonthly.value,
                onValueChange = { debtMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Debt monthly") },
            )
            TalsadexTextField(
                value = insuranceTaxMonthly.value,
                onValueChange = { insuranceTaxMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Insurance/tax monthly") },
            )
            TalsadexTextField(
                value = otherFixedMonthly.value,
                onValueChange = { otherFixedMonthly.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Other fixed monthly") },
            )
        }
        Button(
            onClick = {
                val capitalProfile = JSONObject()
                    .put("startupCosts", startupCosts.value.toDoubleOrNull() ?: 0.0)
                    .put("premisesSetup", premisesSetup.value.toDoubleOrNull() ?: 0.0)
                    .put("equipment", equipment.value.toDoubleOrNull() ?: 0.0)
                    .put("inventory", inventory.value.toDoubleOrNull() ?: 0.0)
                    .put("projectedRevenueMonthly", projectedRevenueMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("cogsMonthly", cogsMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("rentMonthly", rentMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("payrollMonthly", payrollMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("utilitiesMonthly", utilitiesMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("debtMonthly", debtMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("insuranceTaxMonthly", insuranceTaxMonthly.value.toDoubleOrNull() ?: 0.0)
                    .put("otherFixedMonthly", otherFixedMonthly.value.toDoubleOrNull() ?: 0.0)
                val payload = JSONObject()
                    .put("business_id", business.id)
                    .put("application_type", applicationType.value)
                    .put("permit_type", permitType.value)
                    .put("capital_profile", capitalProfile)
                onSave(payload)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Submit draft queue") }
    }
}
