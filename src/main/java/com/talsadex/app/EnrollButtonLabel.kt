package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Enroll button label that changes when the palms are already enrolled. */
private class EnrollButtonLabel(private val status: MutableState<PalmState?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null status counts as not enrolled and shows "Enroll palms".
        Text(if (status.value?.enrolled == true) "Re-enroll palms" else "Enroll palms")
    }
}
