/*
 * Renders one life-phase card as a lazy-list item, choosing the phase from items by index. The
 * card lists the journey's selected milestones for that phase and shows a header, a placeholder or
 * scrolling list, and a count footer. The milestone list is filtered and sorted again on each
 * recomposition. The constructor holds the shared state: the bounds maps, the drag, data and error
 * states, the coroutine scope and the callbacks. invoke passes these on to the bounds reporter,
 * the empty hint and the milestone list. The card is highlighted when currentPhase equals the
 * phase code.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST", "SAFE_CALL_WILL_CHANGE_NULLABILITY", "UNNECESSARY_SAFE_CALL", "UNNECESSARY_NOT_NULL_ASSERTION")
internal class LifePhaseItemContent(
    private val items: List<LifePhase>,
    private val journey: JourneyData,
    private val currentPhase: String?,
    private val phaseBounds: SnapshotStateMap<*, *>,
    private val open: (LifePhase) -> Unit,
    private val scope: CoroutineScope,
    private val username: String,
    private val dob: String,
    private val dataState: MutableState<*>,
    private val onAction: (String) -> Unit,
    private val draggingIdState: MutableState<*>,
    private val cardBounds: SnapshotStateMap<*, *>,
    private val errorState: MutableState<*>,
) {
    /**
     * Must run inside a lazy list item, because the sizing uses the fillParent modifiers of
     * itemScope; an index outside items throws on lookup.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Milestones are kept when their state is not ABANDONED and their phase equals this
        // phase's code, then ordered by phaseOrder with id breaking ties.
        val phase = items[index]
        // Milestones without a planned phase belong to the YOUNG phase
        val milestones = journey.selected.filter { (it.state != "ABANDONED" && it.plannedPhase.ifBlank { "YOUNG" } == phase.code) }.sortedWith(MilestonePhaseOrderComparator().thenBy { it.id })
        // On each layout pass, the card's position goes to a reporter remembered per phase, so a
        // new reporter is built only when the phase changes.
        Column(
            modifier = with(itemScope) {
                Modifier
                    .fillParentMaxWidth(0.88f)
                    .fillParentMaxHeight()
            }
                .background(if (currentPhase == phase.code) Color(0xFFF2F7FF) else Color.White, RoundedCornerShape(18.dp))
                .onGloballyPositioned(remember(phase) { phaseBounds.LifePhaseBoundsReporter(phase) })
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("${phase.label}  AGE ${phase.ages}", color = if (currentPhase == phase.code) Color(0xFF1266E9) else Color(0xFF202124), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    // The subtitle pluralises the count: 1 gives "1 milestone", and 3 gives "3
                    // milestones planned" when this phase is not current.
                    Text(if (currentPhase == phase.code) "Current phase · ${milestones.size} milestone${if (milestones.size == 1) "" else "s"}" else "${milestones.size} milestone${if (milestones.size == 1) "" else "s"} planned", color = Color(0xFF98A2B3), fontSize = 10.sp)
                }
                if (currentPhase == phase.code) {
                    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFE1ECFF)) { LifePhaseCurrentMarker() }
                    Spacer(Modifier.width(5.dp))
                }

                // The click handler is remembered on open and phase, so it is rebuilt only when
                // either one changes.
                IconButton(onClick = remember(open, phase) { open.LifePhaseOpenAction(phase) }, modifier = Modifier.size(32.dp)) { LifePhaseOpenIcon() }
            }
            Spacer(Modifier.height(9.dp))
            HorizontalDivider(color = Color(0xFFE7EAF0))
            Spacer(Modifier.height(8.dp))
            // With no milestones, a fixed 58dp placeholder is shown instead of the list, and the
            // hint inside it receives draggingIdState.
            if (milestones.isEmpty()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF8F9FB),
                    border = BorderStroke(1.dp, Color(0xFFE6E9EF)),
                ) { LifePhaseEmptyHint(draggingIdState) }
            } else {
                // weight(1f) gives the inner list the height left over after the header and
                // footer, so it scrolls inside the card.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each milestone row gets the same callbacks, scope and shared state maps as
                    // this card.
                    milestones.LifePhaseMilestoneList(open, phase, journey, scope, username, dob, dataState, onAction, draggingIdState, cardBounds, phaseBounds, errorState)
                }
            }
            // The footer count appears only alongside the list.
            if (milestones.isNotEmpty()) {
                Spacer(Modifier.height(7.dp))
                Text("${milestones.size} milestone${if (milestones.size == 1) "" else "s"}", color = Color(0xFF98A2B3), fontSize = 9.sp)
            }
        }

    }
}
