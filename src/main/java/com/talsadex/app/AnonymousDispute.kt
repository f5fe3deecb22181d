/*
 * Shows a form for filing a dispute against a respondent and sends it through CitizenStateApi. On
 * first composition it loads a catalogue of (code, label) pairs that feeds the type menu. The
 * submit button is enabled only when a signed-in filer from CitizenAccountSession is present, a
 * type is chosen, and the respondent and summary fields are filled. Submission runs on a scope
 * tied to the composition and sets busy while it runs. On success the returned case and dispute
 * ids are shown and "dispute_filed" is passed to onAction; on failure the error text is shown
 * instead.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnonymousDisputeScreen(onAction: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Read on every recomposition; a blank name disables submit and shows the sign-in prompt
    // below.
    val filer = CitizenAccountSession.currentUsername()

    // Each pair is (code, label): the code is what selectedDisputeType holds and what gets
    // submitted, and the label is only displayed.
    var categories by remember { mutableStateOf<List<Pair<String, String>>>(emptyList<Pair<String, String>>()) }
    var selectedDisputeType by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var respondentUid by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf("") }
    var contractualBasis by remember { mutableStateOf("") }
    var requestedRelief by remember { mutableStateOf("") }
    var supportingInformation by remember { mutableStateOf("") }
    var caseId by remember { mutableStateOf("") }
    var disputeId by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var disputeError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the catalogue loads once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching { CitizenStateApi.anonymousDisputeCatalog() }
            .onSuccess { item ->
                categories = item
                // Preselects the first code only if nothing is chosen yet; an empty catalogue
                // leaves the type blank, which keeps submit disabled.
                if (selectedDisputeType.isBlank()) selectedDisputeType = item.firstOrNull()?.first.orEmpty()
            }
            .onFailure { disputeError = it.message }
    }

    // Including busy blocks a second press while a submission is in flight; contractual basis,
    // relief and supporting information are optional.
    val canSubmit = !busy && filer.isNotBlank() && selectedDisputeType.isNotBlank() && respondentUid.isNotBlank() && summary.isNotBlank()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(Icons.Default.ReportProblem, null, Modifier.size(24.dp), tint = Color(0xFF0B57D0))
            Spacer(Modifier.width(9.dp))
            Text("File dispute", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }

        Surface(shape = MaterialTheme.shapes.medium, color = Color(0xFFF2F6FC)) {
            Text("File a linked case, dispute and dispute initiated record for review.", Modifier.padding(10.dp), fontSize = 11.sp, color = Color(0xFF5A4300))
        }

        // Clicking the anchor field flips the menu open or closed.
        ExposedDropdownMenuBox(menuOpen, { menuOpen = !menuOpen }) {
            // Picking an entry stores its code and closes the menu in one step.
            CategoryMenu(categories, selectedDisputeType, menuOpen) { selectedDisputeType = it; menuOpen = false }
        }

        TalsadexTextField(respondentUid, { respondentUid = it }, Modifier.fillMaxWidth(), label = { Text("Respondent UID") }, singleLine = true)
        TalsadexTextField(summary, { summary = it }, Modifier.fillMaxWidth(), label = { Text("Claim summary") }, minLines = 4)
        TalsadexTextField(contractualBasis, { contractualBasis = it }, Modifier.fillMaxWidth(), label = { Text("Contractual relationship") })
        TalsadexTextField(requestedRelief, { requestedRelief = it }, Modifier.fillMaxWidth(), label = { Text("Requested relief") })
        TalsadexTextField(supportingInformation, { supportingInformation = it }, Modifier.fillMaxWidth(), label = { Text("Supporting information") }, minLines = 2)

        Button(
            onClick = {
                busy = true
                disputeError = null
                scope.launch {
                    // Several parameters carry the same input. The type goes as disputeType and
                    // category, the respondent as respondent and counterpartyUid, and the summary
                    // as description, factsSummary and subject_summary. The title is composed from
                    // the inputs, so type "lease" and respondent "u42" give "lease against u42".
                    CitizenStateApi.submitAnonymousDispute(
                        filerUid = filer,
                        disputeType = selectedDisputeType,
                        title = "$selectedDisputeType against $respondentUid",
                        description = summary,
                        claimant = filer,
                        respondent = respondentUid,
                        category = selectedDisputeType,
                        counterpartyUid = respondentUid,
                        contractualBasis = contractualBasis,
                        factsSummary = summary,
                        requestedRelief = requestedRelief,
                        metadata = mapOf(
                            "subject_summary" to summary,
                            "requested_relief" to requestedRelief,
                            "supporting_information" to supportingInformation,
                            "source_screen" to "rule-response-dialog"
                        )
                    ).onSuccess {
                        // A non-blank caseId is what makes the "Filed" panel below appear.
                        caseId = it.caseId
                        disputeId = it.disputeId
                        onAction("dispute_filed")
                    }.onFailure {
                        // Falls back to toString when the exception has no message, so a failure
                        // always leaves visible text.
                        disputeError = it.message ?: it.toString()
                    }
                    // Runs after either branch, re-enabling the button and swapping the spinner
                    // back to the label.
                    busy = false
                }
            },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The spinner replaces the label only while busy is set by the click handler.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("File dispute")
        }

        if (filer.isBlank()) Text("Sign in to file a formal dispute.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        disputeError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

        // Shown only after a successful submission. disputeId comes from the same result, so both
        // ids appear together.
        if (caseId.isNotBlank()) {
            Surface(shape = MaterialTheme.shapes.medium, color = Color(0xFFEAF7EE)) {
                Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Filed", fontWeight = FontWeight.Bold)
                    Text("Case \u00b7 $caseId", fontSize = 12.sp)
                    Text("Dispute \u00b7 $disputeId", fontSize = 12.sp)
                    Text(
                        "This filing is linked to your account and can be followed in My Cases. Your filing identity is not displayed to the respondent or public by default.",
                        fontSize = 11.sp,
                        color = Color(0xFF667085)
                    )
                }
            }
        }
    }
}

// The dispute type field and its menu: shows the chosen type's label and lists the catalogue.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.CategoryMenu(categories: List<Pair<String, String>>, selected: String, open: Boolean, onSelect: (String) -> Unit) {
    // Shows the label matching the selected code. If the catalogue has no match, the raw code is
    // shown instead, including a blank value when no type is chosen.
    OutlinedTextField(
        value = categories.firstOrNull { it.first == selected }?.second ?: selected,
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text("Dispute type") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
    )
    // On dismiss the current code is passed back, which closes the menu without changing the
    // selection.
    ExposedDropdownMenu(expanded = open, onDismissRequest = { onSelect(selected) }) {
        // The label is displayed and the code is handed to onSelect.
        categories.forEach { (code, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(code) }) }
    }
}
