/*
 * Shows a profile's evidence and reporting counts. ProfileReportsContent resolves a username,
 * loads its stats in a coroutine keyed to that name, and renders one of three states: five stat
 * rows, an error message, or an indeterminate progress bar. The loaded stats and the error live in
 * remembered state and are reset whenever the username changes. EvidenceStatRow draws each stat as
 * a list item with a circled icon, a title, a bold value and a grey subtitle, followed by a
 * divider.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Source
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

@Composable
fun ProfileReportsContent() {
    // The stored "username" value is used first; if it is blank, the current session username is
    // used, so a blank stored value still yields a name.
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername()).ifBlank { CitizenAccountSession.currentUsername() }
    var stats by remember { mutableStateOf<ProfileEvidenceStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on username, so a new name cancels any running load and starts a fresh one.
    LaunchedEffect(username) {
        // Clearing both values first makes the progress bar show during a reload instead of the
        // previous profile's stats or error.
        stats = null
        error = null
        runCatching { ProfileStatsApi.load(username) }
            .onSuccess { stats = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Reports", fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
        Text("Evidence and reporting activity from Lumenfold's live social ledger.", color = Color(0xFF667085), fontSize = 12.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // Branches are checked in order: loaded stats, then an error, otherwise the load is still
        // running.
        when {
            stats != null -> {
                // The `!!` is needed because a delegated state var cannot be smart-cast, although
                // the branch condition has just checked it is non-null.
                EvidenceStatRow(Icons.Default.Flag, "Reports received", stats!!.reportsReceived.toString(), "Reports submitted against this profile's posts")
                EvidenceStatRow(Icons.Default.Gavel, "Challenges", stats!!.challenges.toString(), "Evidence-backed challenges made by this profile")
                EvidenceStatRow(Icons.Default.FactCheck, "Attestations", stats!!.attestations.toString(), "Claims independently attested by this profile")
                EvidenceStatRow(Icons.Default.Source, "Sources", stats!!.sources.toString(), "Sources contributed to factual posts")
                // A blank lastPostAt, such as "", shows "No post activity"; otherwise the value is
                // shown as received after "Latest post ·".
                EvidenceStatRow(Icons.Default.Description, "Posts", stats!!.posts.toString(), if (stats!!.lastPostAt.isBlank()) "No post activity" else "Latest post · ${stats!!.lastPostAt}")
            }
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            else -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun EvidenceStatRow(icon: ImageVector, title: String, value: String, subtitle: String) {
    ListItem(
        headlineContent = { Row(verticalAlignment = Alignment.CenterVertically) { Text(title, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f)); Text(value, fontWeight = FontWeight.Bold) } },
        supportingContent = { Text(subtitle, color = Color(0xFF667085), fontSize = 11.sp) },
        leadingContent = {
            Box(modifier = Modifier.size(38.dp).background(Color(0xFFF2F4F7), CircleShape), contentAlignment = Alignment.Center) {
                // A null content description marks the icon as decorative; the title text carries
                // the meaning.
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = Color(0xFF344054))
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.White),
    )
    // A divider follows every row, including the last.
    HorizontalDivider(color = Color(0xFFF0F1F3))
}
