/*
 * Holds top-level helpers that either store a given value into a Compose MutableState or
 * MutableIntState, or return the value one currently holds. It also holds two entry points that
 * start coroutine work. Each setter returns Unit and each getter returns the held value unchanged,
 * so they match the shape of value-change and value-read callbacks. lfMyItemsLambda187Lambda186
 * launches a coroutine on the supplied scope that calls onChange with an item id and then onDone.
 * lfReportFormAction passes all of its arguments, in the same order, to
 * lfReportFormLambda123Lambda122. No state lives at file level: every holder is passed in by the
 * caller.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── small composables ───────────────────────────────────────────────────────

private fun lostFoundScreenLambda2(
    state: MutableState<LfSnapshot?>,
    value: LfSnapshot?,
): kotlin.Unit {
    // The assignment replaces the held snapshot, and null is accepted, which clears it. Compose
    // records the write, so any composable that read state.value during composition is scheduled
    // to recompose.
    state.value = value
    // The explicit Unit return gives the helper the same shape as a (T) -> Unit callback, so it
    // can be passed where such a lambda is expected.
    return kotlin.Unit
}

/**
 * Same setter shape as above, but for text. The whole string is replaced, so an empty string
 * clears the held text rather than keeping the old one.
 */
private fun lostFoundScreenLambda8(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * MutableIntState stores a primitive Int, so this write avoids boxing. Any Int, including zero or
 * a negative number, is stored as given with no range check.
 */
private fun lostFoundScreenLambda11(
    state: MutableIntState,
    value: Int,
): kotlin.Unit {
    // The write goes through intValue, not value, which keeps the primitive path. Readers of
    // intValue are notified the same way readers of value would be.
    state.intValue = value
    return kotlin.Unit
}

/**
 * The held string is overwritten with no trimming or length limit, so whitespace typed by the user
 * is kept.
 */
private fun lostFoundScreenLambda14(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Each lfReportForm setter below writes exactly one String holder. Which form field it backs
 * depends only on the holder the caller passes in, not on the function.
 */
private fun lfReportFormLambda34(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda37(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda40(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda43(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * The setters share no state with one another, so they can be called in any order. Updating one
 * holder never touches the others.
 */
private fun lfReportFormLambda46(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda49(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda52(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda55(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Like its neighbours, this stores the value even when it equals the current one, and leaves any
 * change detection to the state holder's own policy.
 */
private fun lfReportFormLambda58(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda61(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda64(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda67(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Because the holder is passed per call, one function could drive several fields if a caller chose
 * to.
 */
private fun lfReportFormLambda70(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda73(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfReportFormLambda76(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Last of the text setters. Its behaviour is identical to lfReportFormLambda34: a single
 * assignment followed by a Unit return.
 */
private fun lfReportFormLambda82(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

// ── match list ───────────────────────────────────────────────────────────────
private fun lfMatchesLambda127(
    state: MutableState<kotlin.collections.Map<String?, String>>,
    value: kotlin.collections.Map<String?, String>,
): kotlin.Unit {
    // The map type allows one entry keyed by null. Assigning replaces the whole map reference, and
    // that reference change is what Compose observes. Callers must therefore pass a map that
    // already holds every wanted entry.
    state.value = value
    return kotlin.Unit
}

/**
 * Reading state.value inside a composable or snapshot-aware scope registers the reader. A later
 * write through lfMyItemsLambda135 then makes that reader recompose.
 */
private fun lfMyItemsLambda134(
    state: MutableState<kotlin.Boolean>,
): kotlin.Boolean {
    return state.value
}

/**
 * Setter paired with lfMyItemsLambda134 on the same Boolean holder. For example, passing
 * !lfMyItemsLambda134(state) toggles it from false to true.
 */
private fun lfMyItemsLambda135(
    state: MutableState<kotlin.Boolean>,
    value: kotlin.Boolean,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Getters and setters in this group come in pairs with consecutive numbers, such as 137 with 138
 * and 140 with 141. Each pair works on the holder the caller supplies.
 */
private fun lfMyItemsLambda137(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

/**
 * Writes the string that the paired getter lfMyItemsLambda137 returns on its next read.
 */
private fun lfMyItemsLambda138(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda140(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda141(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda143(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda144(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Returns the current string at call time, with no copy. A caller that stores the result will not
 * see later edits.
 */
private fun lfMyItemsLambda146(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda147(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Reads the holder with no default, so the caller sees whatever was last written, including an
 * empty string.
 */
private fun lfMyItemsLambda149(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda150(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda152(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda153(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda155(
    state: MutableState<kotlin.String>,
): kotlin.String {
    return state.value
}

private fun lfMyItemsLambda156(
    state: MutableState<kotlin.String>,
    value: kotlin.String,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Returns the exact map reference that was last assigned. Use the paired setter,
 * lfMyItemsLambda159, to replace it.
 */
private fun lfMyItemsLambda158(
    state: MutableState<kotlin.collections.Map<String?, String>>,
): kotlin.collections.Map<String?, String> {
    return state.value
}

/**
 * Replaces the whole map. To change one entry, build a new map from the getter's result, for
 * example old + (key to text), and pass that in.
 */
private fun lfMyItemsLambda159(
    state: MutableState<kotlin.collections.Map<String?, String>>,
    value: kotlin.collections.Map<String?, String>,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda161(
    state: MutableState<kotlin.collections.Map<String?, String>>,
): kotlin.collections.Map<String?, String> {
    return state.value
}

private fun lfMyItemsLambda162(
    state: MutableState<kotlin.collections.Map<String?, String>>,
    value: kotlin.collections.Map<String?, String>,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

/**
 * Same getter and setter pattern for a third map holder. It is independent of the holders used by
 * 158/159 and 161/162.
 */
private fun lfMyItemsLambda164(
    state: MutableState<kotlin.collections.Map<String?, String>>,
): kotlin.collections.Map<String?, String> {
    return state.value
}

private fun lfMyItemsLambda165(
    state: MutableState<kotlin.collections.Map<String?, String>>,
    value: kotlin.collections.Map<String?, String>,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

private fun lfMyItemsLambda167(
    state: MutableState<kotlin.collections.Map<String?, String>>,
): kotlin.collections.Map<String?, String> {
    return state.value
}

/**
 * Last map setter. Entries from the previous map survive only if the caller copies them into the
 * new value.
 */
private fun lfMyItemsLambda168(
    state: MutableState<kotlin.collections.Map<String?, String>>,
    value: kotlin.collections.Map<String?, String>,
): kotlin.Unit {
    state.value = value
    return kotlin.Unit
}

// Starts the My items action for the given item in a coroutine on [scope].
private fun lfMyItemsLambda187Lambda186(
    scope: kotlinx.coroutines.CoroutineScope,
    itemId: kotlin.String,
    field1: androidx.compose.runtime.MutableState<kotlin.String>,
    field2: androidx.compose.runtime.MutableState<kotlin.String>,
    field3: androidx.compose.runtime.MutableState<kotlin.String>,
    field4: androidx.compose.runtime.MutableState<kotlin.String>,
    field5: androidx.compose.runtime.MutableState<kotlin.String>,
    field6: androidx.compose.runtime.MutableState<kotlin.String>,
    field7: androidx.compose.runtime.MutableState<kotlin.String>,
    onChange: kotlin.Function1<kotlin.String, kotlin.Unit>,
    onDone: kotlin.Function0<kotlin.Unit>,
    message: androidx.compose.runtime.MutableState<kotlin.String>,
): kotlin.Unit {
    // launch returns at once and its Job is discarded, so this function does not wait for onChange
    // or onDone to finish.
    scope.launch {
        // onChange runs first, with the item id. onDone runs only after onChange returns, because
        // both run in sequence in one coroutine. If onChange throws, onDone is skipped.
        onChange(itemId)
        onDone()
    }
    // Returns Unit straight after scheduling the coroutine, so a click handler using this finishes
    // before the work does.
    return kotlin.Unit
}

// Forwards to the report form's coroutine action with all of its captured state.
fun lfReportFormAction(
    scope: kotlinx.coroutines.CoroutineScope,
    state1: androidx.compose.runtime.MutableState<kotlin.String?>,
    state2: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    text1: kotlin.String, text2: kotlin.String,
    state3: androidx.compose.runtime.MutableState<kotlin.String?>,
    state4: androidx.compose.runtime.MutableState<kotlin.String>,
    state5: androidx.compose.runtime.MutableState<kotlin.String>,
    state6: androidx.compose.runtime.MutableState<kotlin.String>,
    state7: androidx.compose.runtime.MutableState<kotlin.String>,
    state8: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    state9: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    state10: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    state11: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    state12: androidx.compose.runtime.MutableState<kotlin.String>,
    state13: androidx.compose.runtime.MutableState<kotlin.String?>,
    state14: androidx.compose.runtime.MutableState<kotlin.String>,
    state15: androidx.compose.runtime.MutableState<kotlin.String>,
    state16: androidx.compose.runtime.MutableState<kotlin.String>,
    state17: androidx.compose.runtime.MutableState<kotlin.String>,
    onResult: kotlin.Function1<kotlin.String?, kotlin.Unit>,
    onDone: kotlin.Function0<kotlin.Unit>,
): kotlin.Unit = lfReportFormLambda123Lambda122(scope, state1, state2, text1, text2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, onResult, onDone)
