/*
 * Shows a settings screen that loads the account's visibility once and then lets the user switch
 * it between public and private through AccountVisibilityApi. The loaded state, a loading flag and
 * an error message live in remembered Compose state. Each successful switch replaces the state
 * with the value the call returns and reports a short message through onAction. Each button is
 * disabled for the mode already in effect, and Private is also disabled while the account is
 * locked public, with the lock details shown below.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AccountVisibilitySettingsScreen(onAction: (String) -> Unit) {
  val scope = rememberCoroutineScope()
  var visibility by remember { mutableStateOf<AccountVisibilityState?>(null) }
  var loading by remember { mutableStateOf(true) }
  var error by remember { mutableStateOf<String?>(null) }
  // Keyed on Unit, so the load runs once when the screen enters composition and not on
  // recomposition; both outcomes clear loading so the progress bar goes away.
  LaunchedEffect(Unit) {
    runCatching { AccountVisibilityApi.load() }
        .onSuccess { visibility = it; loading = false }
        .onFailure { error = it.message; loading = false }
  }
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("Account visibility", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text("Choose whether your profile and posts are public or private. Government accounts and verified public figures must remain public.", style = MaterialTheme.typography.bodyMedium)
    if (loading) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
      // Ending the column content early leaves only the heading, description and progress bar on
      // screen while loading.
      return@Column
    }
    // After a failed load, visibility stays null, so only this error shows and the next line ends
    // the content before the buttons.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val current = visibility ?: return@Column
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // The shown state is taken from what set returns, not assumed; on failure the previous state
      // stays and only the error is set.
      Button(
          onClick = { scope.launch { runCatching { AccountVisibilityApi.set("Public") }.onSuccess { visibility = it; error = null; onAction("Account is Public") }.onFailure { error = it.message } } },
          enabled = current.effective != "Public",
      ) { Text("Public") }
      // Enabled only when the account is not locked public and is not already private.
      OutlinedButton(
          onClick = { scope.launch { runCatching { AccountVisibilityApi.set("Private") }.onSuccess { visibility = it; error = null; onAction("Account is Private") }.onFailure { error = it.message } } },
          enabled = !current.lockedPublic && current.effective != "Private",
      ) { Text("Private") }
    }
    Text("Current: ${current.effective}", fontWeight = FontWeight.SemiBold)
    if (current.lockedPublic) {
      // With lockReasons ["A", "B"] and publicFigureType "X" this builds "Public required · A · B
      // · X"; a null or blank type adds nothing.
      val detail = buildString {
        append("Public required")
        if (current.lockReasons.isNotEmpty()) append(" · ").append(current.lockReasons.joinToString(" · "))
        current.publicFigureType?.takeIf(String::isNotBlank)?.let { append(" · ").append(it) }
      }
      Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Text(detail, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
      }
    }
    Text("Private account status never overrides lawful disclosure duties. Public-account status does not expose private messages, security credentials, home-security details or unrelated private data.", style = MaterialTheme.typography.bodySmall)
  }
}
