/*
 * Wraps a single JSON web endpoint for a citizen app in suspend calls, and turns each reply into
 * the app's Kotlin data classes. Every public call goes through the private request helper. It
 * picks a session token, builds either a GET URL or a POST envelope, runs the OkHttp call on the
 * IO dispatcher, and throws CitizenApiException when the HTTP status fails or the reply lacks a
 * true "ok". Case creation queues itself in CitizenOfflineQueue when the network fails, and
 * bootstrap and createCase replay that queue first. The official-relationship calls share one
 * action and are told apart by an "operation" field. Four more data classes close the file.
 */
package com.talsadex.app

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its only members are the constant base address, the shared HTTP client and the JSON media type.
 * Everything that changes between calls, such as the signed-in token, the offline queue and the
 * bootstrap cache, is read from CitizenAccountSession and CitizenOfflineQueue.
 */
object CitizenStateApi {
    /**
     * GET calls append "?action=<worker action>" to this base, and POST calls go to the base
     * itself with the action inside the JSON body.
     */
    private const val BASE = "https://state.citizen-portal.example/api/v1/"
    /**
     * Every call made here goes through this one client, so timeouts, interceptors and connection
     * pooling are whatever CitizenHttp.client is set up with.
     */
    internal val client: OkHttpClient = CitizenHttp.client
    /**
     * The media type given to every POST body that request builds. GET calls send no body.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The signed-in account's token. A replayed operation whose owner is not signed in, and an
     * anonymous dispute filing, go out without one (missingToken).
     */
    private fun session(missingToken: Boolean): CitizenStateSession =
        CitizenStateSession(if (missingToken) "" else CitizenAccountSession.bearer())

    /**
     * Central transport for every call in this object. It resolves the target action and payload,
     * picks the session, maps the target to a worker action, builds the URL and headers, wraps
     * POST data in the worker envelope, then executes the call synchronously on Dispatchers.IO. It
     * returns the whole reply object. It throws CitizenApiException on a failed status or a falsy
     * "ok", and IOException from OkHttp when the network fails.
     */
    private suspend fun request(
        action: String,
        method: String = "GET",
        username: String? = null,
        body: JSONObject? = null,
        operation: CitizenOfflineOperation? = null,
        operationMode: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // A queued operation overrides the caller's action and body. A replay therefore sends
        // exactly what was stored, even if the caller passes other values.
        val targetAction = operation?.targetAction ?: action
        val payload = operation?.payload ?: body
        // A named user is resolved through activeOrNull first. Only when no username is given, or
        // that lookup yields null, does the code fall back to session(). That fallback sends no
        // token for any queued operation and for anonymous_dispute_create. Example: createCase
        // passes both a username and an operation, so if activeOrNull returns null the case goes
        // out with an empty token.
        val session = username?.let(CitizenAccountSession::activeOrNull)
            ?: session(missingToken = operation != null || targetAction == "anonymous_dispute_create")
        // Chooses the action the worker dispatches on. A stored operation keeps its own
        // workerAction. Otherwise a POST to "profile" becomes "profile_save" and any other POST
        // becomes "intake_save", with the real target moved into payload.action. A GET uses the
        // target unchanged. Example: a POST to citizen_public_event reaches the worker as
        // intake_save.
        val workerAction = operation?.workerAction ?: if (method == "POST") {
            if (targetAction == "profile") "profile_save" else "intake_save"
        } else {
            targetAction
        }
        // The action is glued into the query string as text before parsing. An action such as
        // "citizen_case_detail&case_id=X" therefore adds extra query parameters, which caseDetail
        // and publicPortal depend on. Any escaping has to be done by the caller.
        val urlBuilder = if (method == "GET") {
            "${BASE}?action=$workerAction".toHttpUrl().newBuilder()
        } else {
            BASE.toHttpUrl().newBuilder()
        }
        // The projectId from the session, when there is one, goes both into the URL here and into
        // the POST envelope further down.
        session.projectId?.let { urlBuilder.addQueryParameter("projectId", it) }
        // Only the URL and the optional offline headers are set before the POST branch. A GET
        // request carries no body.
        val requestBuilder = Request.Builder().url(urlBuilder.build())
        // A queued operation (sent at once, or replayed from the offline queue) names itself in the
        // X-TALSADEX-OFFLINE-* headers, as performRequest sends them.
        operation?.let { requestBuilder.header("X-TALSADEX-OFFLINE-OPERATION", it.operationId).header("X-TALSADEX-OFFLINE-OWNER", it.owner).header("X-TALSADEX-OPERATION-MODE", operationMode ?: "MANUAL_OFFLINE") }
        // POST data is wrapped as {action: workerAction, token, projectId?, payload: {action:
        // targetAction, ...}}. The outer action drives the worker's dispatch, and the inner action
        // names the real target.
        if (method == "POST") {
            val workerBody = JSONObject()
            workerBody.put("action", workerAction)
            // The token travels in the JSON body and not in a header. The anonymous path and a
            // missing session both send an empty string.
            workerBody.put("token", session?.token ?: "")
            session?.projectId?.let { workerBody.put("projectId", it) }
            // Builds the inner payload. Whatever the branch, its "action" key always starts out as
            // the target action.
            workerBody.put("payload", JSONObject().apply {
                put("action", targetAction)
                // For function_v1 and bpu_v1 targets the caller's data stays nested under
                // "payload". Beside it go the operation's sourceWriteToken and, for queued
                // operations, the operationId and mode, with the mode defaulting to
                // MANUAL_OFFLINE.
                if (targetAction.startsWith("function_v1") || targetAction.startsWith("bpu_v1")) {
                    operation?.token?.let { put("sourceWriteToken", it) }
                    put("payload", payload ?: JSONObject())
                    if (operation != null) {
                        put("operationId", operation.operationId)
                        put("operationMode", operationMode ?: "MANUAL_OFFLINE")
                    }
                } else if (payload != null) {
                    // For all other targets the caller's keys are copied flat next to "action". A
                    // payload key named "action" would replace the target put there above.
                    // Example: savePublicEvent's body becomes payload {action:
                    // "citizen_public_event", event_type: ..., title: ..., ...}.
                    val keys = payload.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, payload.get(key))
                    }
                }
            })
            // The envelope is serialised once and sent as UTF-8 JSON. Nothing is retried here, so
            // a failed call must be retried by the caller or through the offline queue.
            requestBuilder.post(workerBody.toString().toRequestBody(jsonType))
        }
        // execute() blocks, which is why the whole helper runs inside withContext(Dispatchers.IO).
        // The use block closes the response whether parsing succeeds or throws.
        client.newCall(requestBuilder.build()).execute().use { r ->
            val text = JSONObject(r.body?.string().orEmpty())
            // optBoolean("ok") is false both for an explicit false and for a missing key, so any
            // reply without a true "ok" throws, even with a 200 status. The message comes from the
            // reply's "error" field, or from the HTTP reason phrase when there is none. The body
            // is parsed before this check, so a body that is not a JSON object ends in a
            // JSONException whatever the status.
            if (!r.isSuccessful || text.optBoolean("ok") == false) throw CitizenApiException(text.optString("error", r.message), r.code)
            text
        }
    }

    /**
     * Replays the user's queued operations one at a time, in the order pending() returns them,
     * each as a POST in MANUAL_OFFLINE mode. Only an accepted operation leaves the queue. Because
     * of this order, a later operation never overtakes an earlier one that failed.
     */
    private suspend fun syncOfflineQueue(username: String) {
        // The owner is matched by username, so the queue items of other accounts stay untouched
        // during this sync.
        for (operation in CitizenOfflineQueue.pending(username)) {
            // request() takes the target and payload from the operation itself. The action and
            // body arguments only mirror them.
            try {
                request(
                    action = operation.targetAction,
                    method = "POST",
                    username = username,
                    body = operation.payload,
                    operation = operation,
                    operationMode = "MANUAL_OFFLINE"
                )
                // An operation is removed only after the server has accepted it. If the app stops
                // between the send and this line, the same operationId is sent again on the next
                // sync.
                CitizenOfflineQueue.remove(operation.operationId)
            } catch (_: IOException) {
                // A network failure ends the whole sync and keeps the current and all later
                // operations queued for the next attempt.
                return
            } catch (_: CitizenApiException) {
                return
            }
        }
    }

    /**
     * Loads the catalog the app starts from. It first tries to flush the offline queue for the
     * current user, then fetches citizen_bootstrap and parses services, functions, function areas,
     * the release and per-key config objects.
     */
    suspend fun bootstrap(): CitizenCatalog {
        val username = CitizenAccountSession.currentUsername()
        // Replay failures are swallowed by runCatching, so a broken queue never blocks startup. A
        // blank username skips the sync entirely.
        if (username.isNotBlank()) runCatching { syncOfflineQueue(username) }
        // Falls back to the last cached bootstrap when the network is unavailable.
        val r = try {
            // Each successful reply is cached whole under the action name, so a later offline
            // start parses the same JSON shape.
            request("citizen_bootstrap").also { CitizenOfflineQueue.cachePut("citizen_bootstrap", it) }
        } catch (error: IOException) {
            // Only IOException falls back to the cache. A server-side CitizenApiException still
            // propagates, and with no cached copy the original network error is rethrown.
            CitizenOfflineQueue.cacheGet("citizen_bootstrap") ?: throw error
        }
        // services is required and its id, name and domain use getString. A missing array or field
        // throws JSONException instead of producing a partial catalog.
        val services = buildList {
            val a = r.getJSONArray("services")
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // The four optional service fields read as "" when absent.
                add(CitizenStateService(o.getString("service_id"), o.getString("name"), o.getString("domain"), o.optString("app_surface"), o.optString("case_type"), o.optString("payment_rule"), o.optString("service_standard")))
            }
        }
        // functions, functionAreas and config are optional. A missing array yields an empty list
        // through the early return@buildList.
        val functions = buildList {
            // return@buildList exits only the builder lambda, so the rest of bootstrap carries on
            // with an empty functions list.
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
        // Each area's agencies array is read as plain strings, and functionCount defaults to 0
        // through optInt.
        val functionAreas = buildList {
            val a = r.optJSONArray("functionAreas") ?: return@buildList
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val agencies = buildList {
                    val list = o.optJSONArray("agencies") ?: return@buildList
                    for (j in 0 until list.length()) add(list.optString(j))
                }
                // An area with no agencies array gets an empty list, not null.
                add(CitizenFunctionArea(o.optString("surface"), o.optString("label"), o.optInt("functionCount"), agencies))
            }
        }
        // The release object and its version and releaseId are required, so a reply without them
        // fails the whole bootstrap with JSONException.
        val rel = r.getJSONObject("release")
        // Each config entry must itself be a JSON object, because getJSONObject throws on a scalar
        // value. Keys keep whatever order the JSONObject iterator gives.
        val configs = buildMap {
            val c = r.optJSONObject("config") ?: JSONObject()
            val it = c.keys()
            // Iterates the config's own keys, so the map holds exactly the keys the server sent
            // and no fixed set.
            while (it.hasNext()) { val k = it.next(); put(k, c.getJSONObject(k)) }
        }
        // Builds the catalog in one step, so a failure anywhere above leaves the caller with no
        // catalog at all.
        return CitizenCatalog(rel.getString("version"), rel.getString("releaseId"), services, functions, functionAreas, configs)
    }

    // Loads the state directory, creates citizen cases with an offline fallback,
    // checks pending offline cases and loads public events.
    suspend fun stateDirectory(): List<CitizenStateDirectoryEntry> {
        // A plain GET with no username, so request falls back to the signed-in bearer token.
        val data = request(action = "state_directory")
        // A reply without a states array gives an empty directory instead of an error.
        val states = data.optJSONArray("states") ?: return emptyList()
        // Maps each entry by index, so the directory keeps the server's order.
        return (0 until states.length()).map { index ->
            val x = states.getJSONObject(index)
            // Text fields guarded with takeIf { it != "null" } turn the literal text "null" into
            // "". The two numeric fields become null when isNull is true, that is, when the key is
            // missing or JSON null. The capacity, replication and independence fields fall back to
            // UNVERIFIED or NOT_ACTIVE when absent.
            CitizenStateDirectoryEntry(
                stateId = x.optString("stateId"),
                predecessorCountry = x.optString("predecessorCountry"),
                officialStateName = x.optString("officialStateName"),
                formalStateName = x.optString("formalStateName"),
                primaryAnimal = x.optString("primaryAnimal"),
                taxonomicGroup = x.optString("taxonomicGroup"),
                region = x.optString("region"),
                recognitionSet = x.optString("recognitionSet"),
                confidence = x.optString("confidence"),
                governmentName = x.optString("governmentName").takeIf { it != "null" }.orEmpty(),
                governmentStatus = x.optString("governmentStatus"),
                stateHealth = if (x.isNull("stateHealth")) null else x.optInt("stateHealth"),
                stateHealthBand = x.optString("stateHealthBand").takeIf { it != "null" }.orEmpty(),
                stateHealthUpdatedAt = x.optString("stateHealthUpdatedAt").takeIf { it != "null" }.orEmpty(),
                currentScenario = x.optString("currentScenario").takeIf { it != "null" }.orEmpty(),
                transitionMandateStatus = x.optString("transitionMandateStatus"),
                publicMandateStatus = x.optString("publicMandateStatus"),
                financialStatus = x.optString("financialStatus"),
                ciLevel = if (x.isNull("ciLevel")) null else x.optInt("ciLevel"),
                ciLabel = x.optString("ciLabel").takeIf { it != "null" }.orEmpty(),
                currentPresence = x.optString("currentPresence").takeIf { it != "null" }.orEmpty(),
                nextStage = x.optString("nextStage").takeIf { it != "null" }.orEmpty(),
                readinessStatus = x.optString("readinessStatus"),
                statusDataState = x.optString("statusDataState"),
                statusSource = x.optString("statusSource").takeIf { it != "null" }.orEmpty(),
                nameRegistryVersion = x.optString("nameRegistryVersion"),
                updatedAt = x.optString("updatedAt"),
                capacityPassivityStatus = x.optString("capacityPassivityStatus", "UNVERIFIED"),
                capacitySufferingStatus = x.optString("capacitySufferingStatus", "UNVERIFIED"),
                capacityGrowthStatus = x.optString("capacityGrowthStatus", "UNVERIFIED"),
                capacityTriggerStatus = x.optString("capacityTriggerStatus", "UNVERIFIED"),
                capacityInterventionState = x.optString("capacityInterventionState", "NOT_ACTIVE"),
                capacityCaseId = x.optString("capacityCaseId"),
                replicationState = x.optString("replicationState", "NOT_ACTIVE"),
                replicationInstanceId = x.optString("replicationInstanceId"),
                independenceState = x.optString("independenceState", "NOT_ACTIVE")
            )
        }
    }

    /**
     * Creates a case for serviceId. The ids are minted locally, the call is sent at once in
     * AUTOMATED mode, and only a network failure turns it into a queued operation. The returned id
     * is either the server's case_id or the local id of the queued case.
     */
    suspend fun createCase(username: String, serviceId: String): String {
        // Flushes earlier queued work first, so a new case is not created on the server ahead of
        // ones queued before it. Sync failures are ignored.
        runCatching { syncOfflineQueue(username) }
        // The case id is minted on the device, so the same id names the case in the queued payload
        // and in the value this method returns while offline.
        val caseId = CitizenOfflineQueue.newCaseId()
        // The operation is built before the first attempt. A retry after a failure then keeps the
        // same operationId and caseId.
        val queuedOperation = CitizenOfflineOperation(
            operationId = CitizenOfflineQueue.newOperationId(),
            owner = username,
            targetAction = "citizen_cases",
            caseId = caseId,
            payload = JSONObject()
                .put("service_id", serviceId)
                .put("origin_channel", "APP")
                .put("case_id", caseId),
            createdAt = System.currentTimeMillis()
        )
        // Sent with the operation attached, so request takes the target and payload from it and
        // adds the offline headers with mode AUTOMATED. Only IOException is caught. A
        // CitizenApiException, for example a refused service, propagates and nothing is queued.
        val online = try {
            request("citizen_cases", "POST", username, queuedOperation.payload, queuedOperation, "AUTOMATED")
        } catch (_: IOException) {
            null
        }
        // The server's reply decides the id returned online, and it can differ from the locally
        // minted caseId.
        if (online != null) return online.getJSONObject("case").getString("case_id")
        // The queued copy keeps the operationId and caseId but changes origin_channel from APP to
        // DISCONNECTED. The replay therefore states that the case was made offline. Its mode is
        // set by syncOfflineQueue at replay time.
        CitizenOfflineQueue.enqueue(
            queuedOperation.copy(
                payload = JSONObject()
                    .put("service_id", serviceId)
                    .put("origin_channel", "DISCONNECTED")
                    .put("case_id", caseId)
            )
        )
        // While queued, this local id is what the UI holds, and isPendingOfflineCase can match it
        // against the queue.
        return caseId
    }

    /**
     * Looks through pending operations of every owner, not just the current user, and matches on
     * caseId only.
     */
    fun isPendingOfflineCase(caseId: String): Boolean = CitizenOfflineQueue.pending().any { it.caseId == caseId }

    /**
     * The count comes straight from the queue for one owner. Nothing is fetched from the network.
     */
    fun pendingOfflineCount(username: String): Int = CitizenOfflineQueue.count(username)

    /**
     * Maps one event object. Missing text fields become "" and a missing expected_attendance
     * becomes 0.
     */
    private fun publicEvent(x: JSONObject) = CitizenPublicEvent(
        eventId = x.optString("event_id"),
        caseId = x.optString("case_id"),
        eventType = x.optString("event_type"),
        themeClass = x.optString("theme_class"),
        title = x.optString("title"),
        organizer = x.optString("organizer_label"),
        location = x.optString("location_text"),
        route = x.optString("route_summary"),
        startsAt = x.optString("starts_at"),
        endsAt = x.optString("ends_at"),
        expectedAttendance = x.optInt("expected_attendance"),
        noisePlan = x.optString("noise_plan"),
        sanitationPlan = x.optString("sanitation_plan"),
        emergencyAccessPlan = x.optString("emergency_access_plan"),
        safetyPlan = x.optString("safety_plan"),
        organizerDuties = x.optString("organizer_duties"),
        neutralityState = x.optString("neutrality_state"),
        permitState = x.optString("permit_state"),
        decisionReason = x.optString("decision_reason"),
        objectiveFindings = x.optString("objective_findings"),
        comparableEventBasis = x.optString("comparable_event_basis")
    )

    /**
     * Lists the user's public events. A reply without an events array gives an empty list.
     */
    suspend fun publicEvents(username: String): List<CitizenPublicEvent> {
        val data = request(action = "citizen_public_event", username = username)
        // optJSONArray returns null both for a missing key and for a value that is not an array.
        // Either case is treated as no events.
        val events = data.optJSONArray("events")
        return if (events == null) emptyList() else (0 until events.length()).map { publicEvent(events.getJSONObject(it)) }
    }

    /**
     * Files a public event through the generic intake_save POST with target citizen_public_event.
     * It returns the reply's case_id and event_id, each "" when the reply omits it.
     */
    suspend fun savePublicEvent(
        username: String,
        caseId: String?,
        eventType: String,
        themeClass: String,
        title: String,
        organizer: String,
        location: String,
        route: String,
        startsAt: String,
        endsAt: String,
        attendance: Int,
        noise: String,
        sanitation: String,
        emergency: String,
        safety: String,
        organizerDuties: String
    ): Pair<String, String> {
        val body = JSONObject()
            .put("event_type", eventType)
            .put("theme_class", themeClass)
            .put("title", title)
            .put("organizer_label", organizer)
            .put("location_text", location)
            .put("route_summary", route)
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("expected_attendance", attendance)
            .put("noise_plan", noise)
            .put("sanitation_plan", sanitation)
            .put("emergency_access_plan", emergency)
            .put("safety_plan", safety)
            .put("organizer_duties", organizerDuties)
        // A null or blank caseId leaves the key out entirely, not sent empty, so the server
        // decides which case the event belongs to.
        if (!caseId.isNullOrBlank()) body.put("case_id", caseId)
        val result = request("citizen_public_event", "POST", username, body)
        // optString returns "" for a missing id, so callers have to treat an empty first or second
        // value as not returned.
        return result.optString("case_id") to result.optString("event_id")
    }

    /**
     * The same citizen_public_event save as savePublicEvent, in the permit form's field order. A
     * reply without a decision gives a null decision.
     */
    suspend fun requestPublicEvent(
        username: String,
        caseId: String?,
        eventType: String,
        title: String,
        organizer: String,
        location: String,
        route: String,
        startsAt: String,
        endsAt: String,
        attendance: Int,
        themeClass: String,
        noise: String,
        sanitation: String,
        emergency: String,
        safety: String,
        organizerDuties: String
    ): CitizenPublicEventDecision {
        // Builds the same keys as savePublicEvent. Only the parameter order differs, so both reach
        // the server as the same request.
        val body = JSONObject()
            .put("event_type", eventType)
            .put("theme_class", themeClass)
            .put("title", title)
            .put("organizer_label", organizer)
            .put("location_text", location)
            .put("route_summary", route)
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("expected_attendance", attendance)
            .put("noise_plan", noise)
            .put("sanitation_plan", sanitation)
            .put("emergency_access_plan", emergency)
            .put("safety_plan", safety)
            .put("organizer_duties", organizerDuties)
        if (!caseId.isNullOrBlank()) body.put("case_id", caseId)
        val result = request("citizen_public_event", "POST", username, body)
        // isNull is true for a missing key and for JSON null alike, and either gives a null
        // decision.
        return CitizenPublicEventDecision(if (result.isNull("decision")) null else result.optString("decision"))
    }

    // Null values and the literal "null" both become an empty string.
    private fun clean(json: JSONObject, key: String): String {
        // isNull covers both a missing key and JSON null. The second check below covers a value
        // whose text is "null".
        val value = if (json.isNull(key)) "" else json.optString(key, "")
        return if (value == "null") "" else value
    }

    /**
     * Parses one relationship process. It reads the candidate list, the two plan summaries, an
     * optional agreement with its intimacy policy, and eligibility flags. Every text field goes
     * through clean(), so absent and null values end up as "".
     */
    private fun officialProcess(x: JSONObject): CitizenOfficialProcess {
        // A missing candidates array parses as an empty one, so a process with no candidates still
        // loads.
        val candidateRows = x.optJSONArray("candidates") ?: JSONArray()
        val candidates = ArrayList<CitizenOfficialCandidate>()
        for (index in 0 until candidateRows.length()) {
            val item = candidateRows.getJSONObject(index)
            // Ranks stay null when missing or null, while state_rank uses optInt and becomes 0. A
            // candidate the citizen has not ranked can therefore be told apart from one ranked
            // first.
            val citizenRank = if (item.isNull("citizen_rank")) null else item.optInt("citizen_rank")
            val reciprocalRank = if (item.isNull("reciprocal_rank")) null else item.optInt("reciprocal_rank")
            candidates.add(CitizenOfficialCandidate(clean(item,"candidate_id"), clean(item,"candidate_label"), clean(item,"profile_slug"), item.optInt("age"), clean(item,"location_label"), clean(item,"occupation_label"), clean(item,"contribution_mode"), clean(item,"contribution_summary"), item.optDouble("compatibility_score"), item.optInt("state_rank"), citizenRank, reciprocalRank, clean(item,"candidate_state"), clean(item,"profile_photo_url")))
        }
        // The process's contribution plan, or an empty object. Both summaries and relationshipMode
        // are read from it.
        val plan = x.optJSONObject("contributionPlan") ?: JSONObject()
        exactCommitment(plan.optJSONObject("personA"))
        exactCommitment(plan.optJSONObject("personB"))
        val summaryA = plan.optJSONObject("personA")?.let { clean(it, "summary") } ?: ""
        val summaryB = plan.optJSONObject("personB")?.let { clean(it, "summary") } ?: ""
        // An absent agreement gives a null agreement in the result, not an empty one.
        val agreementObj = x.optJSONObject("agreement")
        val agreement = if (agreementObj == null) null else {
            // The agreement's own contributionPlan takes priority. Without one, its summaries come
            // from the process plan, so the two can differ only when the server sends both.
            val agreedPlan = agreementObj.optJSONObject("contributionPlan") ?: plan
            val equity = agreementObj.optJSONObject("equityLedger") ?: JSONObject()
            val terms = agreementObj.optJSONObject("terms") ?: JSONObject()
            val intimacyObj = terms.optJSONObject("intimacyExceptions") ?: JSONObject()
            val preapproved = ArrayList<CitizenIntimacyException>()
            // Preapproved exceptions are parsed in order through intimacyEntry. A missing array
            // leaves the list empty.
            val preapprovedJson = intimacyObj.optJSONArray("preapproved")
            if (preapprovedJson != null) {
                for (index in 0 until preapprovedJson.length()) preapproved.add(intimacyEntry(preapprovedJson.getJSONObject(index)))
            }
            val pendingObj = intimacyObj.optJSONObject("pending")
            // At most one pending entry is kept. It is null when pending or its entry is absent.
            val pending = pendingObj?.optJSONObject("entry")?.let(::intimacyEntry)
            // Only the number of keys in approvals matters. Its values are never read.
            val approvals = pendingObj?.optJSONObject("approvals")?.keys()
            var approvalCount = 0
            // Counts approvals by walking the key iterator. Example: approvals {"u1": true, "u2":
            // true} gives a pendingApprovalCount of 2, and an empty or missing object gives 0.
            if (approvals != null) while (approvals.hasNext()) { approvals.next(); approvalCount += 1 }
            // A blank equity note is replaced by a fixed explanatory sentence. The revision
            // defaults to 1 when the server omits it.
            CitizenOfficialAgreement(
                clean(agreementObj, "agreement_id"),
                clean(agreementObj, "status"),
                clean(agreementObj, "term_start"),
                clean(agreementObj, "term_end"),
                clean(agreementObj, "review_due"),
                agreedPlan.optJSONObject("personA")?.let { clean(it, "summary") } ?: "",
                agreedPlan.optJSONObject("personB")?.let { clean(it, "summary") } ?: "",
                clean(equity, "note").ifBlank { "Relationship equity tracks agreement-defined jointly created value." },
                terms.optString("agreementType"),
                terms.optString("agreementTitle"),
                CitizenIntimacyPolicy(
                    revision = intimacyObj.optInt("revision", 1),
                    preapproved = preapproved,
                    pending = pending,
                    pendingApprovalCount = approvalCount
                )
            )
        }
        // The eligibility defaults are NOT_VERIFIED with both satisfied flags false. A reply
        // without an eligibility object therefore reads as not yet eligible. relationshipMode
        // defaults to ADULT.
        return CitizenOfficialProcess(clean(x,"process_id"),
            clean(x,"case_id"),
            clean(x,"subject_label"),
            clean(x,"status"),
            clean(x,"single_since"),
            clean(x,"qualifying_date"),
            clean(x,"selection_deadline"),
            clean(x,"term_start"),
            clean(x,"term_end"),
            clean(x,"assigned_candidate_id"),
            summaryA, summaryB, candidates, agreement,
            relationshipMode = plan.optString("relationshipMode", "ADULT"),
            eligibilityStatus = x.optJSONObject("eligibility")?.optString("status", "NOT_VERIFIED") ?: "NOT_VERIFIED",
            employmentSatisfied = x.optJSONObject("eligibility")?.optBoolean("employmentSatisfied", false) ?: false,
            housingSatisfied = x.optJSONObject("eligibility")?.optBoolean("housingSatisfied", false) ?: false,
            requesterId = clean(x, "requester_id"))
    }

    /**
     * Builds exact terms from an optional object. A null argument yields the empty default: 0.0
     * money, PHP currency and four empty lists.
     */
    private fun exactCommitment(json: JSONObject?): CitizenExactCommitment {
        val value = json ?: JSONObject()
        return CitizenExactCommitment(
            value.optDouble("moneyMonthly", 0.0),
            value.optString("currency", "PHP"),
            exactList(value, "timeWindows"),
            exactList(value, "residenceWindows"),
            exactList(value, "householdTasks"),
            exactList(value, "careWindows")
        )
    }

    /**
     * Reads a string array by index. optString turns non-string elements into their text, and a
     * missing key returns an empty list.
     */
    private fun exactList(json: JSONObject, key: String): List<String> {
        val rows = ArrayList<String>()
        val array = json.optJSONArray(key) ?: return rows
        for (index in 0 until array.length()) rows.add(array.optString(index))
        return rows
    }

    /**
     * The detail text comes from a different key depending on the type. Example:
     * {"type":"CATEGORY","objectiveRule":"R"} gives detail "R", while any other type reads
     * privateReason. appliesTo defaults to BOTH.
     */
    private fun intimacyEntry(json: JSONObject): CitizenIntimacyException =
        CitizenIntimacyException(
            id = json.optString("id"),
            type = json.optString("type"),
            label = json.optString("label"),
            detail = json.optString(if (json.optString("type") == "CATEGORY") "objectiveRule" else "privateReason"),
            appliesTo = json.optString("appliesTo", "BOTH")
        )

    /**
     * Runs officialProcess and then adds the slot fields. Each slot value is read from the top
     * level of the process first, and the contribution plan is the fallback.
     */
    private fun officialSlotProcess(x: JSONObject): CitizenOfficialProcess {
        val process = officialProcess(x)
        val plan = x.optJSONObject("contributionPlan") ?: JSONObject()
        // Example: a process without slotNo whose plan has slotA 2 gives slotNo 2. With neither,
        // slotNo is 0. The deadline and date fields follow the same top-level-then-plan order and
        // end as "" when both are absent.
        return process.copy(
            slotNo = x.optInt("slotNo", plan.optInt("slotA", 0)),
            agreementDeadline = x.optString("agreementDeadline", plan.optString("agreementDeadline")),
            commencementAt = x.optString("commencementAt", plan.optString("commencementAt")),
            cooldownUntil = x.optString("cooldownUntil", plan.optString("cooldownUntil")),
            personAExact = slotExactCommitment(plan, "personA"),
            personBExact = slotExactCommitment(plan, "personB")
        )
    }

    /**
     * Reads one person's exact terms from the plan by key, with the same defaults as
     * exactCommitment: 0.0 money, PHP and empty lists.
     */
    private fun slotExactCommitment(plan: JSONObject, key: String): CitizenExactCommitment {
        val value = plan.optJSONObject(key) ?: JSONObject()
        return CitizenExactCommitment(
            value.optDouble("moneyMonthly", 0.0), value.optString("currency", "PHP"),
            slotExactList(value, "timeWindows"), slotExactList(value, "residenceWindows"),
            slotExactList(value, "householdTasks"), slotExactList(value, "careWindows")
        )
    }

    /**
     * Reads an optional string array into a list, or an empty list when the key is absent.
     */
    private fun slotExactList(json: JSONObject, key: String): List<String> {
        val rows = ArrayList<String>()
        val array = json.optJSONArray(key) ?: return rows
        for (index in 0 until array.length()) rows.add(array.optString(index))
        return rows
    }

    /**
     * Loads the whole relationship workspace in one GET: the policy numbers, the current process,
     * the demo processes, the capacity policy and every slot with its partner profile and setup
     * agreement. Missing sections fall back to the defaults below, so a sparse reply still builds
     * a full payload.
     */
    suspend fun officialRelationship(
        username: String
    ): CitizenOfficialPayload {

        // Only action and username are passed; the other request parameters keep their defaults.
        val response = request(
            action = "citizen_official_relationship",
            username = username
        )

        // An absent policy object becomes an empty one, so every policy value falls through to its
        // default.
        val policyObject =
            response.optJSONObject("policy") ?: JSONObject()

        // isNull is true for a missing key as well as for JSON null, so getJSONObject is reached
        // only when a value is present.
        val process =
            if (response.isNull("process")) {
                null
            } else {
                officialProcess(
                    response.getJSONObject("process")
                )
            }

        // Demo processes are parsed with the plain officialProcess and carry no slot fields.
        val demos =
            mutableListOf<CitizenOfficialProcess>()

        val demosArray =
            response.optJSONArray("demos")

        if (demosArray != null) {

            for (index in 0 until demosArray.length()) {

                demos += officialProcess(
                    demosArray.getJSONObject(index)
                )
            }
        }

        // Every capacity field has a fallback. Example: an empty capacityPolicy gives 4 slots, 3
        // options, 7 agreement days, 6 term months, 6 cooldown months and 24 marriage months.
        val capacityPolicyObject =
            response.optJSONObject("capacityPolicy")
                ?: JSONObject()

        // The viewer defaults are viewerAge 0, viewerMode LEGACY_ADULT and matchingRequired false.
        // effectiveSlotCount defaults to 4 separately, so it does not follow slotCount when only
        // slotCount is sent.
        val capacityPolicy =
            CitizenRelationshipCapacityPolicy(

                slotCount =
                    capacityPolicyObject.optInt(
                        "slotCount",
                        4
                    ),

                optionCount =
                    capacityPolicyObject.optInt(
                        "optionCount",
                        3
                    ),

                agreementDays =
                    capacityPolicyObject.optInt(
                        "agreementDays",
                        7
                    ),

                termMonths =
                    capacityPolicyObject.optInt(
                        "termMonths",
                        6
                    ),

                pairCooldownMonths =
                    capacityPolicyObject.optInt(
                        "pairCooldownMonths",
                        6
                    ),

                marriageMonths =
                    capacityPolicyObject.optInt(
                        "marriageMonths",
                        24
                    ),

                capacityPrinciple =
                    capacityPolicyObject.optString(
                        "capacityPrinciple"
                    ),

                contributionPrinciple =
                    capacityPolicyObject.optString(
                        "contributionPrinciple"
                    ),

                householdPrinciple =
                    capacityPolicyObject.optString(
                        "householdPrinciple"
                    ),

                settlementPrinciple =
                    capacityPolicyObject.optString(
                        "settlementPrinciple"
                    ),
                matchingRequiredAge =
                    capacityPolicyObject.optInt("matchingRequiredAge", 12),
                minorMaxAge =
                    capacityPolicyObject.optInt("minorMaxAge", 17),
                adultAge =
                    capacityPolicyObject.optInt("adultAge", 18),
                minorSlotCount =
                    capacityPolicyObject.optInt("minorSlotCount", 1),
                minorToMinorOnly =
                    capacityPolicyObject.optBoolean("minorToMinorOnly", true),
                viewerAge =
                    capacityPolicyObject.optInt("viewerAge", 0),
                viewerMode =
                    capacityPolicyObject.optString("viewerMode", "LEGACY_ADULT"),
                matchingRequired =
                    capacityPolicyObject.optBoolean("matchingRequired", false),
                effectiveSlotCount =
                    capacityPolicyObject.optInt("effectiveSlotCount", 4),
                viewerMinorAgeBand =
                    capacityPolicyObject.optString("viewerMinorAgeBand"),
                minorParticipationRule =
                    capacityPolicyObject.optString("minorParticipationRule"),
                minorLegalRule =
                    capacityPolicyObject.optString("minorLegalRule")
            )

        // Slots are kept in array order. A slot without a slotNo is numbered by its position plus
        // one.
        val slots =
            mutableListOf<CitizenRelationshipSlot>()

        val slotsArray =
            response.optJSONArray("slots")

        if (slotsArray != null) {

            for (index in 0 until slotsArray.length()) {

                val item =
                    slotsArray.getJSONObject(index)

                // A null or missing process leaves the slot without a process, which is how a
                // vacant slot arrives.
                val selectionObject =
                    if (item.isNull("process")) {

                        null

                    } else {

                        item.getJSONObject("process")
                    }

                // A missing partnerProfile becomes an empty object. Age then reads as 0 and the
                // text fields as "".
                val partnerProfileObject =
                    item.optJSONObject("partnerProfile")
                        ?: JSONObject()

                val setupAgreementObject =
                    item.optJSONObject("setupAgreement")
                        ?: JSONObject()

                // Local helper, defined inside the loop, that reads an optional string array into
                // a read-only list.
                fun readSetupList(
                    obj: JSONObject,
                    name: String
                ): List<String> {
                    val result = mutableListOf<String>()
                    val array = obj.optJSONArray(name)
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            result += array.optString(i)
                        }
                    }
                    return result.toList()
                }

                // The offer uses the same defaults as the other exact-term readers: 0.0 money, PHP
                // and empty lists.
                val offerObject =
                    setupAgreementObject.optJSONObject("offer")
                        ?: JSONObject()

                // exists and eligible default to false and singleDays to 0. A slot with no
                // setupAgreement object therefore reads as having no agreement and not being
                // eligible.
                val setupAgreement =
                    CitizenRelationshipSetupAgreement(
                        exists =
                            setupAgreementObject.optBoolean("exists", false),
                        status =
                            setupAgreementObject.optString("status"),
                        singleSince =
                            setupAgreementObject.optString("singleSince"),
                        eligibleAt =
                            setupAgreementObject.optString("eligibleAt"),
                        eligible =
                            setupAgreementObject.optBoolean("eligible", false),
                        singleDays =
                            setupAgreementObject.optInt("singleDays", 0),
                        offer =
                            CitizenExactCommitment(
                                moneyMonthly =
                                    offerObject.optDouble("moneyMonthly", 0.0),
                                currency =
                                    offerObject.optString("currency", "PHP"),
                                timeWindows =
                                    readSetupList(offerObject, "timeWindows"),
                                residenceWindows =
                                    readSetupList(offerObject, "residenceWindows"),
                                householdTasks =
                                    readSetupList(offerObject, "householdTasks"),
                                careWindows =
                                    readSetupList(offerObject, "careWindows")
                            )
                    )

                // state defaults to VACANT. The process is parsed with officialSlotProcess, so
                // slot numbers and deadlines are filled in.
                slots += CitizenRelationshipSlot(
                    slotNo =
                        item.optInt("slotNo", index + 1),
                    state =
                        item.optString("state", "VACANT"),
                    partnerLabel =
                        item.optString("partnerLabel"),
                    process =
                        selectionObject?.let(::officialSlotProcess),

                    partnerAge =
                        partnerProfileObject.optInt("age", 0),

                    partnerOccupation =
                        partnerProfileObject.optString(
                            "occupation"
                        ),

                    partnerLocation =
                        partnerProfileObject.optString(
                            "location"
                        ),

                    partnerPhotoUrl =
                        partnerProfileObject.optString(
                            "photoUrl"
                        ),
                    setupAgreement =
                        setupAgreement
                )
            }
        }

        // The top-level policy defaults are 6 single months, 3 options and 6 term months. The
        // mutable lists are copied with toList before they are handed out.
        return CitizenOfficialPayload(

            singleMonths =
                policyObject.optInt("singleMonths", 6),

            optionCount =
                policyObject.optInt("optionCount", 3),

            termMonths =
                policyObject.optInt("termMonths", 6),

            contributionPrinciple =
                policyObject.optString(
                    "contributionPrinciple"
                ),

            equityPrinciple =
                policyObject.optString(
                    "equityPrinciple"
                ),

            defaultRule =
                policyObject.optString(
                    "defaultRule"
                ),

            process =
                process,

            demos =
                demos.toList(),

            capacityPolicy =
                capacityPolicy,

            slots =
                slots.toList()
        )
    }


    /**
     * Sends the citizen's ranking for a process and returns the updated process. It is parsed with
     * the plain officialProcess, without the slot fields that officialSlotProcess adds.
     */
    suspend fun rankOfficialRelationship(
        username: String,
        processId: String,
        ranks: Map<String, Int>
    ): CitizenOfficialProcess {

        // The ranking is sent ordered by rank value, lowest first. Example: {"c1": 2, "c2": 1}
        // becomes [{c2, 1}, {c1, 2}]. Equal ranks keep the map's iteration order, since sortedBy
        // is stable.
        val ranking =
            JSONArray().apply {

                // Duplicate or non-consecutive rank numbers are sent exactly as given. Nothing in
                // this method checks them.
                ranks.entries
                    .sortedBy { it.value }
                    .forEach { (candidateId, rank) ->

                        put(
                            JSONObject()
                                .put("candidate_id", candidateId)
                                .put("rank", rank)
                        )
                    }
            }

        // Every official-relationship write shares one action, and the "operation" field selects
        // the step. Here it is RANK.
        val body =
            JSONObject()
                .put("operation", "RANK")
                .put("process_id", processId)
                .put("ranking", ranking)

        // Sent as intake_save with target citizen_official_relationship, so the body's keys sit
        // flat beside payload.action.
        val response =
            request(
                action = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        // The reply must contain a process, because getJSONObject throws otherwise.
        return officialProcess(
            response.getJSONObject("process")
        )
    }

    /**
     * Asks the server to open the numbered slot. The reply is not read, so success shows only as
     * the absence of an exception.
     */
    suspend fun openRelationshipSlot(
        username: String,
        slotNo: Int
    ) {
        // Any failure surfaces as the exception thrown by request.
        request(
            action = "citizen_official_relationship",
            username = username,
            method = "POST",
            body = JSONObject()
                .put(
                    "operation",
                    "OPEN_SLOT"
                )
                .put(
                    "slot_no",
                    slotNo
                )
        )
    }



    /**
     * Saves a slot's setup offer as exact terms under operation SAVE_SETUP_AGREEMENT. The reply is
     * ignored.
     */
    suspend fun saveRelationshipSetupAgreement(
        username: String,
        slotNo: Int,
        offer: CitizenExactCommitment
    ) {

        // Wraps a Kotlin list in a JSONArray, one string per element.
        fun arr(
            values: List<String>
        ): JSONArray =
            JSONArray(values)

        // Uses the same six keys that the parsers read back (moneyMonthly, currency and the four
        // window and task lists), so a saved offer reloads with the same values.
        val offerJson =
            JSONObject()
                .put(
                    "moneyMonthly",
                    offer.moneyMonthly
                )
                .put(
                    "currency",
                    offer.currency
                )
                .put(
                    "timeWindows",
                    arr(offer.timeWindows)
                )
                .put(
                    "residenceWindows",
                    arr(
                        offer.residenceWindows
                    )
                )
                .put(
                    "householdTasks",
                    arr(
                        offer.householdTasks
                    )
                )
                .put(
                    "careWindows",
                    arr(
                        offer.careWindows
                    )
                )

        // The slot is named by slot_no only. No process id is involved at this step.
        request(
            action =
                "citizen_official_relationship",
            username = username,
            method = "POST",
            body = JSONObject()
                .put(
                    "operation",
                    "SAVE_SETUP_AGREEMENT"
                )
                .put(
                    "slot_no",
                    slotNo
                )
                .put(
                    "offer",
                    offerJson
                )
        )
    }

    /**
     * Selects one candidate for a process. The reply is parsed with officialSlotProcess, so the
     * slot number and deadlines come back with it.
     */
    suspend fun selectOfficialRelationship(
        username: String,
        processId: String,
        candidateId: String
    ): CitizenOfficialProcess {

        val body =
            JSONObject()
                .put("operation", "SELECT")
                .put("process_id", processId)
                .put("candidate_id", candidateId)

        val response =
            request(
                action = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        // The returned process reflects the server's state after the selection, not the request.
        return officialSlotProcess(
            response.getJSONObject("process")
        )
    }

    /**
     * Confirms the start of a process with COMMENCE_CONFIRM and returns the updated process,
     * parsed without the slot fields.
     */
    suspend fun confirmRelationshipStart(
        username: String,
        processId: String
    ): CitizenOfficialProcess {

        val body =
            JSONObject()
                .put("operation", "COMMENCE_CONFIRM")
                .put("process_id", processId)

        val response =
            request(
                action = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        // A reply without a process throws JSONException here.
        return officialProcess(
            response.getJSONObject("process")
        )
    }

    /**
     * Saves both people's exact plans from free-text fields. One currency applies to both sides,
     * and each text field is split into a list by splitPlanEntries.
     */
    suspend fun saveExactRelationshipPlan(
        username: String,
        processId: String,
        currency: String,
        aMoney: Double,
        aTime: String,
        aResidence: String,
        aTasks: String,
        aCare: String,
        bMoney: Double,
        bTime: String,
        bResidence: String,
        bTasks: String,
        bCare: String
    ): CitizenOfficialProcess {

        // Person A and person B are built the same way, so the server gets a symmetric plan
        // object.
        val plan =
            JSONObject()
                .put(
                    "personA",
                    buildExactRelationshipPerson(
                        currency,
                        aMoney,
                        aTime,
                        aResidence,
                        aTasks,
                        aCare
                    )
                )
                .put(
                    "personB",
                    buildExactRelationshipPerson(
                        currency,
                        bMoney,
                        bTime,
                        bResidence,
                        bTasks,
                        bCare
                    )
                )

        // EXACT_PLAN sends the whole plan for both sides. Fields left blank become empty lists and
        // do not leave the old values in place.
        val body =
            JSONObject()
                .put(
                    "operation",
                    "EXACT_PLAN"
                )
                .put(
                    "process_id",
                    processId
                )
                .put(
                    "plan",
                    plan
                )

        val response =
            request(
                action =
                    "citizen_official_relationship",
                username = username,
                method =
                    "POST",
                body = body
            )

        // Returns the process parsed without the slot fields.
        return officialProcess(
            response.getJSONObject("process")
        )
    }

    // Splits a plan field on semicolons and newlines, trimming entries and dropping blank ones.
    private fun splitPlanEntries(s: String): JSONArray =
        JSONArray(s.split(';', '\n').map { it.trim() }.filter { it.isNotBlank() })

    /**
     * Builds one person's exact terms. Example: timeWindows "Mon 9-5; Tue\n ;" becomes ["Mon 9-5",
     * "Tue"], because empty pieces after trimming are dropped.
     */
    private fun buildExactRelationshipPerson(
        currency: String,
        moneyMonthly: Double,
        timeWindows: String,
        residenceWindows: String,
        householdTasks: String,
        careWindows: String
    ): JSONObject =
        JSONObject()
            .put("moneyMonthly", moneyMonthly)
            .put("currency", currency)
            .put("timeWindows", splitPlanEntries(timeWindows))
            .put("residenceWindows", splitPlanEntries(residenceWindows))
            .put("householdTasks", splitPlanEntries(householdTasks))
            .put("careWindows", splitPlanEntries(careWindows))

    /**
     * Accepts the agreement on a process and returns the updated process without the slot fields.
     */
    suspend fun acceptRelationshipAgreement(username: String, processId: String): CitizenOfficialProcess {
        val body = JSONObject().put("operation", "ACCEPT_AGREEMENT").put("process_id", processId)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body)
        return officialProcess(payload.getJSONObject("process"))
    }

    /** Saves both people's exact terms as the process's EXACT_PLAN; the viewer's username sends it. */
    suspend fun updateOfficialAgreementExact(processId: String, viewerId: String, personA: CitizenExactCommitment, personB: CitizenExactCommitment): CitizenOfficialProcess {
        // Both sides are serialised with CitizenExactCommitment.toJson, the same keys the parsers
        // read.
        val plan = JSONObject().put("personA", personA.toJson()).put("personB", personB.toJson())
        val body = JSONObject().put("operation", "EXACT_PLAN").put("process_id", processId).put("plan", plan)
        // Parsed with officialSlotProcess, unlike saveExactRelationshipPlan, so slot fields come
        // back too.
        return officialSlotProcess(request("citizen_official_relationship", "POST", viewerId, body).getJSONObject("process"))
    }

    /** Sends the agreement, with both exact terms saved, to official review, as the signed-in account. */
    suspend fun submitOfficialAgreement(processId: String): CitizenOfficialProcess {
        val body = JSONObject().put("operation", "SUBMIT_AGREEMENT").put("process_id", processId)
        // No username is passed, so request falls back to session(false) and the signed-in bearer
        // token.
        return officialSlotProcess(request("citizen_official_relationship", "POST", body = body).getJSONObject("process"))
    }

    /**
     * Saves a plain-text contribution plan with operation CONTRIBUTION_PLAN. Both people are
     * marked REGISTERED, and the same fixed balance sentence is sent every time.
     */
    suspend fun updateOfficialContributionPlan(
        username: String,
        processId: String,
        personA: String,
        personB: String
    ): CitizenOfficialProcess {
        // The summaries are sent exactly as given. Empty strings are allowed here and are not
        // checked.
        val plan = JSONObject()
            .put("personA", JSONObject().put("mode", "REGISTERED").put("summary", personA))
            .put("personB", JSONObject().put("mode", "REGISTERED").put("summary", personB))
            .put("balance", "Both parties carry meaningful recurring responsibilities; financial and household work are recognized as contributions.")
        val body = JSONObject().put("operation", "CONTRIBUTION_PLAN").put("process_id", processId).put("plan", plan)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body)
        return officialProcess(payload.getJSONObject("process"))
    }

    /**
     * Maps one contribution item. The amount and hoursPerWeek default to 0.0 and the currency to
     * PHP when absent.
     */
    private fun contributionItem(x: JSONObject): CitizenContributionItem =
        CitizenContributionItem(
            id = x.optString("id"),
            type = x.optString("type"),
            label = x.optString("label"),
            detail = x.optString("detail"),
            amount = x.optDouble("amount", 0.0),
            currency = x.optString("currency", "PHP"),
            hoursPerWeek = x.optDouble("hoursPerWeek", 0.0)
        )

    /**
     * The same exact-terms reader as exactCommitment, with the lists built by a local helper. A
     * null object yields 0.0, PHP and empty lists.
     */
    private fun exactContribution(o: JSONObject?): CitizenExactCommitment {
        val j = o ?: JSONObject()
        // Local reader that turns an optional string array into a list, empty when the key is
        // absent.
        fun arr(key: String): List<String> = buildList {
            val a = j.optJSONArray(key)
            if (a != null) for (i in 0 until a.length()) add(a.optString(i))
        }
        return CitizenExactCommitment(
            moneyMonthly = j.optDouble("moneyMonthly", 0.0),
            currency = j.optString("currency", "PHP"),
            timeWindows = arr("timeWindows"),
            residenceWindows = arr("residenceWindows"),
            householdTasks = arr("householdTasks"),
            careWindows = arr("careWindows")
        )
    }

    /**
     * Rebuilds, from the same GET as officialRelationship, one contribution group per slot that
     * has a process. Each group holds both exact sides, the viewer's own itemised contributions
     * and the agreement.
     */
    suspend fun relationshipContributionGroups(username: String): List<CitizenRelationshipContributionGroup> {
        // This is the same read-only request as officialRelationship, so opening both screens
        // fetches the workspace twice.
        val payload = request("citizen_official_relationship", username = username)
        val slots = payload.optJSONArray("slots") ?: JSONArray()
        return buildList {
            for (idx in 0 until slots.length()) {
                val slot = slots.getJSONObject(idx)
                // Vacant slots, that is, those with a missing or null process, are skipped. The
                // groups list can therefore be shorter than the slots.
                if (slot.isNull("process")) continue
                val process = slot.getJSONObject("process")
                val plan = process.optJSONObject("contributionPlan") ?: JSONObject()
                // A missing viewerSide counts as side A.
                val viewerSide = process.optString("viewerSide", "A")
                // Legacy contributions are read from the viewer's own side of the plan.
                val key = if (viewerSide == "B") "contributionsB" else "contributionsA"
                val nums = buildList {
                    val arr = plan.optJSONArray(key)
                    if (arr != null) {
                        for (i in 0 until arr.length()) add(contributionItem(arr.getJSONObject(i)))
                    }
                }
                // The slot number falls back to the index plus one, as in officialRelationship.
                // The agreement is taken from a full officialSlotProcess parse of the same
                // process.
                add(
                    CitizenRelationshipContributionGroup(
                        processId = process.optString("process_id"),
                        slotNo = slot.optInt("slotNo", idx + 1),
                        partnerLabel = slot.optString("partnerLabel"),
                        status = process.optString("status"),
                        viewerSide = viewerSide,
                        personAExact = exactContribution(plan.optJSONObject("personA")),
                        personBExact = exactContribution(plan.optJSONObject("personB")),
                        items = nums,
                        agreement = officialSlotProcess(process).agreement
                    )
                )
            }
        }
    }

    /**
     * Creates an agreement of the given type for a process with CREATE_AGREEMENT. This overload
     * takes three arguments, and the eight-argument overload further down uses the
     * citizen_relationship action.
     */
    suspend fun createRelationshipAgreement(
        username: String,
        processId: String,
        type: String
    ): CitizenOfficialProcess {
        val body = JSONObject()
            .put("operation", "CREATE_AGREEMENT")
            .put("process_id", processId)
            .put("agreement_type", type)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body)
        return officialSlotProcess(payload.getJSONObject("process"))
    }

    /**
     * Proposes an intimacy exception on a process and returns the updated process with slot
     * fields.
     */
    suspend fun proposeRelationshipIntimacyException(
        username: String,
        processId: String,
        type: String,
        label: String,
        detail: String,
        appliesTo: String
    ): CitizenOfficialProcess {
        val entry = JSONObject()
            .put("type", type)
            .put("label", label)
            .put("detail", detail)
            .put("appliesTo", appliesTo)
        // A PERSON entry whose label is "@" followed by at least one character also sends the name
        // without the "@". Example: "@abc" adds targetUsername "abc". A bare "@" adds nothing.
        if (type == "PERSON" && label.startsWith("@") && label.length > 1) {
            entry.put("targetUsername", label.drop(1))
        }
        val body = JSONObject()
            .put("operation", "PROPOSE_INTIMACY_EXCEPTION")
            .put("process_id", processId)
            .put("entry", entry)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body)
        return officialSlotProcess(payload.getJSONObject("process"))
    }

    /**
     * Records the caller's approval of the pending exception. Only the process id is sent, because
     * the pending entry is implied.
     */
    suspend fun approveRelationshipIntimacyException(username: String, processId: String): CitizenOfficialProcess {
        val body = JSONObject().put("operation", "APPROVE_INTIMACY_EXCEPTION").put("process_id", processId)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body)
        return officialSlotProcess(payload.getJSONObject("process"))
    }

    /**
     * Revokes one exception by id, using positional arguments to request (action, method,
     * username, body).
     */
    suspend fun revokeRelationshipIntimacyException(username: String, processId: String, exceptionId: String): CitizenOfficialProcess = officialSlotProcess(
        request(
            "citizen_official_relationship",
            "POST",
            username,
            JSONObject().put("operation", "REVOKE_INTIMACY_EXCEPTION").put("process_id", processId).put("exception_id", exceptionId)
        ).getJSONObject("process")
    )

    // Monthly money is the sum of all PAYMENT items; currency comes from the first payment.
    private fun List<CitizenContributionItem>.exactFrom(): JSONObject = JSONObject()
        .put("moneyMonthly", filter { it.type == "PAYMENT" }.sumOf { it.amount })
        .put("currency", firstOrNull { it.type == "PAYMENT" }?.currency ?: "PHP")
        .put("timeWindows", exactFromValues("TIME"))
        .put("residenceWindows", exactFromValues("RESIDENCE"))
        .put("householdTasks", exactFromValues("DUTY"))
        .put("careWindows", exactFromValues("CARE"))

    /**
     * Joins items of one type into strings. DUTY items add their hours, for example detail
     * "Cooking" with 3.5 hours gives "Cooking · 3.5 hours/week", and a whole number prints as
     * "3.0". TIME, RESIDENCE and CARE items keep just their detail. Items of any other type do not
     * appear in the exact terms.
     */
    private fun List<CitizenContributionItem>.exactFromValues(type: String): JSONArray = JSONArray(filter { it.type == type }.map { if (type == "DUTY") "${it.detail} · ${it.hoursPerWeek} hours/week" else it.detail })
    /**
     * Serialises exact terms with the keys exactCommitment and exactContribution read back.
     */
    private fun CitizenExactCommitment.toJson(): JSONObject = JSONObject()
        .put("moneyMonthly", moneyMonthly)
        .put("currency", currency)
        .put("timeWindows", JSONArray(timeWindows))
        .put("residenceWindows", JSONArray(residenceWindows))
        .put("householdTasks", JSONArray(householdTasks))
        .put("careWindows", JSONArray(careWindows))

    /**
     * Serialises a contribution item with the same keys contributionItem reads.
     */
    private fun CitizenContributionItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type)
        .put("label", label)
        .put("detail", detail)
        .put("amount", amount)
        .put("currency", currency)
        .put("hoursPerWeek", hoursPerWeek)

    /**
     * Saves the viewer's itemised contributions as an EXACT_PLAN. Only the viewer's side is
     * rebuilt from the items, and the other side is sent back unchanged from the group. The reply
     * is ignored.
     */
    suspend fun saveRelationshipContributions(username: String, group: CitizenRelationshipContributionGroup, items: List<CitizenContributionItem>) {
        // Example: two PAYMENT items of 100 and 50 give moneyMonthly 150, in the first payment's
        // currency.
        val controlled = items.exactFrom()
        val plan = JSONObject()
        // For viewer side B, personB and contributionsB are replaced. For any other side value,
        // the A side is replaced. The other person's exact terms are taken from the group as last
        // loaded, so changes made since that load are overwritten.
        if (group.viewerSide == "B") plan.put("personA", group.personAExact.toJson()).put("personB", controlled).put("contributionsB", JSONArray(items.map { it.toJson() }))
        else plan.put("personA", controlled).put("personB", group.personBExact.toJson()).put("contributionsA", JSONArray(items.map { it.toJson() }))
        // The plan is sent whole, so omitted keys are not merged with earlier server values here.
        request("citizen_official_relationship", "POST", username, JSONObject().put("operation", "EXACT_PLAN").put("process_id", group.processId).put("plan", plan))
    }

    /**
     * Lists past relationships from the same workspace GET. Each history entry is parsed as a slot
     * process, with its partner label and itemised contributions.
     */
    suspend fun relationshipHistory(username: String): List<CitizenRelationshipHistory> {
        val array = request("citizen_official_relationship", username = username)
            .optJSONArray("history") ?: return emptyList()
        // An entry without a contributions array gets an empty list.
        return (0 until array.length()).map { index ->
            val process = array.getJSONObject(index)
            CitizenRelationshipHistory(
                process.optString("partnerLabel"),
                officialSlotProcess(process),
                process.optJSONArray("contributions")?.let { items ->
                    (0 until items.length()).map { itemIndex -> contributionItem(items.getJSONObject(itemIndex)) }
                }.orEmpty()
            )
        }
    }

    // Household assets and the asset requests.

    suspend fun householdAssetWorkspace(username: String): Pair<List<CitizenHouseholdAsset>, List<CitizenAssetRequest>> {
        // One GET gives both lists. A missing assets or requests array becomes an empty list on
        // its own, without failing the other.
        val response = request("citizen_household_assets", username = username)
        val assets = response.optJSONArray("assets")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                CitizenHouseholdAsset(item.optString("equity_asset_id"), item.optString("title"), item.optString("asset_class"), item.optDouble("beneficial_percent"), item.optString("currency"))
            }
        }.orEmpty()
        val requests = response.optJSONArray("requests")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                CitizenAssetRequest(
                    item.optString("request_id"),
                    item.optString("request_type"),
                    item.optString("asset_label"),
                    item.optString("status"),
                    item.optString("review_reason"),
                    item.optString("created_at")
                )
            }
        }.orEmpty()
        // Returned as a Pair, assets first and requests second.
        return assets to requests
    }

    /**
     * Files a household asset request and returns the new request_id. A null evidence value
     * removes the key from the JSON, since org.json's put with null deletes the mapping. The reply
     * must hold result.request_id, or JSONException is thrown.
     */
    suspend fun requestHouseholdAsset(username: String, type: String, assetLabel: String, jurisdiction: String, mode: String, terms: String, agreement: String, evidence: String?, outcome: String): String =
        request("citizen_household_assets", "POST", username, JSONObject()
            .put("request_type", type)
            .put("asset_label", assetLabel)
            .put("jurisdiction_id", jurisdiction)
            .put("contribution_mode", mode)
            .put("household_terms", terms)
            .put("agreement_reference", agreement)
            .put("evidence_reference", evidence)
            .put("requested_outcome", outcome)
        ).getJSONObject("result").getString("request_id")

    /**
     * Reads only the assets from the same GET as householdAssetWorkspace. A missing array gives an
     * empty list, and a missing beneficial_percent reads as NaN through optDouble.
     */
    suspend fun householdAssets(username: String): List<CitizenHouseholdAsset> {
        val array = request("citizen_household_assets", username = username).optJSONArray("assets") ?: return emptyList()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CitizenHouseholdAsset(item.optString("equity_asset_id"), item.optString("title"), item.optString("asset_class"), item.optDouble("beneficial_percent"), item.optString("currency"))
        }
    }

    /**
     * Lists relationship agreements with their participants and reviews. Missing arrays at any
     * level become empty lists.
     */
    suspend fun relationships(username: String): List<CitizenRelationshipAgreement> {
        val arr = request("citizen_relationship", username = username).optJSONArray("agreements") ?: JSONArray()
        return (0 until arr.length()).map { index ->
            val item = arr.getJSONObject(index)
            CitizenRelationshipAgreement(
                agreementId = item.optString("agreement_id"),
                caseId = item.optString("case_id"),
                agreementType = item.optString("agreement_type"),
                status = item.optString("status"),
                renewalAction = item.optString("renewal_action"),
                priorAgreementId = item.optString("prior_agreement_id"),
                reviewDue = item.optString("review_due"),
                participants = item.optJSONArray("participants")?.let { participants ->
                    (0 until participants.length()).map { participantIndex ->
                        val participant = participants.getJSONObject(participantIndex)
                        CitizenRelationshipParticipant(
                            subjectId = participant.optString("subject_id"),
                            label = participant.optString("label"),
                        )
                    }
                }.orEmpty(),
                reviews = item.optJSONArray("reviews")?.let { reviews ->
                    (0 until reviews.length()).map { reviewIndex ->
                        val review = reviews.getJSONObject(reviewIndex)
                        CitizenRelationshipReview(
                            participantLabel = review.optString("participant_label"),
                            result = review.optString("result"),
                            finding = review.optString("finding"),
                            baselineEquity = review.optDouble("baseline_equity"),
                            currentEquity = review.optDouble("current_equity"),
                        )
                    }
                }.orEmpty(),
            )
        }
    }

    /**
     * Creates a relationship agreement through citizen_relationship, the eight-argument overload.
     * The participant usernames go as one string, exactly as passed.
     */
    suspend fun createRelationshipAgreement(
        username: String,
        type: String,
        participantUsernames: String,
        termStart: String,
        termEnd: String,
        reviewDue: String,
        priorAgreementId: String,
        terms: String,
    ): Pair<String, String> {
        val payload =
            JSONObject()
                .put("agreement_type", type)
                .put("participant_usernames", participantUsernames)
                .put("term_start", termStart)
                .put("term_end", termEnd)
                .put("review_due", reviewDue)
                .put("prior_agreement_id", priorAgreementId)
                .put("terms_summary", terms)
        val response = request("citizen_relationship", method = "POST", username = username, body = payload)
        // The reply uses camelCase agreementId and caseId here, unlike the snake_case fields in
        // relationships(). Either comes back "" when missing.
        return response.optString("agreementId") to response.optString("caseId")
    }

    /**
     * Sends a renewal action for an agreement and ignores the reply. renewal() makes the same
     * request but returns the status.
     */
    suspend fun relationshipAction(
        username: String,
        agreementId: String,
        action: String,
        terms: String = "",
    ) {
        request(
            action = "citizen_relationship_action",
            method = "POST",
            username = username,
            body =
                JSONObject()
                    .put("agreement_id", agreementId)
                    .put("renewal_action", action)
                    .put("terms_summary", terms),
        )
    }

    /**
     * Registers an agreement through the same citizen_relationship POST as
     * createRelationshipAgreement; the reply's agreementId is camelCase there too.
     */
    suspend fun registerAgreement(
        username: String,
        type: String,
        participant: String,
        wageValue: String,
        wagePeriod: String,
        appliesTo: String,
        manager: String,
        need: String,
        commitment: String,
    ): CitizenRelationshipRegistration {
        // Shares agreement_type, participant_usernames and terms_summary with
        // createRelationshipAgreement, and adds the wage, scope, manager and need fields.
        val payload =
            JSONObject()
                .put("agreement_type", type)
                .put("participant_usernames", participant)
                .put("wage_value", wageValue)
                .put("wage_period", wagePeriod)
                .put("applies_to", appliesTo)
                .put("manager", manager)
                .put("need", need)
                .put("terms_summary", commitment)
        // Sent as intake_save with target citizen_relationship, with all keys flat in the payload.
        val response = request("citizen_relationship", method = "POST", username = username, body = payload)
        return CitizenRelationshipRegistration(response.optString("agreementId"))
    }

    /**
     * A revised renewal is the only one of the three wrappers below that sends new terms.
     */
    suspend fun revisedRenewal(username: String, agreementId: String, terms: String): CitizenRelationshipRenewal =
        renewal(username, agreementId, "REVISED_RENEWAL", terms)

    suspend fun instantDivision(username: String, agreementId: String): CitizenRelationshipRenewal =
        renewal(username, agreementId, "INSTANT_DIVISION")

    suspend fun endAgreement(username: String, agreementId: String): CitizenRelationshipRenewal =
        renewal(username, agreementId, "END")

    /**
     * The same citizen_relationship_action POST as relationshipAction, keeping the reply's
     * renewalStatus ("" when missing).
     */
    private suspend fun renewal(username: String, agreementId: String, action: String, terms: String = ""): CitizenRelationshipRenewal {
        // Only the action string differs between REVISED_RENEWAL, INSTANT_DIVISION and END.
        // terms_summary is sent as "" when no terms are given.
        val response = request(
            action = "citizen_relationship_action",
            method = "POST",
            username = username,
            body =
                JSONObject()
                    .put("agreement_id", agreementId)
                    .put("renewal_action", action)
                    .put("terms_summary", terms),
        )
        return CitizenRelationshipRenewal(response.optString("renewalStatus"))
    }

    /**
     * Loads the citizen's calling profile. The profile object is required, while policy and fits
     * are optional.
     */
    suspend fun calling(username: String): CitizenCallingProfile {
        // The reply must hold a profile object, because getJSONObject throws without one.
        val root = request("citizen_nature", username = username)
        val profile = root.getJSONObject("profile")
        val policy = root.optJSONObject("policy") ?: JSONObject()
        val fits =
            root.optJSONArray("fits")?.let { array ->
                (0 until array.length()).map { index ->
                    val fit = array.getJSONObject(index)
                    CitizenCallingFit(
                        familyName = fit.optString("family_name"),
                        callingLabel = fit.optString("calling_label"),
                        passionScore = fit.optDouble("passion_score", 0.0),
                        talentScore = fit.optDouble("talent_score", 0.0),
                        purposeScore = fit.optDouble("purpose_score", 0.0),
                        livelihoodScore = fit.optDouble("livelihood_score", 0.0),
                        fitScore = fit.optDouble("fit_score", 0.0),
                        fitState = fit.optString("fit_state"),
                        evidenceSummary = fit.optString("evidence_summary"),
                    )
                }
            }.orEmpty()
        // Defaults apply when fields are missing: stage EXPLORATION, callingState DISCOVERING and
        // confirmationAge 16. Scores in the fits default to 0.0.
        return CitizenCallingProfile(
            stage = profile.optString("stage", "EXPLORATION"),
            callingState = profile.optString("calling_state", "DISCOVERING"),
            primaryFamilyName = profile.optString("primary_family_name"),
            primaryCallingLabel = profile.optString("primary_calling"),
            confirmationAge = policy.optInt("confirmationAge", 16),
            fits = fits,
        )
    }

    /**
     * Fetches one case's detail by adding the encoded case id to the action's query text.
     */
    suspend fun caseDetail(caseId: String): JSONObject {
        // URLEncoder form-encodes the id, for example "A B&C" becomes "A+B%26C". An "&" inside the
        // id then cannot start a new parameter once request glues this into the URL.
        val route = "citizen_case_detail&case_id=" + URLEncoder.encode(caseId, "UTF-8")
        return request(action = route).getJSONObject("detail")
    }

    /**
     * Posts an action on a case as the current user. Every field is sent, with "" for those not
     * given, so the server sees all five keys each time.
     */
    suspend fun caseAction(
        caseId: String,
        type: String,
        text: String = "",
        label: String = "",
        offerId: String = "",
    ): JSONObject =
        request(
            action = "citizen_case_action",
            method = "POST",
            username = CitizenAccountSession.currentUsername(),
            body =
                JSONObject()
                    .put("case_id", caseId)
                    .put("type", type)
                    .put("text", text)
                    .put("label", label)
                    .put("offer_id", offerId),
        )

    /**
     * Lists the user's cases. case_id and service_id are required, so one malformed entry fails
     * the whole list.
     */
    suspend fun cases(username: String): List<CitizenStateCase> {
        // getJSONArray throws when the cases key is missing, unlike the optional arrays read
        // elsewhere.
        val array = request("citizen_cases", username = username).getJSONArray("cases")
        val out = mutableListOf<CitizenStateCase>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            out +=
                CitizenStateCase(
                    caseId = item.getString("case_id"),
                    serviceId = item.getString("service_id"),
                    serviceName = item.optString("service_name"),
                    domain = item.optString("domain"),
                    leadAgency = item.optString("lead_agency"),
                    executionStage = item.optString("execution_stage"),
                    status = item.optString("citizen_status"),
                    state = item.optString("state"),
                    updatedAt = item.optString("updated_at"),
                    engineState = item.optString("engine_state", "RUNNING"),
                    gateCode = item.optString("gate_code"),
                )
        }
        return out
    }

    /**
     * Lists law provisions using the signed-in token. The provisions array is required, while a
     * missing ordinal_no reads as 0.
     */
    suspend fun law(): List<CitizenLawProvision> {
        val array = request("citizen_law").getJSONArray("provisions")
        val out = mutableListOf<CitizenLawProvision>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            out +=
                CitizenLawProvision(
                    id = item.optString("provision_id"),
                    type = item.optString("provision_type"),
                    ordinal = item.optInt("ordinal_no"),
                    citation = item.optString("citation"),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    contentScope = item.optString("content_scope"),
                    release = item.optString("source_release"),
                )
        }
        return out
    }

    /**
     * Loads one public portal section. The section comes back from the reply when present, and
     * from the argument otherwise.
     */
    suspend fun publicPortal(section: String): PublicStatePage {
        // section is appended as it is, without encoding, so it becomes part of the query string
        // that request parses.
        val payload = request("public_portal&section=$section")
        val items = payload.getJSONArray("items")
        return PublicStatePage(payload.optString("section", section), payload.optJSONObject("release")?.optString("version").orEmpty(), (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // facts becomes a string map, each value converted with toString. A missing facts
            // object gives an empty map.
            PublicStateItem(item.optString("id"), item.optString("category"), item.optString("title"), item.optString("summary"), (item.optJSONObject("facts") ?: JSONObject()).keys().asSequence().associateWith { key -> (item.optJSONObject("facts") ?: JSONObject()).opt(key)?.toString().orEmpty() }, item.optString("effectiveAt"))
        })
    }

    /**
     * Loads the credit view: an optional profile, the assessments, the obligations and the
     * available monthly capacity.
     */
    suspend fun credit(username: String): CitizenCreditData {
        val payload = request("citizen_credit", username = username)
        // The profile is null when the reply has no profile object. Its amounts read as NaN when
        // absent, since optDouble without a fallback returns NaN.
        val profile = payload.optJSONObject("profile")?.let { item ->
            CitizenCreditProfile(
                currency = item.optString("currency", "PHP"),
                usableIncome = item.optDouble("usable_income"),
                essentialExpenses = item.optDouble("essential_expenses"),
                mandatoryObligations = item.optDouble("mandatory_obligations"),
                dependantCosts = item.optDouble("dependant_costs"),
                resilienceReserve = item.optDouble("resilience_reserve"),
                verifiedAt = item.optString("verified_at")
            )
        }
        val assessments = mutableListOf<CitizenCreditAssessment>()
        payload.optJSONArray("assessments")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                assessments += CitizenCreditAssessment(
                    item.optString("assessment_id"),
                    item.optString("case_id"),
                    item.optString("purpose"),
                    item.optString("currency", "PHP"),
                    item.optDouble("requested_amount"),
                    item.optDouble("max_repayable_principal"),
                    item.optDouble("approved_amount"),
                    item.optDouble("gap_amount"),
                    item.optString("gap_resolution_state"),
                    item.optString("status"),
                    item.optInt("term_months"),
                    item.optString("detail")
                )
            }
        }
        val obligations = mutableListOf<CitizenCreditObligation>()
        payload.optJSONArray("obligations")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                obligations += CitizenCreditObligation(
                    item.optString("credit_id"),
                    item.optString("purpose"),
                    item.optString("currency", "PHP"),
                    item.optDouble("principal"),
                    item.optDouble("monthly_payment"),
                    item.optDouble("balance"),
                    item.optString("status"),
                    item.optString("next_due_at")
                )
            }
        }
        // availableMonthlyCapacity is NaN when the key is missing. The amounts in assessments and
        // obligations follow the same optDouble rule.
        return CitizenCreditData(profile, payload.optDouble("availableMonthlyCapacity"), assessments, obligations)
    }

    /**
     * Loads health insurance: coverage (required), plans, policies, claims, installments and
     * premiums, plus the correction window from policy.
     */
    suspend fun healthInsurance(username: String): CitizenHealthData {
        val payload = request("citizen_health_insurance", username = username)
        // The coverage object is required, and its absence throws before any list is read.
        val coverage = payload.getJSONObject("coverage").let { item ->
            CitizenHealthCoverage(
                subjectId = item.optString("subject_id"),
                state = item.optString("coverage_state"),
                autoEnrollAt = item.optString("auto_enroll_at"),
                gapCaseId = item.optString("gap_case_id")
            )
        }
        val plans = mutableListOf<CitizenHealthPlan>()
        payload.optJSONArray("plans")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // The premium, deductible and coinsurance become null when missing or JSON null,
                // so "not set" differs from 0.
                plans += CitizenHealthPlan(
                    item.optString("plan_id"),
                    item.optString("plan_name"),
                    item.optString("insurer_name"),
                    item.optString("insurer_type"),
                    if (item.isNull("monthly_premium")) null else item.optDouble("monthly_premium"),
                    item.optString("currency", "PHP"),
                    if (item.isNull("deductible_amount")) null else item.optDouble("deductible_amount"),
                    if (item.isNull("coinsurance_percent")) null else item.optDouble("coinsurance_percent")
                )
            }
        }
        val policies = mutableListOf<CitizenHealthPolicy>()
        payload.optJSONArray("policies")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // auto_enrolled is an integer flag, and only the value 1 counts as true.
                policies += CitizenHealthPolicy(
                    item.optString("policy_id"),
                    item.optString("plan_name"),
                    item.optString("insurer_name"),
                    item.optString("insurer_type"),
                    item.optString("policy_number"),
                    item.optString("coverage_start"),
                    item.optString("coverage_end"),
                    item.optString("policy_status"),
                    item.optString("verification_state"),
                    item.optInt("auto_enrolled", 0) == 1
                )
            }
        }
        val claims = mutableListOf<CitizenHealthClaim>()
        payload.optJSONArray("claims")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                claims += CitizenHealthClaim(
                    item.optString("claim_id"),
                    item.optString("provider_label"),
                    item.optString("service_date"),
                    item.optDouble("gross_amount"),
                    item.optDouble("insurer_amount"),
                    item.optDouble("patient_amount"),
                    item.optString("currency", "PHP"),
                    item.optString("claim_status")
                )
            }
        }
        val installments = mutableListOf<CitizenHealthInstallment>()
        payload.optJSONArray("installments")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                installments += CitizenHealthInstallment(
                    item.optString("installment_id"),
                    item.optString("claim_id"),
                    item.optDouble("principal_amount"),
                    item.optDouble("balance_amount"),
                    item.optInt("term_months"),
                    item.optDouble("monthly_amount"),
                    item.optString("currency", "PHP"),
                    item.optString("next_due_at"),
                    item.optString("installment_status")
                )
            }
        }
        val premiums = mutableListOf<CitizenHealthPremium>()
        payload.optJSONArray("premiums")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                premiums += CitizenHealthPremium(
                    item.optString("premium_id"),
                    item.optString("period_start"),
                    item.optString("period_end"),
                    if (item.isNull("amount")) null else item.optDouble("amount"),
                    item.optString("currency", "PHP"),
                    item.optString("premium_status"),
                    item.optString("due_at")
                )
            }
        }
        // correctionMonths defaults to 3 when the policy object or the key is missing.
        val policy = payload.optJSONObject("policy") ?: JSONObject()
        return CitizenHealthData(
            coverage = coverage,
            plans = plans,
            policies = policies,
            claims = claims,
            installments = installments,
            premiums = premiums,
            correctionMonths = policy.optInt("correctionMonths", 3)
        )
    }

    /**
     * Registers a private policy for a plan. The reply is ignored, and errors surface as
     * exceptions from request.
     */
    suspend fun submitPrivateHealthPolicy(username: String, planId: String, policyNumber: String, start: String, end: String) {
        request("citizen_health_insurance", method = "POST", username = username, body = JSONObject()
            .put("plan_id", planId)
            .put("policy_number", policyNumber)
            .put("coverage_start", start)
            .put("coverage_end", end))
    }

    /**
     * Enrols in the state plan with an empty body. All details are left to the server.
     */
    suspend fun enrollStateHealthPlan(username: String) {
        request("citizen_health_state_plan", method = "POST", username = username, body = JSONObject())
    }

    /**
     * Asks for a claim to be split into an installment plan over the given number of months.
     * Nothing here checks the month count.
     */
    suspend fun createHealthInstallment(username: String, claimId: String, months: Int) {
        request("citizen_health_installment", method = "POST", username = username, body = JSONObject()
            .put("claim_id", claimId)
            .put("term_months", months))
    }

    /**
     * Passes only the claim's id and the months to createHealthInstallment.
     */
    suspend fun payHealthClaimByInstallment(username: String, claim: CitizenHealthClaim, months: Int) =
        createHealthInstallment(username, claim.id, months)

    /**
     * Asks for the private insurance card on file to be verified. No fields are sent, and the
     * reply is ignored.
     */
    suspend fun submitHealthCard(username: String) {
        // Sent as intake_save with target citizen_health_card and an empty payload besides the
        // action.
        request("citizen_health_card", method = "POST", username = username, body = JSONObject())
    }

    /**
     * Returns the raw reply object, so the caller reads the price fields itself.
     */
    suspend fun hospitalChoices(username: String): JSONObject =
        request("citizen_hospital_prices", username = username)

    // Suspend calls that read and change a citizen's hospital intake and health records.
    suspend fun hospitalAcceptanceStatus(username: String): JSONObject =
        request("citizen_hospital_intake_status", username = username)

    /**
     * Requests acceptance at a facility for a service code. These two keys are camelCase, unlike
     * most health bodies, and the raw reply is returned.
     */
    suspend fun requestHospitalAcceptance(
        username: String,
        facilityId: String,
        serviceCode: String
    ): JSONObject = request(
        "citizen_hospital_intake_create",
        "POST",
        username,
        JSONObject()
            .put("facilityId", facilityId)
            .put("serviceCode", serviceCode)
    )

    /**
     * Loads the clinical record in one GET: appointments, encounters, diagnostics, prescriptions,
     * referrals, facilities and requests. Each array is optional and parsed in order.
     */
    suspend fun healthCare(username: String): CitizenClinicalHealthData {
        val json = request("citizen_health", username = username)
        val appointments = mutableListOf<CitizenHealthAppointment>()
        json.optJSONArray("appointments")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                appointments.add(CitizenHealthAppointment(
                    value.optString("appointment_id"), value.optString("case_id"), value.optString("facility_id"), value.optString("facility_name"),
                    value.optString("clinic_label"), value.optString("appointment_type"), value.optString("scheduled_at"), value.optString("appointment_state"), value.optString("reason")
                ))
            }
        }
        val encounters = mutableListOf<CitizenHealthEncounter>()
        json.optJSONArray("encounters")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                encounters.add(CitizenHealthEncounter(
                    value.optString("encounter_id"), value.optString("case_id"), value.optString("facility_name"), value.optString("encounter_type"),
                    value.optString("triage_level"), value.optString("encounter_state"), value.optString("location_label"), value.optString("admitted_at"),
                    value.optString("discharged_at"), value.optString("disposition")
                ))
            }
        }
        val diagnostics = mutableListOf<CitizenHealthDiagnostic>()
        json.optJSONArray("diagnostics")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                // critical_flag is an integer, and only 1 counts as critical.
                diagnostics.add(CitizenHealthDiagnostic(
                    value.optString("diagnostic_id"), value.optString("case_id"), value.optString("diagnostic_type"), value.optString("study_label"),
                    value.optString("diagnostic_state"), value.optInt("critical_flag") == 1, value.optString("result_summary"), value.optString("resulted_at"),
                    value.optString("acknowledged_at")
                ))
            }
        }
        val prescriptions = mutableListOf<CitizenHealthPrescription>()
        json.optJSONArray("prescriptions")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                prescriptions.add(CitizenHealthPrescription(
                    value.optString("prescription_id"), value.optString("case_id"), value.optString("medication"), value.optString("dose_label"),
                    value.optString("route_label"), value.optString("frequency_label"), value.optString("duration_label"), value.optString("prescription_state"),
                    value.optString("prescribed_at"), value.optString("dispensed_at")
                ))
            }
        }
        val referrals = mutableListOf<CitizenHealthReferral>()
        json.optJSONArray("referrals")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                referrals.add(CitizenHealthReferral(
                    value.optString("referral_id"), value.optString("case_id"), value.optString("source_facility"), value.optString("destination_facility"),
                    value.optString("required_capability"), value.optString("referral_type"), value.optString("priority"), value.optString("referral_state"),
                    value.optString("transport_mode"), value.optString("reason"), value.optString("requested_at")
                ))
            }
        }
        val facilities = mutableListOf<CitizenHealthFacility>()
        json.optJSONArray("facilities")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                // emergency_capable uses the same integer rule, where only 1 is true.
                facilities.add(CitizenHealthFacility(
                    value.optString("facility_id"), value.optString("name"), value.optString("facility_type"), value.optString("address_label"),
                    value.optInt("emergency_capable") == 1, value.optString("trauma_level")
                ))
            }
        }
        val requests = mutableListOf<CitizenHealthRequest>()
        json.optJSONArray("requests")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                requests.add(CitizenHealthRequest(
                    value.optString("request_id"), value.optString("request_type"), value.optString("facility_id"), value.optString("clinic_label"),
                    value.optString("preferred_at"), value.optString("request_state"), value.optString("reason"), value.optString("decision_note"),
                    value.optString("resulting_appointment_id")
                ))
            }
        }
        return CitizenClinicalHealthData(appointments, encounters, diagnostics, prescriptions, referrals, facilities, requests)
    }

    /**
     * Books an appointment. The reply is ignored.
     */
    suspend fun bookHealthAppointment(username: String, facilityId: String, clinic: String, type: String, scheduledAt: String, reason: String) { request(
        "citizen_health_appointment", "POST", username,
        JSONObject().put("facility_id", facilityId).put("clinic_label", clinic).put("appointment_type", type).put("scheduled_at", scheduledAt).put("reason", reason)
    ) }
    /**
     * Withdraws an open request by id.
     */
    suspend fun withdrawHealthRequest(username: String, id: String) { request("citizen_health_request_withdraw", "POST", username, JSONObject().put("request_id", id)) }
    /**
     * Arrival reporting and rescheduling share citizen_health_request_submit, and request_type
     * tells them apart. ARRIVAL sends only the appointment id.
     */
    suspend fun reportHealthArrival(username: String, appointmentId: String) { request("citizen_health_request_submit", "POST", username, JSONObject().put("request_type", "ARRIVAL").put("appointment_id", appointmentId)) }
    /**
     * RESCHEDULE adds the preferred time and a reason to the same endpoint.
     */
    suspend fun rescheduleHealthAppointment(username: String, appointmentId: String, preferredAt: String, reason: String) { request(
        "citizen_health_request_submit", "POST", username,
        JSONObject().put("request_type", "RESCHEDULE").put("appointment_id", appointmentId).put("preferred_at", preferredAt).put("reason", reason)
    ) }
    /**
     * Cancels an appointment by id through its own endpoint.
     */
    suspend fun cancelHealthAppointment(username: String, appointmentId: String) { request("citizen_health_appointment_cancel", "POST", username, JSONObject().put("appointment_id", appointmentId)) }

    /**
     * Loads participation items, submissions and responses. The civic points are optional here.
     */
    suspend fun participation(username: String): CitizenParticipationData {
        val response = request(action = "citizen_participation", username = username)
        val items = buildList {
            val array = response.optJSONArray("items") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationItem(
                        id = item.optString("item_id"),
                        type = item.optString("item_type"),
                        dutyType = item.optString("duty_type"),
                        civicCatalogId = item.optString("civic_catalog_id"),
                        title = item.optString("title"),
                        summary = item.optString("summary"),
                        status = item.optString("status"),
                        opensAt = item.optString("opens_at"),
                        closesAt = item.optString("closes_at"),
                    )
                )
            }
        }
        val submissions = buildList {
            val array = response.optJSONArray("submissions") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationSubmission(
                        id = item.optString("submission_id"),
                        type = item.optString("submission_type"),
                        body = item.optString("body"),
                        status = item.optString("status"),
                        createdAt = item.optString("created_at"),
                        updatedAt = item.optString("updated_at"),
                    )
                )
            }
        }
        val responses = buildList {
            val array = response.optJSONArray("responses") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationResponse(
                        id = item.optString("response_id"),
                        itemId = item.optString("item_id"),
                        value = item.optString("response_value"),
                        note = item.optString("note"),
                        createdAt = item.optString("created_at"),
                        updatedAt = item.optString("updated_at"),
                    )
                )
            }
        }
        // civicPoints is null when the reply omits the object, and parsed with civicPointsFrom
        // otherwise.
        return CitizenParticipationData(
            items = items,
            submissions = submissions,
            responses = responses,
            civicPoints = response.optJSONObject("civicPoints")?.let(::civicPointsFrom),
        )
    }

    /**
     * Unlike participation, this call requires the civicPoints object and throws without it.
     */
    suspend fun civicPoints(username: String): CitizenCivicPointsData {
        val response = request(action = "citizen_civic_points", username = username)
        return civicPointsFrom(response.getJSONObject("civicPoints"))
    }

    /**
     * Spends points on a reward. note defaults to "" and is always sent.
     */
    suspend fun spendCivicPoints(
        username: String,
        rewardId: String,
        note: String = "",
    ) {
        request(
            action = "citizen_civic_points_spend",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("reward_id", rewardId)
                .put("note", note),
        )
    }

    /**
     * Sends a volunteer operation for an opportunity. The operation string is passed through
     * unchecked.
     */
    suspend fun civicVolunteer(
        username: String,
        opportunityId: String,
        operation: String,
        note: String = "",
    ) {
        request(
            action = "citizen_civic_volunteer_action",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("opportunity_id", opportunityId)
                .put("operation", operation)
                .put("note", note),
        )
    }

    /**
     * Parses the points block shared by participation and civicPoints: wallet, duty, ledger, earn
     * rules, volunteer opportunities and rewards. Missing sections become empty objects or lists.
     */
    private fun civicPointsFrom(root: JSONObject): CitizenCivicPointsData {
        val walletObject = root.optJSONObject("wallet") ?: JSONObject()
        val dutyObject = root.optJSONObject("duty") ?: JSONObject()
        val ledger = buildList {
            val array = root.optJSONArray("ledger") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Ledger points are signed (amount_signed), so a spend or deduction reads as a
                // negative number.
                add(
                    CitizenCivicLedgerEntry(
                        id = item.optString("entry_id"),
                        type = item.optString("entry_type"),
                        points = item.optInt("amount_signed"),
                        category = item.optString("category"),
                        catalogId = item.optString("catalog_id"),
                        sourceType = item.optString("source_type"),
                        sourceId = item.optString("source_id"),
                        note = item.optString("note"),
                        occurredAt = item.optString("occurred_at"),
                    )
                )
            }
        }
        val earnRules = buildList {
            val array = root.optJSONArray("earnCatalog") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A null or missing period_cap gives a null cap, kept apart from a cap of 0.
                add(
                    CitizenCivicEarnRule(
                        id = item.optString("catalog_id"),
                        name = item.optString("name"),
                        category = item.optString("category"),
                        pointsPerUnit = item.optInt("points_per_unit"),
                        unitLabel = item.optString("unit_label"),
                        evidenceRule = item.optString("evidence_rule"),
                        frequencyRule = item.optString("frequency_rule"),
                        periodCap = if (item.isNull("period_cap")) null else item.optInt("period_cap"),
                        capPeriod = item.optString("cap_period"),
                    )
                )
            }
        }
        // registration holds the current user's own sign-up. Without it, registrationId and
        // registrationStatus are "" and pointsAwarded is null.
        val volunteerOpportunities = buildList {
            // A missing array gives no opportunities. Capacity, available slots and expected hours
            // stay null when absent.
            val array = root.optJSONArray("volunteerOpportunities") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val registration = item.optJSONObject("registration")
                // Capacity, available slots and expected hours use isNull, so an absent value is
                // not read as 0.
                add(
                    CitizenCivicVolunteerOpportunity(
                        id = item.optString("opportunity_id"),
                        title = item.optString("title"),
                        description = item.optString("description"),
                        organizer = item.optString("organizer_label"),
                        location = item.optString("location_text"),
                        pointsMode = item.optString("points_mode"),
                        pointsValue = item.optInt("points_value"),
                        expectedHours = if (item.isNull("expected_hours")) null else item.optDouble("expected_hours"),
                        expectedPoints = item.optInt("expected_points"),
                        awardLabel = item.optString("award_label"),
                        capacity = if (item.isNull("capacity")) null else item.optInt("capacity"),
                        joinedCount = item.optInt("joined_count"),
                        availableSlots = if (item.isNull("available_slots")) null else item.optInt("available_slots"),
                        requirements = item.optString("requirements"),
                        verificationRule = item.optString("verification_rule"),
                        startsAt = item.optString("starts_at"),
                        endsAt = item.optString("ends_at"),
                        joinDeadline = item.optString("join_deadline"),
                        status = item.optString("status"),
                        registrationId = registration?.optString("registration_id").orEmpty(),
                        registrationStatus = registration?.optString("status").orEmpty(),
                        pointsAwarded = if (registration == null || registration.isNull("points_awarded")) {
                            null
                        } else {
                            registration.optInt("points_awarded")
                        },
                    )
                )
            }
        }
        // Rewards carry their price in points through optInt, which is 0 when missing.
        val spendCatalog = buildList {
            val array = root.optJSONArray("spendCatalog") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenCivicReward(
                        id = item.optString("reward_id"),
                        name = item.optString("name"),
                        description = item.optString("description"),
                        domain = item.optString("domain"),
                        price = item.optInt("price_points"),
                        refundRule = item.optString("refund_rule"),
                        fulfillmentRule = item.optString("fulfillment_rule"),
                    )
                )
            }
        }
        // target and shortfall default to 100, while credited defaults to 0. So
        // a reply with no duty object reads as nothing credited and the full target outstanding:
        // target 100, credited 0, shortfall 100. With plain optInt the shortfall would read as 0,
        // which looks like a met duty.
        return CitizenCivicPointsData(
            wallet = CitizenCivicWallet(
                balance = walletObject.optInt("balance"),
                lifetimeEarned = walletObject.optInt("lifetime_earned"),
                lifetimeSpent = walletObject.optInt("lifetime_spent"),
                lifetimeAdjusted = walletObject.optInt("lifetime_adjusted"),
                updatedAt = walletObject.optString("updated_at"),
            ),
            duty = CitizenCivicDuty(
                year = dutyObject.optInt("duty_year"),
                target = dutyObject.optInt("target_points", 100),
                credited = dutyObject.optInt("credited_points"),
                digital = dutyObject.optInt("digital_points"),
                courses = dutyObject.optInt("course_points"),
                deliberative = dutyObject.optInt("deliberative_points"),
                serviceDuty = dutyObject.optInt("service_duty_points"),
                other = dutyObject.optInt("other_points"),
                punctualityDeducted = dutyObject.optInt("punctuality_deduction_points"),
                shortfall = dutyObject.optInt("shortfall_points", 100),
                paymentState = dutyObject.optString("payment_state"),
                status = dutyObject.optString("status"),
            ),
            ledger = ledger,
            earnCatalog = earnRules,
            volunteerOpportunities = volunteerOpportunities,
            rewards = spendCatalog,
        )
    }

    // Requests for citizen participation, integrity reports and legislation.
    suspend fun submitParticipation(username: String, type: String, body: String): CitizenParticipationSubmission {
        // Posts a new submission and returns it as the server stored it. The reply must hold a
        // submission object.
        val json = request("citizen_participation_submit", method = "POST", username = username, body = JSONObject().put("submission_type", type).put("body", body))
        val submission = json.getJSONObject("submission")
        return CitizenParticipationSubmission(submission.optString("submission_id"), submission.optString("submission_type"), submission.optString("body"), submission.optString("status"), submission.optString("created_at"), submission.optString("updated_at"))
    }

    /**
     * Records a response to an item. note defaults to "", and the reply's response object is
     * required.
     */
    suspend fun respondParticipation(username: String, itemId: String, value: String, note: String = ""): CitizenParticipationResponse {
        val json = request("citizen_participation_response", method = "POST", username = username, body = JSONObject().put("item_id", itemId).put("response_value", value).put("note", note))
        val response = json.getJSONObject("response")
        return CitizenParticipationResponse(response.optString("response_id"), response.optString("item_id"), response.optString("response_value"), response.optString("note"), response.optString("created_at"), response.optString("updated_at"))
    }

    /**
     * Lists integrity reports. A missing reports array gives an empty list.
     */
    suspend fun integrityReports(username: String): List<CitizenIntegrityReport> {
        val reports = request("citizen_integrity", username = username).optJSONArray("reports") ?: return emptyList()
        return buildList {
            for (i in 0 until reports.length()) {
                val item = reports.getJSONObject(i)
                add(CitizenIntegrityReport(item.optString("report_id"), item.optString("case_id"), item.optString("subject_type"), item.optString("subject_id"), item.optString("subject_label"), item.optString("allegation"), item.optString("triage_state"), item.optString("status"), item.optString("protection_state"), item.optString("created_at"), item.optString("updated_at")))
            }
        }
    }

    /**
     * Files an integrity report and returns the caseId, or "" when missing. source_type is always
     * CITIZEN.
     */
    suspend fun submitIntegrityReport(username: String, subjectType: String, subjectId: String, subjectLabel: String, allegation: String, anonymous: Boolean, confidential: Boolean): String {
        val body = JSONObject().put("subject_type", subjectType).put("subject_id", subjectId).put("subject_label", subjectLabel).put("allegation", allegation).put("anonymous", anonymous).put("confidential", confidential).put("source_type", "CITIZEN")
        // The anonymous and confidential flags are only body fields. The call still uses the
        // session resolved for username.
        return request("citizen_integrity_report", method = "POST", username = username, body = body).optString("caseId")
    }

    /**
     * Lists legislative matters with their event timelines. The matters array, matter_id and title
     * are required.
     */
    suspend fun legislation(): List<CitizenLegislativeMatter> {
        val matters = request("citizen_legislation").getJSONArray("matters")
        return buildList {
            for (i in 0 until matters.length()) {
                val item = matters.getJSONObject(i)
                val events = mutableListOf<CitizenLegislativeEvent>()
                val eventArray = item.optJSONArray("events")
                if (eventArray != null) {
                    for (j in 0 until eventArray.length()) {
                        val event = eventArray.getJSONObject(j)
                        events.add(CitizenLegislativeEvent(event.optString("event_type"), event.optString("title"), event.optString("detail"), event.optString("effective_at")))
                    }
                }
                // public_input_open is an integer flag, and only 1 means input is open. A missing
                // events array leaves the timeline empty.
                add(CitizenLegislativeMatter(item.getString("matter_id"), item.getString("title"), item.optString("matter_type"), item.optString("current_stage"), item.optString("status"), item.optString("plain_summary"), item.optString("why_considered"), item.optInt("public_input_open", 0) == 1, item.optString("hearing_at"), item.optString("outcome"), events))
            }
        }
    }

    /**
     * Files input on a matter and returns submissionId. It throws when the reply lacks that key.
     */
    suspend fun submitLegislationInput(username: String, matterId: String, type: String, body: String): String {
        val json = request("citizen_legislation_submission", method = "POST", username = username, body = JSONObject().put("matter_id", matterId).put("submission_type", type).put("body", body))
        return json.getString("submissionId")
    }

    // Justice record, notice and ticket actions, the complaint and custody flows,
    // and anonymous and confidential disputes.
    suspend fun justice(username: String): CitizenJusticeData {
        // Loads notices, tickets, police actions, custody records with timelines, and complaints.
        // Each array is optional.
        val response = request("citizen_justice", username = username)
        // List(size) { ... } builds each list by index, so items keep the server's order.
        val notices =
            response.optJSONArray("notices")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceNotice(
                        item.optString("notice_id"),
                        item.optString("case_id"),
                        item.optString("notice_level"),
                        item.optString("title"),
                        item.optString("reason"),
                        item.optString("decisive_facts"),
                        item.optString("correction_deadline"),
                        item.optInt("escalation_level"),
                        item.optString("next_consequence"),
                        item.optString("status"),
                    )
                }
            }.orEmpty()
        // The ticket amount is null when missing or JSON null.
        val tickets =
            response.optJSONArray("tickets")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceTicket(
                        item.optString("ticket_id"),
                        item.optString("case_id"),
                        item.optString("rule_id"),
                        item.optString("description"),
                        if (item.isNull("amount")) null else item.optDouble("amount"),
                        item.optString("currency"),
                        item.optString("ticket_status"),
                        item.optString("due_at"),
                    )
                }
            }.orEmpty()
        val actions =
            response.optJSONArray("actions")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceAction(
                        item.optString("action_id"),
                        item.optString("case_id"),
                        item.optString("action_type"),
                        item.optString("stated_reason"),
                        item.optString("officer_id"),
                        item.optString("location_text"),
                        item.optString("occurred_at"),
                        item.optString("citizen_visibility"),
                    )
                }
            }.orEmpty()
        // Each custody record carries its own timeline, which is empty when absent.
        val custody =
            response.optJSONArray("custody")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceCustody(
                        item.optString("custody_id"),
                        item.optString("case_id"),
                        item.optString("custody_state"),
                        item.optString("authority_ids"),
                        item.optString("alleged_offenses"),
                        item.optString("facility_label"),
                        item.optString("detention_deadline"),
                        item.optString("counsel_requested_at"),
                        item.optJSONArray("timeline")?.let { timeline ->
                            List(timeline.length()) { eventIndex ->
                                val event = timeline.getJSONObject(eventIndex)
                                CitizenCustodyEvent(
                                    event.optString("event_type"),
                                    event.optString("from_state"),
                                    event.optString("to_state"),
                                    event.optString("authority_basis"),
                                    event.optString("location_label"),
                                    event.optString("event_at"),
                                )
                            }
                        }.orEmpty(),
                    )
                }
            }.orEmpty()
        val complaints =
            response.optJSONArray("complaints")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceComplaint(
                        item.optString("complaint_id"),
                        item.optString("case_id"),
                        item.optString("related_case_id"),
                        item.optString("related_action_id"),
                        item.optString("preservation_state"),
                        item.optString("review_state"),
                        item.optString("finding"),
                        item.optString("appeal_state"),
                        item.optString("updated_at"),
                    )
                }
            }.orEmpty()
        // True only when a policy is present and explicitly turns the physical default off.
        val physicalDefaultOff = response.optJSONObject("policy")?.optBoolean("physicalDefault", true) == false
        // notificationFirst is the flag computed just above.
        return CitizenJusticeData(
            notices = notices,
            tickets = tickets,
            actions = actions,
            custody = custody,
            complaints = complaints,
            notificationFirst = physicalDefaultOff,
        )
    }

    /**
     * Notice actions, ticket contests, counsel requests and complaints all share one endpoint. The
     * "operation" field tells them apart, and the action text is sent unchecked here.
     */
    suspend fun justiceNoticeAction(username: String, noticeId: String, action: String, note: String = "") {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("operation", action).put("notice_id", noticeId).put("note", note),
        )
    }

    /**
     * Contests a ticket through the shared justice action endpoint with CONTEST_TICKET.
     */
    suspend fun contestTicket(username: String, ticketId: String, note: String = "") {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("operation", "CONTEST_TICKET").put("ticket_id", ticketId).put("note", note),
        )
    }

    /**
     * Requests counsel for a custody record, with no note field.
     */
    suspend fun requestCounsel(username: String, custodyId: String) {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("operation", "REQUEST_COUNSEL").put("custody_id", custodyId),
        )
    }

    /**
     * Files a police complaint linked to a case and an action. Both ids are sent as given, even
     * when empty.
     */
    suspend fun policeComplaint(username: String, relatedCaseId: String, relatedActionId: String, text: String) {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body =
                JSONObject()
                    .put("operation", "POLICE_COMPLAINT")
                    .put("related_case_id", relatedCaseId)
                    .put("related_action_id", relatedActionId)
                    .put("complaint_text", text),
        )
    }

    /**
     * Lists dispute categories as (code, label) pairs. The result is empty when either disputes or
     * categories is missing.
     */
    suspend fun anonymousDisputeCatalog(): List<Pair<String, String>> {
        val response = request("dispute_catalog")
        // This is a plain GET whose action is not anonymous_dispute_create, so it carries the
        // signed-in token.
        return response.optJSONObject("disputes")?.optJSONArray("categories")?.let { categories ->
            List(categories.length()) { index ->
                val item = categories.getJSONObject(index)
                item.optString("code") to item.optString("label")
            }
        }.orEmpty()
    }

    /**
     * Files a confidential dispute under the user's session and returns the raw reply.
     */
    suspend fun confidentialDisputeCreate(
        username: String,
        category: String,
        summary: String,
        narrative: String,
        location: String,
        occurredAt: String,
        desiredResolution: String,
    ): JSONObject =
        request(
            "confidential_dispute_create",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("category", category)
                .put("summary", summary)
                .put("narrative", narrative)
                .put("location_text", location)
                .put("occurred_at", occurredAt)
                .put("desired_resolution", desiredResolution),
        )

    /**
     * With no username and the action anonymous_dispute_create, request sends an empty token. The
     * raw reply is returned.
     */
    suspend fun anonymousDisputeCreate(
        category: String,
        summary: String,
        narrative: String,
        location: String,
        occurredAt: String,
        desiredResolution: String,
    ): JSONObject =
        request(
            "anonymous_dispute_create",
            method = "POST",
            body = JSONObject()
                .put("category", category)
                .put("summary", summary)
                .put("narrative", narrative)
                .put("location_text", location)
                .put("occurred_at", occurredAt)
                .put("desired_resolution", desiredResolution),
        )

    /**
     * Looks up an anonymous dispute by its receipt token and returns the dispute object. It throws
     * when that object is missing.
     */
    suspend fun anonymousDisputeStatus(receiptToken: String): JSONObject {
        // Sent as a POST so the receipt travels in the body. Since only anonymous_dispute_create
        // is exempted in request, this call carries the signed-in token.
        val response = request("anonymous_dispute_status", method = "POST", body = JSONObject().put("receipt_token", receiptToken))
        return response.getJSONObject("dispute")
    }

    /**
     * Files a formal dispute through anonymous_dispute_create, every field under its own key and
     * the metadata as an object. Failures come back in the Result instead of being thrown.
     */
    suspend fun submitAnonymousDispute(
        filerUid: String,
        disputeType: String,
        title: String,
        description: String,
        claimant: String,
        respondent: String,
        category: String,
        counterpartyUid: String,
        contractualBasis: String,
        factsSummary: String,
        requestedRelief: String,
        metadata: Map<String, String>,
    ): Result<CitizenDisputeFiling> = runCatching {
        // No username is passed, so the filing goes out with an empty token. Any exception thrown
        // by request lands in the Result.
        val response = request(
            "anonymous_dispute_create",
            method = "POST",
            body = JSONObject()
                .put("filerUid", filerUid)
                .put("disputeType", disputeType)
                .put("title", title)
                .put("description", description)
                .put("claimant", claimant)
                .put("respondent", respondent)
                .put("category", category)
                .put("counterpartyUid", counterpartyUid)
                .put("contractualBasis", contractualBasis)
                .put("factsSummary", factsSummary)
                .put("requestedRelief", requestedRelief)
                .put("metadata", JSONObject(metadata)),
        )
        // caseId and disputeId come back as "" when the reply omits them.
        CitizenDisputeFiling(response.optString("caseId"), response.optString("disputeId"))
    }
}

/**
 * A dimension with current and target scores as doubles, an integer attention level and a summary
 * text.
 */
data class CitizenGrowthDimension(
    val dimension: String,
    val currentScore: Double,
    val targetScore: Double,
    val attentionLevel: Int,
    val summary: String,
)

/**
 * Text fields describing a stage, risk and control state, plus a double alignment score.
 */
data class CitizenDevelopmentRiskControl(
    val stage: String,
    val spiritualState: String,
    val riskDimension: String,
    val riskLevel: String,
    val controlState: String,
    val alignmentScore: Double,
    val riskTerm: String,
    val statement: String,
)

/**
 * Two party labels, stage and risk text, an integer count of open loads, and two rates held as
 * doubles.
 */
data class CitizenRelationshipSummary(
    val id: String,
    val supplierLabel: String,
    val purchaserLabel: String,
    val stage: String,
    val riskState: String,
    val openLoads: Int,
    val fulfillmentRate: Double,
    val contentionRate: Double,
)

/**
 * A stage name, a flag for an active case, an escalation state and a summary.
 */
data class CitizenDevelopmentStage(
    val stage: String,
    val activeCase: Boolean,
    val escalationState: String,
    val summary: String,
)
