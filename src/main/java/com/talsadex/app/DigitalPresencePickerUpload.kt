/*
 * Runs one photograph upload as a suspend function over Compose state shared with the caller. It
 * sets busy, clears any earlier error, then calls DigitalPresenceApi.upload. On success it stores
 * the returned JSON and reports "Photograph updated" through onAction. On failure it stores the
 * exception message.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DigitalPresencePickerUpload(
    private val busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
    private val context: Context,
    private val uri: Uri,
    private val onAction: (String) -> Unit,
    private val dataDelegate: MutableState<JSONObject?>
) : suspend (CoroutineScope) -> Unit {
    var busy by busyDelegate
    var error by errorDelegate
    var data by dataDelegate

    override suspend fun invoke(scope: CoroutineScope) {
        busy = true
        error = ""
        runCatching { DigitalPresenceApi.upload(context, uri) }
            .onSuccess {
                data = it
                onAction("Photograph updated")
            }
            .onFailure { error = it.message ?: "Unable to save photograph" }
        // Reached after success and after failure, because runCatching keeps an upload exception
        // from escaping, so busy does not stay set.
        busy = false
    }
}
