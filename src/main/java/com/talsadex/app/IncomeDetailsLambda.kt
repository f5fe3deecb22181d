/*
 * Fills the body of an income card with labelled AutoField rows read from one job record. A
 * divider splits the pay and role fields from the employment-terms fields. Missing values fall
 * back: occupation to position_title, industry to a fixed label, seniority to job_level, and
 * currency to PHP.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class IncomeDetailsLambda(
    private val job: JSONObject,
) : Function3<ColumnScope, Composer, Int, kotlin.Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        AutoField("Occupation", job.optString("occupation").ifBlank { job.optString("position_title") }, composer, 6)
        AutoField("Employer", job.optString("employer_name"), composer, 6)
        AutoField("Industry", job.optString("industry").ifBlank { "Not classified" }, composer, 6)
        AutoField(
            "Seniority",
            jobLevelLabel(job.optString("seniority").ifBlank { job.optString("job_level") }),
            composer,
            6,
        )
        // optDouble returns NaN when monthly_income is absent or not numeric, and moneyText
        // receives that NaN unchanged.
        AutoField(
            "Monthly income",
            moneyText(job.optString("currency", "PHP"), job.optDouble("monthly_income")),
            composer,
            6,
        )
        AutoField(
            "Annual income",
            moneyText(job.optString("currency", "PHP"), job.optDouble("annual_income")),
            composer,
            6,
        )
        // The divider is invoked directly with the same composer and a zero changed mask, matching
        // the explicit composer passing used by every AutoField call.
        val divider: @Composable () -> Unit = {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = Color(0xFFE9EDF3),
            )
        }
        (divider as (Composer, Int) -> Unit)(composer, 0)
        AutoField("Employment type", prettyCode(job.optString("employment_type")), composer, 6)
        AutoField("Work arrangement", prettyCode(job.optString("work_mode")), composer, 6)
        AutoField("Start date", job.optString("start_date"), composer, 6)
        // optInt gives 0 when tenure_months is absent or cannot be parsed.
        AutoField("Tenure", tenureText(job.optInt("tenure_months")), composer, 6)
    }
}
