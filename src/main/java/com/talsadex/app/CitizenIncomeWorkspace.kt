/*
 * Bundles a worker JSON object, a continuity object and four lists of JSON records.
 */
package com.talsadex.app

import org.json.JSONObject

data class CitizenIncomeWorkspace(
    val worker: JSONObject,
    val employment: List<JSONObject>,
    val payslipMonths: List<JSONObject>,
    val history: List<JSONObject>,
    val otherIncome: List<JSONObject>,
    val continuity: JSONObject
)
