/*
 * Renders a form for adding an account link: a provider dropdown, a profile URL field and a submit
 * button. Each control reads and writes the MutableState objects passed in, so the caller and any
 * other holder of those states see every change. The dropdown opens from its button and closes
 * when an item is picked or the menu is dismissed. Submitting builds an add_link JSON request from
 * the chosen provider and the trimmed URL. It passes that request, the scope and the busy, error
 * and data states to digitalPresenceScreenSubmit.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DigitalPresenceScreenContent(
    private val scope: CoroutineScope,
    private val onAction: (String) -> Unit,
    private val providerMenuDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val platformDelegate: MutableState<String>,
    private val urlDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val dataDelegate: MutableState<JSONObject?>
) {
    /**
     * These delegated properties are read inside the composable, so writes to the shared states
     * from elsewhere, such as busy during a request, cause recomposition.
     */
    var providerMenu by providerMenuDelegate
    var busy by busyDelegate
    var platform by platformDelegate
    var url by urlDelegate

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box {
                OutlinedButton(
                    onClick = { providerMenu = true },
                    enabled = !busy
                ) {
                    // The label is the current platform value, so it shows whatever the caller
                    // initialised until a provider is picked.
                    Text(platform)
                }
                DropdownMenu(
                    expanded = providerMenu,
                    onDismissRequest = { providerMenu = false }
                ) {
                    // accountProviderOptions() is called again whenever the menu content
                    // recomposes. Picking an item overwrites platform and closes the menu in the
                    // same click.
                    for (provider in accountProviderOptions()) {
                        DropdownMenuItem(
                            text = { Text(provider) },
                            onClick = {
                                platform = provider
                                providerMenu = false
                            }
                        )
                    }
                }
            }
            // Like the provider button, the field is disabled while busy, so neither the provider
            // nor the URL can be edited during a request.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Canonical profile URL") },
                singleLine = true
            )
            Button(
                onClick = {
                    // Send the new link to the backend, then clear the input
                    digitalPresenceScreenSubmit(
                        scope,
                        busyDelegate,
                        errorDelegate,
                        onAction,
                        dataDelegate,
                        JSONObject().put("op", "add_link").put("provider", platform).put("url", url.trim()),
                        "Account added"
                    )
                    url = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = url.startsWith("https://") && !busy
            ) {
                Text("Add account")
            }
        }
    }
}
