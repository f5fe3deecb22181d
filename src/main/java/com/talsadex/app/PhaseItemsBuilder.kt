/*
 * Emits one lazy list item per milestone of a phase, each rendered as a PhaseMilestoneBrick wired
 * to bounds tracking, opening, drag state and a drop handler. Items are keyed by instanceId, or by
 * id when instanceId is blank. The same key is used for the dragging check and the bounds maps, so
 * all three must agree. Every item shares the same cardBounds, phaseBounds and draggingIdState
 * instances, which is how one card's drag is seen by the others and by MilestoneDropHandler.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

internal class PhaseItemsBuilder(
    private val milestones: List<JourneyMilestone>,
    private val open: (Entry) -> Unit,
    private val phase: LifePhase,
    private val data: JourneyData,
    private val scope: CoroutineScope,
    private val username: String,
    private val dob: String,
    private val dataState: MutableState<JourneyData>,
    private val onAction: (String) -> Unit,
    private val draggingIdState: MutableState<String?>,
    private val cardBounds: SnapshotStateMap<String, Rect>,
    private val phaseBounds: SnapshotStateMap<String, Rect>,
    private val errorState: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(milestones, key = { item: JourneyMilestone -> item.instanceId.ifBlank { item.id } }) { milestone: JourneyMilestone ->
            val isDragging = draggingIdState.value == milestone.instanceId.ifBlank { milestone.id }
            val trackCardBounds = remember(milestone) { CardBoundsCallback(cardBounds, milestone) }
            val openMilestone = remember(open, milestone) { OpenCallback(open, milestone) }
            val handleDragChange = remember(milestone) { DragCallback(milestone, draggingIdState) }
            // Rebuilt when any listed input changes, so a drop sees the current data, phase and
            // callbacks rather than those captured at first composition.
            val onDragEnd = remember(
                phase,
                data,
                scope,
                milestone,
                username,
                dob,
                onAction,
                dataState,
            ) {
                MilestoneDropHandler(
                    phaseBounds = phaseBounds,
                    phase = phase,
                    data = data,
                    scope = scope,
                    milestone = milestone,
                    cardBounds = cardBounds,
                    username = username,
                    dob = dob,
                    onAction = onAction,
                    dataState = dataState,
                    errorState = errorState,
                )
            }

            PhaseMilestoneBrick(
                milestone = milestone,
                isDragging = isDragging,
                onBoundsChange = trackCardBounds,
                onClick = openMilestone,
                onDragChange = handleDragChange,
                onDragEnd = onDragEnd,
            )
        }
    }

}
