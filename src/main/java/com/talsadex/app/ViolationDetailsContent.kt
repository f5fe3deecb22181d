/*
 * Renders one ReportViolation as a padded column of text lines, each shown only when its field
 * test passes. The shared MutableState holds the currently selected violation and is only read
 * here; matching its id against this violation's id shows the legal reference and the "Selected"
 * badge. Reading state.value during composition makes a change of selection recompose this
 * content.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ViolationDetailsContent(
    violation: ReportViolation,
    state: MutableState<ReportViolation?>
) {

    Column(modifier=Modifier.padding(12.dp)){
        Text(violation.title, fontWeight=FontWeight.SemiBold)
        // The intake label appears only for the ONLINE_PHONE context; any other kind, including
        // blank, falls through to "Conduct complaint".
        if(violation.reportContext=="ONLINE_PHONE"){
            Text(
                when(violation.intakeKind){
                    "LEGAL"->"Potential legal offense";
                    "URGENT"->"Urgent protection referral";
                    else->"Conduct complaint"
                },
                fontSize=12.sp,
                fontWeight=FontWeight.Medium
            )
        }
        // Money lines need a kind other than COMPLAINT, a non-blank currency, and at least one
        // positive amount. For example, payment 0 and penalty 12.5 in "EUR" still show "EUR 0.00 ·
        // Penalty: EUR 12.50".
        if(violation.intakeKind!="COMPLAINT" && violation.countryCurrency.isNotBlank() && (violation.countryPayment>0||violation.countryPenalty>0)){
            // "%.2f".format uses the default locale, so the decimal separator can be a comma.
            Text("Local payment: ${violation.countryCurrency} ${"%.2f".format(violation.countryPayment)} · Penalty: ${violation.countryCurrency} ${"%.2f".format(violation.countryPenalty)}",fontSize=12.sp)
            // moneyActive only changes the wording shown under the amounts.
            Text(if(violation.moneyActive)"Only after a final lawful decision" else "Configured draft, not collectible",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        }
        if(violation.explanation.isNotBlank()) Text(violation.explanation,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp)
        // A null selection never matches an id, so the reference stays hidden until this violation
        // is selected.
        if(state.value?.id==violation.id) Text("Legal reference: ${violation.id}",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        // The fee line depends only on a positive amount, whatever the intake kind.
        if(violation.feeAmount>0){
            Text("Verified conduct payment · ${violation.feeCurrency} ${"%.2f".format(violation.feeAmount)}",fontSize=11.sp,fontWeight=FontWeight.SemiBold)
        }
        // The two prefix checks and the two exact ids below cannot match the same id, so at most
        // one evidence note is shown.
        if(violation.id.startsWith("P-PC000")) Text("Evidence focus · exact third-party statement, private subject, speaker acquaintance, public role and protected exceptions. Reporting itself does not establish guilt.",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        if(violation.id.startsWith("MICD-")) Text("Evidence focus · actual versus presented capacity, materiality, knowledge, correction opportunity, lawful privacy and exception. Police and Justice review; no automatic guilt.",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        if(violation.id=="P-MG0001") Text("Evidence focus · an attributable false factual assertion, knowing or reckless circulation, and substantial harm. Protected reporting and ordinary opinion are excluded.",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        if(violation.id=="P-PM0001") Text("Evidence focus · intent + defined manipulative method + substantial interference/harm; ordinary persuasion or disagreement is excluded.",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=11.sp)
        if(state.value?.id==violation.id){
            Spacer(Modifier.height(5.dp))
            Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){
                // contentDescription is null, so accessibility services rely on the "Selected"
                // text beside the icon.
                Icon(Icons.Default.CheckCircle,contentDescription=null,modifier=Modifier.size(17.dp))
                Text("Selected",fontSize=12.sp,fontWeight=FontWeight.SemiBold)
            }
        }
    }
}
