/*
 * Groups three integer reputation inputs with an evidence delta that defaults to zero.
 */
package com.talsadex.app

data class ReputationInputs(
    val foundation: Int,
    val lifePlan: Int,
    val declaration: Int,
    val foundationEvidenceDelta: Int = 0
)
