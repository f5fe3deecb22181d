/*
 * Reads the current filing fee preview with a GET and maps it onto ReportFeePreview, raising an
 * IllegalStateException with the server's message on a non-success status.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ViolationReportApi.loadFeePreview(): ReportFeePreview = withContext(Dispatchers.IO) {
  val request = Request.Builder().url("https://state.reportsvc.example/api/v1/?action=report_activity_fee_preview").build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    val json = if (text.isBlank()) "{}" else text
    val body = JSONObject(json)
    if (!response.isSuccessful) {
      error(body.optString("error", "Could not load filing fee"))
    }
    
    // Missing fields fall back to amount 0.0, paymentRequired true and feeActive false, and a
    // blank currency becomes null. An empty object therefore yields a fee of 0.0 that still
    // requires payment.
    val feeAmount = body.optDouble("amount", 0.0)
    val feeCur = body.optString("currency").takeIf { it.isNotBlank() }
    val payReq = body.optBoolean("paymentRequired", true)
    val active = body.optBoolean("feeActive", false)
    
    ReportFeePreview(
        amount = feeAmount,
        currency = feeCur,
        paymentRequired = payReq,
        feeActive = active,
    )
  }
}
