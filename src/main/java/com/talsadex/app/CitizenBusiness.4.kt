/*
 * Renders three lists about an MSME business (revenue, expenses and monthly profit) from one
 * JSONObject. Each composable pulls one array out with optJSONArray, turns it into rows with
 * businessJsonRows, and opens a LazyColumn with 14dp padding. A plain helper then fills that
 * column through the LazyListScope passed to it. Every list shows a header and a title, then a
 * placeholder item when there are no rows, then one keyed item per row. The expense screen also
 * matches rows to manual expenses by expense_id.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun BusinessMSMERevenue(business: JSONObject) {
    val revenues = businessJsonRows(business.optJSONArray("revenues"))
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        businessMSMERevenueContent(revenues, business, this)
    }
}

/**
 * With zero revenues, items is still called, but with size 0 it adds nothing, so the empty
 * placeholder is the only item after the title.
 */
private fun businessMSMERevenueContent(revenues: List<JSONObject>, business: JSONObject, lazyColumn: LazyListScope) {
    lazyColumn.item {
        BusinessMSMERevenueHeader(business)
    }
    lazyColumn.item {
        BusinessMSMERevenueTitle()
    }
    if (revenues.isEmpty()) {
        lazyColumn.item {
            BusinessMSMERevenueEmpty()
        }
    }
    // Compose requires keys to be unique within one column, so each revenue row needs its own id.
    lazyColumn.items(revenues.size, key = { idx -> revenues[idx].optString("id") }) { idx ->
        BusinessMSMERevenueItem(revenues[idx])
    }
}

@Composable
internal fun BusinessMSMEExpenses(business: JSONObject, onAdd: () -> Unit, onItemClick: (JSONObject) -> Unit) {
    val expenses = businessJsonRows(business.optJSONArray("expenses"))
    val manualExpenses = businessJsonRows(business.optJSONArray("manualExpenses"))
    // If two manual entries share an expense_id, associateBy keeps the later one, so every expense
    // with that id is paired with it.
    val manualById = manualExpenses.associateBy { it.optString("expense_id") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        businessMSMEExpensesContent(expenses, business, onAdd, manualById, onItemClick, this)
    }
}

private fun businessMSMEExpensesContent(expenses: List<JSONObject>, business: JSONObject, onAdd: () -> Unit, manualById: Map<String, JSONObject>, onItemClick: (JSONObject) -> Unit, lazyColumn: LazyListScope) {
    lazyColumn.item {
        BusinessMSMEExpensesHeader(business)
    }
    lazyColumn.item {
        BusinessMSMEExpensesAddButton(onAdd)
    }
    lazyColumn.item {
        BusinessMSMEExpensesTitle()
    }
    if (expenses.isEmpty()) {
        lazyColumn.item {
            BusinessMSMEExpensesEmpty()
        }
    }
    // Each item receives the whole manualById map rather than a single matched entry, and
    // onItemClick is passed through unchanged.
    lazyColumn.items(expenses.size, key = { idx -> expenses[idx].optString("id").ifEmpty { "expense_id:" + expenses[idx].optString("expense_id") } }) { idx ->
        BusinessMSMEExpensesItem(expenses[idx], manualById, onItemClick)
    }
}

@Composable
internal fun BusinessMSMEProfit(business: JSONObject) {
    val monthly = businessJsonRows(business.optJSONArray("monthly"))
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        businessMSMEProfitContent(monthly, business, this)
    }
}

/**
 * Unlike the other lists, a month can appear once per currency here: month M reported in A and B
 * yields keys "M-A" and "M-B", so both rows stay distinct.
 */
private fun businessMSMEProfitContent(monthly: List<JSONObject>, business: JSONObject, lazyColumn: LazyListScope) {
    lazyColumn.item {
        BusinessMSMEProfitHeader(business)
    }
    lazyColumn.item {
        BusinessMSMEProfitTitle()
    }
    if (monthly.isEmpty()) {
        lazyColumn.item {
            BusinessMSMEProfitEmpty()
        }
    }
    // Rows are keyed by month and currency together
    lazyColumn.items(monthly.size, key = { idx -> monthly[idx].optString("month") + "-" + monthly[idx].optString("currency") }) { idx ->
        BusinessMSMEProfitItem(monthly[idx])
    }
}

// The rows of the three lists. A row shows its label, a grey detail line and its amount.
@Composable
private fun BusinessMSMERow(title: String, detail: String, amount: String, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White) {
        Row(Modifier.padding(12.dp)) {
            Column(Modifier.weight(1f)) { Text(title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp); Text(detail, color = Color.Gray, fontSize = 10.sp) }
            Text(amount, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

@Composable private fun BusinessMSMERevenueHeader(business: JSONObject) = BusinessMSMEHeader(business)
@Composable private fun BusinessMSMERevenueTitle() = Text("Revenue", fontWeight = FontWeight.Bold, fontSize = 17.sp)
@Composable private fun BusinessMSMERevenueEmpty() = BusinessEmpty("No revenue has been recorded yet.")
@Composable private fun BusinessMSMERevenueItem(row: JSONObject) =
    BusinessMSMERow(row.optString("label", "Sale"), row.optString("date"), businessMoney(row.optString("currency", "PHP"), row.optDouble("amount", 0.0)))

@Composable private fun BusinessMSMEExpensesHeader(business: JSONObject) = BusinessMSMEHeader(business)
@Composable private fun BusinessMSMEExpensesAddButton(onAdd: () -> Unit) = Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("Add expense") }
@Composable private fun BusinessMSMEExpensesTitle() = Text("Expenses", fontWeight = FontWeight.Bold, fontSize = 17.sp)
@Composable private fun BusinessMSMEExpensesEmpty() = BusinessEmpty("No expenses have been recorded yet.")
/** An expense the citizen entered (its expense_id is among the manual expenses) opens for editing on tap. */
@Composable private fun BusinessMSMEExpensesItem(expense: JSONObject, manualById: Map<String, JSONObject>, onItemClick: (JSONObject) -> Unit) {
    val manual = manualById[expense.optString("expense_id")]
    BusinessMSMERow(expense.optString("label"), listOf(expense.optString("category"), expense.optString("expense_date")).filter { it.isNotBlank() }.joinToString(" · "),
        businessMoney(expense.optString("currency", "PHP"), expense.optDouble("amount", 0.0)), if (manual != null) Modifier.clickable { onItemClick(manual) } else Modifier)
}

@Composable private fun BusinessMSMEProfitHeader(business: JSONObject) = BusinessMSMEHeader(business)
@Composable private fun BusinessMSMEProfitTitle() = Text("Profit by month", fontWeight = FontWeight.Bold, fontSize = 17.sp)
@Composable private fun BusinessMSMEProfitEmpty() = BusinessEmpty("No monthly figures yet.")
@Composable private fun BusinessMSMEProfitItem(row: JSONObject) {
    val currency = row.optString("currency", "PHP")
    BusinessMSMERow(row.optString("month"), "Revenue ${businessMoney(currency, row.optDouble("revenue", 0.0))} · Expenses ${businessMoney(currency, row.optDouble("expenses", 0.0))}", businessMoney(currency, row.optDouble("profit", 0.0)))
}
