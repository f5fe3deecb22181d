/*
 * Renders a report entry form as one lazy-list item. Six text fields write straight into
 * caller-owned MutableState holders. A Submit button launches DevReportSubmit on the given scope
 * with those same holders, so submission reads whatever values they hold when it runs. The button
 * is enabled only while title and description are non-blank. A non-null msgState is shown under
 * the button, while typeState and trackState are passed through to submission but never edited
 * here.
 */
package com.talsadex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own: every holder, the scope, the preferences and the completion callback
 * come from the caller, and invoke must run inside composition.
 */
internal class DevReportFieldsItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val prefs: android.content.SharedPreferences,
    private val onDone: () -> Unit,
    private val titleState: MutableState<String>,
    private val descState: MutableState<String>,
    private val placeState: MutableState<String>,
    private val assetState: MutableState<String>,
    private val roadState: MutableState<String>,
    private val segmentState: MutableState<String>,
    private val msgState: MutableState<String?>,
    private val typeState: MutableState<String>,
    private val trackState: MutableState<String>,
) {

    /**
     * Passes the holders themselves rather than their current strings, so DevReportSubmit sees
     * edits made up to the moment it reads them.
     */
    private fun onSubmitClick(
        scope: CoroutineScope,
        msgState: MutableState<String?>,
        typeState: MutableState<String>,
        titleState: MutableState<String>,
        descState: MutableState<String>,
        placeState: MutableState<String>,
        assetState: MutableState<String>,
        roadState: MutableState<String>,
        segmentState: MutableState<String>,
        prefs: SharedPreferences,
        onDone: () -> Unit,
        trackState: MutableState<String>,
    ) {
        // launch returns at once and its Job is dropped, so the click handler never waits, and
        // each further click starts another separate submission coroutine.
        scope.launch(block = DevReportSubmit(msgState, typeState, titleState, descState, placeState, assetState, roadState, segmentState, prefs, onDone, trackState))
    }

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedTextField(
            value = titleState.value,
            onValueChange = remember { fun(s: String) {
                titleState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Title")
                }
            },
        )
        OutlinedTextField(
            value = descState.value,
            onValueChange = remember { fun(s: String) {
                descState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Description")
                }
            },
            minLines = 4,
        )
        OutlinedTextField(
            value = placeState.value,
            onValueChange = remember { fun(s: String) {
                placeState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Place (text)")
                }
            },
        )
        OutlinedTextField(
            value = assetState.value,
            onValueChange = remember { fun(s: String) {
                assetState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Asset id")
                }
            },
        )
        OutlinedTextField(
            value = roadState.value,
            onValueChange = remember { fun(s: String) {
                roadState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Road name")
                }
            },
        )
        OutlinedTextField(
            value = segmentState.value,
            onValueChange = remember { fun(s: String) {
                segmentState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Segment id")
                }
            },
        )
        // Recomputed on every recomposition because reading .value is tracked; whitespace only,
        // such as "   ", counts as blank, and place, asset, road and segment may all stay empty.
        val canSubmit =
            titleState.value.isNotBlank() && descState.value.isNotBlank()
        Button(
            onClick = remember(scope, prefs, onDone) { fun() {
                onSubmitClick(scope, msgState, typeState, titleState, descState, placeState, assetState, roadState, segmentState, prefs, onDone, trackState)
            } },
            enabled = canSubmit,
            content = {
                run {
                    androidx.compose.material3.Text("Submit")
                }
            },
        )
        // Read once into a local so the null check smart-casts and the same string is shown.
        val msg = msgState.value
        if (msg != null) {
            androidx.compose.material3.Text(
                text = msg,
                fontSize = 11.sp,
            )
        }
    }
}
