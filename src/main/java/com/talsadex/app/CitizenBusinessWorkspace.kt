/*
 * Groups one subject's business records into read-only typed lists; only the feedback-eligible
 * transactions stay as raw org.json JSONObject values, so callers read their fields by key.
 */
package com.talsadex.app

import org.json.JSONObject

data class CitizenBusinessWorkspace(
    val subjectId: String,
    val subjectName: String,
    val businesses: List<CitizenBusiness>,
    val applications: List<CitizenBusinessApplication>,
    val permits: List<CitizenBusinessPermit>,
    val transactions: List<CitizenBusinessTransaction>,
    val authorizations: List<CitizenBusinessAuthorization>,
    val plans: List<CitizenBusinessPlan>,
    val policies: List<CitizenBusinessPolicy>,
    val eligibleFeedbackTransactions: List<JSONObject>,
)
