/*
 * Requests a fee quote by POSTing an empty JSON object and builds a ReportFeeIntent from the
 * reply, together with the accounts the server lists. A non-success status throws with the
 * server's error text.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ViolationReportApi.loadFeeQuote(): ReportFeeIntent = withContext(Dispatchers.IO) {
  val request = Request.Builder()
      .url("https://state.reportsvc.example/api/v1/?action=report_activity_fee_quote")
      .post("{}".toRequestBody(jsonType))
      .build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    val json = if (text.isBlank()) "{}" else text
    val body = JSONObject(json)
    if (!response.isSuccessful) {
      error(body.optString("error", "Filing fee unavailable"))
    }
    
    val arr = body.optJSONArray("accounts") ?: JSONArray()
    // intentId, amount and currency are required, so getString and getDouble throw JSONException
    // when any is absent. A missing accounts array just gives an empty list.
    val intent = body.getString("intentId")
    val acc = body.getDouble("amount")
    val cur = body.getString("currency")
    
    val list = mutableListOf<ReportFinanceAccount>()
    for (index in 0 until arr.length()) {
      val obj = arr.getJSONObject(index)
      // Each account needs account_id. A missing available_balance becomes NaN, and a missing kind
      // or currency becomes an empty string.
      val item = ReportFinanceAccount(
          id = obj.getString("account_id"),
          kind = obj.optString("account_kind"),
          balance = obj.optDouble("available_balance"),
          currency = obj.optString("currency"),
      )
      list.add(item)
    }
    
    ReportFeeIntent(
        id = intent,
        amount = acc,
        currency = cur,
        accounts = list,
    )
  }
}
