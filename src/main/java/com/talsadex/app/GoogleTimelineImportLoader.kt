/*
 * Reads a Timeline export from a content Uri off the main thread, then reports progress, the
 * parsed preview or an error text through three Compose states.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGoogleTimeline(
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    preview: MutableState<GoogleTimelinePreview?>,
    context: Context,
    uri: Uri,
) {
    // Clearing both results first means a failed read never leaves an earlier file's preview
    // showing.
    loading.value = true
    message.value = ""
    preview.value = null
    runCatching {
        withContext(Dispatchers.IO) {
            GoogleTimelineFile.read(context, uri)
        }
    }.onSuccess {
        preview.value = it
    }.onFailure {
        // A null or blank exception message falls back to fixed text, so a failure never shows an
        // empty message.
        message.value = it.message.orEmpty().ifBlank { "Could not read this Timeline export." }
    }
    // Reached on both outcomes because runCatching keeps the error from propagating.
    loading.value = false
}
