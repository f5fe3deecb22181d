package com.talsadex.app

/**
 * Equality and hashCode cover every field, lists included, so two entries sharing id and
 * instanceId differ once state, progress or steps change. Timing bounds prepareFrom through
 * hardMax may be null; leadMonths and phaseOrder may not. Status, review state and timeline are
 * the milestone's proof and its updates.
 */
data class JourneyMilestone(
    val id: String,
    val instanceId: String,
    val instanceLabel: String,
    val title: String,
    val category: String,
    val description: String,
    val ownerDomain: String,
    val defaultPath: Boolean,
    val selected: Boolean,
    val repeatable: Boolean,
    val durationMode: String,
    val sourceType: String,
    val state: String,
    val priority: String,
    val plannedPhase: String,
    val phaseOrder: Int,
    val startDate: String,
    val endDate: String,
    val progress: Int,
    val prepareFrom: Int?,
    val earliest: Int?,
    val idealFrom: Int?,
    val idealTo: Int?,
    val latest: Int?,
    val hardMax: Int?,
    val timingBasis: String,
    val hardLimitType: String,
    val leadMonths: Int,
    val prerequisite: String,
    val tier: String,
    val completionStandard: String,
    val evidenceHint: String,
    val foundations: List<JourneyFoundationRef>,
    val window: JourneyWindow,
    val feasibility: JourneyFeasibility,
    val steps: List<JourneyStep>,
    val choices: List<JourneyChoiceGroup>,
    val status: JourneyMilestoneStatus = JourneyMilestoneStatus.NOT_STARTED,
    val reviewState: JourneyMilestoneReviewState = JourneyMilestoneReviewState.NONE,
    val timeline: List<JourneyUpdate> = emptyList(),
)
