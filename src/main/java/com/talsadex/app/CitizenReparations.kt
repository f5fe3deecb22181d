/*
 * Shows the signed-in citizen's reparation awards as a scrolling list of cards, loaded once per
 * username from CitizenReparationsApi.mine. The screen holds three pieces of state: the rows, a
 * loading flag and an error text. The effect writes them, and the list reads them to pick among
 * the loading, error, empty and card items. Each card formats its amount with reparationMoney and
 * turns raw codes into words through friendlyCode. It prints timestamp lines only when their text
 * is non-blank.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.CancellationException

/**
 * Uses the device locale's currency pattern but forces the row's currency, falling back to "PHP"
 * when the code is blank. If anything throws, for example Currency.getInstance rejecting an
 * unknown code like "XYZ", it returns the code, a space and a two-decimal amount, e.g. "XYZ
 * 1500.00" for 1500.0.
 */
private fun reparationMoney(amount: Double, currency: String): String {
    return try {
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(currency.ifBlank { "PHP" })
        format.format(amount)
    } catch (_: Throwable) {
        "${currency.ifBlank { "PHP" }} ${String.format("%.2f", amount)}"
    }
}

@Composable
fun CitizenReparationsScreen() {
    // Read on every recomposition, and used as the effect key below, so a different account
    // triggers a fresh load.
    val username = CitizenAccountSession.currentUsername()
    var rows by remember { mutableStateOf<List<CitizenReparation>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // A change of username cancels the running load and starts this block again. Resetting loading
    // and error first keeps a stale error from showing beside the loading text.
    LaunchedEffect(username) {
        loading = true
        error = ""
        try {
            // Rows are only replaced on success, so a failed reload leaves the previous rows on
            // screen under the error line.
            rows = CitizenReparationsApi.mine(username)
        } catch (e: CancellationException) {
            // Rethrown so the coroutine stops when the username changes or the screen leaves.
            // Catching it below would record cancellation as an error and clear the loading flag.
            throw e
        } catch (e: Throwable) {
            // An exception with no message gets a general one, so the error line shows instead of
            // the empty-state text.
            error = e.message ?: "Hindi ma-load ang inyong mga benepisyo."
        }
        // Runs after success or a handled failure, but not after cancellation, since the rethrow
        // skips it.
        loading = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Reparations", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text("Benepisyo na inaprubahan, pinopondohan, o naipadala na", fontSize = 14.sp, color = Color(0xFF5F6B6D))
                }
            }
        }
        item {
            Text("Naaprubahan at pinopondohan", fontWeight = FontWeight.SemiBold)
        }
        if (loading) {
            item { Text("Naglo-load...") }
        }
        if (error.isNotBlank()) {
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
        // The empty message needs all three conditions. An empty list while loading, or after a
        // failure, would otherwise wrongly tell the user they have no benefits.
        if (!loading && error.isBlank() && rows.isEmpty()) {
            item { Text("Walang aprubadong benepisyo na naka-link sa inyong pagkakakilanlan sa ngayon.") }
        }
        // LazyColumn throws on duplicate keys, so beneficiaryId must be unique across the returned
        // rows.
        items(rows, key = { r -> r.beneficiaryId }) { r ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Kaso ${r.caseNumber}", fontWeight = FontWeight.Bold)
                    Text(
                        "${formatCaseTypeFriendly(r.caseType)} · ${formatVictimTypeFriendly(r.victimType)}",
                        fontSize = 14.sp,
                        color = Color(0xFF44484A),
                    )
                    Text("Halaga na naaprubahan: ${reparationMoney(r.amountApproved, r.currency)}")
                    Text("Katayuan ng pondo: ${formatFundingStatusForDisplay(r.fundingStatus)}")
                    // Timestamps are shown as received, unformatted; blank ones drop their line
                    // entirely.
                    if (r.fundingConfirmedAt.isNotBlank()) {
                        Text("Pagkumpirma ng pondo: ${r.fundingConfirmedAt}", fontSize = 13.sp, color = Color(0xFF5F6B6D))
                    }
                    Text("Katayuan ng pagbabayad: ${formatRemittanceStageLabel(r.remittanceStage)}")
                    if (r.assignedFinancialInstitution.isNotBlank()) {
                        Text("Paglalaanan na HFI: ${r.assignedFinancialInstitution}")
                    }
                    if (r.paymentInitiatedAt.isNotBlank()) {
                        Text("Pagpapadala: ${r.paymentInitiatedAt}", fontSize = 13.sp, color = Color(0xFF5F6B6D))
                    }
                    if (r.paymentCompletedAt.isNotBlank()) {
                        Text("Pag-receive: ${r.paymentCompletedAt}", fontSize = 13.sp, color = Color(0xFF5F6B6D))
                    }
                }
            }
        }
    }
}

// Status codes read as words: "WRONGFUL_DEATH" gives "Wrongful death"; a blank code gives "—".
private fun friendlyCode(code: String): String = code.trim().replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }.ifBlank { "—" }
/**
 * All four wrappers apply the same conversion, so "IN_TRANSIT" shows as "In transit" whichever
 * label it feeds.
 */
private fun formatCaseTypeFriendly(code: String) = friendlyCode(code)
private fun formatVictimTypeFriendly(code: String) = friendlyCode(code)
private fun formatFundingStatusForDisplay(code: String) = friendlyCode(code)
private fun formatRemittanceStageLabel(code: String) = friendlyCode(code)
