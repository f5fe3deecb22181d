/*
 * Renders one card of five multi-line text fields, each bound to a MutableState<String> supplied
 * by the caller, so the caller owns every value and sees each edit at once. SectionCard draws the
 * rounded surface, title and subtitle, then runs the caller's block inside its column.
 * EvidenceSection extends LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps a group of fields in a rounded, slightly raised surface, with the title and subtitle first
 * and the caller's content after them.
 */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 1.dp
    ) {
        // Passing content inside this column's lambda runs the caller's children in the same
        // ColumnScope, so they get the same 14 dp padding and 10 dp gaps as the headings.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    subtitle,
                    fontSize = 12.sp
                )
                content()
            }
        )
    }
}

// List item of the violation report with the evidence fields for material identity and capacity.
@Composable
internal fun LazyItemScope.EvidenceSection(
    falseStatement: MutableState<String>,
    circulatedWhere: MutableState<String>,
    falsityBasis: MutableState<String>,
    affectedPerson: MutableState<String>,
    harmBasis: MutableState<String>
) {
    // The subtitle states what belongs in these fields before any input is given.
    SectionCard(
        title = "Material identity & capacity · evidence",
        subtitle = "Only material role, capacity, authority, agency or purpose may require disclosure. Ordinary privacy and innocent misunderstandings are not offenses; filing does not establish guilt."
    ) {
        // Each field shows its state's value and writes every keystroke back, with no trimming or
        // validation, so an empty string stays empty; minLines = 2 sets the starting height but
        // not a length limit.
        OutlinedTextField(
            value = falseStatement.value,
            onValueChange = { falseStatement.value = it },
            label = { Text("Factual described as material capacity or identity") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        OutlinedTextField(
            value = circulatedWhere.value,
            onValueChange = { circulatedWhere.value = it },
            label = { Text("Where or by what means was it circulated?") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        OutlinedTextField(
            value = falsityBasis.value,
            onValueChange = { falsityBasis.value = it },
            label = { Text("Why is this disclosure material and why is it false?") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        OutlinedTextField(
            value = affectedPerson.value,
            onValueChange = { affectedPerson.value = it },
            label = { Text("What decision, relation, authority or agency could be misled?") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        // The five bound states are this section's only output, since nothing here returns or
        // stores the text elsewhere.
        OutlinedTextField(
            value = harmBasis.value,
            onValueChange = { harmBasis.value = it },
            label = { Text("Basis for concrete reliance or material effect") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
    }
}
