/*
 * Immutable health policy record; dates, status and verification stay unparsed strings, and
 * autoEnrolled is the only Boolean.
 */
package com.talsadex.app

data class CitizenHealthPolicy(
    val id: String,
    val planName: String,
    val insurerName: String,
    val insurerType: String,
    val number: String,
    val start: String,
    val end: String,
    val status: String,
    val verification: String,
    val autoEnrolled: Boolean,
)
