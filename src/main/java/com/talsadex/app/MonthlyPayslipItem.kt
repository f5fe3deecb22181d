/*
 * Draws one payslip from a JSON array as a list item. It shows an employer and occupation header,
 * then the pay components, then the totals, with a divider after every entry except the last. The
 * payslip object, its position and the whole array are passed in at construction, and the array is
 * used only for its length. A missing string field reads as empty and a missing number as NaN, and
 * these values go through the same label and money helpers.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

private class MonthlyPayslipItem(
    private val payslip: JSONObject,
    private val index: Int,
    private val docs: JSONArray
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Employer header
            Text(
                text = payslip.optString("employer"),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = payslip.optString("occupation"),
                fontSize = 11.sp,
                color = Color(0xFF667085),
            )
            // Separates the header from the field rows.
            Spacer(Modifier.height(8.dp))

            // Core fields
            AutoField("Industry", payslip.optString("industry"))
            // The stored jobLevel code goes through jobLevelLabel before it is shown.
            AutoField("Seniority", jobLevelLabel(payslip.optString("jobLevel")))
            // Currency falls back to PHP when the payslip has no currency key, and the same lookup
            // repeats for each money row.
            AutoField("Base pay", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("basePay")))
            AutoField("Overtime", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("overtimePay")))
            AutoField("Premium", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("premiumPay")))
            AutoField("Commission", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("commissionPay")))
            AutoField("Bonus", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("bonusPay")))
            HorizontalDivider(modifier = Modifier.padding(vertical = 5.dp))

            // Totals
            AutoField("Gross pay", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("grossPay")))
            AutoField("Statutory deductions", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("statutoryDeductions")))
            // Shown as Other deductions but read from the authorizedDeductions key.
            AutoField("Other deductions", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("authorizedDeductions")))
            AutoField("Net pay", moneyText(payslip.optString("currency", "PHP"), payslip.optDouble("netPay")))

            // Puts a divider only between entries: with 3 payslips, indexes 0 and 1 get one and
            // index 2, the last, does not.
            if (index < docs.length() - 1) {
                HorizontalDivider(modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}
