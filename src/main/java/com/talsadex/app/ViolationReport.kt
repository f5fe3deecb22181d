/*
 * Provides a fixed list of relationship codes and a Compose radio-button picker that sorts report
 * categories under area headings. The picker runs each category's label through a keyword
 * classifier to choose its heading, then draws one selectable row per category. Selection is not
 * stored here: the caller passes selectedCode and must update it when onSelected fires.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each pair holds an uppercase code first and its display label second.
 */
val reportRelationships: List<Pair<String, String>> = listOf(
    "PARENT" to "Parent",
    "CHILD" to "Child",
    "SIBLING" to "Sibling",
    "SPOUSE" to "Spouse",
    "PARTNER" to "Partner",
    "RELATIVE" to "Relative",
    "FRIEND" to "Friend",
    "COLLEAGUE" to "Colleague",
    "GUARDIAN" to "Guardian",
    "AUTHORIZED_REPRESENTATIVE" to "Authorized representative",
    "WITNESS" to "Witness",
    "NEIGHBOR" to "Neighbor",
    "OTHER" to "Other",
)

// Maps a category label to its display area by keyword; first match wins.
private fun reportAreaForCategory(label: String): String = when {
    // This check is case-sensitive and runs first, so a label like "Online & Phone Noise" lands
    // here rather than under Shared Places & Conduct.
    label.startsWith("Online & Phone") -> "Online & Phone"
    label.contains("Road", ignoreCase = true) || label.contains("Bicycle", ignoreCase = true) -> "Roads & Pedestrians"
    label.contains("Litter", ignoreCase = true) || label.contains("Cleanliness", ignoreCase = true) || label.contains("Waste", ignoreCase = true) -> "Trash, Sanitation & Waste"
    // Matching is by substring, so "Bus" also matches a label such as "Business Fraud", which
    // lands here before the Commercial check below is reached.
    label.contains("Trains", ignoreCase = true) || label.contains("Bus", ignoreCase = true) || label.contains("Transit", ignoreCase = true) -> "Public Transport"
    // This comes before the Noise check, so "Neighbor Noise" goes to Housing & Neighbors.
    label.contains("Housing", ignoreCase = true) || label.contains("Neighbor", ignoreCase = true) -> "Housing & Neighbors"
    label.contains("Wildlife", ignoreCase = true) || label.contains("Animal", ignoreCase = true) || label.contains("Pets", ignoreCase = true) || label.contains("Parks", ignoreCase = true) || label.contains("Reservoir", ignoreCase = true) -> "Parks, Animals & Nature"
    label.contains("Commercial", ignoreCase = true) || label.contains("Financial", ignoreCase = true) -> "Consumer & Financial"
    label.contains("Queues", ignoreCase = true) || label.contains("Service-Counter", ignoreCase = true) || label.contains("Public Service", ignoreCase = true) -> "Queues & Services"
    label.contains("Noise", ignoreCase = true) || label.contains("Courtesy", ignoreCase = true) || label.contains("Harassment", ignoreCase = true) || label.contains("Public Space", ignoreCase = true) || label.contains("Decency", ignoreCase = true) || label.contains("Photography", ignoreCase = true) -> "Shared Places & Conduct"
    // A label that matches none of the keywords, including an empty one, falls through to the
    // default area.
    label.contains("Smoke", ignoreCase = true) || label.contains("Dining", ignoreCase = true) || label.contains("Library", ignoreCase = true) || label.contains("Clothing", ignoreCase = true) || label.contains("Worship", ignoreCase = true) -> "Facilities & Public Rules"
    else -> "Other Reportable Conduct"
}


/**
 * Stateless picker: it reports the first element of the tapped pair and relies on the caller to
 * pass it back as selectedCode.
 */
@Composable
fun ReportCategoryPicker(reportCategories: List<Pair<String, String>>, selectedCode: String?, onSelected: (String) -> Unit) {
    Column {
        // groupBy keeps first-appearance order, so area headings follow the order of
        // reportCategories, not the order of the branches above. Each pair is (domain, label).
        reportCategories.groupBy { reportAreaForCategory(it.second) }.forEach { (area, categories) ->
            Text(area, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            // Within one area, rows keep the order they have in reportCategories.
            categories.forEach { (code, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelected(code) }
                        .padding(vertical = 4.dp),
                ) {
                    // A null selectedCode leaves every button off, and two categories sharing a
                    // code would both show as selected. The radio and the whole row both call
                    // onSelected, so tapping either reports the same code, even when it is already
                    // selected.
                    RadioButton(selected = code == selectedCode, onClick = { onSelected(code) })
                    Text(label, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
