/*
 * Shows another citizen's public profile. A LaunchedEffect loads the profile and its posts on the
 * IO dispatcher, and until that lands the column shows only a progress bar or the load error. Once
 * loaded, it draws the header, an optional live-location card, the connection box for accounts
 * that are not deceased, and a four-tab row whose selected index picks the body below.
 * ConnectionBox and AuthorGuides run their own loads keyed on the username. One snapshot post list
 * feeds the posts tab, the illustrations tab and the PostUpdateHandler given to each post card.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Another citizen's public profile: who they are, the connection with them, and four tabs (posts,
 * guides, illustrations, reputation). A shared live location opens on a map.
 */
@Composable
fun SocialPublicProfileScreen(username: String, onOpen: (Entry) -> Unit, onAction: (String) -> Unit) {
    // Profile, posts and error are keyed on username, so opening another person clears them and
    // brings back the progress bar; the tab index is not keyed and keeps its value across that
    // switch.
    var profile by remember(username) { mutableStateOf<SocialProfile?>(null) }
    val posts = remember(username) { mutableStateListOf<FeedPost>() }
    var error by remember(username) { mutableStateOf<String?>(null) }
    val tab = remember { mutableIntStateOf(0) }
    // Opens another user's profile from a post, e.g. user "ana" gives an Entry titled with the
    // name and subtitled "@ana" in the "profile" domain.
    val onOpenProfile = { user: String, name: String ->
        onOpen(Entry(name, "@$user", Icons.Default.Person, serviceDomain = "profile", profileUsername = user))
    }
    LaunchedEffect(username) {
        // On success the list is cleared before the refill, so a relaunch cannot double the posts.
        // A CancellationException, raised when the username changes or the screen leaves
        // composition, is rethrown so the coroutine cancels instead of showing it as an error.
        runCatching { withContext(Dispatchers.IO) { socialPublicProfileLoader(username) } }
            .onSuccess { (loaded, loadedPosts) -> profile = loaded; posts.clear(); posts.addAll(loadedPosts) }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Couldn't load this profile" }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val p = profile
        // With no profile yet, a load error replaces the progress bar, and the return skips the
        // rest of the column.
        if (p == null) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) } ?: LinearProgressIndicator(Modifier.fillMaxWidth())
            return@Column
        }
        PublicProfileHeader(p)
        // The card exists only when a live location is shared; tapping it opens a
        // "profile-location" Entry that carries the latitude, longitude and label.
        p.liveLocation?.let { live ->
            Surface(
                Modifier.fillMaxWidth().clickable {
                    onOpen(
                        Entry(
                            p.name, live.label, Icons.Default.LocationOn, serviceDomain = "profile-location", profileUsername = p.username,
                            profileLocationLat = live.latitude, profileLocationLng = live.longitude, profileLocationLabel = live.label,
                        ),
                    )
                },
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFEFF4FF),
            ) {
                Text("Live location · ${live.label} · ${live.updatedAt} · View map", Modifier.padding(12.dp), fontSize = 12.sp, color = Color(0xFF175CD3))
            }
        }
        // The status check ignores case, so "deceased" also hides the connection box.
        if (!p.accountStatus.equals("DECEASED", ignoreCase = true)) ConnectionBox(p.username, onAction)
        TabRow(selectedTabIndex = tab.intValue) { SocialPublicProfileTabContent(tab)() }
        // Indexes 0 to 2 are posts, guides and illustrations; 3 and any other value fall to the
        // reputation branch.
        when (tab.intValue) {
            0 -> {
                if (posts.isEmpty()) Text("No posts yet.", color = Color(0xFF667085), fontSize = 12.sp)
                // The trailing lambda sets the tab to 3, which switches the screen to the
                // reputation branch.
                posts.forEach { post ->
                    SocialPostCard(post, PostUpdateHandler(posts), onAction, onOpenProfile) { tab.intValue = 3 }
                }
            }
            1 -> AuthorGuides(p.username)
            2 -> {
                // Illustrations are the posts' image URLs in post order; posts whose imageUrl is
                // null are left out.
                val illustrated = posts.mapNotNull { it.imageUrl }
                if (illustrated.isEmpty()) Text("No illustrations yet.", color = Color(0xFF667085), fontSize = 12.sp)
                illustrated.forEach { url ->
                    AsyncImage(url, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                }
            }
            else -> {
                // "%.1f" rounds to one decimal in the default locale, e.g. a score of 4.56 shows
                // as "4.6".
                Text("Reputation ${p.reputation} · score ${"%.1f".format(p.reputationScore)}", fontWeight = FontWeight.SemiBold)
                Text("${p.posts} posts · ${p.sources} sources · ${p.attestations} attestations", fontSize = 12.sp)
                Text("${p.challenges} challenges · ${p.reportsReceived} reports received", fontSize = 12.sp)
            }
        }
    }
}

/**
 * Photo or initials avatar, name with either a candle badge for deceased accounts or the identity
 * badge, then handle and reputation. For private accounts the header stops after a "Private
 * account" line.
 */
@Composable
private fun PublicProfileHeader(p: SocialProfile) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank photoUrl falls back to a 72dp Avatar built from aroundInitials of the name.
        if (p.photoUrl.isNotBlank()) {
            AsyncImage(p.photoUrl, p.name, Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Avatar(aroundInitials(p.name), 72.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Spacer(Modifier.width(6.dp))
                if (p.accountStatus.equals("DECEASED", ignoreCase = true)) DeceasedCandleBadge(Modifier.size(18.dp))
                else ProfileIdentityBadge(p.badge, Modifier.size(18.dp))
            }
            Text("@${p.username} · ${p.reputation}", fontSize = 12.sp, color = Color(0xFF667085))
        }
    }
    // As in search: a private account shows nothing of its owner's life.
    if (p.privateAccount) {
        Text("Private account", fontSize = 12.sp, color = Color(0xFF667085))
        return
    }
    // Null or negative ages and blank parts are dropped before joining with spaces, e.g. age 34,
    // occupation "Nurse" and city "Cebu" give "34yo Nurse in Cebu". A deceased account shows
    // "from" its origin country in place of the city.
    val meta = listOfNotNull(
        p.age?.takeIf { it >= 0 }?.let { "${it}yo" },
        p.occupation.takeIf(String::isNotBlank),
        if (p.accountStatus.equals("DECEASED", ignoreCase = true)) p.originCountry.takeIf(String::isNotBlank)?.let { "from $it" }
        else p.city.takeIf(String::isNotBlank)?.let { "in $it" },
    ).joinToString(" ")
    if (meta.isNotBlank()) Text(meta, fontSize = 13.sp)
    // The life span shows only when deathDate is set, and birthDate is printed as stored.
    if (p.deathDate.isNotBlank()) Text("${p.birthDate} – ${p.deathDate}", fontSize = 12.sp, color = Color(0xFF667085))
    if (p.about.isNotBlank()) Text(p.about, fontSize = 13.sp)
    if (p.photoCredit.isNotBlank()) Text("Photo · ${p.photoCredit}", fontSize = 10.sp, color = Color(0xFF98A2B3))
}

/**
 * The connection with this person: ask for one (choosing its type), answer theirs, or end it.
 */
@Composable
private fun ConnectionBox(username: String, onAction: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Connection state, options, choices and error are keyed on username, so another person starts
    // from a fresh ProfileConnectionState.
    val state = remember(username) { mutableStateOf(ProfileConnectionState()) }
    var options by remember(username) { mutableStateOf<ProfileConnectionOptions?>(null) }
    val chosen = remember(username) { mutableStateOf("") }
    val chosenOther = remember(username) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember(username) { mutableStateOf<String?>(null) }
    LaunchedEffect(username) {
        // The chosen type defaults to the first option's code. With no options it stays empty,
        // which keeps "Ask to connect" disabled.
        runCatching { withContext(Dispatchers.IO) { loadConnectionStatus(username) } }
            .onSuccess { (current, choices) -> state.value = current; options = choices; chosen.value = choices.types.firstOrNull()?.code.orEmpty() }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Couldn't load the connection" }
    }
    // busy is set before the launch, so every button disables at once. updateConnection receives
    // the live chosen values and state. On success the state is replaced, the error cleared and
    // e.g. status "ACTIVE" reported as "Connection active". busy is reset after either outcome.
    fun update(action: String) {
        busy = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { updateConnection(action, username, chosen, chosenOther, state) } }
                .onSuccess { state.value = it; error = null; onAction("Connection ${it.status.lowercase()}") }
                .onFailure { error = it.message ?: "Couldn't update the connection" }
            busy = false
        }
    }
    val current = state.value
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F8FA)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Branch order matters: ACTIVE is tested first, then an incoming PENDING, so any other
            // PENDING counts as the viewer's own request. Every other status shows the request
            // form, but only after the options have loaded.
            when {
                current.status == "ACTIVE" -> {
                    Text("Connected · ${connectionTypeLabel(current.type, current.other)}", fontWeight = FontWeight.SemiBold)
                    OutlinedButton({ update("DISCONNECT") }, enabled = !busy) { Text("Disconnect") }
                }
                current.status == "PENDING" && current.direction == "INCOMING" -> {
                    Text("Asks to connect · ${connectionTypeLabel(current.type, current.other)}", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ update("ACCEPT") }, enabled = !busy) { Text("Accept") }
                        OutlinedButton({ update("DECLINE") }, enabled = !busy) { Text("Decline") }
                    }
                }
                current.status == "PENDING" -> {
                    Text("Request sent · ${connectionTypeLabel(current.type, current.other)}", fontWeight = FontWeight.SemiBold)
                    OutlinedButton({ update("CANCEL") }, enabled = !busy) { Text("Cancel request") }
                }
                else -> options?.let { choices ->
                    Text("Connect · ${current.count} / ${current.limit}", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        choices.types.forEach { choice -> FilterChip(chosen.value == choice.code, { chosen.value = choice.code }, { Text(choice.label) }) }
                    }
                    // "Other" needs its kind, picked from the other-list.
                    if (chosen.value == "OTHER") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        choices.other.forEach { choice -> FilterChip(chosenOther.value == choice.code, { chosenOther.value = choice.code }, { Text(choice.label) }) }
                    }
                    // The button needs no request running, a chosen type and, for "OTHER", a
                    // chosen sub-kind; e.g. "OTHER" with no sub-kind keeps it disabled.
                    Button({ update("REQUEST") }, enabled = !busy && chosen.value.isNotBlank() && (chosen.value != "OTHER" || chosenOther.value.isNotBlank())) {
                        Text("Ask to connect")
                    }
                }
            }
            // The error line sits under whichever branch is shown.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
    }
}

/** The community direction guides this person wrote. */
@Composable
private fun AuthorGuides(username: String) {
    // The whole guide list is fetched and filtered by an exact, case-sensitive match of author to
    // username.
    var guides by remember(username) { mutableStateOf<List<CommunityGuide>?>(null) }
    var error by remember(username) { mutableStateOf<String?>(null) }
    LaunchedEffect(username) {
        runCatching { CommunityDirectionsApi.list() }
            .onSuccess { all -> guides = all.filter { it.author == username } }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Couldn't load guides" }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    // Nothing below renders while guides is null, so a failed load shows only the error.
    val loaded = guides ?: return
    if (loaded.isEmpty()) Text("No guides yet.", color = Color(0xFF667085), fontSize = 12.sp)
    loaded.forEach { GuideItem(it) }
}
