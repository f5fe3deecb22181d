package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CitizenStateApi {
    private const val BASE = "https://state.citizen-portal.example/api/v1/"
    internal val client: OkHttpClient = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun request(
        action: String,
        method: String = "GET",
        username: String? = null,
        body: JSONObject? = null,
        operation: CitizenOfflineOperation? = null,
        operationMode: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // A replayed operation overrides both the action and the body passed in.
        val targetAction = operation?.targetAction ?: action
        val payload = operation?.payload ?: body
        val session = username?.let(CitizenAccountSession::activeOrNull)
            ?: session(missingToken = operation != null)
        // A queued operation names its own worker action. Otherwise a POST goes to profile_save
        // for "profile" and to intake_save for anything else, while a GET sends the action
        // unchanged.
        val workerAction = operation?.workerAction ?: if (method == "POST") {
            if (targetAction == "profile") "profile_save" else "intake_save"
        } else {
            targetAction
        }
        // A GET carries the action in the query string. A POST carries it only in the JSON body.
        val urlBuilder = if (method == "GET") {
            BASE.toHttpUrl().newBuilder().addQueryParameter("action", workerAction)
        } else {
            BASE.toHttpUrl().newBuilder()
        }
        session.projectId?.let { urlBuilder.addQueryParameter("projectId", it) }
        val requestBuilder = Request.Builder().url(urlBuilder.build())
        if (method == "POST") {
            val workerBody = JSONObject()
            workerBody.put("action", workerAction)
            workerBody.put("token", session?.token ?: "")
            session?.projectId?.let { workerBody.put("projectId", it) }
            workerBody.put("payload", JSONObject().apply {
                put("action", targetAction)
                // function_v1 and bpu_v1 actions keep the payload nested under "payload", with the
                // queued operation's id, mode and write token. Every other action has its payload
                // keys flattened beside "action".
                if (targetAction.startsWith("function_v1") || targetAction.startsWith("bpu_v1")) {
                    operation?.token?.let { put("sourceWriteToken", it) }
                    put("payload", payload ?: JSONObject())
                    if (operation != null) {
                        put("operationId", operation.operationId)
                        put("operationMode", operationMode ?: "MANUAL_OFFLINE")
                    }
                } else if (payload != null) {
                    val keys = payload.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Payload keys are copied after "action", so a payload that has its own
                        // "action" key replaces targetAction.
                        put(key, payload.get(key))
                    }
                }
            })
            requestBuilder.post(workerBody.toString().toRequestBody(jsonType))
        }
        client.newCall(requestBuilder.build()).execute().use { r ->
            val text = JSONObject(r.body.string())
            // A body without "ok" also fails here, because optBoolean returns false for a missing
            // key. So success needs both a 2xx status and "ok": true. A body that is not JSON
            // throws JSONException from the line above.
            if (!r.isSuccessful || text.optBoolean("ok") == false) throw CitizenApiException(text.optString("error", r.message))
            text
        }
    }

    /**
     * Replay stops at the first failure, so that operation and everything after it stay queued in
     * their original order. An operation is removed only after its request succeeds.
     */
    private suspend fun syncOfflineQueue(username: String) {
        for (operation in CitizenOfflineQueue.pending(username)) {
            try {
                request(
                    action = operation.targetAction,
                    method = "POST",
                    username = username,
                    body = operation.payload,
                    operation = operation,
                    operationMode = "MANUAL_OFFLINE"
                )
                CitizenOfflineQueue.remove(operation.operationId)
            } catch (_: IOException) {
                return
            } catch (_: CitizenApiException) {
                return
            }
        }
    }

    suspend fun bootstrap(): CitizenCatalog {
        val username = CitizenAccountSession.currentUsername()
        // Sync errors are swallowed so a failed replay never blocks loading the catalog.
        if (username.isNotBlank()) runCatching { syncOfflineQueue(username) }
        // Falls back to the last cached bootstrap when the network is unavailable.
        val r = try {
            // The cache is refreshed only on success. Only IOException falls back to it, and
            // server errors propagate.
            request("citizen_bootstrap").also { CitizenOfflineQueue.cachePut("citizen_bootstrap", it) }
        } catch (error: IOException) {
            CitizenOfflineQueue.cacheGet("citizen_bootstrap") ?: throw error
        }
        // Services and their service_id, name and domain are required, and a missing one throws.
        // Functions and functionAreas default to empty lists.
        val services = buildList {
            val a = r.getJSONArray("services")
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                add(CitizenStateService(o.getString("service_id"), o.getString("name"), o.getString("domain"), o.optString("app_surface"), o.optString("case_type"), o.optString("payment_rule"), o.optString("service_standard")))
            }
        }
        val functions = buildList {
            val a = r.optJSONArray("functions") ?: return@buildList
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val subfunctions = buildList {
                    val s = o.optJSONArray("subfunctions") ?: return@buildList
                    for (j in 0 until s.length()) {
                        val sub = s.getJSONObject(j)
                        add(CitizenFunctionSubfunction(sub.optString("subfunction_id"), sub.optString("name"), sub.optString("description"), sub.optString("citizen_action")))
                    }
                }
                add(CitizenGovernmentFunction(o.optString("function_id"), o.optString("agency_id"), o.optString("agency_name"), o.optString("name"), o.optString("description"), o.optString("citizen_surface"), o.optString("citizen_label"), o.optString("domain_object"), o.optString("trigger_summary"), o.optString("input_summary"), o.optString("output_summary"), o.optString("human_checkpoint"), o.optString("review_route"), o.optString("public_visibility"), o.optString("authority_source"), o.optString("authority_status"), subfunctions))
            }
        }
        val functionAreas = buildList {
            val a = r.optJSONArray("functionAreas") ?: return@buildList
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val agencies = buildList {
                    val list = o.optJSONArray("agencies") ?: return@buildList
                    for (j in 0 until list.length()) add(list.optString(j))
                }
                add(CitizenFunctionArea(o.optString("surface"), o.optString("label"), o.optInt("functionCount"), agencies))
            }
        }
        val rel = r.getJSONObject("release")
        val configs = buildMap {
            val c = r.optJSONObject("config") ?: JSONObject()
            val it = c.keys()
            // Every config value must itself be a JSON object, or getJSONObject throws.
            while (it.hasNext()) { val k = it.next(); put(k, c.getJSONObject(k)) }
        }
        return CitizenCatalog(rel.getString("version"), rel.getString("releaseId"), services, functions, functionAreas, configs)
    }
}
