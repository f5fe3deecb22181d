/*
 * Blocking client for the business directory service, plus the JSON mappers its screens use. Every
 * call goes through request, which appends the action and a query string to BASE. It sends a GET
 * or a JSON POST with CitizenHttp.client and throws CitizenPauiServiceException carrying the HTTP
 * status on failure. List calls return the named array, or an empty one. Follow and comment calls
 * pair a small result with the full reply. The three mutations copy the caller's body and add
 * username. The extension functions turn reply rows into model objects, filling gaps with empty
 * strings, zeros or defaults.
 */
package com.talsadex.app

import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** A business-service failure with its HTTP status; 401 means the session is no longer accepted. */
class CitizenPauiServiceException(message: String, val status: Int) : IOException(message)

/** Action tokens the business screens hand to onAction. */
object CitizenPauiRuntime {
    /** The business service refused the session: the citizen is signed out. */
    const val LOGOUT = "LOGOUT"
}

/** The answer of a business-changing request (formation, application, authorisation). */
class CitizenBusinessMutation(val result: JSONObject)

/**
 * The citizen's side of the business directory (business.citizen-portal.example): owned businesses,
 * permit policies, plans, the public directory and profiles, follows, comments and reviews, and
 * the sensitive requests that start a business, file an application or authorise a professional.
 * Blocking calls; callers run them on Dispatchers.IO.
 */
object CitizenPauiService {
    private const val BASE = "https://business.citizen-portal.example/api/v1/"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A body makes it a POST. A failure throws CitizenPauiServiceException with the server's error text. */
    internal fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject {
        // request adds "?action=" itself, so each query string passed in must start with "&".
        val builder = Request.Builder().url(BASE + "?action=" + action + query).header("Accept", "application/json")
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw CitizenPauiServiceException("Invalid business service response", response.code) else JSONObject() }
            // With no error field the message reads, for example, "Business service error 503",
            // and status carries 503.
            if (!response.isSuccessful) throw CitizenPauiServiceException(json.optString("error", "Business service error ${response.code}"), response.code)
            return json
        }
    }

    /**
     * Text values in query strings go through enc, which form-encodes them with spaces as "+";
     * page numbers are appended as plain digits.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun user(username: String) = "&username=" + enc(username)

    fun businesses(username: String): JSONArray = request("citizen_businesses", user(username)).optJSONArray("businesses") ?: JSONArray()
    fun policies(username: String): JSONArray = request("permit_policies", user(username)).optJSONArray("policies") ?: JSONArray()
    fun eligibleTransactions(username: String): JSONArray = request("feedback_transactions", user(username)).optJSONArray("transactions") ?: JSONArray()
    fun plans(username: String): JSONArray = request("business_plans", user(username)).optJSONArray("plans") ?: JSONArray()
    /**
     * The directory request asks for at most 40 entries through the limit parameter.
     */
    fun businessDirectory(username: String): JSONArray = request("directory", user(username) + "&limit=40").optJSONArray("businesses") ?: JSONArray()

    /**
     * This overload sends only the business id, with no username.
     */
    fun businessProfile(item: CitizenBusinessDirectoryItem): JSONObject = request("profile", "&business_id=" + enc(item.id))

    /** The profile after a follow or comment: the answer's own profile when it carries one, else a fresh one. */
    fun businessProfile(username: String, businessId: String, payload: JSONObject): JSONObject =
        payload.optJSONObject("profile") ?: request("profile", user(username) + "&business_id=" + enc(businessId))

    /**
     * following is false when the reply lacks it; the whole reply comes back alongside it.
     */
    fun followBusiness(username: String, businessId: String): Pair<Boolean, JSONObject> =
        request("business_follow", body = JSONObject().put("username", username).put("business_id", businessId)).let { it.optBoolean("following") to it }
    /**
     * comment_id is an empty string when the reply lacks it.
     */
    fun submitBusinessComment(username: String, businessId: String, rating: Int, comment: String): Pair<String, JSONObject> =
        request("business_comment", body = JSONObject().put("username", username).put("business_id", businessId).put("rating", rating).put("comment", comment)).let { it.optString("comment_id") to it }
    fun editBusinessComment(username: String, businessId: String, rating: Int, comment: String): Pair<String, JSONObject> =
        request("business_comment_edit", body = JSONObject().put("username", username).put("business_id", businessId).put("rating", rating).put("comment", comment)).let { it.optString("comment_id") to it }
    fun deleteBusinessComment(username: String, businessId: String): JSONObject =
        request("business_comment_delete", body = JSONObject().put("username", username).put("business_id", businessId))
    /**
     * page defaults to 1 and pageSize to 10.
     */
    fun businessReviews(username: String, businessId: String, filter: String, sort: String, page: Int = 1, pageSize: Int = 10): JSONObject =
        request("business_reviews", user(username) + "&business_id=" + enc(businessId) + "&filter=" + enc(filter) + "&sort=" + enc(sort) + "&page=$page&page_size=$pageSize")

    /**
     * The caller's body is copied by reparsing its text, so putting username, which replaces any
     * username already there, leaves the caller's object unchanged.
     */
    fun createBusiness(username: String, body: JSONObject) = CitizenBusinessMutation(request("business_create", body = JSONObject(body.toString()).put("username", username)))
    fun submitApplication(username: String, body: JSONObject) = CitizenBusinessMutation(request("business_application", body = JSONObject(body.toString()).put("username", username)))
    fun authorizeProfessional(username: String, body: JSONObject) = CitizenBusinessMutation(request("professional_authorize", body = JSONObject(body.toString()).put("username", username)))
}

/**
 * A null or blank message falls back to a fixed text.
 */
internal fun Throwable.errorMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Business service unavailable"

/**
 * The copy is made by serialising and reparsing, so nested objects and arrays are new as well.
 */
internal fun JSONObject.deepCopy(): JSONObject = JSONObject(toString())
/**
 * put returns the same object, so the result can be chained.
 */
internal fun JSONObject.putCitizenBusinessBackendJson(key: String, value: JSONObject): JSONObject = put(key, value)
/** One page of reviews as the profile keeps it: the rows and the total. */
internal fun JSONObject.toPublicBusinessReviewPage(): JSONObject =
    JSONObject().put("items", optJSONArray("reviews") ?: JSONArray()).put("total", optInt("total")).put("page", optInt("page", 1))

/**
 * A missing or non-array key gives an empty list; an element that is not an object makes
 * getJSONObject throw.
 */
private fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
/**
 * A missing key or JSON null gives null; otherwise optDouble, which returns NaN for a non-numeric
 * value.
 */
private fun JSONObject.score(key: String): Double? = if (isNull(key)) null else optDouble(key)

/**
 * plan_profile is kept as JSON text whether it arrives as an object or as a string; the grade
 * defaults to "N/A" only when it is missing.
 */
internal fun JSONObject.toCitizenBusinessItem() = CitizenBusiness(
    id = optString("business_id"), legalName = optString("legal_name"), tradeName = optString("trade_name"), structure = optString("structure_type"),
    registrationNo = optString("registration_no"), industryCode = optString("industry_code"), industryLabel = optString("industry_label"),
    address = optString("registered_address"), jurisdiction = optString("jurisdiction_id"), status = optString("status"), capitalStatus = optString("capital_status"),
    requiredCapital = optDouble("required_capital", 0.0), verifiedCapital = optDouble("verified_capital", 0.0), runwayMonths = optDouble("runway_months", 0.0),
    publicState = optString("public_state"), planTemplateId = optString("plan_template_id"), planName = optString("plan_name"),
    availableCapital = optDouble("available_capital", 0.0), planProfile = optJSONObject("plan_profile")?.toString() ?: optString("plan_profile"),
    reputationScore = score("reputation_score"), reputationGrade = optString("reputation_grade", "N/A"), permitStatus = optString("permit_status"),
)

/**
 * The arguments are positional, so their order must match the CitizenBusinessPolicy constructor.
 */
internal fun JSONObject.toCitizenBusinessPolicy() = CitizenBusinessPolicy(
    optString("policy_id"), optString("business_class"), optString("permit_type"), optDouble("minimum_capital", 0.0), optDouble("runway_months", 0.0), optString("formula"), optString("specialists"),
)

/**
 * Plan rows use camelCase keys, unlike the snake_case business rows. currency defaults to PHP, and
 * capitalProfile is kept as text.
 */
internal fun JSONObject.toCitizenBusinessPlan() = CitizenBusinessPlan(
    optString("id"), optString("name"), optString("businessClass"), optString("permitType"), optString("currency", "PHP"), optDouble("monthlyRevenue", 0.0),
    optDouble("monthlyExpenses", 0.0), optDouble("monthlyProfit", 0.0), optDouble("requiredCapital", 0.0), optDouble("runwayMonths", 0.0), optJSONObject("capitalProfile")?.toString() ?: optString("capitalProfile"),
)

/**
 * Here a blank grade also becomes "N/A", not only a missing one as in toCitizenBusinessItem.
 */
internal fun JSONObject.toCitizenBusinessDirectoryItem() = CitizenBusinessDirectoryItem(
    optString("business_id"), optString("legal_name"), optString("trade_name"), optString("registration_no"), optString("industry_label"), optString("registered_address"),
    optString("operating_status"), optInt("active_permits"), score("reputation_score"), optString("reputation_grade").ifBlank { "N/A" }, optInt("verified_transactions"),
)

/** The applications, permits, transactions and authorisations each owned business carries, as one workspace list. */
internal fun businessWorkspaceRows(businesses: JSONArray, key: String): List<JSONObject> =
    List(businesses.length()) { businesses.getJSONObject(it) }.flatMap { it.rows(key) }

internal fun JSONObject.toCitizenBusinessApplication() = CitizenBusinessApplication(
    optString("application_id"), optString("case_id"), optString("business_id"), optString("application_type"), optString("permit_type"), optString("stage"), optString("state"), optString("submitted_at"), optString("updated_at"),
)
internal fun JSONObject.toCitizenBusinessPermit() = CitizenBusinessPermit(
    optString("permit_id"), optString("business_id"), optString("permit_type"), optString("permit_no"), optString("status"), optString("issued_at"), optString("expires_at"),
)
/**
 * amount defaults to 0.0 and currency to PHP.
 */
internal fun JSONObject.toCitizenBusinessTransaction() = CitizenBusinessTransaction(
    optString("transaction_id"), optString("type"), optString("label"), optDouble("amount", 0.0), optString("currency", "PHP"), optString("status"), optString("due_at"),
)
/**
 * scope arrives either as an array or as a string; an array is joined with commas, so ["a","b"]
 * gives "a,b".
 */
internal fun JSONObject.toCitizenBusinessAuthorization() = CitizenBusinessAuthorization(
    optString("authorization_id"), optString("business_id"), optString("professional_subject_id"), optJSONArray("scope")?.let { a -> List(a.length()) { a.optString(it) }.joinToString(",") } ?: optString("scope"), optString("status"), optString("valid_to"),
)
