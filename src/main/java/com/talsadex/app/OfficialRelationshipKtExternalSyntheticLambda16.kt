/*
 * Holds everything an official-process submit needs and, when invoked with no arguments, hands it
 * all to onOfficialProcessSubmit. The eleven state holders are forwarded in constructor order, so
 * that order must match the parameter order of onOfficialProcessSubmit.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * busy is a Boolean copied at construction and does not follow later changes; setBusy is the
 * callback used to change it.
 */
class OfficialRelationshipKtExternalSyntheticLambda16(private val busy: Boolean, private val scope: CoroutineScope, private val setBusy: Function1<*, *>, private val username: String, private val process: CitizenOfficialProcess, private val firstState: MutableState<*>, private val secondState: MutableState<*>, private val thirdState: MutableState<*>, private val fourthState: MutableState<*>, private val fifthState: MutableState<*>, private val sixthState: MutableState<*>, private val seventhState: MutableState<*>, private val eighthState: MutableState<*>, private val ninthState: MutableState<*>, private val tenthState: MutableState<*>, private val eleventhState: MutableState<*>, private val onProcessChanged: Function1<*, *>, private val onSaved: Function0<*>, private val onError: Function1<*, *>) : () -> Any? {

    override fun invoke(): Any? {
        return onOfficialProcessSubmit(busy, scope, setBusy, username, process, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, ninthState, tenthState, eleventhState, onProcessChanged, onSaved, onError)
    }
}
