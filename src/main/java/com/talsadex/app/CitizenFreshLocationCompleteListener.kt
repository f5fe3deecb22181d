/*
 * Bridges a Play services task into a coroutine by resuming the continuation with the task's
 * result cast to Location, or null when the task failed.
 */
package com.talsadex.app

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class CitizenFreshLocationCompleteListener<TResult : Any?>(
    private val cont: CancellableContinuation<Location?>,
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        // Skips resuming a continuation that was already cancelled or resumed.
        if (cont.isActive) {
            cont.resume(if (task.isSuccessful) task.result as Location? else null)
        }
    }
}
