/*
 * Forwards a Boolean callback result to onPermissionResult, together with the context, launcher
 * and the busy, status and error states it was built with.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class CitizenPalmEnrollmentKtExternalSyntheticLambda1(private val context: Context, private val launcher: ManagedActivityResultLauncher<Uri, Boolean>, private final val busy: MutableState<Boolean>, private final val status: MutableState<PalmState?>, private final val error: MutableState<String>) : (Boolean) -> Unit {
    override operator fun invoke(p0: Boolean): Unit = onPermissionResult(context, launcher, busy, status, error, p0)
}
