package com.talsadex.app

/**
 * Where a selected milestone stands with its proof: in progress, done and waiting for evidence,
 * evidence sent, or verified complete. A milestone not in the journey is NOT_STARTED.
 */
enum class JourneyMilestoneStatus { NOT_STARTED, LOCKED, IN_PROGRESS, PENDING_PROOF, PROOF_SUBMITTED, COMPLETED }

/** The verifier's decision on submitted milestone evidence; NONE until one is made. */
enum class JourneyMilestoneReviewState { NONE, TEMPORARY_APPROVED, REVISION_REQUESTED }
