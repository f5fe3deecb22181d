/*
 * Shows one area's functions as tappable cards. It reads the shared citizen catalogue, takes the
 * agencies of the area entry whose label equals areaId, and keeps each function whose surface or
 * area matches. A single remembered openId, reset when areaId changes, picks the one card that
 * shows its details.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One government area of the Access dashboard: the catalogue's functions on the area's citizen
 * surface or under its label, each opening to what triggers it, what the citizen gives, what comes
 * out, who reviews it and its sub-functions.
 */
@Composable
fun CitizenFunctionAreaDetail(areaId: String, surface: String) {
    val catalog by rememberCitizenCatalog()
    // The area is matched by its label, so areaId must be that text; with no match the agencies
    // line is left out.
    val area = catalog.functionAreas.firstOrNull { it.label == areaId }
    // Either test is enough, so a function that matches both still appears once, in catalogue
    // order.
    val functions = catalog.functions.filter { it.surface == surface || it.area == areaId }
    // One function is open at a time; tapping it again closes it.
    var openId by remember(areaId) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(areaId, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("${functions.size} government functions", color = Color(0xFF667085), fontSize = 12.sp)
        area?.agencies?.takeIf { it.isNotEmpty() }?.let { Text("Responsible: ${it.joinToString(", ")}", color = Color(0xFF344054), fontSize = 12.sp) }
        // This test looks at services, not functions: while services is empty the bar is shown and
        // the empty-area text is not.
        if (catalog.services.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        else if (functions.isEmpty()) Text("No government function is registered in this area yet.", color = Color(0xFF59657A), fontSize = 12.sp)
        functions.forEach { f ->
            val open = openId == f.id
            // Tapping the open card sets openId to null; tapping another card replaces openId,
            // which closes the previous one.
            Surface(Modifier.fillMaxWidth().clickable { openId = if (open) null else f.id }, RoundedCornerShape(14.dp), Color(0xFFF7F8FA)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(f.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(f.agencyName, color = Color(0xFF667085), fontSize = 11.sp)
                    if (f.description.isNotBlank()) Text(f.description, color = Color(0xFF344054), fontSize = 12.sp)
                    if (open) {
                        // Pairs with a blank value are dropped. Authority joins the non-blank
                        // source and status with " · ", so a source alone shows just the source.
                        listOf(
                            "Starts when" to f.trigger,
                            "You provide" to f.inputs,
                            "You receive" to f.output,
                            "Human checkpoint" to f.humanCheckpoint,
                            "Review" to f.reviewRoute,
                            "Authority" to listOf(f.authoritySource, f.authorityStatus).filter { it.isNotBlank() }.joinToString(" · "),
                        ).filter { it.second.isNotBlank() }.forEach { (label, value) -> Text("$label: $value", fontSize = 11.sp, color = Color(0xFF344054)) }
                        // A sub-function's citizen action is added after " — " only when it is
                        // non-blank.
                        f.subfunctions.forEach { sub ->
                            Text("• ${sub.name}" + if (sub.citizenAction.isNotBlank()) " — ${sub.citizenAction}" else "", fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
