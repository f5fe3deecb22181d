/*
 * Bundles one citizen's clinical records into a list per kind of record; requests is the only list
 * that may be omitted and then defaults to empty.
 */
package com.talsadex.app

data class CitizenClinicalHealthData(
    val appointments: List<CitizenHealthAppointment>,
    val encounters: List<CitizenHealthEncounter>,
    val diagnostics: List<CitizenHealthDiagnostic>,
    val prescriptions: List<CitizenHealthPrescription>,
    val referrals: List<CitizenHealthReferral>,
    val facilities: List<CitizenHealthFacility>,
    val requests: List<CitizenHealthRequest> = emptyList()
)
