/*
 * Orders map entries ascending by their Int value alone; keys are ignored, so equal values tie.
 */
package com.talsadex.app

import kotlin.comparisons.compareValues

class CitizenStateApiRankOfficialRelationshipComparator<T>() : Comparator<Map.Entry<T, Int>> {

    public override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int {
        return compareValues(a.value, b.value)
    }
}
