/*
 * Binds one JSONObject to onSubmit, so it can serve as a no-argument callback.
 */
package com.talsadex.app

import org.json.JSONObject

internal class SubmitCallback(
    private val onSubmit: (JSONObject) -> Unit,
    private val x: JSONObject) : Function0<Unit> {
    override fun invoke() {
        onSubmit.invoke(x)
    }
}
