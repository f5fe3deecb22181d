/*
 * Holds one agreement between two persons as plain strings for status, term dates and
 * contributions. Type, title and policy take defaults when omitted.
 */
package com.talsadex.app

data class CitizenOfficialAgreement(
    val id: String,
    val status: String,
    val termStart: String,
    val termEnd: String,
    val reviewDue: String,
    val personAContribution: String,
    val personBContribution: String,
    val equityNote: String,
    val type: String = "",
    val title: String = "",
    val intimacyPolicy: CitizenIntimacyPolicy = CitizenIntimacyPolicy(),
)
