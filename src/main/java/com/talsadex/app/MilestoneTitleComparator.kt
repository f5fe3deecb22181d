/*
 * Orders values with the wrapped comparator first, and breaks only its ties by comparing the
 * titles of both values cast to JourneyMilestone.
 */
package com.talsadex.app

class MilestoneTitleComparator<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = thisThenBy.compare(a, b)
        return if (res != 0) res else compareValues((a as JourneyMilestone).title, (b as JourneyMilestone).title)
    }
}
