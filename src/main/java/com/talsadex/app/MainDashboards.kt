/*
 * Builds two Compose dashboards, Participate and Settings, along with the section, row and divider
 * pieces they share. Participate loads the current user's Civic Points through CitizenStateApi on
 * its own coroutine scope and keeps points, loading and error in state keyed on the username. From
 * that state it shows a header, a retry card or an opportunity list above fixed navigation
 * sections. Settings reads biodata values, two privacy flags from the "talsadex_state"
 * preferences, and country and currency codes. Section helpers raise picker flags, and the picker
 * dialogs write the chosen code back to the same preferences. Most taps become an Entry passed to
 * the caller's open callback, and three helpers launch system settings screens.
 */
package com.talsadex.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Ballot
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * White full-width title bar placed as the first lazy item of both dashboards; only the title is
 * drawn.
 */
@Composable
fun AppScreenHeader(
    title: String,
    subtitle: String? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Text(
            title,
            color = Color(0xFF101828),
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp
        )
    }
}

@Composable
fun ParticipateDashboardScreen(open: (Entry) -> Unit) {
    // The username is read on every composition, and the remember calls below use it as their key,
    // so a change of user resets points to null, loading to true and error to null.
    val username = CitizenAccountSession.currentUsername()
    val scope = rememberCoroutineScope()
    var points by remember(username) { mutableStateOf<CitizenCivicPointsData?>(null) }
    var loading by remember(username) { mutableStateOf(true) }
    var error by remember(username) { mutableStateOf<String?>(null) }

    // Runs on the composition's scope, so the request is cancelled when the screen leaves
    // composition. It sets loading and clears error first, so a retry hides the error card at
    // once. On failure, points keep their last value, so the header can still show old numbers
    // next to the retry card. loading is reset after runCatching on both paths.
    fun reloadPoints() {
        scope.launch {
            loading = true
            error = null
            runCatching { CitizenStateApi.civicPoints(username) }
                .onSuccess { points = it }
                .onFailure { failure ->
                    error = failure.message ?: "Could not load Civic Points"
                }
            loading = false
        }
    }

    // Keyed on the username, so one load starts on first composition and another each time the
    // signed-in user changes.
    LaunchedEffect(username) {
        reloadPoints()
    }

    // Rows appear in list order; DashboardNavRow turns each into an Entry with the same title,
    // subtitle and icon.
    val youPages = listOf(
        CivicNav(
            "Crowdsource",
            "Earn Civic Points for verified sourced profile contributions",
            Icons.Default.PersonAdd
        ),
        CivicNav(
            "Integrity Reports",
            "Earn qualifying Civic Points when a verified report meets the civic contribution rules",
            Icons.Default.Policy
        ),
        CivicNav(
            "Petitions",
            "Earn Civic Points through verified petition participation",
            Icons.Default.Campaign
        ),
        CivicNav(
            "Proposals",
            "Earn Civic Points through verified proposal participation",
            Icons.Default.Lightbulb
        ),
        CivicNav(
            "Selections",
            "Earn Civic Points through eligible public selections",
            Icons.Default.HowToVote
        ),
        CivicNav(
            "Public Decisions",
            "Earn Civic Points through eligible public-response activity",
            Icons.Default.Ballot
        ),
        CivicNav("Legislation", "Read matters before the Council and send public input", Icons.Default.Gavel)
    )
    // Duty rows go through the same path as youPages, just in their own card.
    val dutyPages = listOf(
        CivicNav(
            "Jury Service",
            "Verified jury service contributes to Civic Points and annual civic duty",
            Icons.Default.Gavel
        ),
        CivicNav(
            "National Service",
            "Verified national service contributes to Civic Points and annual civic duty",
            Icons.Default.Shield
        ),
        CivicNav(
            "Census Duty",
            "Complete assigned census actions for qualifying Civic Points",
            Icons.Default.FactCheck
        ),
        CivicNav(
            "Witness Duty",
            "Verified witness obligations can contribute qualifying Civic Points",
            Icons.Default.Visibility
        ),
        CivicNav(
            "Emergency Duty",
            "Verified emergency assignments can contribute qualifying Civic Points",
            Icons.Default.Warning
        )
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F9FA)),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AppScreenHeader("Participate") }

        item {
            // Receives both points and loading, so it is recomposed when either changes; tapping
            // it opens the "My Civic Points" entry.
            CitizenCivicPointsHeader(
                points = points,
                loading = loading,
                onOpen = {
                    open(Entry("My Civic Points", "Earned, committed and available balances", Icons.Default.Person))
                }
            )
        }

        // Present only while error is non-null. Retry calls reloadPoints, which clears error and
        // removes this card until the next failure.
        if (error != null) {
            item { CitizenPointsRetryCard("Could not load Civic Points", error.orEmpty()) { reloadPoints() } }
        }

        // Skipped when points are still null or the list is empty. A tapped opportunity opens a
        // "Civic Points" entry with its title as the subtitle.
        points?.volunteerOpportunities?.takeIf { it.isNotEmpty() }?.let { opportunities ->
            item { CitizenCivicOpportunityList(opportunities) { open(Entry("Civic Points", it.title, Icons.Default.VolunteerActivism)) } }
        }

        item {
            DashboardSection("Civic Actions") {
                // The divider goes between rows, not after the last: seven pages (indices 0 to 6)
                // get six dividers.
                youPages.forEachIndexed { index, page ->
                    DashboardNavRow(page, open)
                    if (index < youPages.lastIndex) DashboardDivider()
                }
            }
        }

        item {
            DashboardSection("Civic Duty") {
                dutyPages.forEachIndexed { index, page ->
                    DashboardNavRow(page, open)
                    if (index < dutyPages.lastIndex) DashboardDivider()
                }
            }
        }

        // The footer and the legend always close the list, whatever state the points are in.
        item { CitizenReportActivityFooter(open) }
        item { CivicFlowLegend(open) }
    }
}

/** Opens the Report Activity flow, the same entry as the Access tab's quick action. */
@Composable
internal fun CitizenReportActivityFooter(open: (Entry) -> Unit) {
    DashboardSection("REPORT") {
        // clickable comes before padding, so the padded area is part of the tap target too.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { open(Entry("Report activity", "Report Activity", Icons.Default.CameraAlt, serviceDomain = "violation-report")) }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.CameraAlt, null, Modifier.size(20.dp), tint = Color(0xFF344054))
            Spacer(Modifier.width(12.dp))
            Text("Report Activity", Modifier.weight(1f), color = Color(0xFF101828), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Icon(Icons.Default.ChevronRight, null, Modifier.size(19.dp), tint = Color(0xFF98A2B3))
        }
    }
}

/** Where points go and what they rest on: the Civic Points page and the country's status. */
@Composable
internal fun LazyItemScope.CivicFlowLegend(open: (Entry) -> Unit) {
    // Each item object wraps the same open callback; their Content blocks are stacked 10 dp apart
    // in one column.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        with(UsePointsItem(open)) { Content() }
        with(CivicContextItem(open)) { Content() }
    }
}

/**
 * Small grey caption over a white rounded card with a 1 dp border; the content lambda runs in
 * ColumnScope, so rows stack vertically inside the card.
 */
@Composable
internal fun DashboardSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
        Text(
            title,
            Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 6.dp),
            color = Color(0xFF667085),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4E7EC))
        ) {
            Column(content = content)
        }
    }
}

@Composable
internal fun DashboardNavRow(
    page: CivicNav,
    open: (Entry) -> Unit
) {
    // Unlike the report footer, the Entry built here carries only title, subtitle and icon, with
    // no serviceDomain.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                open(Entry(page.title, page.subtitle, page.icon))
            }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 38 dp grey circle that centres the 20 dp page icon.
        Box(
            Modifier
                .size(38.dp)
                .background(Color(0xFFF2F4F7), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                page.icon,
                null,
                Modifier.size(20.dp),
                tint = Color(0xFF344054)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all width left over, which keeps the chevron at the right edge
        // and lets long subtitles wrap.
        Column(Modifier.weight(1f)) {
            Text(
                page.title,
                color = Color(0xFF101828),
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            Text(
                page.subtitle,
                color = Color(0xFF667085),
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
        Icon(
            Icons.Default.ChevronRight,
            null,
            Modifier.size(19.dp),
            tint = Color(0xFF98A2B3)
        )
    }
}

@Composable
fun DashboardDivider() {
    // The 64 dp start inset is 14 dp row padding plus the 38 dp icon circle plus the 12 dp spacer,
    // so the line starts under the text column.
    HorizontalDivider(
        Modifier.padding(start = 64.dp),
        color = Color(0xFFF0F1F3)
    )
}

@Composable
fun SettingsDashboardScreen(open: (Entry) -> Unit) {
    val context = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE; the handle is remembered, so the lookup is not repeated on
    // recomposition, and the picker callbacks write to this same file.
    val preferences =
        remember {
            context.getSharedPreferences(
                "talsadex_state",
                0
            )
        }

    // Each call gets a key and a default string; the four results fill the profile row's title and
    // subtitle.
    val fullName = rememberBiodataValue("full_name", CitizenAccountSession.displayName)
    val age = rememberBiodataValue("age", "24")
    val occupation = rememberBiodataValue("occupation", "Accountant")
    val residence = rememberBiodataValue("residence", "New York")

    // Read from preferences only when first composed, defaulting to false. Later changes go
    // through the switch handlers of the privacy rows, which update this state and the stored
    // value together.
    val locationHistory = remember {
        mutableStateOf(
            preferences.getBoolean(
                "settings_location_history",
                false
            )
        )
    }
    // Same pattern as locationHistory, under its own key with a default of false.
    val nearbyPresence = remember {
        mutableStateOf(
            preferences.getBoolean(
                "settings_nearby_presence",
                false
            )
        )
    }
    // Both codes are read once on first composition; afterwards only the picker callbacks below
    // change them. The account rows read them and raise the picker flags.
    val countryCodeState = remember { mutableStateOf(citizenSelectedCountryCode(context)) }
    val currencyCodeState = remember { mutableStateOf(citizenSelectedCurrencyCode(context)) }
    // Both picker flags start false; the dialogs at the end of this function exist only while
    // their flag is true.
    val showCountrySheetState = remember { mutableStateOf(false) }
    val showCurrencySheetState = remember { mutableStateOf(false) }
    // Delegated locals let the dialog callbacks assign directly, while the raw State objects go to
    // AccountSectionItem so it can read the codes and raise the flags.
    var countryCode by countryCodeState
    var currencyCode by currencyCodeState
    var showCountrySheet by showCountrySheetState
    var showCurrencySheet by showCurrencySheetState

    val keyguardManager =
        remember {
            // The KeyguardManager handle is remembered so the cast and lookup run once.
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        }

    // Not remembered, so it is read again on every recomposition; isDeviceSecure reports whether a
    // PIN, pattern or password is set.
    val deviceSecure = keyguardManager.isDeviceSecure

    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF7F9FA)),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { AppScreenHeader("Settings") }

        item {
            SettingsSection("Personal and Profile") {
                // With the defaults above the subtitle reads "24, Accountant, New York".
                SettingsActionRow(
                    fullName,
                    "$age, $occupation, $residence",
                    Icons.Default.Person
                ) {
                    open(
                        Entry(
                            "Biodata",
                            "Name, age, occupation and residence",
                            Icons.Default.Person
                        )
                    )
                }
                // Inset 14 dp on both sides so the line stops short of the card's rounded edges.
                HorizontalDivider(
                    Modifier.padding(start = 14.dp, end = 14.dp),
                    color = Color(0xFFE4E7EC),
                    thickness = 1.dp
                )
                SettingsActionRow(
                    "Political Profile",
                    "Family, interests, activity summary",
                    Icons.Default.HowToVote
                ) {
                    // Unlike the Biodata entry, this one opens the user's own profile.
                    open(
                        Entry(
                            "Political Profile",
                            "Family, interests and activity",
                            Icons.Default.HowToVote,
                            serviceDomain = "profile"
                        )
                    )
                }
            }
        }

        // Gets State objects rather than values, so taps inside can open the pickers handled after
        // the LazyColumn.
        item { AccountSectionItem(open, countryCodeState, showCountrySheetState, currencyCodeState, showCurrencySheetState).invoke(this) }

        // Gets the preferences, context and both privacy states, so a toggle can update the stored
        // flag and the on-screen switch together.
        item { PrivacySectionItem(preferences, context, locationHistory, nearbyPresence, open).invoke(this) }

        // The device-secure flag is passed as computed during this composition.
        item { SettingsDashboardSecurityItem(deviceSecure, context, open) }
    }

    // Composed after the LazyColumn rather than as an item, so the dialog shows however far the
    // list is scrolled. A choice updates the state first, then stores the code with apply, which
    // writes to disk in the background, then closes. Dismissing closes it and leaves the code as
    // it was.
    if (showCountrySheet) {
        CountryPickerDialog(
            countryCode,
            { choice ->
                countryCode = choice.code
                preferences.edit().putString("settings_country_code", choice.code).apply()
                showCountrySheet = false
            },
            { showCountrySheet = false }
        )
    }

    // Same flow as the country picker, under the "settings_currency_code" key.
    if (showCurrencySheet) {
        CurrencyPickerDialog(
            currencyCode,
            { choice ->
                currencyCode = choice.code
                preferences.edit().putString("settings_currency_code", choice.code).apply()
                showCurrencySheet = false
            },
            { showCurrencySheet = false }
        )
    }
}

// Each opener swallows failures when the settings screen is unavailable on the device.
internal fun openNotifications(context: Context) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; EXTRA_APP_PACKAGE
        // points the page at this app's own notification settings.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    context.packageName
                )
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
        )
    }
}

/**
 * Opens this app's details page, addressed by a "package:" URI built from the context's package
 * name; failures are swallowed the same way.
 */
internal fun openPermissions(context: Context) {
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(
                    "package:" + context.packageName
                )
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }
}

/**
 * Opens the device-wide security settings rather than a page for this app.
 */
internal fun openSecurity(context: Context) {
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_SECURITY_SETTINGS
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }
}

/**
 * Same layout as DashboardSection but a separate function, so a style change to one does not reach
 * the other.
 */
@Composable
internal fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
        Text(
            title,
            modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 6.dp),
            color = Color(0xFF667085),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4E7EC))
        ) {
            Column(content = content)
        }
    }
}

/**
 * The whole row is the tap target, and open takes no arguments, so the caller builds whatever
 * Entry it needs.
 */
@Composable
internal fun SettingsActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    open: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(
                horizontal = 14.dp,
                vertical = 13.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            null,
            Modifier.size(21.dp),
            tint = Color(0xFF344054)
        )
        Spacer(
            Modifier.width(12.dp)
        )
        Column(Modifier.weight(1f)) {
            Text(
                title,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            Text(
                subtitle,
                color = Color(0xFF667085),
                fontSize = 11.sp
            )
        }
        Icon(
            Icons.Default.ChevronRight,
            null,
            Modifier.size(19.dp),
            tint = Color(0xFF98A2B3)
        )
    }
}

/**
 * The row itself is not clickable; only the Switch reacts. The switch draws exactly the checked
 * value, so onCheckedChange must update the caller's state or the switch will not move.
 */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            null,
            Modifier.size(21.dp),
            tint = Color(0xFF344054)
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            Text(
                subtitle,
                color = Color(0xFF667085),
                fontSize = 11.sp
            )
        }
        // Vertical padding on this row is 9 dp rather than the 13 dp used by the action rows.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}
