/*
 * Builds the main dashboard: a search over catalog services, a grid of fixed quick actions, an
 * emergency control, and tiles for government areas and service domains. Every tap builds an Entry
 * and hands it to the single open callback that AccessDashboardScreen passes down, so nothing here
 * navigates on its own. Catalog data comes from rememberCitizenCatalog and is read as state, so
 * search results and tiles recompute when it changes. The emergency control keeps its own gesture
 * state and either routes straight away or opens a menu. Icons are chosen by case-insensitive
 * keyword matching on area labels and domain names.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed list of twenty quick-action tiles, shown three per row by QuickActions, so the last row
 * holds two tiles that split the width between them. Entries given only a title and icon rely on
 * AccessAction's defaults for the target and service domain. QuickActions passes target as the
 * Entry's first argument and title as its second, so tapping "View Cases" opens an Entry whose
 * first argument is "My Cases".
 */
private val quickActions = listOf(
    AccessAction("View Cases", Icons.Default.FolderOpen, "My Cases"),
    AccessAction("Act Delivery", Icons.Default.AccountBalance, "Act Delivery", "act-delivery"),
    AccessAction("Show ID", Icons.Default.Badge, "Show ID"),
    AccessAction("Pay", Icons.Default.QrCodeScanner, "Pay", "pay-qr"),
    AccessAction("State Credit", Icons.Default.AccountBalance),
    AccessAction("Reparations", Icons.Default.Favorite),
    AccessAction("Cost Disclosures", Icons.Default.Description, "Cost disclosures", "cost-accountability"),
    AccessAction("Lost Items", Icons.Default.Search, "Lost"),
    AccessAction("Found Items", Icons.Default.FactCheck, "Found"),
    AccessAction("Matches", Icons.Default.Assignment),
    AccessAction("My Items", Icons.Default.Store),
    AccessAction("Report Activity", Icons.Default.CameraAlt, "Report activity", "violation-report"),
    AccessAction("Manage Assets", Icons.Default.AccountBalanceWallet, "Manage Assets", "manage-assets"),
    AccessAction("Residency", Icons.Default.HomeWork, "Residency", "residency"),
    AccessAction("Get Directions", Icons.Default.Directions, "Get Directions", "city-directions"),
    AccessAction("Public State", Icons.Default.Public),
    AccessAction("Constitution & Acts", Icons.Default.Gavel),
    AccessAction("Nature", Icons.Default.Eco),
    AccessAction("Disputes", Icons.Default.Handshake),
    AccessAction("Civilization Status", Icons.Default.Map, "Civilization Status", "civilization-status")
)

/**
 * Uses the canonical domain, not the raw domain field, both in the "domain · id" second argument
 * and for choosing the icon, and passes the service id as the fourth argument. The search key and
 * the result rows both go through this, so they open identical entries for the same service.
 */
internal fun CitizenStateService.toEntry() = Entry(name, "${canonicalCitizenServiceDomain()} · $id", iconForDomain(canonicalCitizenServiceDomain()), id)

@Composable
fun AccessDashboardScreen(open: (Entry)->Unit) {
    // Holds the text exactly as typed. Only the trimmed, lower-cased copy q drives matching, so
    // leading or trailing spaces never change the results while the field still shows what the
    // user entered.
    var query by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current; val catalog by rememberCitizenCatalog(); val q = query.trim().lowercase()
    // Recomputed only when q or the service list changes. Matching is a case-insensitive substring
    // test on name, raw domain and id, capped at the first ten hits in catalog order. Example:
    // typing " Tax " gives q "tax", which matches a service whose id contains "tax" even if its
    // name does not. A blank q yields an empty list without scanning the catalog.
    val matches = remember(q, catalog.services) { if (q.isBlank()) emptyList() else catalog.services.filter { s -> s.name.lowercase().contains(q) || s.domain.lowercase().contains(q) || s.id.lowercase().contains(q) }.take(10) }
    LazyColumn(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Spacer(Modifier.height(8.dp)) }
        item {
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AccessHeader(open)
                // The keyboard's search key hides the keyboard and opens only the first match;
                // with no matches it just hides the keyboard and opens nothing.
                OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Search services or institutions") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide(); matches.firstOrNull()?.let { open(it.toEntry()) } }))
            }
        }
        // The results block exists only while the trimmed query is non-blank, so a query of only
        // spaces never shows it. Rows show the canonical domain as text but pick the icon from the
        // raw domain, while a tap opens the same Entry that toEntry builds.
        if (q.isNotBlank()) item {
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Search all government functions", fontSize=13.sp, fontWeight=FontWeight.Bold); if(matches.isEmpty())Text("No matching service or institution found.", color=Color(0xFF59657A))else matches.forEach{s->Surface(Modifier.fillMaxWidth().clickable{open(s.toEntry())},RoundedCornerShape(14.dp),Color.White,border=BorderStroke(1.dp,Color(0xFFDCE2EA))){Row(Modifier.padding(10.dp),verticalAlignment=Alignment.CenterVertically){Icon(iconForDomain(s.domain),s.name,tint=Color(0xFF00A7A0),modifier=Modifier.size(20.dp)); Column(Modifier.weight(1f).padding(horizontal=8.dp)){Text(s.name,fontSize=12.sp,fontWeight=FontWeight.Bold); Text("${s.canonicalCitizenServiceDomain()} · ${s.id}",fontSize=10.sp,color=Color(0xFF59657A))}; Icon(Icons.Default.ChevronRight,"open",tint=Color(0xFF00A7A0))}}} }
        }
        // The quick actions grid and the emergency control share one white card inside this item.
        item { Box(Modifier.padding(horizontal = 12.dp)) { QuickActions(open) } }
        // Areas and service domains share one item so they scroll as a unit; each section handles
        // its own empty case.
        item { Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { GovernmentFunctionAreas(catalog.functionAreas, open); ServiceDomains(catalog.services, open) } }
    }
}

/**
 * The square "QR" button opens a "Scan" Entry built from only a title, a second text and an icon,
 * with no service domain or government area arguments.
 */
@Composable
private fun AccessHeader(open: (Entry)->Unit) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Surface(Modifier.size(44.dp), CircleShape, color = Color(0xFF0B57D0)) { Image(painter = painterResource(id = R.drawable.talsadex_mark), contentDescription = "TALSADEX", modifier = Modifier.fillMaxSize()) }; Spacer(Modifier.width(10.dp)); Text("Talsadex", color = Color(0xFF0B3A9C), fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f)); Surface(Modifier.size(46.dp).clickable{open(Entry("Scan", "Scan identity or document", Icons.Default.CenterFocusStrong))}, RoundedCornerShape(14.dp), color=Color.White, shadowElevation=3.dp){ Box(contentAlignment=Alignment.Center){Text("QR", color=Color(0xFF102A5C), fontWeight=FontWeight.ExtraBold)} } } }

/**
 * Each tile gets an equal weight in its row of up to three. A tap opens an Entry of target, title
 * and icon that also carries the action's serviceDomain.
 */
@Composable
private fun QuickActions(open:(Entry)->Unit){Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color.White){Column(Modifier.padding(12.dp)){Text("Quick actions", fontSize=16.sp, fontWeight=FontWeight.Bold); quickActions.chunked(3).forEach{row->Row(Modifier.fillMaxWidth().padding(top=8.dp),Arrangement.spacedBy(8.dp),Alignment.Top){row.forEach{a->Surface(Modifier.weight(1f).height(84.dp).clickable{open(Entry(a.target,a.title,a.icon,serviceDomain=a.serviceDomain))},RoundedCornerShape(14.dp),Color.White,border=BorderStroke(1.dp,Color(0xFFDCE2EA))){Column(Modifier.fillMaxSize().padding(horizontal=4.dp,vertical=6.dp), Arrangement.Center, Alignment.CenterHorizontally){Icon(a.icon,a.title,tint=Color(0xFF00A7A0),modifier=Modifier.size(22.dp)); Text(a.title,fontSize=10.sp,fontWeight=FontWeight.Bold,color=Color(0xFF102A5C),textAlign=TextAlign.Center,lineHeight=11.sp)}}}}}
        Spacer(Modifier.height(12.dp))
        // The emergency control receives the same open callback, so its routes go through the same
        // path as every tile.
        EmergencyGestureControl(open) }}}

/**
 * Red emergency bar with two ways in. A press released before rising 62dp, including a plain tap,
 * opens a dropdown of EMS, FIRE and POLICE. Holding and sliding up picks FIRE from 62dp and POLICE
 * from 142dp, and releasing dispatches that choice with no menu. The force state is the menu's
 * expanded flag, drag is true while a finger is down, and tier is the level the current lift
 * reaches.
 */
@Composable private fun EmergencyGestureControl(open: (Entry) -> Unit) {
    val density = LocalDensity.current
    // The thresholds are converted to pixels for the current density; at density 2.0 they are
    // 124px and 284px. They are also the pointerInput keys, so a density change restarts the
    // gesture handler with the new limits.
    val fireLimitPx = with(density) { 62.dp.toPx() }
    val policeLimitPx = with(density) { 142.dp.toPx() }
    val force = remember { mutableStateOf(false) }
    val tier = remember { mutableStateOf("EMS") }
    val drag = remember { mutableStateOf(false) }
    // The gesture coroutine outlives recompositions and is keyed only on the limits, so it would
    // otherwise keep the first open lambda. Reading through rememberUpdatedState makes every
    // dispatch call the latest one.
    val uiAction by rememberUpdatedState(open)

    // Single exit path for both the gesture and the menu. It first clears force and drag so the
    // menu closes and the label returns to "EMERGENCY", then maps the type to a serviceDomain and
    // a title. Any string other than "POLICE" or "FIRE" falls back to EMS, so dispatch("X") opens
    // "Direct to EMS" with "emergency-ems".
    fun dispatch(type: String) {
        force.value = false
        drag.value = false

        val target = when (type) {
            "POLICE" -> "emergency-police"
            "FIRE" -> "emergency-fire"
            else -> "emergency-ems"
        }

        val title = when (type) {
            "POLICE" -> "Police"
            "FIRE" -> "Fire & Rescue"
            else -> "EMS"
        }

        uiAction(
            Entry(
                "Emergency",
                "Direct to $title",
                Icons.Default.Sos,
                serviceDomain = target
            )
        )
    }

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Surface(
            Modifier
                .fillMaxWidth()
                .height(94.dp)
                .pointerInput(fireLimitPx, policeLimitPx) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the press start even when another handler
                        // has already consumed the down event. Each gesture restarts from EMS, so
                        // the previous drag's tier never carries over.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val start = down.position
                        drag.value = true
                        tier.value = "EMS"

                        while (true) {
                            val event = awaitPointerEvent()
                            // The loop follows only the pointer that began the gesture. It ends
                            // when that pointer is missing from an event or is lifted, and any
                            // other fingers are ignored.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break

                            // Lift is upward travel from the press point in pixels, because screen
                            // y grows downward; moving down clamps to 0 and counts as EMS. Example
                            // at density 2.0: a press at y=400 with the finger now at y=250 gives
                            // a lift of 150, which is at least 124 but below 284, so tier becomes
                            // FIRE. The tier tracks the current position, so sliding back down
                            // lowers it again.
                            val lift = (start.y - change.position.y).coerceAtLeast(0f)
                            tier.value = when {
                                lift >= policeLimitPx -> "POLICE"
                                lift >= fireLimitPx -> "FIRE"
                                else -> "EMS"
                            }
                            // Consuming each move stops parents such as the LazyColumn from also
                            // scrolling while the finger drags on the bar.
                            change.consume()
                        }

                        // A tap or a short drag opens the menu; a long enough drag routes directly
                        if (tier.value == "EMS") {
                            // Clearing drag before opening the menu resets the label to
                            // "EMERGENCY". The menu then waits for a choice or a dismissal.
                            drag.value = false
                            force.value = true
                        } else {
                            // Only "FIRE" or "POLICE" reach here, and dispatch also clears drag,
                            // so the bar resets as the entry opens.
                            dispatch(tier.value)
                        }
                    }
                },
            RoundedCornerShape(14.dp),
            color = Color(0xFFC61F29)
        ) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Sos,
                    contentDescription = "Emergency",
                    modifier = Modifier.size(35.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        when {
                            // The label follows the live tier only while drag is true; a hold
                            // still below the fire limit reads "CHOOSE EMERGENCY".
                            !drag.value -> "EMERGENCY"
                            tier.value == "POLICE" -> "POLICE"
                            tier.value == "FIRE" -> "FIRE & RESCUE"
                            else -> "CHOOSE EMERGENCY"
                        },
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        if (drag.value) "Slide ↑ Fire · ↑↑ Police · Release to choose"
                        else "Tap to choose · Hold & drag upward",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // The menu is anchored to this Box with a 260dp upward offset. Dismissing it by tapping
        // outside only clears force and dispatches nothing.
        DropdownMenu(
            expanded = force.value,
            onDismissRequest = { force.value = false },
            offset = DpOffset(0.dp, (-260).dp)
        ) {
            // Each item routes through dispatch, which closes the menu as part of opening the
            // entry.
            DropdownMenuItem(
                text = { Text("EMS") },
                onClick = { dispatch("EMS") },
                leadingIcon = { Icon(Icons.Default.Favorite, null) }
            )
            DropdownMenuItem(
                text = { Text("FIRE") },
                onClick = { dispatch("FIRE") },
                leadingIcon = { Icon(Icons.Default.LocalFireDepartment, null) }
            )
            DropdownMenuItem(
                text = { Text("POLICE") },
                onClick = { dispatch("POLICE") },
                leadingIcon = { Icon(Icons.Default.LocalPolice, null) }
            )
        }
    }
}

/**
 * Draws one tile per function area, two per row, and each tile's Entry carries the area's function
 * count in its second argument.
 */
@Composable
private fun GovernmentFunctionAreas(
    areas: List<CitizenFunctionArea>,
    open: (Entry) -> Unit
) {
    // With no areas the whole card, heading included, is left out rather than shown empty.
    if (areas.isEmpty()) {
        return
    }

    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(18.dp),
        Color.White
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "Government areas",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Choose what you need. TALSADEX routes it to the responsible institution.",
                color = Color(0xFF7A8499),
                fontSize = 10.sp
            )

            // Sorting by label fixes the tile order whatever order the catalog returns. sortedBy
            // compares strings case-sensitively, so labels with uppercase initials sort before
            // lowercase ones.
            areas.sortedBy { it.label }.chunked(2).forEach { row ->
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { area ->
                        Surface(
                            Modifier.weight(1f).height(82.dp).clickable {
                                // The label is passed as both the title and governmentArea, and the
                                // area's surface goes along with it.
                                open(
                                    Entry(
                                        area.label,
                                        "${area.functionCount} government functions",
                                        area.label.iconForArea(),
                                        governmentArea = area.label,
                                        governmentSurface = area.surface
                                    )
                                )
                            },
                            RoundedCornerShape(13.dp),
                            Color.White,
                            border = BorderStroke(1.dp, Color(0xFFDCE2EA))
                        ) {
                            Column(
                                Modifier.fillMaxSize().padding(horizontal = 8.dp),
                                Arrangement.Center,
                                Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    area.label.iconForArea(),
                                    area.label,
                                    tint = Color(0xFF00A7A0),
                                    modifier = Modifier.size(24.dp)
                                )
                                Text(
                                    area.label,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF102A5C),
                                    textAlign = TextAlign.Center,
                                    lineHeight = 11.sp
                                )
                            }
                        }
                    }

                    // With an odd number of areas the last row holds one tile. This spacer takes
                    // the second weight slot so that tile stays half width instead of stretching
                    // across the row; for example, five areas give rows of 2, 2 and 1.
                    if (row.size < 2) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Picks an area icon by case-insensitive keyword search in the label, taking the first branch that
 * matches, so order decides ties. "Business Travel" gets the bus icon because the Travel test
 * comes before Business. Labels with none of these keywords get the AccountBalance icon.
 */
private fun String.iconForArea(): ImageVector =
    when {
        contains("Housing", true) -> Icons.Default.Home
        contains("Mobility", true) || contains("Travel", true) ->
            Icons.Default.DirectionsBus
        contains("Health", true) -> Icons.Default.Favorite
        contains("Education", true) || contains("Qualification", true) ->
            Icons.Default.School
        contains("Justice", true) || contains("Complaint", true) ->
            Icons.Default.Gavel
        contains("Business", true) || contains("Procurement", true) ->
            Icons.Default.Store
        contains("Finance", true) || contains("Payment", true) ->
            Icons.Default.AccountBalanceWallet
        contains("Safety", true) -> Icons.Default.Shield
        contains("Utilities", true) -> Icons.Default.Bolt
        else -> Icons.Default.AccountBalance
    }
/**
 * Services are grouped by canonical domain only to count them, while the tiles come from
 * citizenGovernmentServiceDomains. A listed domain with no services therefore shows "0 registered
 * services", and a group whose key is not in that list gets no tile. While allServices is empty,
 * an indeterminate progress bar replaces the tiles. Short rows are padded with repeat(2 -
 * row.size) spacers so each tile keeps half width, and a tap opens an Entry whose title and
 * serviceDomain are both the domain name.
 */
@Composable
private fun ServiceDomains(allServices: List<CitizenStateService>, open:(Entry)->Unit){val groups=allServices.groupBy{it.canonicalCitizenServiceDomain()}; Surface(Modifier.fillMaxWidth(),RoundedCornerShape(18.dp),Color.White){Column(Modifier.padding(12.dp)){Text("Services", fontSize=16.sp, fontWeight=FontWeight.Bold); if(allServices.isEmpty())LinearProgressIndicator(Modifier.fillMaxWidth().padding(top=14.dp)) else citizenGovernmentServiceDomains.chunked(2).forEach{row->Row(Modifier.fillMaxWidth().padding(top=8.dp),Arrangement.spacedBy(8.dp),Alignment.Top){row.forEach{d->val c=groups[d]?.size?:0; Surface(Modifier.weight(1f).height(74.dp).clickable{open(Entry(d,"$c registered services",iconForDomain(d),serviceDomain=d))},RoundedCornerShape(13.dp),Color.White,border=BorderStroke(1.dp,Color(0xFFDCE2EA))){Row(Modifier.fillMaxSize().padding(horizontal=8.dp),Arrangement.Center,Alignment.CenterVertically){Icon(iconForDomain(d),d,tint=Color(0xFF00A7A0),modifier=Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(d,fontSize=9.sp,fontWeight=FontWeight.Bold,color=Color(0xFF102A5C),textAlign=TextAlign.Center)}}}; repeat(2-row.size){Spacer(Modifier.weight(1f))}}}}}}

/**
 * Maps a domain string to an icon by case-insensitive substring tests run in order, and the first
 * match wins. It supplies the icons for search results, service entries and domain tiles. "Animal
 * Health" gets Pets because "animal" is tested before "health", "Fire Safety" gets the fire icon,
 * and "Veterinary Care" gets Eco from the environment branch. Strings that match nothing get the
 * Description icon.
 */
internal fun iconForDomain(d:String)=when{d.contains("identification",true)||d.contains("identity",true)->Icons.Default.Badge;d.contains("police",true)->Icons.Default.LocalPolice;d.contains("fire",true)->Icons.Default.LocalFireDepartment;d.contains("employment",true)->Icons.Default.Work;d.contains("foreign",true)->Icons.Default.Public;d.contains("defense",true)->Icons.Default.Security;d.contains("territor",true)->Icons.Default.Map;d.contains("integrity",true)->Icons.Default.FactCheck;d.contains("animal",true)->Icons.Default.Pets;d.contains("health",true)->Icons.Default.Favorite;d.contains("social affairs",true)->Icons.Default.Groups;d.contains("environment",true)||d.contains("animal",true)||d.contains("veterinary",true)->Icons.Default.Eco;d.contains("personal essentials",true)||d.contains("personalessentials",true)->Icons.Default.Checkroom;d.contains("food & water",true)||d.contains("foodwater",true)->Icons.Default.WaterDrop;d.contains("housing",true)->Icons.Default.Home;d.contains("animal",true)||d.contains("veterinary",true)->Icons.Default.Pets;d.contains("education",true)->Icons.Default.School;d.contains("communications",true)->Icons.Default.CellTower;d.contains("procurement",true)->Icons.Default.Assignment;d.contains("business",true)->Icons.Default.Store;d.contains("relationship",true)||d.contains("family",true)->Icons.Default.Handshake;d.contains("mobility",true)||d.contains("transport",true)->Icons.Default.DirectionsBus;d.contains("finance",true)->Icons.Default.AccountBalanceWallet;d.contains("safety",true)||d.contains("justice",true)->Icons.Default.Gavel;d.contains("travel",true)||d.contains("external",true)->Icons.Default.Flight;d.contains("participation",true)||d.contains("civic",true)->Icons.Default.AccountBalance;d.contains("environment",true)||d.contains("utilities",true)->Icons.Default.Bolt;else->Icons.Default.Description}
