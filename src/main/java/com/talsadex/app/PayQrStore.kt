package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * State Credits QR wallet kept on the phone: started by MainActivity, synced after sign-in.
 * The signed receiving identity and the last balance (in cents) are remembered, so both stay
 * available offline; payments made offline are deducted at once and queued until Finance settles
 * them.
 */
object PayQrStore {
    private const val BASE = "https://finance.app.example/api/citizen/v1/"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private var preferences: SharedPreferences? = null
    private val main = Handler(Looper.getMainLooper())
    // Held through the calls to Finance, so one sync or refresh runs at a time without blocking the store's lock.
    private val sending = Any()
    var revision by mutableIntStateOf(0); private set
    var online by mutableStateOf(false); private set

    fun init(context: Context) {
        if (preferences == null) preferences = context.applicationContext.getSharedPreferences("talsadex_pay_qr", Context.MODE_PRIVATE)
    }

    fun cachedIdentity(): String = preferences?.getString("identity", "").orEmpty()

    fun lastRememberedBalance(): Long = preferences?.getLong("balance_cents", 0L) ?: 0L

    fun hasPending(paymentId: String): Boolean = pending().let { all -> (0 until all.length()).any { all.getJSONObject(it).optString("payment_id") == paymentId } }

    /** Deducts [amountCents] locally, queues the payment to [raw] and starts a sync; returns the payment id. */
    @Synchronized
    fun recordPayment(raw: String, amountCents: Long): String {
        val prefs = preferences ?: throw IllegalStateException("Wallet is not ready")
        val balance = lastRememberedBalance()
        if (amountCents > balance) throw IllegalStateException("Insufficient State Credits balance")
        val id = "PQR-" + UUID.randomUUID().toString()
        val queued = pending().apply {
            put(JSONObject().put("payment_id", id).put("qr", raw).put("amount_cents", amountCents).put("created_at", Instant.now().toString()))
        }
        prefs.edit().putString("pending", queued.toString()).putLong("balance_cents", balance - amountCents).apply()
        changed(online)
        syncAsync()
        return id
    }

    /** Reads the wallet from Finance: the signed identity and the settled balance, less what is still queued. */
    fun refresh() = synchronized(sending) {
        val wallet = call(Request.Builder().url("${BASE}?action=state_credits_wallet").build())
        synchronized(this) { remember(wallet) }
    }

    /** Sends the queued payments to Finance in the background; what stays unsettled stays queued. */
    fun syncAsync() {
        if (preferences == null) return
        Thread {
            val ok = runCatching {
                synchronized(sending) {
                    val queued = synchronized(this) { pending() }
                    if (queued.length() > 0) {
                        val body = JSONObject().put("payments", queued).toString().toRequestBody(jsonType)
                        val result = call(Request.Builder().url("${BASE}?action=state_credits_settle").post(body).build())
                        val settled = result.optJSONArray("settled") ?: JSONArray()
                        val ids = (0 until settled.length()).map { settled.optString(it) }.toSet()
                        synchronized(this) {
                            val left = JSONArray(pending().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }.filter { it.optString("payment_id") !in ids })
                            preferences?.edit()?.putString("pending", left.toString())?.apply()
                        }
                    }
                    refresh()
                }
            }.isSuccess
            changed(ok)
        }.start()
    }

    private fun pending(): JSONArray = runCatching { JSONArray(preferences?.getString("pending", "[]") ?: "[]") }.getOrElse { JSONArray() }

    private fun remember(wallet: JSONObject) {
        val queued = pending().let { all -> (0 until all.length()).sumOf { all.getJSONObject(it).optLong("amount_cents") } }
        val edit = preferences?.edit() ?: return
        wallet.optString("identity").takeIf { it.isNotBlank() }?.let { edit.putString("identity", it) }
        edit.putLong("balance_cents", wallet.optLong("balance_cents") - queued).apply()
    }

    private fun call(request: Request): JSONObject = CitizenHttp.client.newCall(request).execute().use { response ->
        val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Finance response", it) else JSONObject() }
        if (!response.isSuccessful) throw IOException(json.optString("error", "Finance is unreachable"))
        json
    }

    // Compose state is written on the main thread only.
    private fun changed(reachable: Boolean) = main.post { online = reachable; revision++ }
}
