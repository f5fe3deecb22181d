/*
 * Renders one entry of a lazy list of relationship slots. It looks up the slot at the given index,
 * derives its locked and expanded flags, and hands them to RelationshipSlotCard together with
 * remembered callback objects. The expansion, busy, payload, error, contract-process and
 * setup-slot holders come from the caller, so every item reads and writes the same state. The
 * instance serves as the item content lambda, which the lazy list calls with its item scope and
 * index.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class OfficialRelationshipSlotItem(
    private val items: List<CitizenRelationshipSlot>,
    private val allowedSlots: Int,
    private val minorMode: Boolean,
    private val reputation: ReputationResult,
    private val scope: CoroutineScope,
    private val username: String,
    private val onAction: (String) -> Unit,
    private val onMinorModeChanged: (Boolean) -> Unit,
    private val onOpenAgreements: () -> Unit,
    private val onOpenProfile: (String, String?) -> Unit,
    private val expanded: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val payload: MutableState<ProviderModePayload?>,
    private val error: MutableState<String?>,
    private val contractProcess: MutableState<OfficialRelationshipContractProcessListing?>,
    private val setupSlot: MutableState<CitizenRelationshipSlot?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        with(item) {
            // The index comes from the lazy list and must lie within items, so the list's item
            // count has to match items.size or this throws IndexOutOfBoundsException.
            val slot = items[index]
            // Slot numbers are compared, not list positions: with allowedSlots 2, slot 3 is locked
            // and slot 2 is not.
            val locked = slot.slotNo > allowedSlots
            val grade = reputation.grade
            // All items share one expanded holder that stores a single slot number, so at most one
            // slot is expanded at a time; null means none.
            val isExpanded = expanded.value == slot.slotNo
            // Callback objects are remembered so the card gets the same instance across
            // recompositions. Each key list names what that object captures, so a new slot, scope,
            // username or callback builds a fresh one.
            val slotScrollAction = remember(slot) { ToggleSlotExpanded(slot, expanded) }
            val slotSubmitAction =
                remember(
                    scope,
                    username,
                    slot,
                    onAction,
                    onMinorModeChanged,
                ) {
                    SlotSubmitAction(scope, busy, username, slot, onAction, onMinorModeChanged, payload, error)
                }
            val minorModeSubmitAction =
                remember(scope, username, onMinorModeChanged) {
                    MinorModeAction(scope, username, onMinorModeChanged, payload, error)
                }
            // These three capture only shared state holders, so they are created once per item
            // composition with no keys.
            val busyDisablerAction = remember { ClearBusyAction(busy) }
            val errorClearAction = remember { ClearErrorAction(error) }
            val contractProcessAction = remember { ContractProcessAction(contractProcess) }
            val openAgreementsAction = remember(onOpenAgreements) { OpenAgreementsAction(onOpenAgreements) }
            val setupSlotAction = remember(slot) { SetupSlotAction(slot, setupSlot) }
            RelationshipSlotCard(
                slot = slot,
                locked = locked,
                minorMode = minorMode,
                grade = grade,
                isExpanded = isExpanded,
                busy = busy.value,
                onToggleExpanded = slotScrollAction,
                onAssign = slotSubmitAction,
                onMinorModeChanged = minorModeSubmitAction,
                onRefresh = busyDisablerAction,
                username = username,
                onAction = onAction,
                onError = errorClearAction,
                onOpenContractProcess = contractProcessAction,
                onOpenAgreements = openAgreementsAction,
                onSetup = setupSlotAction,
                onOpenProfile = onOpenProfile,
            )
        }
    }
}
