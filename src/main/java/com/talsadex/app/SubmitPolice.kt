/*
 * Submits a citizen police report and returns the server's JSON reply, on the IO dispatcher. It
 * builds an evidence array from the optional bitmap and every attachment. A nested "affected"
 * object describes who was harmed, according to affectedMode. The offense, incident fields and
 * optional target person are added to the payload, which is posted through ViolationReportApi's
 * shared client. Non-success statuses are raised as exceptions carrying the server's error text.
 */
package com.talsadex.app

import android.graphics.Bitmap
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendPoliceReport(
    bitmap: Bitmap?,
    attachments: List<ReportAttachment>,
    affectedMode: String,
    relationship: String,
    affectedMember: ReportPerson?,
    affectedName: String,
    offense: PoliceOffense,
    enteredOffense: String,
    faceToken: String,
    country: String,
    incidentDate: String,
    location: String,
    narrative: String,
    person: ReportPerson?
): JSONObject = withContext(Dispatchers.IO){
    val evidence = JSONArray()
    // Unlike the cost allegation, the photo keeps whatever filename ViolationReportApi.evidence
    // gives it.
    if (bitmap != null) evidence.put(ViolationReportApi.evidence(bitmap))
    // No cap applies here, so every attachment is encoded into the request body.
    attachments.forEach{evidence.put(JSONObject()
        .put("type","DOCUMENT_BASE64")
        .put("filename",it.name)
        .put("mime_type",it.mime)
        .put("data_base64",it.b64)
        .put("captured_at",Instant.now().toString()))}

    val affected = JSONObject()
        .put("mode",affectedMode)
        .put("relationship",relationship)
    // Only "EXISTING" and "NEW" add a field, and any other mode sends just mode and relationship;
    // a null member under EXISTING sends an empty person_id.
    if (affectedMode == "EXISTING") affected.put("person_id",affectedMember?.personId ?: "")
    if (affectedMode == "NEW") affected.put("name",affectedName.trim())

    val payload = JSONObject()
        .put("offense_id",offense.id)
        .put("offense_text",enteredOffense.trim())
        .put("reporter_face_token",faceToken)
        .put("incident_country",country)
        .put("incident_date",incidentDate.trim())
        .put("incident_location",location.trim())
        .put("narrative",narrative.trim())
        .put("evidence",evidence)
        .put("target_id",person?.personId ?: "")
        .put("target_label",person?.name ?: "")
        .put("affected",affected)

    val request = Request.Builder()
        .url("https://state.example/api/v1/?action=police_citizen_report_create")
        .post(payload.toString().toRequestBody(ViolationReportApi.jsonType))
        .build()

    ViolationReportApi.client.newCall(request).execute().use {
        val data = JSONObject(it.body?.string().orEmpty().ifBlank{"{}"})
        // Errors surface as IllegalStateException with the server's "error" field, or the default
        // text when it is absent.
        if (!it.isSuccessful) error(data.optString("error","Could not submit incident report"))
        data
    }
}
