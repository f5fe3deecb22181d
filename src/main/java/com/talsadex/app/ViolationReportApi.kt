/*
 * Client for a reporting service's JSON API: each suspend call moves to the IO dispatcher, builds
 * an OkHttp request against BASE with an action query parameter, and returns parsed results or
 * throws. Calls whose code is shown here read the body, treat a blank body as an empty object, and
 * throw IllegalStateException with the server's "error" text (or a fixed message) when the status
 * is not successful. The remaining calls delegate to load and send helpers, and submissions turn
 * photos into JSON through evidence.
 */
package com.talsadex.app

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object ViolationReportApi {
    private const val BASE = "https://state.service.example/api/v1/"
    /**
     * Every call here goes through this one shared CitizenHttp client.
     */
    internal val client = CitizenHttp.client
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Posts {"record_id": recordId} and returns the whole response object. The body is parsed
     * before the status check so a failure can report the server's own error field; a blank body
     * parses as "{}", giving the fallback message.
     */
    suspend fun claimAffectedRecord(recordId: String) = withContext(Dispatchers.IO) {
        val json = JSONObject().put("record_id", recordId)
        val request = Request.Builder().url("${BASE}?action=report_affected_claim_request").post(json.toString().toRequestBody(jsonType)).build()
        client.newCall(request).execute().use { response ->
            val value = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) throw IllegalStateException(value.optString("error", "Cannot request identity claim"))
            value
        }
    }

    /**
     * The wrappers from here on only move the loader onto Dispatchers.IO, so callers may invoke
     * them from the main thread.
     */
    suspend fun stages(): List<ReportOffenseStage> = withContext(Dispatchers.IO) { loadStages() }

    suspend fun person(q: String): ReportPerson? = withContext(Dispatchers.IO) { loadPerson(q) }

    suspend fun countries(): List<ReportCountry> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${BASE}?action=offense_countries").build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Could not load countries"))
            // A response without a "countries" array gives an empty list rather than an error;
            // absent fields become empty strings through optString.
            val array = json.optJSONArray("countries") ?: JSONArray()
            buildList { for (index in 0 until array.length()) array.getJSONObject(index).let { add(ReportCountry(it.optString("code"), it.optString("name"), it.optString("currency"))) } }
        }
    }

    suspend fun categories(country: String): List<ReportCategory> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${BASE}?action=violation_report_categories&country=$country").build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Could not load report categories"))
            val array = json.optJSONArray("categories") ?: JSONArray()
            // A category missing "total" counts as 0, and missing label or domain become empty
            // strings.
            buildList { for (index in 0 until array.length()) array.getJSONObject(index).let { add(ReportCategory(it.optString("label"), it.optInt("total"), it.optString("domain"))) } }
        }
    }

    suspend fun directory(country: String): List<ReportShortcutGroup> = withContext(Dispatchers.IO) { loadDirectory(country) }

    suspend fun lookupReport(id: String, country: String): ReportViolation = withContext(Dispatchers.IO) { loadReport(id, country) }

    suspend fun suggestions(country: String): List<ReportViolation> = withContext(Dispatchers.IO) { loadSuggestions(country) }

    /**
     * Maps each row to a ReportViolation, where title falls back to conduct when absent. Missing
     * nested objects default safely: a row with no conductPayment yields amount 0.0 and currency
     * "", and no countryPolicy gives 0.0 amounts with monetaryActive false. A non-object element
     * in rows makes getJSONObject throw.
     */
    internal fun parseReportRows(rows: JSONArray): List<ReportViolation> = buildList { for (i in 0 until rows.length()) { val o=rows.getJSONObject(i); val p=o.optJSONObject("conductPayment"); val cp=o.optJSONObject("countryPolicy")
        add(ReportViolation(o.optString("violationId"),o.optString("enforcementId"),o.optString("domain"),o.optString("title", o.optString("conduct")), o.optString("explanation"),o.optString("conduct"),o.optString("severity"),o.optInt("basePoints"),o.optString("evidence"),p?.optDouble("amount", 0.0)?:0.0,p?.optString("currency").orEmpty(),cp?.optString("currency").orEmpty(),cp?.optDouble("paymentAmount", 0.0)?:0.0,cp?.optDouble("penaltyAmount", 0.0)?:0.0,cp?.optBoolean("monetaryActive")?:false, o.optString("reportContext"), o.optString("intakeKind"), o.optBoolean("offenseStageApplicable", false)))
    } }

    suspend fun policeOffenses(q: String): List<PoliceOffense> = withContext(Dispatchers.IO) { loadPoliceOffenses(q) }

    /**
     * The helper takes the same values in a different order from this signature, so changing
     * either side means re-checking every position.
     */
    suspend fun submitPolice(offense: PoliceOffense, enteredOffense: String, reporter: ReportPerson?, affectedMode: String, affectedMember: ReportPerson?, affectedName: String, relationship: String, attachments: List<ReportAttachment>, bitmap: Bitmap?, narrative: String, faceToken: String, country: String, location: String, incidentDate: String): JSONObject = withContext(Dispatchers.IO) { sendPoliceReport(bitmap, attachments, affectedMode, relationship, affectedMember, affectedName, offense, enteredOffense, faceToken, country, incidentDate, location, narrative, reporter) }

    suspend fun submitCostAllegation(id: String, subject: String, subjectType: String, country: String, location: String, narrative: String, faceToken: String, photo: Bitmap?, attachments: List<ReportAttachment>): JSONObject = withContext(Dispatchers.IO) { sendCostAllegation(id, photo, attachments, subject, subjectType, country, location, narrative, faceToken) }

    /**
     * An empty domain is passed through when the caller does not narrow by domain.
     */
    suspend fun violations(q: String, country: String, domain: String = ""): List<ReportViolation> = withContext(Dispatchers.IO) { loadViolations(q, domain, country) }

    suspend fun feePreview(): ReportFeePreview = withContext(Dispatchers.IO) { loadFeePreview() }

    suspend fun feeQuote(): ReportFeeIntent = withContext(Dispatchers.IO) { loadFeeQuote() }

    /**
     * Sends the intent from a prior fee quote together with the paying account and returns the raw
     * response.
     */
    suspend fun payFee(intentId: String, accountId: String): JSONObject = withContext(Dispatchers.IO) { sendFeePayment(intentId, accountId) }

    /**
     * Compresses the bitmap as JPEG at quality 82 and Base64-encodes it with NO_WRAP so the string
     * has no line breaks inside the JSON. captured_at is the moment of encoding, not of the photo.
     * This runs on the caller's thread, unlike the suspend calls.
     */
    internal fun evidence(bitmap: Bitmap): JSONObject { val output=ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG,82,output); val data=Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP); return JSONObject().put("type","CAMERA_JPEG_BASE64").put("mime_type","image/jpeg").put("captured_at",Instant.now().toString()).put("data_base64",data) }

    /**
     * All report fields are forwarded to sendReport in a reordered sequence; feeIntentId links the
     * submission to a fee quote, and the many string fields for online and false-statement details
     * are passed even when unused by a given violation.
     */
    suspend fun submit(reporter: ReportPerson?, affectedMode: String, affectedMember: ReportPerson?, affectedName: String, relationship: String, attachments: List<ReportAttachment>, violation: ReportViolation, bitmap: Bitmap?, evidenceText: String, reporterFaceToken: String, feeIntentId: String, falseStatement: String, circulatedWhere: String, falsityBasis: String, affectedPerson: String, harmBasis: String, allegedLevel: Int, stageBasis: String, incidentCountry: String, incidentLocation: String, onlinePlatform: String, onlineHandle: String, onlineUrl: String, onlineStatement: String, onlineObservedAt: String): JSONObject = withContext(Dispatchers.IO) { sendReport(bitmap, attachments, evidenceText, violation, onlinePlatform, onlineHandle, onlineUrl, onlineStatement, onlineObservedAt, affectedMode, relationship, affectedMember, affectedName, reporterFaceToken, feeIntentId, incidentCountry, incidentLocation, reporter, allegedLevel, stageBasis, falseStatement, circulatedWhere, falsityBasis, affectedPerson, harmBasis) }
}
