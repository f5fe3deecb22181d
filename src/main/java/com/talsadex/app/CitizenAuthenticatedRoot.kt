/*
 * Chooses what the app shows from the account session and hosts the signed-in app.
 * CitizenAuthenticatedRoot picks between the PIN sign-in form, a Face ID gate and TalsadexApp.
 * TalsadexApp keeps the selected tab, the open detail, a refresh counter, a snackbar message and a
 * shared text value in remembered state. It hands that state to the top bar, the bottom bar and
 * the tab content, and it shows either the pull-to-refresh tab content or the one open detail.
 * TalsadexDetail then sends each detail either to FunctionalScreenItem or to one of the screens
 * listed in rootServiceDomains and rootTitles.
 */
package com.talsadex.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The dark text colour used by the sign-in title, the top bar title and the back arrow.
 */
val TalsadexBlack = Color(0xFF111418)

/**
 * The app's root: the sign-in form while no account is linked, else the five tabs with one
 * detail at a time. A deep link's first path segment opens that user's profile.
 */
@Composable
fun CitizenAuthenticatedRoot(deepLinkSegment: String?) {
    MaterialTheme {
        // When signedIn turns false, everything in the else branch leaves composition, including
        // the unlocked flag and all of TalsadexApp's remembered tab, detail and snackbar state.
        if (!CitizenAccountSession.signedIn) {
            CitizenSignIn()
        } else {
            // Forgotten when the session ends, so each sign-in passes the Face ID gate again.
            var unlocked by remember { mutableStateOf(false) }
            if (unlocked) {
                TalsadexApp(deepLinkSegment)
            } else {
                // Choosing another account calls signOut and nothing more. Only the gate decides
                // when onUnlocked fires.
                TalsadexFaceIdGate(onUnlocked = { unlocked = true }, onUseAnotherAccount = { CitizenAccountSession.signOut() })
            }
        }
    }
}

@Composable
private fun CitizenSignIn() {
    var identifier by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Holds the text that signIn returns. Null means no message is shown.
    var error by remember { mutableStateOf<String?>(null) }
    // Disables the button while a sign-in runs, so a second tap cannot start a parallel attempt.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(Modifier.size(64.dp), CircleShape, color = Color(0xFF0B57D0)) {
            Image(painterResource(R.drawable.talsadex_mark), contentDescription = "TALSADEX", modifier = Modifier.fillMaxSize())
        }
        Text("TALSADEX Account", color = TalsadexBlack, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("Account number or username") }, singleLine = true)
        // No length or digit check is made here, so whatever is typed goes to signIn.
        OutlinedTextField(
            pin, { pin = it }, Modifier.fillMaxWidth(), label = { Text("6-digit PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        error?.let { Text(it, color = Color(0xFFB3261E)) }
        // The click clears the old error and sets busy before launching. signIn's result then
        // becomes the new error, so a null result shows no message. identifier and pin are sent
        // exactly as typed, with no trimming.
        Button(
            onClick = { busy = true; error = null; scope.launch { error = CitizenAccountSession.signIn(identifier, pin); busy = false } },
            enabled = !busy, modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Signing in…" else "Sign in") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TalsadexApp(deepLinkSegment: String?) {
    // Starts on HOME each time TalsadexApp enters composition.
    val selectedState = remember { mutableStateOf(MainMenu.HOME) }
    // A non-blank deep link segment opens at once as a profile detail for that username, with the
    // segment as its title and an empty subtitle. Because remember has no key, a later change of
    // deepLinkSegment does not open a new detail.
    val detailState = remember {
        mutableStateOf(deepLinkSegment?.takeIf { it.isNotBlank() }?.let { Entry(it, "", Icons.Default.Person, serviceDomain = "profile", profileUsername = it) })
    }
    // Pull-to-refresh only increments this counter, and the tab content receives the state so it
    // can react to each new value.
    val refreshGenerationState = remember { mutableIntStateOf(0) }
    val snackbarState = remember { mutableStateOf<String?>(null) }
    // One text value shared by detail screens through TalsadexDetail. Nothing here resets it when
    // a detail closes.
    val textState = remember { mutableStateOf("") }
    // Rebuilt on every recomposition from the session's current display name and username.
    val selfProfile = Entry(
        CitizenAccountSession.displayName, "@${CitizenAccountSession.username}", Icons.Default.Person,
        serviceDomain = "profile", profileUsername = CitizenAccountSession.currentUsername(),
    )
    val context = LocalContext.current
    // What the session starts once the app is open: location (and Traffic Watch with it), presence
    // and the debt reminders kept for this account.
    CitizenLocationLifecycle()
    // Keyed on Unit, so presence and the debt reminders are started once per entry into
    // composition, not on each recomposition.
    LaunchedEffect(Unit) {
        EstablishmentPresenceManager.start(context)
        DebtReminderScheduler.restore(context)
    }
    // The single action sink passed to detail screens. Known codes are handled here, any other
    // non-blank string is shown as a snackbar, and a blank string clears the snackbar.
    val onAction: (String) -> Unit = {
        when {
            it == CitizenPauiRuntime.LOGOUT -> CitizenAccountSession.signOut()
            // Lost & Found's registry form closes once this returns; a failure thrown back keeps it open and comes back as LF_ERROR.
            it.startsWith("LF_REGISTER:") -> JSONObject(it.substringAfter(':')).run { runBlocking { LostFoundApi.register(getString("username"), getString("label"), getString("category"), getString("brand"), getString("model"), getString("color"), getString("serial"), getString("other_proof")) } }
            // substringAfter splits at the first colon only, so an error message may itself
            // contain colons.
            it.startsWith("LF_ERROR:") -> snackbarState.value = it.substringAfter(':')
            it == "dispute_filed" -> snackbarState.value = "Dispute filed"
            else -> snackbarState.value = it.ifBlank { null }
        }
    }
    // Enabled only while a detail is open, so system back closes the detail first. With no detail
    // open, back falls through to the next handler.
    BackHandler(detailState.value != null) { detailState.value = null }
    // Keyed on the message, so a new text restarts the delay. dismissSnackbarAfterDelay receives
    // the state object itself, not the text.
    snackbarState.value?.let { message -> LaunchedEffect(message) { dismissSnackbarAfterDelay(snackbarState) } }
    // The top and bottom bars are built from the same detailState, so both react when a detail
    // opens or closes.
    Scaffold(
        topBar = { TalsadexAppTopBar(selfProfile, detailState).invoke() },
        bottomBar = { TalsadexAppBottomBar(selectedState, detailState).invoke() },
        snackbarHost = { snackbarState.value?.let { Snackbar(Modifier.padding(12.dp)) { Text(it) } } },
        containerColor = Color(0xFFF6F8FB),
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            val detail = detailState.value
            // The tab list and a detail never show together. While a detail is open, the
            // pull-to-refresh box and its tab content leave composition.
            if (detail == null) {
                PullToRefreshBox(
                    isRefreshing = false,
                    onRefresh = { refreshGenerationState.intValue++ },
                    modifier = Modifier.fillMaxSize(),
                    content = { TalsadexAppPullToRefreshContent(selectedState, refreshGenerationState, snackbarState, detailState).invoke(this) },
                )
            } else {
                // The detail sits in a one-item LazyColumn, which gives TalsadexDetail the
                // LazyItemScope it needs for fillParentMaxSize.
                LazyColumn(Modifier.fillMaxSize()) {
                    // open replaces the current detail instead of stacking it, so back from a
                    // detail opened this way returns straight to the tabs.
                    item { TalsadexDetail(detail, onAction, { detailState.value = it }, textState) }
                }
            }
        }
    }
}

/** The service domains whose screens FunctionalScreenItem has no branch for; every other detail goes there. */
private val rootServiceDomains = setOf(
    "pay-qr", "act-delivery", "violation-report", "manage-assets", "residency", "city-directions", "emergency-ems", "emergency-fire",
    "emergency-police", "profile-location", "human-flourishing", "journey-pass-state", "journey-pass-company", "journey-pass-transit",
    "civilization-status", "cost-accountability", "Business",
)

/** The titles whose screens FunctionalScreenItem has no branch for. */
private val rootTitles = setOf("Civic Points", "My Civic Points")

@Composable
private fun LazyItemScope.TalsadexDetail(detail: Entry, onAction: (String) -> Unit, open: (Entry) -> Unit, textState: MutableState<String>) {
    // A detail with a serviceId always goes to FunctionalScreenItem, even when its domain or title
    // is in the sets above. For example, a "Business" entry with a serviceId never reaches
    // CitizenBusinessScreen.
    if (detail.serviceId != null || (detail.serviceDomain !in rootServiceDomains && detail.title !in rootTitles)) {
        FunctionalScreenItem(detail, onAction, open, textState)
        return
    }
    // fillParentMaxSize makes each root screen as large as the LazyColumn's viewport.
    Box(Modifier.fillParentMaxSize()) {
        // Every domain in rootServiceDomains has its own branch, so else is reached only through
        // the Civic Points titles. profile-location passes NaN for a missing coordinate and the
        // subtitle for a missing label. The cost-accountability back callback goes through the
        // system dispatcher, so the root BackHandler closes the detail.
        when (detail.serviceDomain) {
            "pay-qr" -> CitizenPayQrScreen()
            "act-delivery" -> CitizenActDeliveryScreen(open)
            "violation-report" -> ViolationReportScreen(onAction)
            "manage-assets" -> CitizenManageAssetsScreen()
            "residency" -> CitizenResidencyScreen()
            "city-directions" -> AccessMapSearchScreen(showDirections = true)
            "emergency-ems" -> Internal911Screen("EMS")
            "emergency-fire" -> Internal911Screen("FIRE")
            "emergency-police" -> Internal911Screen("POLICE")
            "profile-location" -> TalsadexPlaceMap(detail.profileLocationLat ?: Double.NaN, detail.profileLocationLng ?: Double.NaN, detail.profileLocationLabel ?: detail.subtitle)
            "human-flourishing" -> CitizenFlourishingScreen()
            "journey-pass-state", "journey-pass-company", "journey-pass-transit" -> JourneyCredentialDetails(detail.serviceDomain, open)
            "civilization-status" -> CivilizationStatusScreen()
            "cost-accountability" -> LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher.let { back -> CostAccountabilityScreen { back?.onBackPressed() } }
            "Business" -> CitizenBusinessScreen(onAction)
            else -> CitizenCivicPointsScreen(onAction)
        }
    }
}

/**
 * The bar keeps no selection of its own: the selection comes in as selected and taps go out
 * through onSelect.
 */
@Composable
internal fun TalsadexBottomBar(selected: MainMenu, onSelect: (MainMenu) -> Unit) {
    NavigationBar(containerColor = Color.White) {
        // One item per MainMenu entry, in declaration order. An item is marked selected only when
        // it equals the passed menu.
        MainMenu.entries.forEach { menu ->
            NavigationBarItem(
                selected = menu == selected,
                onClick = { onSelect(menu) },
                icon = { Icon(menu.icon, contentDescription = null) },
                label = { Text(menu.label) },
            )
        }
    }
}

@Composable
internal fun TalsadexGlyph(glyph: String, textColor: Color = Color(0xFF0B57D0)) {
    // The default blue is used unless a colour is passed, as the back arrow does with
    // TalsadexBlack.
    Text(glyph, color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun TopBarTitle(detail: Entry) {
    Column {
        Text(detail.title, color = TalsadexBlack, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The subtitle line is left out when blank, so a detail with only a title gets a one-line
        // bar.
        if (detail.subtitle.isNotBlank()) Text(detail.subtitle, color = Color(0xFF5F6673), fontSize = 12.sp, maxLines = 1)
    }
}

/** The back arrow hands on to the system back, which the root's BackHandler turns into closing the detail. */
@Composable
internal fun TopBarNavigation(detail: Entry) {
    // The dispatcher is null when no owner is provided, and then the arrow does nothing.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    IconButton(onClick = { dispatcher?.onBackPressed() }) { TalsadexGlyph("←", textColor = TalsadexBlack) }
}
