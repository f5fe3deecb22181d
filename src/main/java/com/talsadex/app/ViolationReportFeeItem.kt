/*
 * Draws the filing-payment step of a violation report as a card whose content is driven entirely
 * by the MutableState holders passed in. If the preview marks the filing as free, it shows a zero
 * fee. Otherwise, while there is no fee intent, it offers a quote button. Once an intent exists,
 * it lists that intent's accounts and a pay button, so a quote must come before payment. The click
 * handlers get the same state holders, so any change they make to the intent, busy flag, paid flag
 * or selected account redraws this card.
 */
package com.talsadex.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own; each argument is shared with the caller, and reading its
 * value inside invoke makes the composition redraw when it changes.
 */
internal class ViolationReportFeeItem(
    private val scope: CoroutineScope,
    private val feePreview: MutableState<ReportFeePreview?>,
    private val feeIntent: MutableState<ReportFeeIntent?>,
    private val busy: MutableState<Boolean>,
    private val violation: MutableState<ReportViolation?>,
    private val photo: MutableState<Bitmap?>,
    private val attachments: MutableState<List<ReportAttachment>>,
    private val evidenceText: MutableState<String>,
    private val person: MutableState<ReportPerson?>,
    private val error: MutableState<String?>,
    private val selectedAccount: MutableState<String>,
    private val feePaid: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("5 · Filing payment", fontWeight = FontWeight.SemiBold)
                val preview = feePreview.value
                // Filing is free only when the fee is active but no payment is required.
                val feeFree = preview != null && preview.feeActive && !preview.paymentRequired
                Text(
                    if (feeFree) "No payment required to file. This report starts evidence review, not a finding."
                    else "Payment is required to file. It does not establish guilt or affect Reputation or Civic Points.",
                    fontSize = 12.sp,
                )
                if (feeFree) {
                    Text(
                        "Filing fee · 0${feePreview.value?.currency?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("Identity verification and evidence are still required.", fontSize = 12.sp)
                } else if (feeIntent.value == null) {
                    // A quote needs a chosen violation and at least one kind of evidence; evidence
                    // text made only of spaces, with no photo or attachments, leaves the button
                    // disabled.
                    val ready = !busy.value && violation.value != null && (
                        photo.value != null || attachments.value.isNotEmpty() || evidenceText.value.isNotBlank()
                    )
                    Button(
                        onClick = remember(scope) { { requestFee(scope, person, error, feeIntent, busy, selectedAccount) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ready,
                        content = { Text("Get filing fee quote") },
                    )
                } else {
                    // The non-null assertion holds because this branch runs only after the check
                    // above found a non-null intent.
                    val intent = feeIntent.value!!
                    // Formatting uses the default locale, so an amount of 12.5 shows as "12.50",
                    // or as "12,50" in comma-decimal locales.
                    Text("Filing fee · ${intent.currency} ${"%.2f".format(intent.amount)}", fontWeight = FontWeight.SemiBold)
                    // After payment settles, the account choices and pay button are removed.
                    if (feePaid.value) {
                        Text("Payment settled", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    } else {
                        // With no accounts, the pay button below is still drawn and is enabled
                        // only if an account id was already selected.
                        if (intent.accounts.isEmpty()) Text("No eligible Finance account. Fund or open one before payment.", fontSize = 12.sp)
                        intent.accounts.forEach { account ->
                            OutlinedButton(
                                onClick = remember(account) { { selectedAccount.value = account.id } },
                                modifier = Modifier.fillMaxWidth(),
                                content = { ReportAccountOptionLabel(account, selectedAccount).invoke(this) },
                            )
                        }
                        val ready = !busy.value && selectedAccount.value.isNotBlank()
                        Button(
                            onClick = remember(scope) { { payFee(scope, feeIntent, error, selectedAccount, busy, feePaid) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = ready,
                            content = { Text("Pay filing fee and submit") },
                        )
                    }
                }
            }
        }
    }
}
