/*
 * Renders a card where the user picks one offense stage from a caller-supplied list and writes the
 * basis for that choice. When the chosen stage has level 1, it also asks the user to confirm that
 * the intent was repeated and deliberate. The public class only wraps the private content
 * composable in a rounded surface. All four values live in MutableState holders owned by the
 * caller, so choices last across recomposition and are visible to whatever reads them. The
 * selection is stored as the stage's level number, not as the stage object itself.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OffenseStageItem(
    private val offenseStages: MutableState<List<ReportOffenseStage>>,
    private val allegedLevel: MutableState<Int>,
    private val repeatedDeliberate: MutableState<Boolean>,
    private val offenseStageBasis: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 1.dp,
            shadowElevation = 0.dp,
        ) {
            OffenseStageItemContent(
                offenseStages = offenseStages,
                allegedLevel = allegedLevel,
                repeatedDeliberate = repeatedDeliberate,
                offenseStageBasis = offenseStageBasis,
            )
        }
    }
}

/**
 * The stage picker: one row per stage (0 in allegedLevel means none chosen yet), the basis for the
 * chosen stage, and for level 1 the confirmation of repeated, deliberate intent.
 */
@Composable
private fun OffenseStageItemContent(
    offenseStages: MutableState<List<ReportOffenseStage>>,
    allegedLevel: MutableState<Int>,
    repeatedDeliberate: MutableState<Boolean>,
    offenseStageBasis: MutableState<String>,
) {
    // Items are spaced 8dp apart, slightly tighter than the 10dp used in the commentary details
    // card.
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Alleged offense stage", fontWeight = FontWeight.SemiBold)
        // A stage counts as selected when its level matches allegedLevel. Two stages that share a
        // level would both show as selected, and a level that matches no stage, such as 0, leaves
        // every radio button off.
        offenseStages.value.forEach { stage ->
            Row(Modifier.fillMaxWidth().clickable { allegedLevel.value = stage.level }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(allegedLevel.value == stage.level, { allegedLevel.value = stage.level })
                Column {
                    Text("Level ${stage.level} · ${stage.name}", fontSize = 13.sp)
                    Text(stage.punishment, fontSize = 11.sp)
                }
            }
        }
        // The basis field stays visible even before any stage is chosen.
        OutlinedTextField(
            value = offenseStageBasis.value,
            onValueChange = { offenseStageBasis.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Basis for the alleged stage") },
            minLines = 2,
        )
        // Moving away from level 1 only hides the checkbox. repeatedDeliberate keeps its last
        // value, so code that reads it should check allegedLevel as well.
        if (allegedLevel.value == 1) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(repeatedDeliberate.value, { repeatedDeliberate.value = it })
            Text("The intent was repeated and deliberate, not an impulse", fontSize = 12.sp)
        }
    }
}
