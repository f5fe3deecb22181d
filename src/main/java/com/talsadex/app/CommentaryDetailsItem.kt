/*
 * Renders a rounded card with a title, a short guidance text and five outlined text fields. Each
 * field is bound two-way to one of the MutableState<String> holders the caller passes in: it shows
 * the holder's current value and writes every edit straight back. The caller therefore owns all
 * the text and sees each keystroke as it happens. Because the values are read during composition,
 * Compose recomposes the card whenever any holder changes. The class keeps no state of its own; it
 * is built once with the holders and then called like a composable function through invoke.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * Each holder is read and written only by its own field below, so passing the same holder twice
 * would make two fields mirror each other.
 */
internal class CommentaryDetailsItem(
    private val falseStatement: MutableState<String>,
    private val circulatedWhere: MutableState<String>,
    private val affectedPerson: MutableState<String>,
    private val falsityBasis: MutableState<String>,
    private val harmBasis: MutableState<String>,
) {
    /**
     * As an operator invoke, an instance is called as item() from inside another composable, and
     * it can only run within composition.
     */
    @Composable
    operator fun invoke() {
        // With shadowElevation at zero, only the 1dp tonal tint sets the card apart from the
        // background, not a shadow.
        Surface(
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 1.dp,
            shadowElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Private-Person Commentary · Details", fontWeight = FontWeight.SemiBold)
                Text(
                    "Document actual third-party commentary. Fleeting or intrusive thoughts are not offenses. A repeated deliberate intention is only an allegation until Justice makes a finding. Eyewitness reporting and protected disclosures remain protected.",
                    fontSize = 12.sp,
                )
                // minLines = 2 sets only the starting height: the field grows as text is added,
                // and no length limit is applied here.
                OutlinedTextField(
                    value = falseStatement.value,
                    onValueChange = { falseStatement.value = it },
                    label = { Text("False statement or commentary") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                // Whatever is typed here is stored as entered in circulatedWhere; nothing in this
                // card checks or trims it.
                OutlinedTextField(
                    value = circulatedWhere.value,
                    onValueChange = { circulatedWhere.value = it },
                    label = {
                        Text(
                            "Where was it circulated? Include names, pages, accounts, groups, phone numbers, addresses, dates, websites, exact locations, or other identifying details.",
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                // This is the only field without minLines, so it starts a single line tall.
                OutlinedTextField(
                    value = affectedPerson.value,
                    onValueChange = { affectedPerson.value = it },
                    label = {
                        Text(
                            "Who was affected or how were they harmed? Include names, contact details, and any identifying information, or state Unknown.",
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = falsityBasis.value,
                    onValueChange = { falsityBasis.value = it },
                    label = { Text("Why is it false or misleading?") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                OutlinedTextField(
                    value = harmBasis.value,
                    onValueChange = { harmBasis.value = it },
                    label = { Text("Why is it likely to harm the affected person's rights or treatment?") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }
        }
    }
}
