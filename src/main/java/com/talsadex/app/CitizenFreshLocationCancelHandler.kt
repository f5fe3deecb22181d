/*
 * Cancels the held Play services cancellation token when invoked with any throwable, ignoring the
 * error itself.
 */
package com.talsadex.app

import com.google.android.gms.tasks.CancellationTokenSource

internal class CitizenFreshLocationCancelHandler(
    private val cancel: CancellationTokenSource,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        cancel.cancel()
    }
}
