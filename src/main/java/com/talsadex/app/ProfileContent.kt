package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in citizen's own profile: about and reputation, the connection requests waiting for
 * an answer, report and evidence counts, connections, and their posts.
 */
@Composable
fun ProfileContent(onOpen: (Entry) -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    var reputation by remember { mutableStateOf(false) }
    val onOpenProfile = { username: String, name: String ->
        onOpen(Entry(name, "@$username", Icons.Default.Person, serviceDomain = "profile", profileUsername = username))
    }
    if (reputation) {
        // The reputation page scrolls itself, so it gets a bounded height inside the detail's list.
        Box(Modifier.fillMaxWidth().height(640.dp)) { ReputationScreen { reputation = false } }
        return
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(aroundInitials(CitizenAccountSession.displayName), 64.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(CitizenAccountSession.displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("@${CitizenAccountSession.currentUsername()}", fontSize = 12.sp, color = Color(0xFF667085))
            }
            ReputationChip { reputation = true }
        }
        TabRow(selectedTabIndex = tab) {
            listOf("About", "Reports", "Connections", "Posts").forEachIndexed { index, label ->
                Tab(tab == index, { tab = index }, text = { Text(label) })
            }
        }
        when (tab) {
            0 -> {
                ConnectionInbox(onOpenProfile, scope)
                BiodataAbout()
            }
            1 -> ProfileReportsContent()
            // The connections page scrolls its own list, so it gets a bounded height here.
            2 -> Box(Modifier.fillMaxWidth().height(560.dp)) { ProfileConnectionsScreen(onOpenProfile) }
            else -> MyPosts(onOpenProfile)
        }
    }
}

/** Connection requests waiting for my answer; each disappears once answered. */
@Composable
private fun ConnectionInbox(onOpenProfile: (String, String) -> Unit, scope: kotlinx.coroutines.CoroutineScope) {
    val inbox = remember { mutableStateOf<List<ProfileConnectionInvite>>(emptyList()) }
    val busyId = remember { mutableLongStateOf(0L) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadConnectionInbox() } }
            .onSuccess { inbox.value = it }
            .onFailure { error.value = it.message ?: "Couldn't load connection requests" }
    }
    if (inbox.value.isEmpty() && error.value == null) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F8FA)) {
        Column(Modifier.padding(vertical = 4.dp)) {
            Text("Connection requests", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontWeight = FontWeight.SemiBold)
            inbox.value.forEach { invite -> ProfileConnectionInviteRow(invite, onOpenProfile, scope, busyId, inbox, error) }
            error.value?.let { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun MyPosts(onOpenProfile: (String, String) -> Unit) {
    val posts = remember { mutableStateListOf<FeedPost>() }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { SocialApi.profilePosts(CitizenAccountSession.currentUsername()) } }
            .onSuccess { posts.clear(); posts.addAll(it) }
            .onFailure { error = it.message ?: "Couldn't load your posts" }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    posts.forEach { post -> SocialPostCard(post, PostUpdateHandler(posts), {}, onOpenProfile) {} }
}
