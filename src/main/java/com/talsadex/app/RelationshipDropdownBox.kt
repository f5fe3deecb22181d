/*
 * Renders a read-only relationship selector inside an exposed dropdown box. The field shows the
 * label paired with the stored key, and each menu item writes its key and closes the menu. Both
 * states come from the caller, which reads the chosen key from relationship.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Written as an extension on the box scope, which supplies menuAnchor and ExposedDropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.RelationshipDropdownBox(
    relationship: MutableState<String>,
    relationshipExpanded: MutableState<Boolean>,
) {
    // Read-only field showing the label of the selected relationship key
    OutlinedTextField(
        value = reportRelationships.firstOrNull { it.first == relationship.value }?.second.orEmpty(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text("Relationship to TalsaDex") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = relationshipExpanded.value) },
    )
    // A dismiss request closes the menu without changing the selection.
    ExposedDropdownMenu(
        expanded = relationshipExpanded.value,
        onDismissRequest = { relationshipExpanded.value = false },
    ) {
        // Items follow reportRelationships order. A key that matches no pair leaves the field
        // above blank.
        reportRelationships.forEach { pair ->
            DropdownMenuItem(
                text = { Text(pair.second) },
                onClick = {
                    relationship.value = pair.first
                    relationshipExpanded.value = false
                },
            )
        }
    }
}
