/*
 * Holds one business search hit: identifiers, status, a reputation grade with a nullable score,
 * and counts of active locations and permits.
 */
package com.talsadex.app

data class BusinessSearchResult(
    val businessId:String,
    val name:String,
    val legalName:String,
    val industry:String,
    val address:String,
    val operatingStatus:String,
    val registrationNo:String,
    val reputationGrade:String,
    val reputationScore:Double?,
    val activeLocations:Int,
    val activePermits:Int
)
