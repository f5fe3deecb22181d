/*
 * Toggles the chosen act: an open act clears the choice to null, otherwise its id becomes the
 * choice.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

private class ActOpenChoice(
    private val open: Boolean,
    private val act: CitizenAct,
    private val chosen: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { chosen.value = if (open) null else act.id }
}
