/*
 * Reads the "civilization_eras" entry of a catalog config into a sorted list of eras and shows it
 * in Jetpack Compose as a three-level drill-down: a timeline of eras, the phases of one era, and
 * the entities of one phase. CivilizationStatusScreen parses the config once per config value and
 * keeps the selected era id and phase name as local state. It picks the level to show from
 * whichever of those selections still match real items. Each level is a LazyColumn whose rows
 * report clicks upward through callbacks that set that state, and back rows clear it again.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Returns the eras sorted by order, paired with the id of the current era. Fields missing from the
 * JSON come back from optString as "" and from optInt as 0, so every parsed object yields a
 * complete HumanEra, EraPhase or EraEntity, never a null field.
 */
private fun parseHumanEras(config: Map<String, JSONObject>): Pair<List<HumanEra>, String> {
    // A missing config key, or a key without a "value" object, yields an empty list and an empty
    // current id, which the timeline shows as its loading state.
    val v = config["civilization_eras"]?.optJSONObject("value") ?: return emptyList<HumanEra>() to ""
    val currentEraId = v.optString("currentEraId")
    // When the "eras" array is missing, the current id is still returned, but with no era to match
    // it.
    val arr = v.optJSONArray("eras") ?: return emptyList<HumanEra>() to currentEraId
    val eras = mutableListOf<HumanEra>()
    for (i in 0 until arr.length()) {
        // Array elements that are not JSON objects are skipped without failing the parse. The same
        // rule applies to phases and entities below.
        val eo = arr.optJSONObject(i) ?: continue
        val phases = mutableListOf<EraPhase>()
        // A missing "phases" array leaves the era with an empty phase list rather than skipping
        // the era.
        val phaseArr = eo.optJSONArray("phases")
        if (phaseArr != null) {
            for (j in 0 until phaseArr.length()) {
                val po = phaseArr.optJSONObject(j) ?: continue
                val entities = mutableListOf<EraEntity>()
                val ents = po.optJSONArray("entities")
                if (ents != null) {
                    for (k in 0 until ents.length()) {
                        val ent = ents.optJSONObject(k) ?: continue
                        // Entity fields are passed by position in the order name, type, region,
                        // role.
                        entities.add(EraEntity(
                            ent.optString("name"), ent.optString("type"),
                            ent.optString("region"), ent.optString("role"),
                        ))
                    }
                }
                phases.add(EraPhase(
                    po.optString("name"), po.optString("period"),
                    po.optString("development"), entities,
                ))
            }
        }
        eras.add(HumanEra(
            id = eo.optString("id"), order = eo.optInt("order"), name = eo.optString("name"),
            period = eo.optString("period"), status = eo.optString("status"),
            definingShift = eo.optString("definingShift"), scales = eo.optString("scales"),
            system = eo.optString("system"), information = eo.optString("information"),
            phases = phases,
        ))
    }
    // sortedBy is stable, so eras with equal order keep their JSON order. An era without "order"
    // gets 0 and sorts first, so orders 3, 1 and a missing one come out as 0, 1, 3.
    return eras.sortedBy { it.order } to currentEraId
}

/**
 * Root of the drill-down; it holds no state outside this composition.
 */
@Composable
fun CivilizationStatusScreen() {
    val state = rememberCitizenCatalog().value
    // The parse runs again only when state.config changes, not on every recomposition caused by a
    // selection.
    val (eras, currentEraId) = remember(state.config) { parseHumanEras(state.config) }

    // Navigation: timeline → era detail → phase detail.
    var selectedEraId by remember { mutableStateOf<String?>(null) }
    var selectedPhaseName by remember { mutableStateOf<String?>(null) }
    // find returns the first era with that id, so when two eras share an id, selecting either one
    // opens the first. A selection whose era has vanished after a config reload resolves to null
    // and shows the timeline.
    val selectedEra = eras.find { it.id == selectedEraId }
    // The phase is looked up by name only within the selected era, so a phase name left over from
    // another era shows the era detail instead.
    val selectedPhase = selectedEra?.phases?.find { it.name == selectedPhaseName }

    when {
        // The deepest level wins: a phase detail needs both selections to resolve. Back from here
        // clears only the phase, which returns to the era's phase list.
        selectedEra != null && selectedPhase != null -> PhaseDetailScreen(
            era = selectedEra, phase = selectedPhase, onBack = { selectedPhaseName = null },
        )
        // Choosing a phase here stores its name, which moves the when above to the phase detail on
        // the next recomposition.
        selectedEra != null -> EraDetailScreen(
            era = selectedEra,
            onBack = { selectedEraId = null },
            onPhaseSelected = { selectedPhaseName = it.name },
        )
        else -> EraTimelineScreen(
            eras = eras, currentEraId = currentEraId,
            onEraSelected = { selectedEraId = it.id },
        )
    }
}

/* ─────────────────────────── Level 1 — era timeline ─────────────────────────── */

@Composable
private fun EraTimelineScreen(
    eras: List<HumanEra>,
    currentEraId: String,
    onEraSelected: (HumanEra) -> Unit,
) {
    // An empty list, whether the config has not arrived or has no eras, shows an indeterminate
    // progress bar and a loading message instead of the timeline.
    if (eras.isEmpty()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
        ) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            Text("Loading human development framework…", color = Color(0xFF667085), fontSize = 13.sp)
        }
        return
    }

    // The current-era card appears only when currentEraId matches an era. An empty or unknown id
    // simply omits the card.
    val currentEra = eras.find { it.id == currentEraId }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item {
            Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                Text(
                    "A frame for relating human development scales",
                    color = Color(0xFF101828), fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "A shared frame for relating systems across human organisational development. " +
                        "Human-era language is used for continuity; the detailed view contemplates all " +
                        "108 workplace development coordinates without reducing them to job titles.",
                    color = Color(0xFF475467), fontSize = 14.sp, lineHeight = 21.sp,
                )
            }
        }
        if (currentEra != null) item {
            // Facts with blank values are dropped by NativeFact, so the card can be shorter than
            // three facts.
            Column(Modifier.fillMaxWidth().border(2.dp, Color(0xFFE1E6EF)).padding(14.dp)) {
                Text("CARBON COORDINATE", color = Color(0xFF667085), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(currentEra.name, color = Color(0xFF101828), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // The badge on the right shows the era's order number above its system text.
                    Column(
                        modifier = Modifier
                            .background(Color(0xFFD8F3DC))
                            .border(1.dp, Color(0xFF95D5B2))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text("Order ${currentEra.order}", color = Color(0xFF1266E9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        Text(currentEra.system, color = Color(0xFF16A34A), fontSize = 9.sp)
                    }
                }
                Text(currentEra.period, color = Color(0xFF475467), fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = Color(0xFFE1E6EF))
                Spacer(Modifier.height(10.dp))
                NativeFact("Defining shift", currentEra.definingShift)
                NativeFact("Motivation frame", currentEra.scales)
                NativeFact("Information handling", currentEra.information)
            }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 24.dp)) {
                Column(
                    Modifier.fillMaxWidth().border(2.dp, Color(0xFFE1E6EF)).padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "A GENERATIVE  SYNTHESIS  OF  CONTEMPORARY  ORGANISATIONAL  THOUGHT",
                        color = Color(0xFF667085), fontSize = 9.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "SYNTHESISING CONTEMPORARY MODELS FROM GRAVES, WILBER, GEBSER,\n" +
                            "MINER, KEGAN, LALOUX, REIGELUTH, REINVENTING ORGANIZATIONS,\n" +
                            "THE FLAT LABS EVOLUTIONARY PATHWAYS, AGILE, OKRS,\n" +
                            "SYSTEMS THINKING — AND MORE.",
                        color = Color(0xFF667085), fontSize = 8.sp, textAlign = TextAlign.Center, lineHeight = 12.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "vMEME.loop → bld",
                        color = Color(0xFF344054), fontSize = 8.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                }
            }
        }
        // Lazy list keys must be unique, so the position is added to the id. Two eras with the
        // same id, including two with a missing id (""), still get distinct keys.
        items(eras.size, key = { "${eras[it].id}#$it" }) { i ->
            val era = eras[i]
            // The filled, coloured badge marks the current era. Every row, current or not, opens
            // the era detail when tapped.
            EraTimelineRow(era, isCurrent = era.id == currentEraId, onClick = onEraSelected)
        }
    }
}

/**
 * One timeline entry: a numbered circle on a vertical rail at the left, and name, period and a
 * defining shift cut to two lines at the right.
 */
@Composable
internal fun EraTimelineRow(era: HumanEra, isCurrent: Boolean, onClick: (HumanEra) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(era) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Rail
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(
                modifier = Modifier.size(34.dp),
                shape = CircleShape,
                color = if (isCurrent) Color(0xFF1266E9) else Color(0xFFF0F2F5),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        era.order.toString(), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (isCurrent) Color.White else Color(0xFF475467),
                    )
                }
            }
            // The connector below the circle is drawn only for orders below 7. An era with order 7
            // or higher ends the rail with no line beneath it.
            if (era.order < 7) Box(Modifier.width(2.dp).height(54.dp).background(Color(0xFFE1E6EF)))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the width left after the rail and spacer, which
        // keeps the chevron pinned to the right edge.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(top = 2.dp, bottom = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(era.name, color = Color(0xFF101828), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(era.period, color = Color(0xFF667085), fontSize = 10.sp)
                Spacer(Modifier.height(3.dp))
                Text(
                    era.definingShift, color = Color(0xFF475467), fontSize = 11.sp,
                    lineHeight = 15.sp, maxLines = 2,
                )
            }
            Icon(Icons.Default.ChevronRight, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = Color(0xFF98A2B3))
        }
    }
}

/* ─────────────────────────── Level 2 — phase list ─────────────────────────── */

@Composable
private fun EraDetailScreen(era: HumanEra, onBack: () -> Unit, onPhaseSelected: (EraPhase) -> Unit) {
    // Phase list for one era: a header item, then one PhaseRow per phase in JSON order.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item { EraDetailHeader(onBack, era) }
        // The lazy list key is the phase name, so each phase in an era needs a distinct name for
        // the list to keep its rows apart.
        items(era.phases.size, key = { era.phases[it].name }) { i ->
            PhaseRow(era.phases[i], onPhaseSelected)
        }
    }
}

/* ─────────────────────────── Level 3 — entity list ─────────────────────────── */

@Composable
private fun PhaseDetailScreen(era: HumanEra, phase: EraPhase, onBack: () -> Unit) {
    // Entity list for one phase: a header item, then one EntityRow per entity.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item { PhaseDetailHeader(onBack, phase, era) }
        // The key joins name and type with "|", so two entities sharing a name but not a type get
        // separate keys.
        items(
            phase.entities.size,
            key = { phase.entities[it].name + "|" + phase.entities[it].type },
        ) { i -> EntityRow(phase.entities[i]) }
    }
}

/**
 * Emits its children straight into the caller's layout without a wrapping container, so their
 * arrangement comes from the lazy item that calls it.
 */
@Composable
private fun PhaseDetailHeader(onBack: () -> Unit, phase: EraPhase, era: HumanEra) {
    NativeBackRow(onBack)
    Text(phase.name, color = Color(0xFF0D1A3B), fontSize = 24.sp, fontWeight = FontWeight.Bold)
    // The subtitle gives context from the parent level by pairing the era name with the phase
    // period.
    Text("${era.name} · ${phase.period}", color = Color(0xFF667085), fontSize = 12.sp)
    Spacer(Modifier.height(14.dp))
    NativeFact("Development", phase.development)
    Spacer(Modifier.height(16.dp))
    Text("ENTITIES", color = Color(0xFF667085), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}

/** One entity of a phase: its name, then type, region and role where given. */
@Composable
private fun EntityRow(entity: EraEntity) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(entity.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Blank type or region parts are dropped before joining. Type "guild" with an empty region
        // shows just "guild", and with both blank the line is an empty Text.
        Text(listOf(entity.type, entity.region).filter { it.isNotBlank() }.joinToString(" · "), color = Color(0xFF667085), fontSize = 10.sp)
        // The role line is left out entirely when it is blank.
        if (entity.role.isNotBlank()) Text(entity.role, color = Color(0xFF475467), fontSize = 11.sp, lineHeight = 15.sp)
    }
    // The divider sits outside the padded column, so it spans the full width under each entity.
    HorizontalDivider(color = Color(0xFFF0F1F3))
}

/* ─────────────────────────── Shared ─────────────────────────── */

@Composable
internal fun NativeBackRow(onClick: () -> Unit) {
    // The whole row is the tap target, not only the arrow icon.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back",
            modifier = Modifier.size(19.dp), tint = Color(0xFF1266E9))
        Spacer(Modifier.width(6.dp))
        Text("Back", color = Color(0xFF1266E9), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    // The spacer lies outside the clickable row, so the gap below it does not respond to taps.
    Spacer(Modifier.height(8.dp))
}

/**
 * A labelled value: an uppercase small caption over the value text, followed by a light divider.
 */
@Composable
internal fun NativeFact(label: String, value: String) {
    // Blank values render nothing, not even the divider.
    if (value.isBlank()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
    ) {
        // The label is uppercased at draw time, so callers pass it in normal case, such as
        // "Defining shift".
        Text(
            label.uppercase(), color = Color(0xFF667085), fontSize = 9.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        Text(value, color = Color(0xFF344054), fontSize = 13.sp, lineHeight = 18.sp)
    }
    HorizontalDivider(color = Color(0xFFF0F1F3))
}
