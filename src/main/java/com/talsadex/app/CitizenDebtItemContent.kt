/*
 * Renders a full-width row of two buttons backed by caller-owned states: one sets mode to
 * "CREATE", the other passes every held state to refreshDebts.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps only references to the caller's MutableState objects, so writes here or in refreshDebts
 * reach every composable reading them.
 */
internal class CitizenDebtItemContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val mode: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val entries: MutableState<List<JSONObject>>,
    private val notices: MutableState<List<JSONObject>>,
    private val debt: MutableState<JSONObject?>
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // The first button has weight 1f, so it fills whatever width the unweighted second button
        // and the 8 dp gap leave.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { mode.value = "CREATE" }, modifier = Modifier.weight(1f)) { Text("Yeni borç") }
            // Reading loading.value makes this button recompose when loading changes, and it stays
            // disabled while loading is true.
            OutlinedButton(onClick = { refreshDebts(scope, loading, error, entries, notices, debt, mode, context) }, enabled = !loading.value) { Text("Yenile") }
        }
    }
}
