/*
 * Shows a settings screen for domain filtering whose switches and manual rule lists live in a
 * private SharedPreferences file. Turning protection on goes through enableVpn, which either
 * starts WebsiteProtectionService at once or first asks for VPN consent and lets the launcher
 * callback start it. Turning it off sends the stop action instead. Every list edit goes through
 * changeList, which writes the set and then bumps revision so that remembered values read
 * preferences again. The classified-rule count is read from a JSON cache stored in the same
 * preferences.
 */
package com.talsadex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable fun WebsiteProtectionContent() {
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once per composition lifetime rather than on every
    // recomposition.
    val preferences = remember { context.getSharedPreferences("talsadex_website_protection", Context.MODE_PRIVATE) }
    var domain by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Bumped whenever a rule list changes so remembered values are recomputed.
    var revision by remember { mutableIntStateOf(0) }
    val active = WebsiteProtectionService.active.value
    val categories = WebsiteProtectionService.categoryNames
    // Receives the result of the VPN consent screen opened by enableVpn; the service starts only
    // on RESULT_OK, and any other code shows the permission error.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) launchService(context) else error = "Android VPN permission was not granted."
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFF1F6FD)) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Shield, null, tint = Color(0xFF1266E9))
                    Spacer(Modifier.width(9.dp)); Text("Website protection", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
                Spacer(Modifier.height(8.dp)); Text(if (active) "Protection active on this device" else "Protection is off", fontWeight = FontWeight.Medium)
                Text("Filter harmful website domains across compatible browsers. Android will ask to enable a local VPN. BRIGHTLEAF does not read your browsing history.", color = Color.DarkGray, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                    // When turning off, the requested flag is cleared before the stop intent is
                    // sent; the enable path does not write that flag here.
                    Button(onClick = { error = ""; if (active) { preferences.edit().putBoolean("requested", false).apply(); context.startService(Intent(context, WebsiteProtectionService::class.java).setAction("com.talsadex.app.WEBSITE_PROTECTION_STOP")) } else enableVpn(context, launcher) }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (active) "Turn off protection" else "Enable website protection")
                }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Text("Protection categories", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // A category with no entry here falls back to its raw name in the row label.
        val labels = mapOf("MALWARE" to "Malware", "PHISHING" to "Phishing", "SCAM" to "Fraud and scams", "CHILD_EXPLOITATION" to "Child exploitation", "ADULT" to "Adult content", "GAMBLING" to "Gambling", "OTHER" to "Other reviewed sites")
        categories.forEach { value ->
            var enabled by remember(value, revision) { mutableStateOf(preferences.getBoolean("category_$value", value in listOf("MALWARE", "PHISHING", "SCAM", "CHILD_EXPLOITATION"))) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(labels[value] ?: value, Modifier.weight(1f)); Switch(enabled, { enabled = it; preferences.edit().putBoolean("category_$value", it).apply() })
            }
        }
        HorizontalDivider()
        Text("Your blocked websites", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("example.com") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Blocking adds the domain to "block" and removes it from "allow", so blocking
            // "example.com" after allowing it moves the domain between the lists. An invalid
            // domain from canonical keeps the typed text and only sets the error.
            Button(onClick = { val clean = WebsiteProtectionService.canonical(domain); if (clean == null) error = "Enter a valid website domain." else { changeList(preferences, { revision++ }, "block", clean, true); changeList(preferences, { revision++ }, "allow", clean, false); domain = ""; error = "" } }) { Text("Block") }
            // This is the mirror of Block: the domain moves into "allow" and leaves "block", and
            // revision is bumped once per changeList call.
            OutlinedButton(onClick = { val clean = WebsiteProtectionService.canonical(domain); if (clean == null) error = "Enter a valid website domain." else { changeList(preferences, { revision++ }, "allow", clean, true); changeList(preferences, { revision++ }, "block", clean, false); domain = ""; error = "" } }) { Text("Allow") }
        }
        Text("Manual rules stay on this device. Allowed domains override classified blocks; use this to correct false positives.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        for ((key, label) in listOf("block" to "Blocked", "allow" to "Allowed")) {
            // This is not remembered, so each recomposition, including the one a revision bump
            // triggers, rereads the set in sorted order. A missing key gives an empty list and
            // hides the section.
            val entries = (preferences.getStringSet(key, emptySet()) ?: emptySet()).sorted()
            if (entries.isNotEmpty()) {
                Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                for (entry in entries) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Removes only from this section's own list, either block or allow.
                    Text(entry, Modifier.weight(1f)); IconButton({ changeList(preferences, { revision++ }, key, entry, false) }) { Icon(Icons.Default.DeleteOutline, "Remove $entry") }
                }
            }
        }
        // Counts the top-level keys of the cached JSON object; a missing or unparsable cache
        // yields 0. It is recomputed only when active or revision changes.
        val cacheCount = remember(active, revision) { runCatching { JSONObject(preferences.getString("rules_cache", "{}") ?: "{}").length() }.getOrDefault(0) }
        Text("$cacheCount classified domain rules stored on this device. Rules are updated while protection is active.", color = Color.DarkGray, style = MaterialTheme.typography.bodySmall)
        Text("Limits: encrypted DNS, VPN conflicts, IP-based access, and individual pages on shared domains may bypass domain filtering. Android normally supports one active VPN per profile.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}
/**
 * Sends the start action as a foreground-service start.
 */
private fun launchService(context: Context) = context.startForegroundService(Intent(context, WebsiteProtectionService::class.java).setAction("com.talsadex.app.WEBSITE_PROTECTION_START"))
private fun enableVpn(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) { val intent = VpnService.prepare(context); if (intent == null) launchService(context) else launcher.launch(intent) }
/**
 * Edits a mutable copy instead of the set returned by getStringSet, writes it back asynchronously
 * with apply, then calls bump. Adding a domain that is already present, or removing one that is
 * absent, leaves the set unchanged but still bumps revision.
 */
private fun changeList(preferences: SharedPreferences, bump: () -> Unit, key: String, domain: String, add: Boolean) { val list = (preferences.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet(); if (add) list += domain else list -= domain; preferences.edit().putStringSet(key, list).apply(); bump() }
