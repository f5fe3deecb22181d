/*
 * Builds the lost-and-found "my items" screen from an LfSnapshot. It shows four stacked sections:
 * registry items, reports, claims and handoffs. User input goes out as prefixed strings through
 * onAction; a successful registration also closes the form and calls done(). Form fields and
 * per-id drafts live in remembered Compose state. The claim and handoff buttons launch
 * arrangeLfReturn or confirmLfReturn on the screen's coroutine scope and pass the draft State
 * holders themselves, not their current values.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import org.json.JSONObject

// ── Screen ────────────────────────────────────────────────────────────
// Ownership registry with its item form, then reports, claims and handoffs.
@Composable
internal fun LfMyItems(snapshot: LfSnapshot, done: () -> Unit, showCode: (String) -> Unit, onAction: (String) -> Unit) {
    // The username defaults to an empty string and is sent with every registration, return choice
    // and confirmation.
    val username = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    // Only closing or saving changes the register flag; the seven field values stay remembered, so
    // reopening the form shows the last entries.
    var register by remember { mutableStateOf(false) }
    var label by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("") }
    var serial by remember { mutableStateOf("") }
    var otherProof by remember { mutableStateOf("") }
    // Per-claim return choices and per-handoff code entries, keyed by id.
    val returnDraftState = remember { mutableStateOf(emptyMap<String, String>()) }; var returnDraft by returnDraftState
    val costDraftState = remember { mutableStateOf(emptyMap<String, String>()) }; var costDraft by costDraftState
    val payerDraftState = remember { mutableStateOf(emptyMap<String, String>()) }; var payerDraft by payerDraftState
    val codeDraftState = remember { mutableStateOf(emptyMap<String, String>()) }; var codeDraft by codeDraftState
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("Ownership registry", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        TextButton({ register = !register }) { Text(if (register) "Close" else "Register item") }
    }
    if (register) {
        LfField(label, { label = it }, "Item label *")
        // Category is uppercased on every keystroke and again when the payload is built, so pasted
        // or restored text is also sent uppercased.
        LfField(category, { category = it.uppercase() }, "Category *")
        LfField(brand, { brand = it }, "Brand")
        LfField(model, { model = it }, "Model")
        LfField(color, { color = it }, "Color")
        LfField(serial, { serial = it }, "Serial / registration identifier")
        LfField(otherProof, { otherProof = it }, "Other private ownership proof")
        // Save is enabled only when label and category are non-blank; whitespace-only input counts
        // as blank.
        Button(
            {
                scope.launch {
                    // Optional fields left empty are still sent, as empty strings under their
                    // keys.
                    val payload = JSONObject().apply {
                        put("username", username)
                        put("label", label)
                        put("category", category.uppercase())
                        put("brand", brand)
                        put("model", model)
                        put("color", color)
                        put("serial", serial)
                        put("other_proof", otherProof)
                    }.toString()
                    // If onAction throws, the form stays open, done() is skipped, and the error
                    // goes out as LF_ERROR with the exception message or "unknown".
                    runCatching {
                        onAction("LF_REGISTER:$payload")
                        register = false
                        done()
                    }.onFailure { onAction("LF_ERROR:${it.message ?: "unknown"}") }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = label.isNotBlank() && category.isNotBlank(),
        ) { Text("Save registry item") }
        Spacer(Modifier.height(8.dp))
    }
    if (snapshot.registry.isEmpty()) Text("No registered items yet.", color = Color(0xFF667085), fontSize = 12.sp)
    // For example, category PHONE, brand Zeta and status ACTIVE give "PHONE · Zeta · ACTIVE"; a
    // blank brand gives "PHONE · ACTIVE".
    snapshot.registry.forEach { LfSimpleCard(it.label, "${it.category}${if (it.brand.isNotBlank()) " · ${it.brand}" else ""} · ${it.status}") }
    Spacer(Modifier.height(16.dp))
    Text("Reports", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    if (snapshot.reports.isEmpty()) Text("No reports yet.", color = Color(0xFF667085), fontSize = 12.sp)
    snapshot.reports.forEach { LfSimpleCard(it.itemName, "${it.type} · ${it.status} · ${it.caseId}") }
    Spacer(Modifier.height(16.dp))
    Text("Claims & return", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    if (snapshot.claims.isEmpty()) Text("No claims yet.", color = Color(0xFF667085), fontSize = 12.sp)
    snapshot.claims.forEach { claim ->
        Surface(Modifier.fillMaxWidth().padding(top = 7.dp), shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Column(Modifier.padding(12.dp)) {
                // The claimant side sees the found item's name; any other side sees the lost
                // item's name.
                Text(if (claim.side == "CLAIMANT") claim.foundItem else claim.lostItem, fontWeight = FontWeight.SemiBold)
                // Underscores in the state become spaces, e.g. VERIFIED_SYSTEM shows as "VERIFIED
                // SYSTEM".
                Text("${claim.side} · ${claim.state.replace('_', ' ')}", color = Color(0xFF667085), fontSize = 11.sp)
                // A verified claimant picks a return path until a handoff exists for the claim.
                if (claim.side == "CLAIMANT" && setOf("VERIFIED_SYSTEM", "VERIFIED_OFFICIAL").contains(claim.state) && snapshot.handoffs.none { it.claimId == claim.id }) {
                    val sensitive = claim.returnRequirement == "OFFICIAL_HANDOFF"
                    if (sensitive) Text("Sensitive property: use OFFICIAL_DESK or AUTHORITY_TRANSFER.", color = Color(0xFF9A3412), fontSize = 11.sp)
                    // Typed text is stored uppercased, so "official_desk" is kept as
                    // OFFICIAL_DESK.
                    val draft = returnDraft[claim.id] ?: if (sensitive) "OFFICIAL_DESK" else "DIRECT"
                    LfField(draft, { returnDraft = returnDraft + (claim.id to it.uppercase()) }, "Return method")
                    // Cost is kept as raw text, with no numeric check here, and starts empty.
                    val costHint = costDraft[claim.id] ?: ""
                    LfField(costHint, { costDraft = costDraft + (claim.id to it) }, "Service cost (0 if none)")
                    // The cost bearer defaults to OWNER for official-handoff claims and
                    // PARTIES_SELF otherwise, and is uppercased like the method.
                    val payerHint = payerDraft[claim.id] ?: if (sensitive) "OWNER" else "PARTIES_SELF"
                    LfField(payerHint, { payerDraft = payerDraft + (claim.id to it.uppercase()) }, "Cost bearer")
                    Button(
                        {
                            // An untouched field still submits OFFICIAL_DESK for sensitive claims and DIRECT
                            // for others; the issued return code is shown above the screen.
                            scope.launch { arrangeLfReturn(username, claim, sensitive, returnDraftState, costDraftState, payerDraftState, showCode, onAction, done) }
                        },
                        Modifier.fillMaxWidth(),
                    ) { Text("Choose return method") }
                }
            }
        }
    }
    // Handoffs are listed after the claims, for every handoff in the snapshot, whether or not its
    // claim appears above.
    snapshot.handoffs.forEach { handoff ->
        Surface(Modifier.fillMaxWidth().padding(top = 8.dp), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) {
            Column(Modifier.padding(12.dp)) {
                Text(handoff.itemName, fontWeight = FontWeight.SemiBold)
                Text("${handoff.method} · ${handoff.state} · ${handoff.cost} ${handoff.currency} · payer ${handoff.payer}", color = Color(0xFF667085), fontSize = 11.sp)
                // Any state other than COMPLETED, including unknown ones, keeps the code entry
                // visible.
                if (handoff.state != "COMPLETED") {
                    val code = codeDraft[handoff.id] ?: ""
                    // Only the last four characters from the handoff are shown as a hint; the full
                    // code is never in the snapshot fields used here.
                    LfField(code, { codeDraft = codeDraft + (handoff.id to it) }, "6-digit return code · ending ${handoff.last4}")
                    Button(
                        {
                            // The holder is passed so confirmLfReturn reads the code map at run
                            // time, not a copy taken at composition.
                            scope.launch { confirmLfReturn(username, handoff, codeDraftState, onAction, done) }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = (codeDraft[handoff.id] ?: "").length == 6,
                    ) { Text("Confirm the return") }
                }
            }
        }
    }
}
