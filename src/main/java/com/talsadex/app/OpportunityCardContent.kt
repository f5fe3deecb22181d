/*
 * Renders one volunteer opportunity as a card with a single button that either joins it or checks
 * the user in, depending on the registration status. The same status flags decide whether the
 * button is enabled and what it says, so the two stay consistent. Pressing the button launches a
 * coroutine in the caller's scope that writes to the caller-owned loading, error and data states.
 * It calls onAction with the opportunity id only after a successful request. Any card given the
 * same loading state is disabled while a request runs.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun OpportunityCard(
    opportunity: CitizenCivicVolunteerOpportunity,
    scope: CoroutineScope,
    onAction: (String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<CitizenCivicPointsData?>,
    username: String,
) {
    // Registration status flags: a non-blank status outside the listed strings leaves every flag
    // false, so the button stays disabled and reads "Join".
    val status = opportunity.registrationStatus
    val isCompleted = status == "VERIFIED"
    val isJoined = status == "JOINED"
    val isInCheckInFlow = status == "CHECKED_IN" || status == "COMPLETION_PENDING"
    // A blank status means no registration yet, and cancelled or rejected entries may join again.
    val canJoin = status.isBlank() || status == "CANCELLED" || status == "REJECTED"
    val isOpenStatus = opportunity.status == "OPEN" || opportunity.status == "ACTIVE"
    // A null slot count counts as unlimited; with availableSlots = 0 joining is disabled, and with
    // 3 it is allowed.
    val hasAvailableSlots = opportunity.availableSlots == null || opportunity.availableSlots > 0
    // Joined entries can always check in; joining otherwise needs an open opportunity with free slots.
    val buttonEnabled = !loading.value && !isCompleted && !isInCheckInFlow && (isJoined || (canJoin && isOpenStatus && hasAvailableSlots))

    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = opportunity.title,
                    color = Color(0xFF101828),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = opportunity.organizer,
                    color = Color(0xFF667085),
                    fontSize = 10.sp,
                )
            }
            // FIXED mode shows a flat total, so pointsValue 20 gives "+20 pts"; any other mode
            // shows a rate such as "+20/hr".
            Text(
                text = "+${opportunity.pointsValue}${if (opportunity.pointsMode == "FIXED") " pts" else "/hr"}",
                color = Color(0xFF067647),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = opportunity.description,
            color = Color(0xFF475467),
            fontSize = 12.sp,
        )
        if (opportunity.location.isNotBlank()) {
            Text(
                text = opportunity.location,
                color = Color(0xFF667085),
                fontSize = 11.sp,
            )
        }
        // The end time is appended only when a start exists, so an end without a start is never
        // shown.
        if (opportunity.startsAt.isNotBlank()) {
            Text(
                text = opportunity.startsAt + if (opportunity.endsAt.isNotBlank()) " → ${opportunity.endsAt}" else "",
                color = Color(0xFF667085),
                fontSize = 10.sp,
            )
        }
        Text(
            text = opportunity.awardLabel,
            color = Color(0xFF344054),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Shown only for hourly awards with a positive estimate; a missing expectedHours prints as
        // 0.0.
        if (opportunity.expectedPoints > 0 && opportunity.pointsMode == "PER_HOUR") {
            Text(
                text = "Expected award · ${opportunity.expectedPoints} points for ${opportunity.expectedHours ?: 0.0} hours",
                color = Color(0xFF667085),
                fontSize = 10.sp,
            )
        }
        if (opportunity.requirements.isNotBlank()) {
            Text(
                text = "Requirements · ${opportunity.requirements}",
                color = Color(0xFF667085),
                fontSize = 10.sp,
            )
        }
        Button(
            onClick = {
                scope.launch {
                    // Clearing the error before the call hides any message left from an earlier
                    // failure.
                    loading.value = true
                    error.value = ""
                    try {
                        // isJoined is read from the status at composition, so a joined entry
                        // checks in and every other enabled state joins.
                        val nextData = if (isJoined) service.checkInOpportunity(username, opportunity.id) else service.joinOpportunity(username, opportunity.id)
                        data.value = nextData
                        onAction(opportunity.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message ?: "Request failed"
                    } finally {
                        // Runs after success, failure and cancellation alike, so loading never
                        // stays true once the request ends.
                        loading.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = buttonEnabled,
        ) {
            // Checked in the same order as the enable rules, so a verified entry reads as
            // completed even though its button is disabled.
            Text(
                text = when {
                    isCompleted -> "Completed · awaiting record"
                    isInCheckInFlow -> "Check-in completed"
                    isJoined -> "Check in"
                    else -> "Join"
                },
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
