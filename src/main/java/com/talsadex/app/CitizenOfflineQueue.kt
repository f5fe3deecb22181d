/*
 * Stores offline operations as one JSON array string in private SharedPreferences, and keeps a
 * JSON cache under keys prefixed "cache_". init must run first; until then prefs is null, so
 * writes do nothing and reads come back empty. enqueue, pending and remove share an object lock,
 * and each reads, changes and rewrites the whole array.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CitizenOfflineQueue {
    private const val PREF = "talsadex_offline_queue"
    private const val QUEUE_KEY = "queue"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call sets prefs; later calls are ignored, even with another context.
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    fun newCaseId(): String {
        // The id is "ST-", the eight-digit UTC date, then the first ten hex characters of a random
        // UUID in upper case.
        val datePart = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val randomPart = UUID.randomUUID().toString().replace("-", "").take(10).uppercase(Locale.US)
        return "ST-$datePart-$randomPart"
    }

    fun newOperationId(): String = "OFF-${UUID.randomUUID()}"

    @Synchronized
    fun enqueue(op: CitizenOfflineOperation) {
        val array = readArray()
        for (i in 0 until array.length()) {
            // Operations are unique by operation_id, so enqueueing the same id twice leaves the
            // queue unchanged.
            if (array.optJSONObject(i)?.optString("operation_id") == op.operationId) return
        }
        array.put(toJson(op))
        prefs?.edit()?.putString(QUEUE_KEY, array.toString())?.apply()
    }

    @Synchronized
    fun pending(owner: String? = null): List<CitizenOfflineOperation> {
        val array = readArray()
        val result = mutableListOf<CitizenOfflineOperation>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val item = array.optJSONObject(i) ?: continue
            // opt plus a String cast turns a missing or JSON-null worker_action or token into null
            // instead of text.
            val op = CitizenOfflineOperation(
                operationId = item.optString("operation_id"),
                owner = item.optString("owner"),
                targetAction = item.optString("target_action"),
                caseId = item.optString("case_id"),
                payload = item.optJSONObject("payload") ?: JSONObject(),
                createdAt = item.optLong("created_at"),
                workerAction = item.opt("worker_action") as? String,
                token = item.opt("token") as? String
            )
            // A null owner returns every operation.
            if (owner == null || op.owner == owner) result.add(op)
        }
        return result
    }

    @Synchronized
    fun remove(operationId: String) {
        val remaining = JSONArray()
        // Rebuilding from pending() also drops any entry that is not an object.
        for (op in pending()) {
            if (op.operationId != operationId) remaining.put(toJson(op))
        }
        prefs?.edit()?.putString(QUEUE_KEY, remaining.toString())?.apply()
    }

    fun count(owner: String? = null): Int = pending(owner).size

    fun cachePut(key: String, json: JSONObject) {
        prefs?.edit()?.putString("cache_$key", json.toString())?.apply()
    }

    fun cacheGet(key: String): JSONObject? {
        val raw = prefs?.getString("cache_$key", null) ?: return null
        // A stored value that does not parse gives null.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * If the stored queue is missing or does not parse, this returns an empty array, and the next
     * enqueue overwrites it.
     */
    private fun readArray(): JSONArray = runCatching { JSONArray(prefs?.getString(QUEUE_KEY, "[]") ?: "[]") }.getOrDefault(JSONArray())

    /**
     * With org.json, a null workerAction or token leaves that key out.
     */
    private fun toJson(op: CitizenOfflineOperation): JSONObject = JSONObject()
        .put("operation_id", op.operationId)
        .put("owner", op.owner)
        .put("target_action", op.targetAction)
        .put("case_id", op.caseId)
        .put("payload", op.payload)
        .put("created_at", op.createdAt)
        .put("worker_action", op.workerAction)
        .put("token", op.token)
}
