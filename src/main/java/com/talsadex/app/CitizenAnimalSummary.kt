/*
 * Six integer counts summarizing animals, groups, open welfare, upcoming care, humane death and
 * pending eligibility.
 */
package com.talsadex.app

data class CitizenAnimalSummary(val animals: Int, val groups: Int, val openWelfare: Int, val upcomingCare: Int, val humaneDeath: Int, val eligibilityPending: Int)
