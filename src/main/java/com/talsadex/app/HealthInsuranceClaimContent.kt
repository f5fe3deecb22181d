/*
 * Renders one health claim as a column showing the provider, the service date with the gross
 * total, and the split between the insurer and patient amounts. When the patient owes something
 * and no installment exists, a button stores this claim in installmentClaim, the same state
 * createInstallment clears on success. When an installment exists, its month count is shown
 * instead.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun healthInsuranceClaimContent(
    claim: CitizenHealthClaim,
    installment: CitizenHealthInstallment?,
    installmentClaim: MutableState<CitizenHealthClaim?>,
) {
                                    Column(Modifier.padding(13.dp)) {
                                        Text(claim.provider, fontWeight = FontWeight.SemiBold)
                                        // %,.2f uses the default locale's grouping and two
                                        // decimals, so 1234.5 shows as 1,234.50 in an English
                                        // locale.
                                        Text(
                                            "${claim.serviceDate} · ${claim.currency} ${"%,.2f".format(claim.gross)} total",
                                            color = hiMuted,
                                            fontSize = 12.sp,
                                        )
                                        Text(
                                            "Insurer ${claim.currency} ${"%,.2f".format(claim.insurerAmount)} · You ${claim.currency} ${"%,.2f".format(claim.patientAmount)}",
                                            fontSize = 12.sp,
                                        )
                                        // The button needs both conditions, so a claim with
                                        // patientAmount 0, or one already under a plan, offers no
                                        // split.
                                        if (claim.patientAmount > 0 && installment == null) {
                                            TextButton(
                                                onClick = { installmentClaim.value = claim },
                                                contentPadding = PaddingValues(0.dp),
                                            ) { Text("Split into monthly plan") }
                                        }
                                        // This check does not look at patientAmount, so an
                                        // existing plan is shown even when the patient share is
                                        // zero.
                                        if (installment != null) {
                                            Text(
                                                "Installment active · ${installment.months} months",
                                                color = hiBlue,
                                                fontSize = 12.sp,
                                            )
                                        }
                                    }
}
