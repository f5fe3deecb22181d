/*
 * Orders journey milestones by phaseOrder alone, ascending; equal orders compare as zero.
 */
package com.talsadex.app

import kotlin.comparisons.compareValues

internal class MilestonePhaseOrderComparator : Comparator<JourneyMilestone> {
    override fun compare(a: JourneyMilestone, b: JourneyMilestone): Int = compareValues(a.phaseOrder, b.phaseOrder)
}
