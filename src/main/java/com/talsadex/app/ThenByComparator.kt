/*
 * Compares with the given comparator and breaks ties by milestone title. Both arguments must be
 * JourneyMilestone instances, or the cast fails.
 */
package com.talsadex.app

import kotlin.comparisons.compareValues

internal class ThenByComparator<T : Any?>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val result = thenBy.compare(o1, o2)
        return if (result != 0) {
            result
        } else {
            compareValues((o1 as JourneyMilestone).title, (o2 as JourneyMilestone).title)
        }
    }
}
