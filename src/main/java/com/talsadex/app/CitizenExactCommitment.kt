/*
 * Holds a monthly money amount, zero PHP by default, plus lists of windows and tasks that start
 * empty.
 */
package com.talsadex.app

data class CitizenExactCommitment(
    val moneyMonthly: Double = 0.0,
    val currency: String = "PHP",
    val timeWindows: List<String> = emptyList(),
    val residenceWindows: List<String> = emptyList(),
    val householdTasks: List<String> = emptyList(),
    val careWindows: List<String> = emptyList()
)
