/*
 * Renders the dialog's submit button, which reads the form states, packs them into a JSON payload
 * and sends it through CitizenAnimalsApi.applyEligibility in a coroutine on the caller's scope.
 * The submitting flag brackets the request, so the label and enabled state follow it. On success
 * the dialog is hidden and onSubmitted runs; on failure the exception message is stored in error.
 */
package com.talsadex.app

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Submit button of the eligibility dialog; sends the form and closes the dialog on success. */
class AnimalEligibilitySubmitButton(
    private val scope: CoroutineScope,
    private val onSubmitted: () -> Unit,
    private val species: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val breed: MutableState<String>,
    private val count: MutableState<String>,
    private val residence: MutableState<String>,
    private val income: MutableState<String>,
    private val humanObligations: MutableState<String>,
    private val existingAnimalCost: MutableState<String>,
    private val expectedPetCost: MutableState<String>,
    private val emergencyCapacity: MutableState<String>,
    private val emergencyRequired: MutableState<String>,
    private val show: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Button(
            onClick = {
                scope.launch {
                    // Set first so the button disables at once, which stops a second tap from
                    // starting a duplicate request.
                    submitting.value = true
                    // Clears any message left by an earlier failed attempt.
                    error.value = null
                    // A count that does not parse as an integer falls back to 1, e.g. "3" gives 3
                    // while "" or "two" gives 1.
                    val payload = JSONObject()
                        .put("species", species.value)
                        .put("breed", breed.value)
                        .put("requested_count", count.value.toIntOrNull() ?: 1)
                        .put("residence_property_id", residence.value)
                    // Money fields that fail to parse are left out of the payload rather than sent
                    // as zero, e.g. "1200.5" is sent but "1,200" is omitted.
                    payload.putMoney("declared_monthly_income", income.value)
                    payload.putMoney("declared_monthly_human_obligations", humanObligations.value)
                    payload.putMoney("declared_monthly_existing_animal_cost", existingAnimalCost.value)
                    payload.putMoney("expected_monthly_pet_cost", expectedPetCost.value)
                    payload.putMoney("emergency_care_capacity", emergencyCapacity.value)
                    payload.putMoney("required_emergency_care_capacity", emergencyRequired.value)
                    // runCatching turns an exception from the request into a failure result, so
                    // the line that resets submitting still runs.
                    runCatching { CitizenAnimalsApi.applyEligibility(payload) }
                        .onSuccess { application ->
                            show.value = false
                            onSubmitted()
                        }
                        .onFailure { error.value = it.message }
                    // Runs after either outcome, which lets the button take taps again.
                    submitting.value = false
                }
            },
            enabled = species.value.isNotBlank() && !submitting.value,
        ) { Text(if (submitting.value) "Submitting…" else "Submit for review") }
    }

    /** Adds the amount only when the text parses as a number. */
    private fun JSONObject.putMoney(key: String, value: String) {
        value.toDoubleOrNull()?.let { put(key, it) }
    }
}
