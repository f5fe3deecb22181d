// Stand-in for the state's servers: payments, credit, income and finance (State Credits QR wallet on
// finance.app.example, public credit, reparations, household assets, employment and income,
// securities intake, private debts on records.example, cost disclosures), from stubs/seed/payments.json
// and what each user stores; credit, reparations, employment and payslips are seeded by username.
package com.talsadex.stubs

import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private val seed by lazy { StubServer.seed("payments") }
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
private fun money(value: Double) = String.format(java.util.Locale.US, "%.2f", value)

// ── State Credits QR wallet ──────────────────────────────────────────────────
private fun walletBalance(call: Call): Long =
    seed.getLong("wallet_start_cents") - call.list("pay_qr_payment").objects().sumOf { it.getLong("amount_cents") }

// The stand-in holds no signing key: the receiving identity it hands out is unsigned, so the app's
// own check refuses it if scanned.
private fun identity(account: Account): String {
    val payload = JSONObject().put("v", 1).put("to", "USR-" + account.accountNumber).put("name", account.displayName).toString()
    val url = Base64.getUrlEncoder().withoutPadding()
    return "SC1." + url.encodeToString(payload.toByteArray()) + "." + url.encodeToString("unsigned".toByteArray())
}

// ── Private debts ────────────────────────────────────────────────────────────
private val debts get() = StubServer.records("*", "debt")

private fun debtView(debt: JSONObject, me: String): JSONObject {
    val plaintiff = debt.getString("plaintiff") == me
    val counterparty = debt.getString(if (plaintiff) "defendant" else "plaintiff")
    val notices = debt.getJSONArray("notices").objects().filter { it.getString("to") == me && !it.optBoolean("read") }
    return JSONObject().put("debtId", debt.getString("debtId")).put("role", if (plaintiff) "PLAINTIFF" else "DEFENDANT")
        .put("title", debt.optString("note").ifBlank { "Debt with @$counterparty" }).put("counterparty", counterparty)
        .put("status", debt.getString("status")).put("currency", debt.getString("currency")).put("amount", money(debt.getDouble("amount")))
        .put("balance", JSONObject().put("balance", money(debt.getDouble("balance"))).put("nextUpdate", debt.getString("endDate")))
        .put("endDate", debt.getString("endDate")).put("settlementOffer", debt.optString("settlementOffer"))
        .put("offerProposerIsMe", debt.optString("offerBy") == me).put("events", debt.getJSONArray("events"))
        .put("notices", JSONArray(notices))
}

private fun event(debt: JSONObject, type: String, amount: Double?, message: String) {
    val events = debt.getJSONArray("events")
    events.put(JSONObject().put("event_id", "EV-${events.length() + 1}").put("event_type", type).put("amount", amount ?: JSONObject.NULL)
        .put("created_at", Instant.now().toString()).put("detail", JSONObject().put("message", message)))
}

private fun notify(debt: JSONObject, to: String, title: String) {
    debt.getJSONArray("notices").put(JSONObject().put("id", StubServer.newId("notice")).put("to", to).put("debtId", debt.getString("debtId"))
        .put("title", title).put("body_text", "Open the debt to review it.").put("created_at", Instant.now().toString()))
}

private fun debtOperation(call: Call): JSONObject {
    val me = call.me.username
    val op = call.body.optString("operation")
    if (op == "create") {
        val (person, amountText, country) = call.need("person", "amount", "country")
        val other = StubServer.accounts.firstOrNull { person.equals(it.username, true) || person.equals(it.displayName, true) }
            ?: throw Fail(404, "No registered person matches \"$person\"")
        if (other.username == me) throw Fail(400, "You cannot file a debt against yourself")
        val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "Enter the principal as a positive number")
        val currency = seed.getJSONArray("debt_countries").objects().firstOrNull { it.getString("code") == country }?.getString("currency")
            ?: throw Fail(400, "Unknown country $country")
        val debt = JSONObject().put("debtId", StubServer.newId("debt")).put("plaintiff", me).put("defendant", other.username)
            .put("amount", amount).put("balance", amount).put("currency", currency).put("status", "CLAIMED").put("country", country)
            .put("startDate", call.body.optString("start_date")).put("endDate", call.body.optString("end_date").ifBlank { LocalDate.now().plusMonths(1).toString() })
            .put("note", call.body.optString("note")).put("events", JSONArray()).put("notices", JSONArray())
        event(debt, "CLAIM_FILED", amount, "Plea filed")
        notify(debt, other.username, "New debt plea from @$me")
        debts.add(debt)
        return JSONObject().put("created", JSONObject().put("debtId", debt.getString("debtId"))).put("message", "Plea sent to @${other.username}")
    }
    val debt = debts.firstOrNull { it.getString("debtId") == call.need("debt_id")[0] && (it.getString("plaintiff") == me || it.getString("defendant") == me) }
        ?: throw Fail(404, "No such debt")
    val plaintiff = debt.getString("plaintiff") == me
    val other = debt.getString(if (plaintiff) "defendant" else "plaintiff")
    val status = debt.getString("status")
    fun amount() = call.body.optString("amount").toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "Enter a positive amount")
    fun reduce(by: Double) { debt.put("balance", maxOf(0.0, debt.getDouble("balance") - by)); if (debt.getDouble("balance") == 0.0) debt.put("status", "SETTLED") }
    val message = when (op) {
        "acknowledge", "dispute" -> {
            if (plaintiff || status !in listOf("CLAIMED", "DISPUTED")) throw Fail(409, "Only the defendant of an open claim can $op it")
            debt.put("status", if (op == "acknowledge") "ACKNOWLEDGED" else "DISPUTED"); event(debt, debt.getString("status"), null, op); "Debt ${op}d"
        }
        "offer" -> {
            val offer = amount()
            debt.put("previousStatus", status).put("status", "SETTLEMENT_OFFERED").put("settlementOffer", money(offer)).put("offerBy", me)
            event(debt, "SETTLEMENT_OFFERED", offer, call.body.optString("message")); "Settlement proposed"
        }
        "accept_offer", "reject_offer" -> {
            if (status != "SETTLEMENT_OFFERED" || debt.optString("offerBy") == me) throw Fail(409, "There is no offer for you to answer")
            if (op == "accept_offer") debt.put("status", "SETTLEMENT_AGREED").put("balance", debt.getString("settlementOffer").toDouble())
            else debt.put("status", debt.optString("previousStatus", "CLAIMED"))
            event(debt, if (op == "accept_offer") "OFFER_ACCEPTED" else "OFFER_REFUSED", null, ""); if (op == "accept_offer") "Offer accepted" else "Offer rejected"
        }
        "record_payment" -> { event(debt, "PAYMENT_DECLARED", amount(), call.body.optString("message")); "Payment recorded; the plaintiff must confirm it" }
        "record_received" -> {
            if (!plaintiff) throw Fail(403, "Only the plaintiff confirms receipt")
            val paid = amount(); event(debt, "PAYMENT_RECEIVED", paid, call.body.optString("message")); reduce(paid); "Payment received"
        }
        "confirm_payment" -> {
            if (!plaintiff) throw Fail(403, "Only the plaintiff confirms payments")
            val declared = debt.getJSONArray("events").objects().firstOrNull { it.getString("event_id") == call.need("event_id")[0] && it.getString("event_type") == "PAYMENT_DECLARED" }
                ?: throw Fail(404, "No declared payment with that id")
            declared.put("event_type", "PAYMENT_CONFIRMED"); reduce(declared.getDouble("amount")); "Payment confirmed"
        }
        "escalate" -> { debt.put("status", "ESCALATED"); event(debt, "ESCALATED", null, ""); "Dispute escalated" }
        "mark_read" -> { debt.getJSONArray("notices").objects().filter { it.getString("to") == me }.forEach { it.put("read", true) }; "Notices marked read" }
        else -> throw Fail(400, "Unknown debt operation $op")
    }
    if (op != "mark_read") notify(debt, other, message)
    return JSONObject().put("message", message)
}

// ── Declared income ──────────────────────────────────────────────────────────
private val perMonth = mapOf("MONTHLY" to 1.0, "WEEKLY" to 52 / 12.0, "BIWEEKLY" to 26 / 12.0, "SEMIMONTHLY" to 2.0, "QUARTERLY" to 1 / 3.0, "ANNUAL" to 1 / 12.0)

private fun incomeForm(call: Call): JSONObject {
    val entries = call.list("income").objects()
    val totals = JSONObject()
    var notComparable = 0
    entries.filter { it.optString("category") != "none" }.forEach { e ->
        val amount = e.optString("amount").toDoubleOrNull() ?: 0.0
        val factor = if (e.optString("frequency") == "DAILY") e.optJSONObject("details")?.optString("days_per_month")?.toDoubleOrNull() else perMonth[e.optString("frequency")]
        if (factor == null) notComparable++ else totals.put(e.optString("currency"), totals.optDouble(e.optString("currency"), 0.0) + amount * factor)
    }
    return JSONObject().put("data", JSONObject().put("categories", seed.getJSONArray("income_categories")).put("entries", JSONArray(entries))
        .put("monthlyByCurrency", totals).put("notMonthlyComparable", notComparable))
}

object PaymentsActions : Actions({
    get("finance.app.example", "state_credits_wallet") { call ->
        JSONObject().put("identity", identity(call.me)).put("balance_cents", walletBalance(call))
    }
    post("finance.app.example", "state_credits_settle") { call ->
        val settled = JSONArray()
        val known = call.list("pay_qr_payment").objects().map { it.getString("payment_id") }.toSet()
        call.body.optJSONArray("payments")?.objects()?.forEach { p ->
            val id = p.optString("payment_id")
            val cents = p.optLong("amount_cents")
            val to = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(p.getString("qr").split('.')[1]))).getString("to") }.getOrNull()
            when {
                id in known -> settled.put(id)
                to != null && cents > 0 && cents <= walletBalance(call) -> { call.store("pay_qr_payment", "payment_id", "SETTLED", p.put("to", to)).put("payment_id", id); settled.put(id) }
            }
        }
        JSONObject().put("settled", settled).put("balance_cents", walletBalance(call))
    }

    // The caller's own records; an account without any gets none.
    get("state.citizen-portal.example", "citizen_credit") { call -> seed.getJSONObject("credit").optJSONObject(call.me.username) ?: JSONObject() }
    get("defense.agency.example", "my_reparations") { call ->
        JSONObject().put("reparations", seed.getJSONObject("reparations").optJSONArray(call.me.username) ?: JSONArray())
    }

    get("state.citizen-portal.example", "citizen_household_assets") { call ->
        JSONObject().put("assets", seed.getJSONArray("household_assets")).put("requests", call.list("asset_request"))
    }
    post("state.citizen-portal.example", "citizen_household_assets") { call ->
        call.need("request_type", "asset_label", "jurisdiction_id", "household_terms", "agreement_reference", "requested_outcome")
        val stored = call.store("asset_request", "request_id", "SUBMITTED")
        JSONObject().put("result", JSONObject().put("request_id", stored.getString("request_id")))
    }

    get("employment.civicapp.example", "workspace") { call -> JSONObject().put("data", seed.getJSONObject("employment").optJSONObject(call.me.username) ?: JSONObject()) }
    get("employment.civicapp.example", "payslip_generate") { call ->
        val month = call.need("month")[0]
        val payslips = seed.getJSONObject("payslips").optJSONObject(call.me.username)?.optJSONArray(month) ?: throw Fail(404, "No payslip for $month")
        JSONObject().put("month", month).put("payslips", payslips)
    }
    get("employment.civicapp.example", "income_form") { call -> incomeForm(call) }
    post("employment.civicapp.example", "income_save") { call ->
        val category = call.need("category", "variant")[0]
        if (category != "none" && (call.body.optString("amount").toDoubleOrNull() ?: 0.0) <= 0.0) throw Fail(400, "Income amount must be a positive number")
        val entries = StubServer.records(call.me.username, "income")
        entries.removeIf { it.getString("income_id") == call.body.optString("income_id") }
        val saved = call.store("income", "income_id", "SELF_DECLARED").put("verification_state", "SELF_DECLARED")
        JSONObject().put("saved", JSONObject().put("income_id", saved.getString("income_id")))
    }
    post("employment.civicapp.example", "income_delete") { call ->
        val id = call.need("income_id")[0]
        if (!StubServer.records(call.me.username, "income").removeIf { it.getString("income_id") == id }) throw Fail(404, "No income record $id")
        JSONObject().put("deleted", id)
    }

    post("api.intake.example", "citizen_securities_intake") { call ->
        call.need("filing_kind", "issuer_or_provider", "description")
        JSONObject().put("caseId", call.store("securities_intake", "caseId").getString("caseId"))
    }

    get("records.example", "offense_countries") { JSONObject().put("countries", seed.getJSONArray("debt_countries")) }
    get("records.example", "citizen_debts") { call ->
        val me = call.me.username
        val mine = debts.filter { it.getString("plaintiff") == me || it.getString("defendant") == me }
        val id = call.param("debt_id")
        if (id.isNotBlank()) JSONObject().put("debt", debtView(mine.firstOrNull { it.getString("debtId") == id } ?: throw Fail(404, "No such debt"), me))
        else mine.map { debtView(it, me) }.let { views ->
            JSONObject().put("debts", JSONArray(views)).put("notices", JSONArray(views.flatMap { it.getJSONArray("notices").objects() }))
        }
    }
    post("records.example", "citizen_debts") { call -> debtOperation(call) }

    get("state.service.example", "cost_offers") { call ->
        JSONObject().put("offers", JSONArray(seed.getJSONArray("cost_offers").objects() + call.list("cost_offer").objects()))
    }
    post("state.service.example", "cost_offers") { call ->
        call.need("provider_name", "title", "total_cost")
        val offer = call.store("cost_offer", "id", "CIRCULATING").put("settlement_percent", "0")
        offer.put("offer_reference", "CD-" + offer.getString("id").substringAfter('-'))
        JSONObject().put("offer", offer).put("message", "Disclosure circulated. 30 TOKE charged.")
    }
    post("state.service.example", "cost_pledges") { call ->
        if (!call.body.optBoolean("confirmed")) throw Fail(400, "Confirm the consent first")
        call.store("cost_pledge", "pledge_id", "PAID")
        JSONObject().put("tokens_charged", 10).put("toke_spent", call.list("cost_pledge").length() * 10)
    }
    post("state.service.example", "cost_offer_accept") { call ->
        call.need("offer_id")
        if (!call.body.optBoolean("understand_costs")) throw Fail(400, "Confirm that you understand the costs")
        JSONObject().put("acceptance_id", call.store("cost_acceptance", "acceptance_id", "ACCEPTED").getString("acceptance_id"))
    }
    get("state.service.example", "cost_reports_mine") { call -> JSONObject().put("reports", call.list("cost_report")) }
    post("state.service.example", "cost_reports") { call ->
        call.need("provider_name", "details")
        val report = call.store("cost_report", "id", "UNDER_REVIEW")
        report.put("reference_number", "CR-" + report.getString("id").substringAfter('-'))
        JSONObject().put("report", report).put("message", "Case submitted. No further charge is required.")
    }
})
