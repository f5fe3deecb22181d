/*
 * Renders a full-width button that requests the POST_NOTIFICATIONS runtime permission through a
 * caller-supplied launcher.
 */
package com.talsadex.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class NotificationPermissionItem(
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each click relaunches the request; the granted Boolean arrives in the callback
        // registered with that launcher, not here.
        OutlinedButton(
            { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            Modifier.fillMaxWidth(),
        ) { Text("Allow due date and notice notifications") }
    }
}
