// Stand-in for the state's servers: the business directory and public profiles, follows, comments
// and reviews, receipt verification and rated feedback, starting a business, applications, professional authorisations
// (business.citizen-portal.example; the public profile also as business.portal.example's profile page) and the MSME books (business.app.example), answered from
// stubs/seed/business.json and the writes kept for each user.
package com.talsadex.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the business hosts from the business seed plus records kept by StubServer. Follows,
 * comments and transaction feedback sit under the shared _public key, so every caller sees them,
 * while owned() reads started businesses, applications and authorisations from the caller's own
 * records. Reviews join seeded and written comments as copies, mark the caller's as mine and sort
 * newest first. business_reviews then filters them by stars and pages them, so page 2 with size 10
 * returns items 11 to 20. Applications and authorisations need the business to be in owned(), else
 * 403, and the books and their month totals are recomputed on each call.
 */
private const val HOST = "business.citizen-portal.example"
private const val PUBLIC = "_public"
private val business get() = StubServer.seed("business")
private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
private fun rows(list: List<JSONObject>) = JSONArray(list)

private fun listed(id: String) = business.getJSONArray("directory").objects().firstOrNull { it.optString("business_id") == id } ?: throw Fail(404, "No business $id")

private val follows get() = StubServer.records(PUBLIC, "business_follow")
private val comments get() = StubServer.records(PUBLIC, "business_comment")
/** The comments on [id], seeded and written here, newest first; the caller's own marked "mine". */
private fun Call.reviews(id: String) = (business.getJSONArray("comments").objects() + comments).filter { it.optString("business_id") == id }
    .map { JSONObject(it.toString()).put("mine", it.optString("username") == user?.username) }.sortedByDescending { it.optString("created_at") }
/** The caller's one comment on [id], if any. */
private fun Call.mine(id: String) = comments.firstOrNull { it.optString("business_id") == id && it.optString("username") == me.username }
/** A comment's business (listed), text and rating (1 to 5). */
private fun Call.comment(): Triple<String, String, Int> {
    val (id, text) = need("business_id", "comment"); listed(id)
    return Triple(id, text, param("rating").toIntOrNull()?.takeIf { it in 1..5 } ?: throw Fail(400, "Rating must be 1 to 5"))
}

/** The public profile: the directory entry, its places and permits, the feedback of verified transactions, the first page of reviews; for a signed-in caller, whether they follow it and their comment. */
private fun Call.profile(id: String): JSONObject {
    val entry = listed(id)
    val feedback = StubServer.records(PUBLIC, "business_feedback").filter { it.optString("business_id") == id }
    val info = JSONObject(entry.toString()).put("name", entry.optString("trade_name")).put("listed_publicly", true).put("verified_transactions", feedback.size)
        .put("following", follows.any { it.optString("business_id") == id && it.optString("username") == user?.username })
    listOf("locations", "permits").forEach { info.remove(it) }
    val reviews = reviews(id)
    return JSONObject().put("business", info)
        .put("reputation", JSONObject().put("status", "Good Standing").put("score", entry.optDouble("reputation_score")).put("grade", entry.optString("reputation_grade")).put("review_count", feedback.size))
        .put("locations", entry.getJSONArray("locations")).put("permits", entry.getJSONArray("permits"))
        .put("verifiedTransactionFeedback", rows(feedback))
        .put("reviews", JSONObject().put("items", rows(reviews.take(10))).put("total", reviews.size).put("page", 1))
        .putOpt("my_comment", user?.let { mine(id) })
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

/** The MSME books: the seeded registration, taxes and payments, seeded rows plus the expenses the user entered, with this month's totals. */
private fun Call.books(): JSONObject {
    val seed = business.getJSONObject("books")
    val manual = StubServer.records(me.username, "msme_expense")
    val expenses = seed.getJSONArray("expenses").objects() + manual.map { JSONObject(it.toString()).put("id", it.getString("expense_id")) }
    val revenue = seed.getJSONArray("revenues").objects().sumOf { it.optDouble("amount") }
    val spent = expenses.sumOf { it.optDouble("amount") }
    val month = JSONObject().put("month", LocalDate.now().toString().take(7)).put("currency", "PHP").put("revenue", revenue).put("expenses", spent).put("profit", revenue - spent)
    return JSONObject(seed.getJSONObject("details").toString()).put("revenues", seed.getJSONArray("revenues")).put("expenses", rows(expenses)).put("manualExpenses", rows(manual))
        .put("monthly", JSONArray().put(month)).put("totals", rows(seed.getJSONArray("totals").objects() + JSONObject(month.toString()).put("scope", "MONTH")))
}

object BusinessActions : Actions({
    get(HOST, "directory", public = true) { call ->
        val q = call.param("q")
        JSONObject().put("businesses", rows(business.getJSONArray("directory").objects().filter { q.isBlank() || it.optString("trade_name").contains(q, ignoreCase = true) || it.optString("legal_name").contains(q, ignoreCase = true) }))
    }
    get(HOST, "profile", public = true) { call -> call.profile(call.need("business_id")[0]) }
    // The business portal's profile page (business.portal.example/profile/?business_id=…, no action), which
    // Around's business rows and markers open in the browser: the same public profile.
    get("business.portal.example", "", public = true) { call -> call.profile(call.need("business_id")[0]) }

    // A follow toggles; a citizen keeps one comment a business, edited or deleted in place.
    post(HOST, "business_follow") { call ->
        val id = call.need("business_id")[0].also(::listed)
        val following = !follows.removeIf { it.optString("business_id") == id && it.optString("username") == call.me.username }
        if (following) follows.add(JSONObject().put("business_id", id).put("username", call.me.username))
        JSONObject().put("business_id", id).put("following", following)
    }
    post(HOST, "business_comment") { call ->
        val (id, text, rating) = call.comment()
        if (call.mine(id) != null) throw Fail(409, "You have already commented; edit your comment")
        JSONObject().put("comment_id", StubServer.newId("comment")).put("business_id", id).put("username", call.me.username).put("display_name", call.me.displayName)
            .put("rating", rating).put("comment", text).put("created_at", java.time.Instant.now().toString()).also { comments.add(it) }
    }
    post(HOST, "business_comment_edit") { call ->
        val (id, text, rating) = call.comment()
        (call.mine(id) ?: throw Fail(404, "You have not commented on this business")).put("comment", text).put("rating", rating)
    }
    post(HOST, "business_comment_delete") { call ->
        val mine = call.mine(call.need("business_id")[0]) ?: throw Fail(404, "You have not commented on this business")
        comments.remove(mine); JSONObject().put("comment_id", mine.optString("comment_id")).put("status", "DELETED")
    }
    // Reviews filtered by stars ("ALL" or 1 to 5), sorted, one page.
    get(HOST, "business_reviews") { call ->
        val filter = call.param("filter").ifBlank { "ALL" }
        val rows = call.reviews(call.need("business_id")[0].also(::listed)).filter { filter == "ALL" || it.optInt("rating").toString() == filter }
        val sorted = when (call.param("sort")) { "OLDEST" -> rows.reversed(); "HIGHEST" -> rows.sortedByDescending { it.optInt("rating") }; "LOWEST" -> rows.sortedBy { it.optInt("rating") }; else -> rows }
        val page = call.param("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = call.param("page_size").toIntOrNull()?.coerceAtLeast(1) ?: 10
        JSONObject().put("reviews", rows(sorted.drop((page - 1) * size).take(size))).put("total", sorted.size).put("page", page)
    }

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
