/*
 * Renders the citizen business screens in Compose: a profile list, an empty-state message, a
 * scrollable editor frame and a plan picker. The profile tab shows a header, then the first
 * business with a button that passes its id to loadBusiness, then one row per authorization. The
 * plan explorer keeps the selected plan id and the typed capital as remembered state. It compares
 * every plan against the parsed capital and hands the chosen plan and amount to
 * continueToAgreement. Its form is drawn inside the editor scaffold, which lays out a header and
 * the form body as two lazy items.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BusinessProfileTab(
    snapshot: CitizenBusinessWorkspace?,
    loadBusiness: (String) -> Unit,
    openDetails: (CitizenBusiness) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { BusinessProfileHeader(snapshot) }
        // Only the first business gets a detail card, and a null snapshot or an empty list skips
        // it.
        snapshot?.businesses?.firstOrNull()?.let { business ->
            item {
                BusinessProfileDetail(
                    business = business,
                    openOperations = { loadBusiness(business.id) },
                    openDetails = { openDetails(business) }
                )
            }
        }
        // A null snapshot falls back to an empty list, so no route rows are drawn rather than
        // failing.
        items(snapshot?.authorizations ?: emptyList()) { authorization ->
            BusinessRouteRow(
                route = authorization
            )
        }
    }
}

@Composable
internal fun BusinessEmpty(text: String) {
    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.Gray, fontSize = 12.sp)
    }
}

@Composable
internal fun BusinessEditorScaffold(
    title: String,
    close: () -> Unit,
    form: @Composable ColumnScope.() -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header receives the close callback, and the form lambda runs in a column scope
        // inside the single body item.
        item { BusinessEditorHeader(title = title, close = close) }
        item { BusinessEditorBody(content = form) }
    }
}

@Composable
internal fun BusinessPlanExplorer(
    plans: List<CitizenBusinessPlan>,
    close: () -> Unit,
    continueToAgreement: (CitizenBusinessPlan, Double) -> Unit
) {
    // Starts on the first plan. With no plans the id is an empty string, so selectedPlan is null
    // and no continue button appears.
    var selectedId by remember { mutableStateOf(plans.firstOrNull()?.id ?: "") }
    var rawCapital by remember { mutableStateOf("") }
    val selectedPlan = plans.firstOrNull { it.id == selectedId }
    // Any text that does not parse as a number gives null: "1500" becomes 1500.0, while "" or
    // "12a" become null.
    val capitalValue = rawCapital.toDoubleOrNull()

    BusinessEditorScaffold(title = "Choose a business plan", close = close) {
        Text(
            "Compare simple baseline businesses before you register anything. Revenue is an estimate; the capital requirement is the current permit-policy calculation.",
            color = Color.Gray,
            fontSize = 11.sp
        )

        TalsadexTextField(
            value = rawCapital,
            onValueChange = { rawCapital = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Capital You Own", fontSize = 11.sp) }
        )
        if (plans.isEmpty()) BusinessEmpty("No business plans are available.")

        plans.forEach { plan ->
            // A missing or invalid capital entry is compared as zero.
            val difference = (capitalValue ?: 0.0) - plan.requiredCapital
            OutlinedButton(
                onClick = { selectedId = plan.id },
                modifier = Modifier.fillMaxWidth()
            ) {
                BusinessPlanOption(
                    plan = plan,
                    capitalValue = capitalValue,
                    difference = difference,
                    selected = plan.id == selectedId
                )
            }
        }

        // The button stays disabled until the capital parses, so a click passes the typed amount
        // with the selected plan.
        selectedPlan?.let { plan ->
            Button(
                onClick = {
                    continueToAgreement(plan, capitalValue ?: 0.0)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = capitalValue != null
            ) {
                BusinessContinueLabel(
                    capitalValue = capitalValue,
                    plan = plan
                )
            }
        }
    }
}
