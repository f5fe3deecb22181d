/*
 * Stores a received message in the shared error holder, replacing any earlier message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal class RelationshipContributionsErrorSetter(private val error: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(msg: String?) { error.value = msg }
}
