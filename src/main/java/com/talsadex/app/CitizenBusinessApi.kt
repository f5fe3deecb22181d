package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Receipts of TALSADEX Business transactions: verifying one with its one-time receipt code, rating
 * a verified one, and the public profile those land on. Same host as CitizenPauiService.
 */
object CitizenBusinessApi {
    suspend fun profile(businessId: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenPauiService.request("profile", "&business_id=" + URLEncoder.encode(businessId, "UTF-8"))
    }

    suspend fun verifyTransaction(username: String, transactionId: String, receiptCode: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenPauiService.request("transaction_verify", body = JSONObject().put("username", username).put("transaction_id", transactionId).put("receipt_code", receiptCode))
    }

    suspend fun submitFeedback(username: String, transactionId: String, rating: Int, feedback: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenPauiService.request("transaction_feedback", body = JSONObject().put("username", username).put("transaction_id", transactionId).put("rating", rating).put("feedback", feedback))
    }
}
