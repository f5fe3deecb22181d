/*
 * Exposes a Boolean state holder as a plain callback that overwrites its value.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

/**
 * Writes the busy flag.
 */
internal class BusyStateSetter(
    private val busy: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(newBusy: Boolean) {
        busy.value = newBusy
    }
}
