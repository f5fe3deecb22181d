/*
 * Downloads photos one at a time for people who are not demos and have a photo URL. Results are
 * keyed by username, and failed (null) downloads are left out.
 */
package com.talsadex.app

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal suspend fun loadAroundPhotos(data: MutableState<HomeAroundData>): Map<String, Bitmap> =
    buildMap {
        data.value.people
            .filter { !it.isDemo && it.photoUrl.isNotBlank() }
            .forEach { person ->
                aroundDownloadPhoto(person.photoUrl)?.let { put(person.username, it) }
            }
    }
