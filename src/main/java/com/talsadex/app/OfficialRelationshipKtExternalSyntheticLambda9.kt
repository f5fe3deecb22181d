/*
 * Handles choosing a candidate in an official process: invoking it forwards the captured busy
 * flag, scope, setBusy, username, process, selected candidate and callbacks to
 * onOfficialCandidateSelected.
 */
package com.talsadex.app

import kotlinx.coroutines.CoroutineScope

class OfficialRelationshipKtExternalSyntheticLambda9(private val busy: Boolean, private val scope: CoroutineScope, private val setBusy: Function1<*, *>, private val username: String, private val process: CitizenOfficialProcess, private val candidate: CitizenOfficialCandidate, private val onProcessChanged: Function1<*, *>, private val onSaved: Function0<*>, private val onError: Function1<*, *>) : () -> Any? {

    override fun invoke(): Any? {
        return onOfficialCandidateSelected(busy, scope, setBusy, username, process, candidate, onProcessChanged, onSaved, onError)
    }
}
