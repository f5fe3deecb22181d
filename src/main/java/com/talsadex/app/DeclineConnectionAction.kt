package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeclineConnectionAction(
    private val person: ProfileConnectionEntry,
    private val scope: CoroutineScope,
    private val busy: MutableLongState,
    private val revision: MutableIntState,
    private val error: MutableState<String?>
) : Function0<Unit> {
    /**
     * Mirrors AcceptConnectionAction; only the action string passed to respond differs, so keep
     * their fields in step.
     */
    override fun invoke() = respond(person, scope, busy, revision, error, "DECLINE")
}
