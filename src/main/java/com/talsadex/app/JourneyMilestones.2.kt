package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The journey milestone library screen: the search field, the error and
 * loading states, and the grid of milestone cards.
 */
@Composable
fun JourneyMilestoneLibraryScreen(
    onAction: (String) -> Unit,
    username: String? = null,
    open: (Entry) -> Unit
) {
    val currentProfileUsername = rememberBiodataValue("username", "")
    val dob = rememberBiodataValue("date_of_birth", "")
    // Keyed on username and date of birth, so changing either drops the loaded data and shows the
    // progress bar until the next load.
    val data = remember(currentProfileUsername, dob) { mutableStateOf<JourneyData?>(null) }
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs before the blank-username check below, so the load is started even when no grid is
    // shown.
    LaunchedEffect(currentProfileUsername, dob) { reload(currentProfileUsername, scope, dob, data, error) }
    val current = data.value
    if (currentProfileUsername.isBlank()) return Text("Add your profile username first.")
    if (current == null) {
        val message = error.value
        // Shows the error instead of the progress bar only while nothing has loaded.
        if (message != null) Text(message, color = MaterialTheme.colorScheme.error) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        return
    }
    // A blank query keeps every milestone; otherwise a case-insensitive match on title or category
    // is enough.
    val visibleMilestones = current.catalog.filter {
        query.value.isBlank() ||
            it.title.contains(query.value, ignoreCase = true) ||
            it.category.contains(query.value, ignoreCase = true)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TalsadexTextField(
            query.value,
            { query.value = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Search milestones") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(22.dp)
        )
        Spacer(Modifier.height(12.dp))
        // Two cards per row; for example, 5 milestones give rows of 2, 2 and 1.
        visibleMilestones.chunked(2).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { milestone ->
                    val window = milestone.localWindow(rememberBiodataValue("age", "").toIntOrNull())
                    Surface(Modifier.weight(1f).height(142.dp).padding(bottom = 10.dp).clickable { openMilestone(open, milestone) }, RoundedCornerShape(18.dp), color = Color(if (milestone.selected) 0xFFF1F6FF else 0xFFF7F8FA)) { LibraryCardContent(milestone, window, scope, currentProfileUsername, dob, current, username, data, onAction, error) }
                }
                // Keeps a lone card in the last row at half width
                if (rowItems.size < 2) Spacer(Modifier.weight(1f))
            }
        }
        // Unlike the message above, this error is shown while the grid is still visible.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
}
