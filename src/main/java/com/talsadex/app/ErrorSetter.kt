/*
 * Callback that overwrites the held error string; passing null clears it.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal class ErrorSetter(
    private val error: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(newError: String?) {
        error.value = newError
    }
}
