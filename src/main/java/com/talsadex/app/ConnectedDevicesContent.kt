/*
 * Shows one card for the device the app runs on, built from the platform's Build manufacturer and
 * model and from the username the account session reports. Nothing is loaded or stored, so each
 * recomposition reads these values again.
 */
package com.talsadex.app

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "Connected Devices" detail: the device this session is signed in on. */
@Composable
fun ConnectedDevicesContent() {
    // A heading and a single card, 12 dp apart. No list is read here, so only the current device
    // is ever shown.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Connected Devices", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so its content description is null and screen readers
                // skip it.
                Icon(Icons.Default.Devices, null, tint = Color(0xFF344054))
                Spacer(Modifier.width(12.dp))
                Column {
                    // Same name as the Settings row: "acme" and "X1" give "Acme X1".
                    Text("${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    // Ties the device to the signed-in account by its username, written after an
                    // "@".
                    Text("This device · @${CitizenAccountSession.currentUsername()}", color = Color(0xFF667085), fontSize = 11.sp)
                }
            }
        }
    }
}
