package com.talsadex.app

import androidx.compose.runtime.MutableState

/**
 * Toggles which relationship slot is expanded; tapping the expanded slot collapses it.
 */
internal class ToggleSlotExpandedAction(
    private val slot: CitizenRelationshipSlot,
    private val expanded: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        val current = expanded.value
        val slotNo = slot.slotNo
        // Only one slot is expanded at a time, and null means none is.
        expanded.value = if (current == slotNo) null else slotNo
    }
}
