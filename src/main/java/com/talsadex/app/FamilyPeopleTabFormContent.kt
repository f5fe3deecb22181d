/*
 * Renders an entry form for name, birth date, amount and currency. Each field writes straight into
 * a MutableState owned by the caller, so the typed values outlive this object, which holds no
 * state of its own. Save sets the shared busy flag and launches FamilyPeopleTabSubmit in the given
 * coroutine scope with every field state. The scope key, the action callback and the payload,
 * error and busy states are passed along too, so results come back through the caller's states,
 * not through this class.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FamilyPeopleTabFormContent(
    private val nameDelegate: MutableState<String>,
    private val birthDateDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val scopeKey: String,
    private val amountDelegate: MutableState<String>,
    private val currencyDelegate: MutableState<String>,
    private val payloadDelegate: MutableState<FamilyPayload?>,
    private val onAction: (String) -> Unit,
    private val errorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            TalsadexTextField(
                value = nameDelegate.value,
                onValueChange = { nameDelegate.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true
            )
            TalsadexTextField(
                value = birthDateDelegate.value,
                onValueChange = { birthDateDelegate.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Birth date") },
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weight modifier comes from the enclosing Row scope, so the amount field
                // takes all the width left after the fixed 100 dp currency field.
                TalsadexTextField(
                    value = amountDelegate.value,
                    onValueChange = { amountDelegate.value = it },
                    modifier = Modifier.weight(1.0f),
                    label = { Text("Amount") },
                    singleLine = true
                )
                TalsadexTextField(
                    value = currencyDelegate.value,
                    // Currency codes are kept upper-case and at most three letters long
                    onValueChange = { currencyDelegate.value = it.uppercase(Locale.ROOT).take(3) },
                    modifier = Modifier.width(100.dp),
                    label = { Text("Currency") },
                    singleLine = true
                )
            }
            // Save stays disabled while busy is true or the name is empty or whitespace only, so a
            // name of two spaces still disables it. Birth date, amount and currency are not
            // checked before submitting.
            val enabled = !busyDelegate.value && !nameDelegate.value.isBlank()
            // Busy is set before the launch so that the recomposed button is disabled and cannot
            // start a second submit while this one runs. FamilyPeopleTabSubmit is passed as the
            // launch block, so by the language it must be usable as a suspending CoroutineScope
            // extension function.
            Button(
                onClick = {
                    busyDelegate.value = true
                    coroutineScope.launch(
                        block = FamilyPeopleTabSubmit(
                            scopeKey,
                            nameDelegate,
                            birthDateDelegate,
                            amountDelegate,
                            currencyDelegate,
                            onAction,
                            payloadDelegate,
                            errorDelegate,
                            busyDelegate
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                Text("Save")
            }
        }
    }
}
