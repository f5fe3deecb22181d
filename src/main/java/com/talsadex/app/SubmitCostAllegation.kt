/*
 * Files a cost allegation of one of two kinds with the state API and returns the server's parsed
 * JSON reply. The call runs on the IO dispatcher. It checks the report kind first, then builds an
 * evidence array from the optional photo and up to three attachments. It then wraps that array
 * with the trimmed form fields in one JSON payload, posts it with the shared client and media type
 * from ViolationReportApi, and turns any non-success status into an exception.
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

internal suspend fun sendCostAllegation(
    id: String,
    photo: Bitmap?,
    attachments: List<ReportAttachment>,
    subject: String,
    subjectType: String,
    country: String,
    location: String,
    narrative: String,
    faceToken: String,
) = withContext(Dispatchers.IO){
    // Any other id throws IllegalStateException here, before any evidence is built or any request
    // is sent.
    check(id in listOf("COST-OFFER","COST-ACCEPT")){"Invalid report type"}
    val evidence = JSONArray()
    // The photo is encoded by ViolationReportApi.evidence, and its filename is then overwritten,
    // so the photo always goes first in the array.
    if (photo != null) evidence.put(ViolationReportApi.evidence(photo).put("filename","Reported incident.jpg"))
    // Only the first three attachments are sent
    attachments.take(3).forEach{evidence.put(JSONObject()
        .put("type","DOCUMENT_BASE64")
        .put("filename",it.name)
        .put("mime_type",it.mime)
        .put("data_base64",it.b64)
        .put("captured_at",Instant.now().toString()))}

    // The id picks the conduct code: "COST-OFFER" sends FREE_OFFER and "COST-ACCEPT" sends
    // UNINFORMED_ACCEPTANCE.
    val payload = JSONObject()
        .put("alleged_conduct", if (id == "COST-OFFER") "FREE_OFFER" else "UNINFORMED_ACCEPTANCE")
        .put("provider_name", subject.trim())
        .put("provider_type", subjectType)
        .put("incident_country", country)
        .put("incident_location", location.trim())
        .put("evidence_description", narrative.trim())
        .put("reporter_face_token", faceToken)
        .put("evidence", evidence)
        .put("evidence_url","")

    val request = Request.Builder()
        .url("https://state.example/api/v1/?action=cost_report_create")
        .post(payload.toString().toRequestBody(ViolationReportApi.jsonType))
        .build()

    ViolationReportApi.client.newCall(request).execute().use {
        // A blank or missing body becomes "{}", so a failed call with no body still gets the
        // fallback message below.
        val data = JSONObject(it.body?.string().orEmpty().ifBlank{"{}"})
        if (!it.isSuccessful) error(data.optString("error","Unable to file activity report"))
        data
    }
}
