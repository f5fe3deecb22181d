/*
 * Builds the JSON payload for a violation report from the reporter's inputs, posts it to the
 * reports API and returns the server's parsed JSON reply. Evidence entries are collected first,
 * then the affected-party object, then a payload of fixed keys. Extra keys are added to that
 * payload according to the alleged offense level and the violation id, and the violation id also
 * picks the API action the payload is posted to. A non-2xx status throws IllegalStateException
 * with the server's error text.
 */
package com.talsadex.app

import android.graphics.Bitmap

import java.time.Instant

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendReport(bitmap: Bitmap?, attachments: List<ReportAttachment>, evidenceText: String, violation: ReportViolation, onlinePlatform: String, onlineHandle: String, onlineUrl: String, onlineStatement: String, onlineObservedAt: String, affectedMode: String, relationship: String, affectedMember: ReportPerson?, affectedName: String, reporterFaceToken: String, feeIntentId: String, incidentCountry: String, incidentLocation: String, person: ReportPerson?, allegedLevel: Int, stageBasis: String, falseStatement: String, circulatedWhere: String, falsityBasis: String, affectedPerson: String, harmBasis: String): JSONObject {
            // Evidence keeps a fixed order: the photo if one is given, then the attachments in
            // list order, then the reporter's text, then the online entry; an empty array is still
            // sent when none of these apply.
            val evidence = JSONArray().apply {
                if (bitmap != null) put(ViolationReportApi.evidence(bitmap))
                // Each entry calls Instant.now() on its own, so the captured_at values within one
                // report can differ slightly.
                attachments.forEach {
                    put(
                        JSONObject()
                            .put("type", "DOCUMENT_BASE64")
                            .put("filename", it.name)
                            .put("mime_type", it.mime)
                            .put("data_base64", it.b64)
                            .put("captured_at", Instant.now().toString())
                    )
                }
                if (evidenceText.isNotBlank()) {
                    put(
                        JSONObject()
                            .put("type", "REPORTER_CONTEXT")
                            .put("captured_at", Instant.now().toString())
                            .put("text", evidenceText.trim())
                    )
                }
                // Online details go into the evidence only for the ONLINE_PHONE context, but the
                // payload below always carries them as top-level online_* keys.
                if (violation.reportContext == "ONLINE_PHONE") {
                    put(
                        JSONObject()
                            .put("type", "ONLINE_ACCOUNT_AND_CONTENT")
                            .put("captured_at", Instant.now().toString())
                            .put("platform", onlinePlatform.trim())
                            .put("handle", onlineHandle.trim())
                            .put("url", onlineUrl.trim())
                            .put("statement", onlineStatement.trim())
                            .put("observed_at", onlineObservedAt.trim())
                    )
                }
            }
            // SELF mode forces the relationship to SELF. EXISTING adds person_id, which is empty
            // when no member is chosen, and NEW adds the trimmed name; any other mode sends only
            // mode and relationship.
            val affected = JSONObject()
                .put("mode", affectedMode)
                .put("relationship", if (affectedMode == "SELF") "SELF" else relationship)
            if (affectedMode == "EXISTING") affected.put("person_id", affectedMember?.personId.orEmpty())
            if (affectedMode == "NEW") affected.put("name", affectedName.trim())
            // A null person makes the report target an ACTIVITY, with an empty target_id, a
            // placeholder label and the recognition method UNIDENTIFIED_RESPONDENT. A blank
            // evidence text gives a narrative such as "Evidence submitted for P-MG0001.".
            val payload = JSONObject()
                .put("affected", affected)
                .put("reporter_face_token", reporterFaceToken)
                .put("fee_intent_id", feeIntentId)
                .put("violation_id", violation.id)
                .put("incident_country", incidentCountry)
                .put("incident_location", incidentLocation.trim())
                .put("online_platform", onlinePlatform.trim())
                .put("online_handle", onlineHandle.trim())
                .put("online_url", onlineUrl.trim())
                .put("online_statement", onlineStatement.trim())
                .put("online_observed_at", onlineObservedAt.trim())
                .put("target_type", if (person == null) "ACTIVITY" else "PERSON")
                .put("target_id", person?.personId.orEmpty())
                .put("target_label", person?.name ?: "Respondent not identified")
                .put("summary", violation.conduct)
                .put(
                    "narrative",
                    evidenceText.trim().ifBlank { "Evidence submitted for ${violation.id}." }
                )
                .put("evidence", evidence)
                .put(
                    "recognition",
                    JSONObject()
                        .put(
                            "method",
                            if (person == null) "UNIDENTIFIED_RESPONDENT" else "PROFILE_CONFIRMED_BY_REPORTER"
                        )
                        .put("person_id", person?.personId.orEmpty())
                        .put("username", person?.username.orEmpty())
                        .put("confirmed_at", Instant.now().toString())
                )
            // Stage keys are sent only for a positive level: level 1 sets the thought pattern to
            // REPEATED_DELIBERATE, levels 2 and above set NOT_APPLICABLE, and level 0 leaves out
            // all three keys.
            if (allegedLevel > 0) {
                payload.put("alleged_offense_level", allegedLevel)
                    .put("offense_stage_basis", stageBasis.trim())
                    .put("thought_pattern", if (allegedLevel == 1) "REPEATED_DELIBERATE" else "NOT_APPLICABLE")
            }
            // The same five text inputs are stored under different keys depending on the violation
            // id. The three id tests cannot match the same id, so at most one of these blocks
            // applies, and for MICD- ids the keys go inside the recognition object instead of the
            // top level.
            if (violation.id.startsWith("MICD-")) {
                payload.getJSONObject("recognition")
                    .put("micd_actual_state", falseStatement.trim())
                    .put("micd_presented_state", circulatedWhere.trim())
                    .put("micd_material_decision", falsityBasis.trim())
                    .put("micd_knowledge_and_duty", affectedPerson.trim())
                    .put("micd_reliance_correction_exception", harmBasis.trim())
            }
            if (violation.id == "P-MG0001") {
                payload
                    .put("false_statement", falseStatement.trim())
                    .put("circulated_where", circulatedWhere.trim())
                    .put("falsity_basis", falsityBasis.trim())
                    .put("affected_person", affectedPerson.trim())
                    .put("harm_basis", harmBasis.trim())
            }
            if (violation.id.startsWith("P-PC000")) {
                payload
                    .put("ppc_statement", falseStatement.trim())
                    .put("ppc_circulation", circulatedWhere.trim())
                    .put("ppc_standing", falsityBasis.trim())
                    .put("ppc_subject", affectedPerson.trim())
                    .put("ppc_exception_review", harmBasis.trim())
            }
            // P-MG0001 and the ids starting with P-PC000 get their own actions, while MICD- ids
            // and every other id post to violation_report_create.
            val action = when {
                violation.id == "P-MG0001" -> "malicious_gossip_report_create"
                violation.id.startsWith("P-PC000") -> "private_person_commentary_report_create"
                else -> "violation_report_create"
            }
            ViolationReportApi.client.newCall(
                Request.Builder()
                    .url("https://reports.example/api/v1/?action=$action")
                    .post(payload.toString().toRequestBody(ViolationReportApi.jsonType))
                    .build()
            ).execute().use { response ->
                val data = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                if (!response.isSuccessful) throw IllegalStateException(data.optString("error", "Could not submit report"))
                return data
            }
        }
