/*
 * Turns the end of a milestone card drag into a move request. It picks the target phase and an
 * insertion index from the drop point, then launches MilestoneDrop in the given scope. Phase and
 * card rectangles are read from the shared bounds maps, keyed by phase code and by
 * instanceId-or-id. When no phase bounds are recorded, the current phase is kept.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class MilestoneDropHandler(
    private val phaseBounds: SnapshotStateMap<String, Rect>,
    private val phase: LifePhase,
    private val data: JourneyData,
    private val scope: CoroutineScope,
    private val milestone: JourneyMilestone,
    private val cardBounds: SnapshotStateMap<String, Rect>,
    private val username: String,
    private val dob: String,
    private val onAction: (String) -> Unit,
    private val dataState: MutableState<JourneyData>,
    private val errorState: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(dropPoint: Offset) {
        // Phase under the drop point, otherwise the horizontally nearest phase, otherwise the current one
        val dropPhase = phaseBounds.entries.firstOrNull { it.value.contains(dropPoint) }?.key
            ?: phaseBounds.entries.minByOrNull { abs(it.value.center.x - dropPoint.x) }?.key
            ?: phase.code

        // Leaves out abandoned items and the dragged card itself, and counts a blank planned phase
        // as YOUNG. Because sortedWith is stable, the first sort breaks ties left by
        // CardPositionComparator.
        val phaseMilestones = data.selected
            .filter { it.state != "ABANDONED" && it.instanceId != milestone.instanceId }
            .filter { (it.plannedPhase.ifBlank { "YOUNG" }) == dropPhase }
            .sortedWith(compareBy<JourneyMilestone> { it.sortOrder }.thenBy { it.title })
            .sortedWith(CardPositionComparator(cardBounds))

        // Insert before the first card whose center lies below the drop point
        val above = phaseMilestones.indexOfFirst { item ->
            val id = item.instanceId.ifBlank { item.id }
            val bounds = cardBounds[id]
            bounds != null && dropPoint.y < bounds.center.y
        }
        // Cards without recorded bounds never match. Example: with centers at y 100, 200 and 300,
        // a drop at 150 gives index 1, and a drop at 350 gives 3, the end of the list.
        val dropIndex = if (above >= 0) above else phaseMilestones.size

        scope.launch {
            MilestoneDrop(username, milestone, dropPhase, dropIndex, dob, onAction, dataState, errorState)
        }
    }
}
