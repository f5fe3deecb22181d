/*
 * Renders the people step of a violation report as a stateless Compose form: every value shown
 * comes from a parameter, and every edit goes back through the matching callback, so the caller
 * owns all state. The affected-person section switches on the affectedMode string ("SELF",
 * "EXISTING" or "NEW"). Any mode other than "SELF" shows the relationship picker, a search field
 * and the option to add an unrecorded member. The find buttons run no search here; they only call
 * onFindAffected or onFindPerson, and a result appears once the caller passes affectedMember or
 * person back in.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Step 2 of the report: who is affected and, optionally, who is reported.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ViolationReportContent(
    affectedMode: String,
    onAffectedModeChange: (String) -> Unit,
    relationship: String,
    onRelationshipChange: (String) -> Unit,
    relationshipExpanded: Boolean,
    onRelationshipExpanded: (Boolean) -> Unit,
    affectedQuery: String,
    onAffectedQueryChange: (String) -> Unit,
    affectedMember: ReportPerson?,
    onAffectedMemberChange: (ReportPerson?) -> Unit,
    affectedName: String,
    onAffectedNameChange: (String) -> Unit,
    personQuery: String,
    onPersonQueryChange: (String) -> Unit,
    person: ReportPerson?,
    onPersonChange: (ReportPerson?) -> Unit,
    busy: Boolean,
    onFindAffected: () -> Unit,
    onFindPerson: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth().padding(14.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.Person, null)
            Text("2 \u00b7 People involved", fontWeight = FontWeight.SemiBold)
        }
        Text("Who is affected?", fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = affectedMode == "SELF", onClick = { onAffectedModeChange("SELF") }, label = { Text("Myself") })
            // This chip is selected for every mode except "SELF", so it stays highlighted in "NEW"
            // too. Clicking it sets "EXISTING", which hides the new-name field below.
            FilterChip(selected = affectedMode != "SELF", onClick = { onAffectedModeChange("EXISTING") }, label = { Text("Someone else in my authority") })
        }
        if (affectedMode != "SELF") {
            Text("Your relationship", fontSize = 12.sp)
            ExposedDropdownMenuBox(expanded = relationshipExpanded, onExpandedChange = onRelationshipExpanded) {
                // The field is read-only and shows the raw constant with only its first letter
                // capitalised, so "AUTHORIZED_USER" displays as "Authorized_user" with the
                // underscore kept. menuAnchor ties the dropdown's position to this field.
                OutlinedTextField(
                    value = relationship.lowercase().replaceFirstChar { it.uppercase() },
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = relationshipExpanded) }
                )
                // Dismissing the menu only closes it. Picking an item stores the uppercase
                // constant and then closes the menu.
                ExposedDropdownMenu(expanded = relationshipExpanded, onDismissRequest = { onRelationshipExpanded(false) }) {
                    listOf("CHILD", "DEPENDENT", "OTHER_DEPENDENT", "AUTHORIZED_USER").forEach { value ->
                        DropdownMenuItem(
                            text = { Text(value.lowercase().replaceFirstChar { it.uppercase() }) },
                            onClick = { onRelationshipChange(value); onRelationshipExpanded(false) }
                        )
                    }
                }
            }
            Text("Find an existing person", fontWeight = FontWeight.Medium)
            // Each keystroke clears any member found earlier and forces mode "EXISTING". This
            // means a search result never stays attached to a query it did not come from, and an
            // in-progress "NEW" entry is left as soon as the user types here again.
            OutlinedTextField(
                value = affectedQuery,
                onValueChange = {
                    onAffectedQueryChange(it)
                    onAffectedMemberChange(null)
                    onAffectedModeChange("EXISTING")
                },
                label = { Text("Name, username, account no., or registry ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The button is disabled while busy, and also while the query is empty or whitespace
            // only, so onFindAffected never fires on a blank query.
            OutlinedButton(onClick = onFindAffected, enabled = !busy && affectedQuery.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Search in other family tree")
            }
            affectedMember?.let {
                Text("Affected \u00b7 ${it.name} \u00b7 @${it.username}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            HorizontalDivider()
            // Switching to "NEW" drops any found member. It copies the query into the name only
            // when the name is blank; for example, query "Ana Ruiz" with an empty name gives the
            // name "Ana Ruiz", but a name already typed is kept.
            OutlinedButton(
                onClick = {
                    onAffectedModeChange("NEW")
                    onAffectedMemberChange(null)
                    if (affectedName.isBlank()) onAffectedNameChange(affectedQuery)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Add unrecorded family member")
            }
            if (affectedMode == "NEW") {
                OutlinedTextField(value = affectedName, onValueChange = onAffectedNameChange, label = { Text("Affected full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text(
                    "Added as an unverified person record. They can request to claim it after joining and proving identity.",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        HorizontalDivider()
        Text("Person reported (optional)", fontWeight = FontWeight.SemiBold)
        // As with the affected search, each edit clears the previously found person so the card
        // below disappears until a new lookup returns.
        OutlinedTextField(value = personQuery, onValueChange = { onPersonQueryChange(it); onPersonChange(null) }, label = { Text("Name, username, account no., or registry ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The button follows the same enable rule as the affected search: not busy and a non-blank
        // query.
        Button(onClick = onFindPerson, enabled = !busy && personQuery.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Find existing person") }
        person?.let {
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    PersonAvatar(it.imageUrl)
                    Column {
                        Text(it.name, fontWeight = FontWeight.Medium)
                        Text("${it.personId} \u00b7 ${it.accountId}", fontSize = 12.sp)
                        // Only an explicit false shows "Deceased"; a null alive value displays as
                        // "Alive". The second label falls back from kind to residencyStatus to the
                        // literal "PERSON".
                        Text(
                            "${if (it.alive == false) "Deceased" else "Alive"} \u00b7 ${it.kind ?: it.residencyStatus ?: "PERSON"}",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

// The reported person's photo, or a person glyph when the registry has none.
@Composable
private fun PersonAvatar(imageUrl: String?) {
    // A null or blank URL draws the glyph instead of loading an image. Both branches are 40dp, so
    // the card's layout is the same either way, and the photo is cropped into a circle.
    if (imageUrl.isNullOrBlank()) Icon(Icons.Default.Person, null, Modifier.size(40.dp))
    else AsyncImage(imageUrl, null, Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
}
