/*
 * Pays a filing fee by POSTing the intent id and source account id as JSON, then returns the raw
 * response object without parsing it further.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ViolationReportApi.sendFeePayment(intentId: String, accountId: String): JSONObject = withContext(Dispatchers.IO) {
  val body = JSONObject()
      .put("intent_id", intentId)
      .put("from_account_id", accountId)
  
  val request = Request.Builder()
      .url("https://state.reportsvc.example/api/v1/?action=report_activity_fee_pay")
      .post(body.toString().toRequestBody(jsonType))
      .build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    val json = if (text.isBlank()) "{}" else text
    val result = JSONObject(json)
    // A non-success status throws with the server's error text, while a blank successful reply
    // returns an empty JSONObject.
    if (!response.isSuccessful) {
      error(result.optString("error", "Payment could not be completed"))
    }
    result
  }
}
