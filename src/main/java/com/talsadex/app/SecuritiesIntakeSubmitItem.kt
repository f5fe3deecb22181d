/*
 * Renders the submit button for a securities intake form and, when tapped, posts the trimmed
 * fields as JSON with a bearer token, storing the returned caseId. The caller owns every
 * MutableState passed in. The token lookup and HTTP call run on the IO dispatcher. Any failure is
 * shown through errorState.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * These accessors read each state's current value, so reads inside Content trigger recomposition
 * when the state changes.
 */
private val SecuritiesIntakeSubmitItem.busyValue: Boolean
    get() = busyState.value

private val SecuritiesIntakeSubmitItem.consentValue: Boolean
    get() = consentState.value

private val SecuritiesIntakeSubmitItem.nameValue: String
    get() = nameState.value

private val SecuritiesIntakeSubmitItem.descriptionValue: String
    get() = descriptionState.value

private val SecuritiesIntakeSubmitItem.businessIdValue: String
    get() = businessIdState.value

private val SecuritiesIntakeSubmitItem.instrumentValue: String
    get() = instrumentState.value

private val SecuritiesIntakeSubmitItem.transactionValue: String
    get() = transactionState.value

private val SecuritiesIntakeSubmitItem.evidenceValue: String
    get() = evidenceState.value

internal class SecuritiesIntakeSubmitItem(
    private val requiresBusiness: Boolean,
    private val scope: CoroutineScope,
    private val kind: String,
    private val onAction: (String) -> Unit,
    val busyState: MutableState<Boolean>,
    val consentState: MutableState<Boolean>,
    val nameState: MutableState<String>,
    val descriptionState: MutableState<String>,
    val businessIdState: MutableState<String>,
    val errorState: MutableState<String>,
    val instrumentState: MutableState<String>,
    val transactionState: MutableState<String>,
    val evidenceState: MutableState<String>,
    val savedCaseState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A business id is checked only when requiresBusiness is set. Lengths count untrimmed
        // text, so a 30-space description passes here even though the payload trims it.
        val enabled = !busyValue && consentValue && nameValue.length >= 2 &&
            descriptionValue.length >= 30 && (!requiresBusiness || businessIdValue.isNotBlank())
        Button(
            onClick = {
                // Ignore repeated taps while a submission is in flight
                if (busyValue) return@Button
                busyState.value = true
                errorState.value = ""
                scope.launch {
                    try {
                        // Optional fields are sent as empty strings rather than left out.
                        val payload = JSONObject()
                            .put("filing_kind", kind)
                            .put("issuer_or_provider", nameValue.trim())
                            .put("business_id", businessIdValue.trim())
                            .put("instrument_or_service", instrumentValue.trim())
                            .put("transaction_reference", transactionValue.trim())
                            .put("description", descriptionValue.trim())
                            .put("evidence_reference", evidenceValue.trim())
                        val data = withContext(Dispatchers.IO) {
                            // A blank token throws before any request is made, and its message
                            // reaches errorState through the catch below.
                            val token = CitizenAccountSession.bearer()
                            if (token.isBlank()) error("Sign in to your Examplia Account before submitting.")
                            val request = Request.Builder()
                                .url("https://api.intake.example/api/v1/?action=citizen_securities_intake")
                                .header("Authorization", "Bearer $token")
                                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                                .build()
                            // use closes the response however the block exits.
                            OkHttpClient().newCall(request).execute().use { response ->
                                val body = response.body?.string().orEmpty()
                                // A blank body is treated as an empty object. On failure the
                                // server's error field is preferred, so a 500 with an empty body
                                // gives "Submission failed (HTTP 500)".
                                val json = JSONObject(body.ifBlank { "{}" })
                                if (!response.isSuccessful) error(json.optString("error", "Submission failed (HTTP ${response.code})"))
                                json
                            }
                        }
                        // getString throws if caseId is absent, so a successful reply without one
                        // is reported as an error and onAction is not called.
                        savedCaseState.value = data.getString("caseId")
                        onAction("Finance review submitted")
                    } catch (error: Exception) {
                        errorState.value = error.message ?: "Unable to submit this review"
                    } finally {
                        // Runs after success, failure or cancellation, so the button can be used
                        // again.
                        busyState.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
        ) {
            // While busy, the label is swapped for a spinner.
            if (busyValue) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text("Submit to Finance")
        }
    }
}
