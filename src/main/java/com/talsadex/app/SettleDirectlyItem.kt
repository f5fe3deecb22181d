package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.SettleDirectlyItem(
    plaintiff: Boolean,
    status: String,
    r: JSONObject,
    offer: String,
    myself: Boolean,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    debt: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<JSONObject>>,
    notices: MutableState<List<JSONObject>>,
    mode: MutableState<String>,
    actionAmount: MutableState<String>,
    actionNote: MutableState<String>,
    paymentDate: MutableState<String>,
) {
        DebtSection(title = "Settle directly") {
                            // currentBalanceCents counts as absent both when the key is missing
                            // and when it is JSON null.
                            val proposable = status == "ACTIVE" &&
                                offer != "OFFER_ACCEPTED" &&
                                !r.isNull("currentBalanceCents")
                            // The text choice checks the accepted offer first, then the inactive
                            // status. For example, status "CLOSED" with offer "OFFER_ACCEPTED"
                            // shows the accepted-offer text. Only an active case with no accepted
                            // offer and a null balance reaches the no-balance text.
                            if (!proposable) {
                                // Inactive case, accepted offer or absent
                                // balance → no proposal.
                                Text(
                                    text = if (offer == "OFFER_ACCEPTED")
                                        "An offer is accepted — payment will settle directly in Settlement COP infrastructure, not this proposal surface."
                                    else if (status != "ACTIVE") {
                                        "The case is no longer active."
                                    } else {
                                        "There is no outstanding balance to settle."
                                    },
                                    fontSize = 12.sp,
                                )
                            } else if (myself) {
                                // This branch is reached only once the case is proposable.
                                Text(
                                    text = "Your debt — you cannot settle directly with yourself.",
                                    fontSize = 12.sp,
                                )
                            } else if (entries.value.any { e ->
                                    val et = e.optString("event_type")
                                    // A missing detail object or diagnosis counts as an empty
                                    // string.
                                    val sd = e.optJSONObject("detail")
                                        ?.optString("settlement_diagnosis") ?: ""
                                    // An accepted offer in the entries blocks the proposal on its
                                    // own. A refusal blocks it only if it carries a non-blank
                                    // settlement diagnosis, so a plain refusal still lets the
                                    // checks continue.
                                    et == "OFFER_ACCEPTED" ||
                                        (et == "OFFER_REFUSED" && sd.isNotBlank())
                                }
                            ) {
                                Text(
                                    text = "An offer decision already exists (accepted, or refused with a settlement diagnosis) — settle directly is disabled; continue with the offer flow.",
                                    fontSize = 12.sp,
                                )
                            } else if (actualBalanceCents(r).let { it == null || it <= 0L }) {
                                // Reached when actualBalanceCents(r) gives null, zero or a
                                // negative value. A balance key that is merely present therefore
                                // does not guarantee the form appears.
                                Text(
                                    text = "There is no outstanding balance to settle.",
                                    fontSize = 12.sp,
                                )
                            } else {
                                // The form is emitted from inside the section's content lambda,
                                // and its result is returned through the DebtSection label.
                                return@DebtSection DebtSectionSettleDirectlySendProposalForm(
                                    plaintiff = plaintiff,
                                    status = status,
                                    r = r,
                                    offer = offer,
                                    myself = myself,
                                    scope = scope,
                                    context = context,
                                    busy = busy,
                                    error = error,
                                    message = message,
                                    debt = debt,
                                    loading = loading,
                                    entries = entries,
                                    notices = notices,
                                    mode = mode,
                                    actionAmount = actionAmount,
                                    actionNote = actionNote,
                                    paymentDate = paymentDate,
                                )
                            }
        }
}
