/*
 * Collects the details of a new business in a Compose form and hands them to onSave as one
 * JSONObject. Each field's text lives in remembered state that the text fields and the dropdown
 * update. Pressing the button reads that state at that moment to build the JSON. The plan, if
 * given, adds a summary card at the top and extra keys in the output.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// Editor that collects the details of a new business. When a plan is given, its
// template id and the available capital are added to the saved JSON.
@Composable
internal fun BusinessCreateEditor(
    policies: List<CitizenBusinessPolicy>,
    plan: CitizenBusinessPlan?,
    availableCapital: Double,
    onBack: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // Every text field starts empty. remember keeps the typed values across recompositions.
    var legalName by remember { mutableStateOf("") }
    var tradeName by remember { mutableStateOf("") }
    var structureType by remember { mutableStateOf("") }
    // The starting class is chosen in order: the plan's class, then the first policy's class, then
    // "GENERAL". For example, with no plan and policies of classes RETAIL and FARM, it starts as
    // RETAIL.
    var industryClass by remember { mutableStateOf(plan?.businessClass ?: policies.firstOrNull()?.businessClass ?: "GENERAL") }
    var registeredAddress by remember { mutableStateOf("") }
    var jurisdictionId by remember { mutableStateOf("") }
    BusinessEditorScaffold("Business details", onBack) {
        if (plan != null) {
            Surface(shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F9FC)) {
                BusinessCreateEditorPlanSummary(plan, availableCapital)
            }
        }
        TalsadexTextField(
            value = legalName,
            onValueChange = { legalName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Legal business name") }
        )
        TalsadexTextField(
            value = tradeName,
            onValueChange = { tradeName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Public trade name") }
        )
        TalsadexTextField(
            value = structureType,
            onValueChange = { structureType = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Structure") }
        )
        BusinessSimpleDropdown(
            label = "Business class",
            value = industryClass,
            options = policies.map { it.businessClass }.distinct().ifEmpty { listOf("GENERAL") },
            onChange = { industryClass = it })
        TalsadexTextField(
            value = registeredAddress,
            onValueChange = { registeredAddress = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Address") }
        )
        TalsadexTextField(
            value = jurisdictionId,
            onValueChange = { jurisdictionId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Prefecture") }
        )
        // Only the legal name and structure are required. Text made only of spaces counts as
        // blank. The other fields may be saved as empty strings.
        val canSave = legalName.isNotBlank() && structureType.isNotBlank()
        // The selected class is written twice, as both industry_code and industry_label.
        Button(onClick = {
            onSave(
                JSONObject()
                    .put("legal_name", legalName)
                    .put("trade_name", tradeName)
                    .put("structure_type", structureType)
                    .put("industry_code", industryClass)
                    .put("industry_label", industryClass)
                    .put("registered_address", registeredAddress)
                    .put("jurisdiction_id", jurisdictionId)
                    .apply {
                        // Without a plan, these two keys are left out entirely rather than written
                        // as null.
                        if (plan != null) {
                            put("plan_template_id", plan.id)
                            put("available_capital", availableCapital)
                        }
                    }
            )
        }, Modifier.fillMaxWidth(), enabled = canSave) { Text("Start 90-day formation") }
    }
}
