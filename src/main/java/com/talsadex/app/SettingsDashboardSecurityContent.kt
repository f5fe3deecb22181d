/*
 * Shows two settings rows split by a divider: device-lock status chosen by secure, and this
 * device's name with a click that passes a new Entry to open.
 */
package com.talsadex.app

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.SettingsDashboardSecurityContent(
    secure: Boolean,
    context: Context,
    open: (Entry) -> Unit,
) {
    // Remembered per context, so recomposition reuses the same click lambda.
    SettingsActionRow(
        "Device lock",
        if (secure) "Protected by your Android screen lock" else "No Android screen lock configured",
        Icons.Default.Security,
        remember(context) { { openSecurity(context) } })
    DashboardDivider()
    // Only the manufacturer's first letter is capitalized, so manufacturer "xyz" and model "M1"
    // show "Xyz M1 · this device".
    SettingsActionRow(
        "Connected Devices",
        "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL} · this device",
        Icons.Default.Devices,
        remember(open) { { open(Entry("Connected Devices", "Devices signed in to Talsadex", Icons.Default.Devices)) } })
}
