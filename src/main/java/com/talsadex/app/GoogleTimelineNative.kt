package com.talsadex.app

import android.content.Context
import android.net.Uri

/**
 * The Timeline import panel's link to the export parser and the state's Timeline service: reads a
 * picked JSON/ZIP export into a preview, uploads a preview's rows, deletes imported history.
 */
internal object GoogleTimelineNative {
    fun read(context: Context, uri: Uri): GoogleTimelinePreview = GoogleTimelineFile.read(context, uri)

    /** Uploads every row of [preview], reporting rows sent so far; returns the preview whose counts were imported. */
    suspend fun save(preview: GoogleTimelinePreview, progress: (Int) -> Unit): GoogleTimelinePreview {
        GoogleTimelineApi.upload(preview.rows, progress)
        return preview
    }

    suspend fun deleteAll(): Int = GoogleTimelineApi.deleteAll()
}
