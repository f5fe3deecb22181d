/*
 * Bundles a citizen's police notices, tickets, actions, custody records and complaints, together
 * with a notificationFirst flag.
 */
package com.talsadex.app

data class CitizenJusticeData(
    val notices: List<CitizenPoliceNotice>,
    val tickets: List<CitizenPoliceTicket>,
    val actions: List<CitizenPoliceAction>,
    val custody: List<CitizenPoliceCustody>,
    val complaints: List<CitizenPoliceComplaint>,
    val notificationFirst: Boolean
)
