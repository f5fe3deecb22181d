// Stand-in for the state's servers: the business directory and public profiles, receipt
// verification and rated feedback, starting a business, applications, professional authorisations
// (business.citizen-portal.example) and the MSME books (business.app.example), answered from
// stubs/seed/business.json and the writes kept for each user.
package com.talsadex.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private const val HOST = "business.citizen-portal.example"
private const val PUBLIC = "_public"
private val business get() = StubServer.seed("business")
private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
private fun rows(list: List<JSONObject>) = JSONArray(list)

private fun listed(id: String) = business.getJSONArray("directory").objects().firstOrNull { it.optString("business_id") == id } ?: throw Fail(404, "No business $id")

/** The public profile: the directory entry, its places and permits, and the feedback of verified transactions. */
private fun profile(id: String): JSONObject {
    val entry = listed(id)
    val feedback = StubServer.records(PUBLIC, "business_feedback").filter { it.optString("business_id") == id }
    val info = JSONObject(entry.toString()).put("name", entry.optString("trade_name")).put("listed_publicly", true).put("verified_transactions", feedback.size)
    listOf("locations", "permits").forEach { info.remove(it) }
    return JSONObject().put("business", info)
        .put("reputation", JSONObject().put("status", "Good Standing").put("score", entry.optDouble("reputation_score")).put("grade", entry.optString("reputation_grade")).put("review_count", feedback.size))
        .put("locations", entry.getJSONArray("locations")).put("permits", entry.getJSONArray("permits"))
        .put("verifiedTransactionFeedback", rows(feedback))
}

/** The user's businesses (seeded and started), each with its applications and authorisations. */
private fun Call.owned(): List<JSONObject> {
    val seeded = business.getJSONObject("owned").optJSONArray(me.username)?.objects().orEmpty()
    return (seeded + StubServer.records(me.username, "business")).map { b ->
        val id = b.optString("business_id")
        b.put("applications", rows(StubServer.records(me.username, "business_application").filter { it.optString("business_id") == id }))
            .put("authorizations", rows(StubServer.records(me.username, "business_authorization").filter { it.optString("business_id") == id }))
    }
}
private fun Call.ownedBusiness(): String = need("business_id")[0].also { id -> if (owned().none { it.optString("business_id") == id }) throw Fail(403, "Not your business") }

/** The MSME books: seeded rows plus the expenses the user entered, with this month's totals. */
private fun Call.books(): JSONObject {
    val seed = business.getJSONObject("books")
    val manual = StubServer.records(me.username, "msme_expense")
    val expenses = seed.getJSONArray("expenses").objects() + manual.map { JSONObject(it.toString()).put("id", it.getString("expense_id")) }
    val revenue = seed.getJSONArray("revenues").objects().sumOf { it.optDouble("amount") }
    val spent = expenses.sumOf { it.optDouble("amount") }
    val month = JSONObject().put("month", LocalDate.now().toString().take(7)).put("currency", "PHP").put("revenue", revenue).put("expenses", spent).put("profit", revenue - spent)
    return JSONObject().put("revenues", seed.getJSONArray("revenues")).put("expenses", rows(expenses)).put("manualExpenses", rows(manual))
        .put("monthly", JSONArray().put(month)).put("totals", JSONArray().put(JSONObject(month.toString()).put("scope", "MONTH")))
}

object BusinessActions : Actions({
    get(HOST, "directory", public = true) { call ->
        val q = call.param("q")
        JSONObject().put("businesses", rows(business.getJSONArray("directory").objects().filter { q.isBlank() || it.optString("trade_name").contains(q, ignoreCase = true) || it.optString("legal_name").contains(q, ignoreCase = true) }))
    }
    get(HOST, "profile", public = true) { call -> profile(call.need("business_id")[0]) }

    get(HOST, "citizen_businesses") { call -> JSONObject().put("businesses", rows(call.owned())) }
    get(HOST, "permit_policies") { JSONObject().put("policies", business.getJSONArray("policies")) }
    get(HOST, "business_plans") { JSONObject().put("plans", business.getJSONArray("plans")) }
    // Transactions the user verified and has not rated yet.
    get(HOST, "feedback_transactions") { call ->
        val rated = StubServer.records(PUBLIC, "business_feedback").filter { it.optString("username") == call.me.username }.map { it.optString("transaction_id") }
        JSONObject().put("transactions", rows(call.list("verified_transaction").objects().filter { it.optString("transaction_id") !in rated }))
    }

    post(HOST, "transaction_verify") { call ->
        val (id, code) = call.need("transaction_id", "receipt_code")
        val tx = business.getJSONArray("transactions").objects().firstOrNull { it.optString("transaction_id") == id && it.optString("receipt_code") == code }
            ?: throw Fail(400, "The transaction ID and receipt code do not match a receipt")
        tx.remove("receipt_code")
        if (call.list("verified_transaction").objects().none { it.optString("transaction_id") == id }) call.store("verified_transaction", "verification_id", "VERIFIED", tx)
        tx
    }
    post(HOST, "transaction_feedback") { call ->
        val (id, rating) = call.need("transaction_id", "rating")
        val tx = call.list("verified_transaction").objects().firstOrNull { it.optString("transaction_id") == id } ?: throw Fail(403, "Verify the transaction first")
        if (rating.toIntOrNull() !in 1..5) throw Fail(400, "Rating must be 1 to 5")
        if (StubServer.records(PUBLIC, "business_feedback").any { it.optString("transaction_id") == id }) throw Fail(409, "This transaction is already rated")
        val feedback = JSONObject().put("business_id", tx.optString("business_id")).put("transaction_id", id).put("username", call.me.username)
            .put("rating", rating.toInt()).put("feedback", call.param("feedback")).put("created_at", java.time.Instant.now().toString())
        StubServer.records(PUBLIC, "business_feedback").add(feedback)
        feedback
    }

    // Starting a business opens a 90-day formation; applications and authorisations attach to an owned business.
    post(HOST, "business_create") { call ->
        call.need("legal_name", "structure_type")
        val deadline = LocalDate.now().plusDays(90).toString()
        call.store("business", "business_id", "FORMATION", JSONObject(call.body.toString()).put("formation_deadline", deadline).put("public_state", "PRIVATE").put("capital_status", "PENDING"))
    }
    post(HOST, "business_application") { call ->
        call.ownedBusiness(); call.need("application_type")
        call.store("business_application", "application_id", "SUBMITTED", JSONObject(call.body.toString()).put("case_id", StubServer.newId("case")).put("state", "SUBMITTED").put("stage", "INTAKE"))
    }
    post(HOST, "professional_authorize") { call ->
        call.ownedBusiness(); call.need("professional_subject_id")
        val scopes = call.body.optJSONArray("scope")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        scopes.firstOrNull { it !in setOf("VIEW", "EDIT", "APPLY", "PAY", "DELEGATE") }?.let { throw Fail(400, "Unknown scope $it") }
        if (scopes.isEmpty()) throw Fail(400, "Choose at least one scope")
        call.store("business_authorization", "authorization_id", "ACTIVE", JSONObject(call.body.toString()).put("valid_to", LocalDate.now().plusYears(1).toString()))
    }

    // MSME books (operator API): the workspace under "data"; expenses are saved (added or edited by expense_id) and voided.
    get("business.app.example", "workspace") { call -> JSONObject().put("data", call.books()) }
    post("business.app.example", "expense_save") { call ->
        val (label, amount) = call.need("label", "amount")
        if ((amount.toDoubleOrNull() ?: 0.0) <= 0) throw Fail(400, "Amount must be more than 0")
        val list = StubServer.records(call.me.username, "msme_expense")
        val id = call.param("expense_id")
        if (id.isNotBlank()) {
            val old = list.firstOrNull { it.optString("expense_id") == id } ?: throw Fail(404, "No expense $id")
            list[list.indexOf(old)] = JSONObject(call.body.toString()); JSONObject().put("expense_id", id).put("label", label)
        } else call.store("msme_expense", "expense_id", "RECORDED")
    }
    post("business.app.example", "expense_void") { call ->
        val id = call.need("expense_id")[0]
        if (!StubServer.records(call.me.username, "msme_expense").removeIf { it.optString("expense_id") == id }) throw Fail(404, "No expense $id")
        JSONObject().put("expense_id", id).put("status", "VOID")
    }
})
