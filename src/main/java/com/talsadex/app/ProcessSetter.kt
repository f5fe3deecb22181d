/*
 * Callback that replaces the CitizenOfficialProcess held in contractProcess with the value it
 * receives.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal class ProcessSetter(
    private val contractProcess: MutableState<CitizenOfficialProcess>,
) : (CitizenOfficialProcess) -> Unit {
    override fun invoke(newProcess: CitizenOfficialProcess) {
        contractProcess.value = newProcess
    }
}
