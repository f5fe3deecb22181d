package com.talsadex.app

import androidx.compose.runtime.MutableState

/**
 * Marks `slot` as the slot being set up.
 */
internal class SetupSlotClick(
    private val slot: CitizenRelationshipSlot,
    private val setupSlot: MutableState<CitizenRelationshipSlot?>,
) : () -> Unit {
    /**
     * Overwrites any slot already being set up, since only one is held.
     */
    override fun invoke() {
        setupSlot.value = slot
    }
}
