/*
 * Applies the user's choice of an offense to a report form's shared Compose state: the offense
 * becomes the selection, its title replaces the violation query, and every dependent field is
 * reset.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal class SelectOffenseAction(
    private val offense: PoliceOffense,
    private val selectedPolice: MutableState<PoliceOffense?>,
    private val violation: MutableState<ReportViolation?>,
    private val violations: MutableState<List<ReportViolation>>,
    private val violationQuery: MutableState<String>,
    private val incidentLocation: MutableState<String>,
    private val error: MutableState<String?>,
    private val receipt: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
                    selectedPolice.value = offense
                    // The violation choice and its list are both emptied, so no violation from an
                    // earlier offense stays selected.
                    violation.value = null
                    violations.value = emptyList()
                    violationQuery.value = offense.title
                    incidentLocation.value = ""
                    error.value = null
                    receipt.value = null
    }
}
