/*
 * Turns three raw reputation scores into a weighted total from 0 to 1000, then maps that total to
 * a letter grade and a standing label. calculate clamps each raw score and weights Foundation,
 * Life Plan and Declaration at 70, 20 and 10. It sums their contributions and passes the total to
 * gradeFor and standingFor.
 */
package com.talsadex.app

object ReputationEngine {
    fun calculate(input: ReputationInputs): ReputationResult {
        val values = listOf(
            Triple("Foundation", input.foundation, 70),
            Triple("Life Plan", input.lifePlan, 20),
            Triple("Declaration", input.declaration, 10)
        )
        // The Foundation note mentions the delta only when it is nonzero. A delta of 15 shows
        // "+15", while a negative value keeps its own minus sign.
        val notes = mapOf(
            "Foundation" to (if (input.foundationEvidenceDelta == 0) "Your 16 Life Responsibilities and verified responsibility outcomes" else "Your 16 Life Responsibilities · verified adjustments ${if (input.foundationEvidenceDelta > 0) "+" else ""}${input.foundationEvidenceDelta}"),
            "Life Plan" to "Progress against your current quarterly Life Plan",
            "Declaration" to "Your current quarter declaration"
        )

        val components = values.map { (name, rawScore, weight) ->
            val safeScore = rawScore.coerceIn(0, 1000)
            // Each weight point is worth 10 points of the 1000-point total
            val maxContribution = weight * 10
            ReputationComponent(
                name = name,
                rawScore = safeScore,
                weight = weight,
                contribution = (safeScore / 1000.0) * maxContribution,
                maxContribution = maxContribution,
                note = notes[name].orEmpty()
            )
        }

        val total = components.sumOf { it.contribution }.coerceIn(0.0, 1000.0)
        // The boolean is true from 400 upward, the same point where the grade leaves F and the
        // standing leaves Failing.
        return ReputationResult(
            total,
            gradeFor(total),
            total >= 400.0,
            standingFor(total),
            components
        )
    }

    fun gradeFor(score: Double): String = when {
        score >= 970 -> "A+"
        score >= 930 -> "A"
        score >= 900 -> "A-"
        score >= 850 -> "B+"
        score >= 800 -> "B"
        score >= 750 -> "B-"
        score >= 700 -> "C+"
        score >= 650 -> "C"
        score >= 600 -> "C-"
        score >= 550 -> "D+"
        score >= 500 -> "D"
        score >= 400 -> "D-"
        else -> "F"
    }

    fun standingFor(score: Double): String = when {
        score >= 900 -> "Excellent"
        score >= 750 -> "Very good"
        score >= 600 -> "Good"
        score >= 400 -> "Passing"
        else -> "Failing"
    }
}
