/*
 * Shows a horizontally scrolling strip of age-based life phases for the profile's user, loads that
 * user's journey through CitizenJourneyApi, and lets milestones be dragged from the current phase
 * into another lane. The screen composable reads biodata, fetches the journey, works out the
 * current phase with phaseForAge and scrolls the strip to it. Only that lane lists milestone
 * bricks; every other lane is a fixed-width label. Each composed lane writes its root bounds into
 * a shared map, and a brick's drop point is tested against that map to pick the target phase. A
 * successful move request triggers a reload, and a refused one restores the brick and shows the
 * message.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ViewKanban
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ===========================================================================
// LIFE PHASES PLANNER
// A horizontally scrolling strip of the 12 life phases, scrolled to the phase
// that matches the user's age. The current phase is rendered expanded with its
// milestone bricks; every other phase is rendered collapsed as a label only.
// ---------------------------------------------------------------------------

private val lifePhases = listOf(
  LifePhase("BEGINNING", "BEGINNING", "0–5", 0, 5),
  LifePhase("CHILDHOOD", "CHILDHOOD", "6–11", 6, 11),
  LifePhase("ADOLESCENCE", "ADOLESCENCE", "12–17", 12, 17),
  LifePhase("YOUNG", "YOUNG", "18–24", 18, 24),
  LifePhase("PRIME", "PRIME", "25–34", 25, 34),
  LifePhase("SETTLED", "SETTLED", "35–44", 35, 44),
  LifePhase("MIDDLE", "MIDDLE", "45–54", 45, 54),
  LifePhase("MATURE", "MATURE", "55–64", 55, 64),
  LifePhase("EARLY_SENIOR", "EARLY SENIOR", "65–74", 65, 74),
  LifePhase("SENIOR", "SENIOR", "75–84", 75, 84),
  LifePhase("ADVANCED", "ADVANCED", "85–94", 85, 94),
  LifePhase("LATE_LIFE", "LATE-LIFE", "95+", 95, null),
)

/**
 * Maps an age to the code of the first phase whose inclusive range holds it. The last phase has no
 * upper bound, so 30 gives PRIME, 100 gives LATE_LIFE, and a null or negative age gives null.
 */
private fun phaseForAge(age: Int?): String? {
  if (age == null) return null
  val match = lifePhases.firstOrNull { age >= it.minAge && (it.maxAge == null || age <= it.maxAge) }
  return match?.code
}

/**
 * Loads and lays out the planner. onAction receives the target phase code of each accepted drop,
 * and open is passed on to openJourneyMilestone when a brick is tapped.
 */
@Composable
fun LifePhasesPlannerScreen(onAction: (String) -> Unit, open: (Entry) -> Unit) {
  val username = rememberBiodataValue("username", "")
  val dob = rememberBiodataValue("date_of_birth", "")
  // A stored biodata `age`, if set, takes precedence over the journey's age.
  val age = rememberBiodataValue("age", "").toIntOrNull()

  val laneState = rememberLazyListState()
  // Keyed on username and date of birth, so changing either drops the loaded journey and any
  // error, and the progress bar shows again until the new fetch ends.
  var data by remember(username, dob) { mutableStateOf<JourneyData?>(null) }
  var error by remember(username, dob) { mutableStateOf<String?>(null) }
  // Shared by every brick in the lane so the dragged one can be raised and scaled.
  var draggingId by remember { mutableStateOf<String?>(null) }   // instanceId currently dragged
  // Lane bounds in root coordinates, keyed by phase code.
  val laneBounds = remember { mutableStateMapOf<String, Rect>() }
  // Milestones dropped into another phase, keyed by instanceId.
  val movedTo = remember { mutableStateMapOf<String, String>() }
  val scope = rememberCoroutineScope()

  // Fetches the journey for the current username and date of birth in the screen's coroutine
  // scope. A success replaces the data and clears the error, while a failure keeps the previous
  // data on screen and only sets the error text.
  fun reload() {
    // Mirrors the early return below, so no request is made without a username.
    if (username.isBlank()) return
    scope.launch {
      runCatching { CitizenJourneyApi.get(username, dob) }
        .onSuccess {
          data = it
          error = null
        }
        .onFailure { error = it.message }
    }
  }

  // Runs on entry and again each time username or date of birth change.
  LaunchedEffect(username, dob) { reload() }

  if (username.isBlank()) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text("Add your profile username to load your life plan.", color = Color(0xFF667085))
    }
    return
  }

  val journey = data
  // With no journey yet, the whole screen is either the last error at the top centre or an
  // indeterminate progress bar.
  if (journey == null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      if (error != null) {
        Text(error!!, color = MaterialTheme.colorScheme.error)
      } else {
        LinearProgressIndicator(Modifier.fillMaxWidth())
      }
    }
    return
  }

  // When no phase matches, currentCode is null and the index falls back to 0. The strip then
  // starts at the first phase, but no lane is drawn expanded.
  val currentCode = phaseForAge(age ?: journey.identity.age)
  val currentIndex = lifePhases.indexOfFirst { it.code == currentCode }.coerceAtLeast(0)

  // Jumps without animation whenever the current phase, the user or the journey's own age changes,
  // so a reload that lands in a new phase brings that lane into view.
  LaunchedEffect(currentIndex, username, dob, journey.identity.age) {
    laneState.scrollToItem(currentIndex)
  }

  Column(Modifier.fillMaxSize().background(Color(0xFFF8F9FC))) {
    // Header
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Filled.ViewKanban, null, Modifier.size(18.dp), tint = Color(0xFF1266E9))
      Spacer(Modifier.width(7.dp))
      Column(Modifier.weight(1f)) {
        Text("Life phases", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF202124))
        Text("Slide between phases. The next lane stays visible as a preview.", fontSize = 11.sp, color = Color(0xFF667085))
      }
    }
    HorizontalDivider(color = Color(0xFFE5E8EE))

    // Horizontal strip: the current phase is expanded, the other phases are collapsed labels.
    LazyRow(
      Modifier.fillMaxSize(),
      state = laneState,
      contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 42.dp, bottom = 18.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Keyed by phase code, so each lane's composition and its bounds entry stay tied to that
      // phase.
      items(lifePhases, key = { it.code }) { phase ->
        val isCurrent = phase.code == currentCode
        // The lane right after the current one is drawn wider and tinted as a preview. With PRIME
        // at index 4, index 5 (SETTLED) is next. The modulo wraps, so when LATE_LIFE is current,
        // BEGINNING is the preview.
        val isNext = !isCurrent && lifePhases.indexOf(phase) == (lifePhases.indexOfFirst { it.code == currentCode }.coerceAtLeast(0) + 1) % lifePhases.size
        // LazyRow disposes lanes that scroll far out of view. Removing their bounds keeps stale
        // rectangles from catching drops, so only composed lanes can be targets.
        DisposableEffect(phase.code) { onDispose { laneBounds.remove(phase.code) } }

        // Only the expanded lane renders milestones. Collapsed lanes still register bounds and
        // accept drops, but show nothing of what was moved into them.
        if (isCurrent) {
          Column(
            Modifier.width(352.dp).fillMaxHeight(0.9f).then(
              Modifier.onGloballyPositioned { lc -> laneBounds[phase.code] = lc.boundsInRoot() }
            ),
          ) {
            Surface(
              modifier = Modifier.fillMaxWidth(),
              color = Color.White,
              shadowElevation = 1.dp,
              shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
            ) {
              Text(
                "${phase.label} · ${phase.ages}",
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 11.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.9.sp,
                color = Color(0xFF202124)
              )
            }
            HorizontalDivider(color = Color(0xFFC7D6E8))
            // Lists selected milestones that have not been moved away and are not abandoned, and
            // that are either planned for this phase or have no planned phase. Unplanned ones
            // therefore appear in whichever phase is current.
            Column(
              Modifier.fillMaxWidth().background(Color(0xFFE7EEF8)).padding(6.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              // Moved milestones are hidden through this in-memory map until the journey reloads. It is kept across
              // recompositions but dropped when the screen leaves composition.
              journey.selected.filter { it.instanceId !in movedTo && (it.plannedPhase.isBlank() || it.plannedPhase == phase.code) && it.state != "ABANDONED" }.forEach { milestone ->
                val isDragging = draggingId == milestone.instanceId
                // onDragState clears draggingId only when this brick is the one recorded, so a
                // stop from one brick cannot reset another's drag. onDrop resolves the release
                // point to the first lane rectangle containing it. A drop on the same lane or
                // outside every lane does nothing.
                PhaseMilestoneBrick(
                  milestone = milestone,
                  isDragging = isDragging,
                  onPlaced = { },
                  onOpen = { openJourneyMilestone(open, milestone) },
                  onDragState = { active -> draggingId = if (active) milestone.instanceId else if (draggingId == milestone.instanceId) null else draggingId },
                  onDrop = { position ->
                    val target = laneBounds.entries.firstOrNull { (_, rect) -> rect.contains(position) }?.key
                    if (target != null && target != phase.code) {
                      // Recording the move first hides the brick at once, before the server
                      // answers.
                      movedTo[milestone.instanceId] = target
                      onAction(target)
                      // Saved at the end of the target lane, after the other milestones planned there
                      // (abandoned ones left out); a refused move puts the brick back and shows the error.
                      val index = (data ?: journey).selected.count { it.plannedPhase == target && it.state != "ABANDONED" && it.instanceId != milestone.instanceId }
                      // The count from the line above is sent as the insert position. For example,
                      // with two active milestones already planned in SETTLED, the moved one is
                      // saved at index 2.
                      scope.launch {
                        runCatching { CitizenJourneyApi.movePhase(username, milestone.id, milestone.instanceId, target, index, dob) }
                          .onSuccess { reload() }
                          .onFailure { movedTo.remove(milestone.instanceId); error = it.message }
                      }
                    }
                  },
                )
              }
            }
          }
        } else {
          // Collapsed label-only strip
          Column(
            Modifier.width(if (isNext) 84.dp else 72.dp).fillMaxHeight(0.9f)
              .onGloballyPositioned { lc -> laneBounds[phase.code] = lc.boundsInRoot() },
          ) {
            // The preview lane is 84 dp wide with a 52 dp mint header. Other collapsed lanes are
            // 72 dp wide with a 48 dp grey header.
            Box(
              Modifier.fillMaxWidth().height(if (isNext) 52.dp else 48.dp).background(if (isNext) Color(0xFFCCF3EB) else Color(0xFFF1F5FA)).padding(horizontal = if (isNext) 8.dp else 7.dp),
              contentAlignment = Alignment.Center,
            ) {
              Text(
                "${phase.label} · ${phase.ages}",
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.7.sp,
                color = if (isNext) Color(0xFF0F8F79) else Color(0xFF202124),
                textAlign = TextAlign.Center
              )
            }
            HorizontalDivider(color = Color(0xFFC7D6E8))
            // Fills the rest of the lane height with the lane colour below the label.
            Box(
              Modifier.fillMaxWidth().weight(1f).background(if (isNext) Color(0xFFF0F9F5) else Color(0xFFF1F5FA)),
            )
          }
        }
      }
    }

    // Shown under the strip once a journey is loaded, for failed reloads or refused moves.
    error?.let { Text(it, Modifier.padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
  }
}

// A milestone brick that is picked up by long-press and follows the finger while
// dragged; on release the finger point is reported through onDrop.
@Composable
private fun PhaseMilestoneBrick(
  milestone: JourneyMilestone,
  isDragging: Boolean,
  onPlaced: (Rect) -> Unit,
  onOpen: () -> Unit,
  onDragState: (Boolean) -> Unit,
  onDrop: (Offset) -> Unit,
) {
  // Holds the cumulative drag translation. It is keyed on the milestone's ids, so a brick reused
  // for another milestone starts undisplaced.
  var dragOffset by remember(milestone.instanceId, milestone.id) { mutableStateOf(Offset.Zero) }
  // Centre of the brick before the drag; the drop point is this centre plus the
  // cumulative drag delta.
  var startCenter by remember(milestone.instanceId, milestone.id) { mutableStateOf(Offset.Zero) }

  // zIndex draws the dragged brick above its sibling bricks. On release the drop point is the
  // resting centre plus the total drag: a brick centred at (180, 400) dragged by (300, -20)
  // reports (480, 380). Consuming each change keeps the scrolling strip from also acting on the
  // movement. A cancelled drag resets the offset without dropping.
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .height(72.dp)
      .zIndex(if (isDragging) 10f else 0f)
      .graphicsLayer {
        // Translation moves only the drawing, not the layout, so the lane keeps the brick's slot
        // while it follows the finger. The 2.5% scale marks it as lifted.
        translationX = dragOffset.x
        translationY = dragOffset.y
        scaleX = if (isDragging) 1.025f else 1f
        scaleY = if (isDragging) 1.025f else 1f
      }
      .onGloballyPositioned { coords ->
        val bounds = coords.boundsInRoot()
        onPlaced(bounds)
        // These bounds sit after graphicsLayer and move with the drag translation. The centre is
        // therefore refreshed only while the brick is not dragged, so the drop point starts from
        // its resting position.
        if (!isDragging) startCenter = bounds.center
      }
      .pointerInput(milestone.instanceId, milestone.id) {
        // Long-press starts the drag.
        detectDragGesturesAfterLongPress(
          onDragStart = { dragOffset = Offset.Zero; onDragState(true) },
          onDragEnd = {
            onDrop(startCenter + dragOffset)
            dragOffset = Offset.Zero
            onDragState(false)
          },
          onDragCancel = { dragOffset = Offset.Zero; onDragState(false) },
          onDrag = { change, drag ->
            change.consume()
            dragOffset += drag
          },
        )
      },
    shape = RoundedCornerShape(12.dp),
    color = if (milestone.priority == "FOCUS") Color(0xFFEAF2FF) else Color(0xFFF7F8FA),
    border = BorderStroke(1.dp, if (milestone.priority == "FOCUS") Color(0xFFB8D2FF) else Color(0xFFE6E9EF)),
    shadowElevation = if (isDragging) 9.dp else 0.dp,
    onClick = onOpen,
  ) {
    Row(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      Surface(Modifier.size(34.dp), shape = CircleShape, color = Color.White) {
        Box(contentAlignment = Alignment.Center) {
          // Shows the title's first character as an initial. An empty title leaves the circle
          // blank.
          Text(milestone.title.take(1))
        }
      }
      Spacer(Modifier.width(9.dp))
      Column(Modifier.weight(1f)) {
        // Prefers the instance label and falls back to the milestone title when it is blank.
        Text(
          text = milestone.instanceLabel.ifBlank { milestone.title },
          color = Color(0xFF202124),
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = 14.sp,
          maxLines = 1
        )
        // With no dates, this shows the window label, or the category when that label is blank.
        // Otherwise it shows the first four characters of each date, with an ellipsis for a
        // missing start and "present" for a missing end. For example, start 2019-05-01 with no end
        // gives 2019 – present.
        Text(
          if (milestone.startDate.isBlank() && milestone.endDate.isBlank()) milestone.window.label.ifBlank { milestone.category } else "${milestone.startDate.take(4).ifBlank { "…" }} – ${milestone.endDate.take(4).ifBlank { "present" }}",
          color = Color(0xFF667085),
          fontSize = 9.sp,
          maxLines = 1
        )
        // Progress is read as a percentage, so 45 draws a 0.45 bar. Zero or less hides both the
        // bar and its spacer.
        if (milestone.progress > 0) {
          Spacer(Modifier.height(4.dp))
          LinearProgressIndicator(
            progress = { milestone.progress / 100f },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Color(0xFF1266E9),
            trackColor = Color(0xFFE5EAF0)
          )
        }
      }
      Spacer(Modifier.width(7.dp))
      // FOCUS is checked before COMPLETED, so a completed focus milestone still shows the star.
      // Every other milestone gets the drag-handle icon.
      if (milestone.priority == "FOCUS") {
        Icon(Icons.Filled.Star, null, Modifier.size(17.dp), tint = Color(0xFF1266E9))
      } else if (milestone.state == "COMPLETED") {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(17.dp), tint = Color(0xFF2E7D32))
      } else {
        Icon(Icons.Filled.DragIndicator, null, Modifier.size(17.dp), tint = Color(0xFF98A2B3))
      }
    }
  }
}
