// Stand-in for the state's servers: the social gateway (feed, posts with their paid publishing,
// comments, evidence, reports, profiles, search, connections) and the finance gateway's
// publish_post, answered from stubs/seed/social.json and what users write.
package com.talsadex.stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves social and connection actions from shared in-memory record lists, which are refilled from
 * the social seed whenever they are empty. A created post stays unpublished, with its quoted
 * price, until finance's publish_post takes that price from a per-user balance that starts from
 * the profile seed. Attestations and challenges weigh the writer's reputation score divided by
 * 100, each source counts 0.5, and any change of evidence status is logged as history. Connections
 * go from PENDING to ACTIVE or ENDED through connection_respond, and a request is refused once the
 * requester has 150 active connections.
 */
private const val SOCIAL = "app.example talsadex.com"
private const val CONNECTIONS = "api.example"
private val seed by lazy { StubServer.seed("social") }
private fun shared(kind: String) = StubServer.records("*", "social-$kind")
/** The shared list of [kind], filled from a fresh read of the seed while it is empty (at the start, and after StubServer.reset). */
private fun seeded(kind: String, prepare: (JSONObject) -> JSONObject) =
    shared(kind).apply { synchronized(this) { if (isEmpty()) StubServer.seed("social").getJSONArray(kind).objects().forEach { add(prepare(it)) } } }
private val posts get() = seeded("posts") { it.put("published", true) }
private val connections get() = seeded("connections") { it.put("id", StubServer.newId("conn").filter(Char::isDigit).toLong()) }
private val balances = ConcurrentHashMap<String, Double>()
private val postTypes = listOf("Update", "News", "Opinion", "Experience", "Question", "Event", "Goal", "Work", "Recommendation", "Review", "Discussion", "Announcement")

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
/** The seeded profile, private as the account's visibility in Settings last stored (SettingsActions.kt), its reputation grade and
 *  score (out of 100) worked out from the account's reputation record (JourneyActions.kt) when it has one. */
private fun profileOf(username: String): JSONObject {
    val profile = JSONObject((seed.getJSONObject("profiles").optJSONObject(username) ?: JSONObject()).toString())
    StubServer.records(username, "visibility").firstOrNull()?.let { profile.put("privateAccount", it.optString("effective") == "Private") }
    val score = reputationScore(username) ?: return profile
    return profile.put("reputation", reputationGrade(score)).put("reputationScore", score / 10)
}
/** The live location [username] last shared while sharing was on (the one seeded in their [profile] until they set it in Settings); null once it is off. */
private fun liveLocationOf(username: String, profile: JSONObject): Any {
    val shared = StubServer.records(username, "live_location").lastOrNull() ?: return profile.optJSONObject("liveLocation") ?: JSONObject.NULL
    if (!shared.optBoolean("sharing")) return JSONObject.NULL
    return JSONObject().put("label", shared.optString("label")).put("latitude", shared.getDouble("latitude")).put("longitude", shared.getDouble("longitude"))
        .put("precisionM", shared.opt("precisionM") ?: JSONObject.NULL).put("updatedAt", shared.getString("updatedAt"))
}
private fun account(username: String) = StubServer.accounts.firstOrNull { it.username == username } ?: throw Fail(404, "No such profile")
private fun initials(name: String) = name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.take(1).uppercase() }
private fun balance(username: String) = balances.getOrPut(username) { profileOf(username).optDouble("balance", 0.0) }
private fun post(call: Call): JSONObject {
    val id = call.need("post_id")[0].toLongOrNull()
    return posts.firstOrNull { it.getLong("id") == id && it.optBoolean("published") } ?: throw Fail(404, "No such post")
}
private fun of(kind: String, post: JSONObject) = shared(kind).filter { it.getLong("post_id") == post.getLong("id") }

/** Supported while attestations and sources outweigh challenges, disputed when challenges weigh more. */
private fun evidenceStatus(post: JSONObject): String {
    val support = of("attestations", post).sumOf { it.getDouble("weight") } + 0.5 * of("sources", post).size
    val challenge = of("challenges", post).sumOf { it.getDouble("weight") }
    return when {
        support == 0.0 && challenge == 0.0 -> if (post.optString("sourceLabel").isBlank()) "Not applicable" else "Unverified"
        support >= challenge -> "Supported"
        else -> "Disputed"
    }
}

/** Records a new evidence row and, when the post's evidence status changes, a history line. */
private fun addEvidence(kind: String, call: Call, post: JSONObject, row: JSONObject): JSONObject {
    val before = evidenceStatus(post)
    shared(kind).add(row.put("post_id", post.getLong("id")).put("username", call.me.username))
    val after = evidenceStatus(post)
    if (after != before) shared("history").add(JSONObject().put("post_id", post.getLong("id")).put("from_status", before).put("to_status", after).put("reason", kind))
    return JSONObject().put("post", view(post, call.me.username))
}

private fun view(post: JSONObject, viewer: String): JSONObject {
    val author = account(post.getString("username"))
    val profile = profileOf(author.username)
    return JSONObject().put("id", post.getLong("id")).put("username", author.username).put("name", author.displayName)
        .put("initials", initials(author.displayName)).put("reportAllowed", author.username != viewer)
        .put("reputation", profile.optString("reputation", "N/A")).put("reputationScore", profile.optDouble("reputationScore", 0.0))
        .put("body", post.getString("body")).put("imageUrl", if (post.has("image")) "/uploads/${post.getString("image")}" else JSONObject.NULL)
        .put("location", post.optString("location").ifBlank { null } ?: JSONObject.NULL)
        .put("createdEpoch", post.getLong("createdEpoch")).put("comments", of("comments", post).size)
        .put("postType", post.optString("postType", "Update")).put("realityStatus", "Real").put("claimType", post.optString("claimType", "Experience"))
        .put("evidenceStatus", evidenceStatus(post)).put("sourceLabel", post.optString("sourceLabel").ifBlank { null } ?: JSONObject.NULL)
        .put("eventEpoch", if (post.has("eventEpoch")) post.getLong("eventEpoch") else JSONObject.NULL)
        .put("sourceCount", of("sources", post).size).put("attestationCount", of("attestations", post).size).put("challengeCount", of("challenges", post).size)
        .put("supportWeight", of("attestations", post).sumOf { it.getDouble("weight") }).put("challengeWeight", of("challenges", post).sumOf { it.getDouble("weight") })
        .put("viewerAttested", of("attestations", post).any { it.getString("username") == viewer })
        .put("viewerChallenged", of("challenges", post).any { it.getString("username") == viewer })
}

/** The price and requirements of publishing the draft in [call] (quote and create read the same fields). */
private fun quote(call: Call): JSONObject {
    if (call.param("body").isBlank()) throw Fail(400, "Write something before posting")
    val type = call.param("post_type").ifBlank { "Update" }
    if (type !in postTypes) throw Fail(400, "Unknown post type $type")
    val allegation = call.param("allegation_subject").isNotBlank() || call.param("alleged_act").isNotBlank()
    val requirements = if (allegation) listOf(
        "Name who the allegation is about" to call.param("allegation_subject").isNotBlank(),
        "Describe the alleged act" to call.param("alleged_act").isNotBlank(),
        "Attest that it is true to your knowledge" to (call.param("author_attestation") == "true"),
    ) else if (type == "News") listOf("Name a source" to call.param("source_label").isNotBlank()) else emptyList()
    val amount = if (allegation) seed.getDouble("allegationPrice") else seed.getJSONObject("prices").optDouble(type, 1.0)
    val available = balance(call.me.username)
    val met = requirements.all { it.second }
    return JSONObject().put("postType", type)
        .put("suggestedType", if (type == "Update" && call.param("event_epoch").isNotBlank()) "Event" else type)
        .put("tier", if (allegation) "Allegation" else if (amount > 1.0) "Public notice" else "Standard")
        .put("amount", amount).put("currency", "EUR").put("requirements", JSONArray(requirements.map { it.first }))
        .put("requirementsMet", met).put("balance", JSONObject().put("available", available))
        .put("shortfall", maxOf(0.0, amount - available)).put("canPublish", met && available >= amount)
}

private fun profileStats(call: Call): JSONObject {
    val username = call.need("username")[0]
    val who = account(username)
    val profile = profileOf(username)
    val own = posts.filter { it.getString("username") == username && it.optBoolean("published") }
    val stats = JSONObject(profile.toString()).put("username", who.username).put("name", who.displayName)
        .put("posts", own.size).put("sources", shared("sources").count { it.getString("username") == username })
        .put("attestations", shared("attestations").count { it.getString("username") == username })
        .put("challenges", shared("challenges").count { it.getString("username") == username })
        .put("reportsReceived", own.sumOf { of("reports", it).size })
        .put("lastPostAt", own.maxOfOrNull { it.getLong("createdEpoch") }?.let { Instant.ofEpochSecond(it).toString() } ?: "")
    listOf("balance", "liveLocation").forEach(stats::remove)
    return JSONObject().put("profile", stats)
}

/** The connection between [me] and [other] as the app's ProfileConnectionState reads it. */
private fun connectionState(me: String, other: String): JSONObject {
    val c = connections.lastOrNull { it.getString("status") != "ENDED" && setOf(it.getString("from"), it.getString("to")) == setOf(me, other) }
    val state = JSONObject().put("count", activeCount(me)).put("limit", 150)
    if (c == null) return state.put("status", "NONE")
    return state.put("id", c.getLong("id")).put("status", c.getString("status")).put("type", c.getString("type")).put("other", c.optString("other"))
        .put("direction", if (c.getString("from") == me) "OUTGOING" else "INCOMING")
}
private fun activeCount(me: String) = connections.count { it.getString("status") == "ACTIVE" && (it.getString("from") == me || it.getString("to") == me) }

object SocialActions : Actions({
    get(SOCIAL, "feed") { call ->
        val limit = call.param("limit").toIntOrNull() ?: 80
        JSONObject().put("posts", JSONArray(posts.filter { it.optBoolean("published") }.sortedByDescending { it.getLong("createdEpoch") }.take(limit).map { view(it, call.me.username) }))
    }
    get(SOCIAL, "search_profiles") { call ->
        val q = call.need("q")[0].trim().lowercase()
        val found = StubServer.accounts.filter { q in it.displayName.lowercase() || q in it.username.lowercase() }.take(40).map { a ->
            val p = profileOf(a.username)
            JSONObject().put("username", a.username).put("name", a.displayName).put("reputation", p.optString("reputation", "N/A"))
                .put("reputationScore", p.optDouble("reputationScore", 0.0)).put("age", p.opt("age") ?: JSONObject.NULL)
                .put("occupation", p.optString("occupation")).put("city", p.optString("city")).put("originCountryDisplay", p.optString("originCountry"))
                .put("photoUrl", "").put("privateAccount", p.optBoolean("privateAccount")).put("accountState", "ACTIVE").put("badge", p.optJSONObject("badge") ?: JSONObject.NULL)
        }
        JSONObject().put("results", JSONArray(found))
    }
    post(SOCIAL, "post_quote") { call -> JSONObject().put("quote", quote(call)) }
    post(SOCIAL, "create") { call ->
        if (call.param("confirm_payment") != "1") throw Fail(402, "Confirm the payment to publish")
        val q = quote(call)
        if (!q.getBoolean("requirementsMet")) throw Fail(400, q.getJSONArray("requirements").getString(0))
        if (!q.getBoolean("canPublish")) throw Fail(402, "Balance too low to publish this post")
        val id = StubServer.newId("post").filter(Char::isDigit).toLong()
        val record = JSONObject().put("id", id).put("username", call.me.username).put("body", call.param("body").trim())
            .put("postType", q.getString("postType")).put("sourceLabel", call.param("source_label")).put("location", call.param("location"))
            .put("allegationSubject", call.param("allegation_subject")).put("allegedAct", call.param("alleged_act"))
            .put("createdEpoch", Instant.now().epochSecond).put("amount", q.getDouble("amount")).put("published", false)
        call.param("event_epoch").toLongOrNull()?.let { record.put("eventEpoch", it) }
        call.param("image").takeIf(String::isNotBlank)?.let { record.put("image", it) }
        posts.add(record)
        JSONObject().put("postId", id)
    }
    post("finance.app.example", "publish_post") { call ->
        val id = call.need("post_id")[0].toLongOrNull()
        val post = posts.firstOrNull { it.getLong("id") == id && it.getString("username") == call.me.username } ?: throw Fail(404, "No such post")
        if (post.getBoolean("published")) throw Fail(409, "This post is already published")
        val left = balance(call.me.username) - post.getDouble("amount")
        if (left < 0) throw Fail(402, "Balance too low to publish this post")
        balances[call.me.username] = left
        post.put("published", true)
        JSONObject().put("status", "PAID").put("balance", left)
    }
    get(SOCIAL, "post") { call -> JSONObject().put("post", view(post(call), call.me.username)) }
    post(SOCIAL, "comment") { call ->
        val post = post(call)
        val body = call.param("body").trim().ifBlank { throw Fail(400, "Write a comment first") }
        shared("comments").add(JSONObject().put("id", StubServer.newId("comment").filter(Char::isDigit).toLong()).put("post_id", post.getLong("id"))
            .put("username", call.me.username).put("body", body).put("created_at", Instant.now().toString()))
        JSONObject().put("post", view(post, call.me.username))
    }
    get(SOCIAL, "comments") { call ->
        JSONObject().put("comments", JSONArray(of("comments", post(call)).map { c ->
            val a = account(c.getString("username"))
            JSONObject(c.toString()).put("display_name", a.displayName).put("initials", initials(a.displayName))
                .put("reputation_grade", profileOf(a.username).optString("reputation", "N/A"))
        }))
    }
    post(SOCIAL, "attest") { call ->
        val post = post(call)
        if (post.getString("username") == call.me.username) throw Fail(400, "You cannot attest your own post")
        if (of("attestations", post).any { it.getString("username") == call.me.username }) throw Fail(409, "You already attested this post")
        val basis = call.param("basis").ifBlank { throw Fail(400, "Say how you know") }
        addEvidence("attestations", call, post, JSONObject().put("basis", basis).put("note", call.param("note")).put("evidence_ref", call.param("evidence_ref"))
            .put("weight", profileOf(call.me.username).optDouble("reputationScore", 0.0) / 100))
    }
    post(SOCIAL, "add_source") { call ->
        val post = post(call)
        val label = call.param("label").ifBlank { throw Fail(400, "A source needs a label") }
        addEvidence("sources", call, post, JSONObject().put("label", label).put("reference_url", call.param("reference_url")).put("verification_status", "PENDING"))
    }
    post(SOCIAL, "challenge") { call ->
        val post = post(call)
        if (post.getString("username") == call.me.username) throw Fail(400, "You cannot challenge your own post")
        val reason = call.param("reason").ifBlank { throw Fail(400, "Give a reason for the challenge") }
        addEvidence("challenges", call, post, JSONObject().put("reason", reason).put("evidence_ref", call.param("evidence_ref"))
            .put("weight", profileOf(call.me.username).optDouble("reputationScore", 0.0) / 100))
    }
    get(SOCIAL, "evidence") { call ->
        val post = post(call)
        fun rows(kind: String) = JSONArray(of(kind, post).map { r ->
            JSONObject(r.toString()).put("display_name", account(r.getString("username")).displayName)
                .put("reputation_grade", profileOf(r.getString("username")).optString("reputation", "N/A"))
        })
        JSONObject().put("sources", rows("sources")).put("attestations", rows("attestations")).put("challenges", rows("challenges"))
            .put("history", JSONArray(of("history", post)))
    }
    post(SOCIAL, "report") { call ->
        val post = post(call)
        if (post.getString("username") == call.me.username) throw Fail(400, "You cannot report your own post")
        if (of("reports", post).none { it.getString("username") == call.me.username }) {
            shared("reports").add(JSONObject().put("post_id", post.getLong("id")).put("username", call.me.username))
        }
        JSONObject().put("reported", true)
    }
    get(SOCIAL, "profile_stats") { call -> profileStats(call) }
    get(SOCIAL, "profile_posts") { call ->
        val username = call.need("username")[0]
        JSONObject().put("posts", JSONArray(posts.filter { it.getString("username") == username && it.optBoolean("published") }
            .sortedByDescending { it.getLong("createdEpoch") }.map { view(it, call.me.username) }))
    }
    get("state.app.example", "public_profile_state", public = true) { call ->
        val username = account(call.need("username")[0]).username
        val profile = profileOf(username)
        JSONObject().put("accountState", "ACTIVE").put("badge", profile.optJSONObject("badge") ?: JSONObject.NULL)
            .put("liveLocation", if (profile.optBoolean("privateAccount")) JSONObject.NULL else liveLocationOf(username, profile))
    }

    get(CONNECTIONS, "connection_options") { JSONObject().put("options", seed.getJSONObject("connectionOptions")) }
    get(CONNECTIONS, "connection_status") { call ->
        JSONObject().put("connection", connectionState(call.me.username, account(call.need("username")[0]).username))
    }
    post(CONNECTIONS, "connection_request") { call ->
        val (username, type) = call.need("username", "type")
        val other = account(username).username
        val options = seed.getJSONObject("connectionOptions")
        if (options.getJSONArray("types").objects().none { it.getString("code") == type }) throw Fail(400, "Unknown connection type $type")
        if (type == "OTHER" && options.getJSONArray("other").objects().none { it.getString("code") == call.param("other") }) throw Fail(400, "Choose what kind of connection")
        if (other == call.me.username) throw Fail(400, "You cannot connect with yourself")
        if (connectionState(call.me.username, other).getString("status") != "NONE") throw Fail(409, "There is already a connection with $other")
        if (activeCount(call.me.username) >= 150) throw Fail(409, "You have reached your connection limit")
        connections.add(JSONObject().put("id", StubServer.newId("conn").filter(Char::isDigit).toLong()).put("from", call.me.username).put("to", other)
            .put("type", type).put("other", if (type == "OTHER") call.param("other") else "").put("status", "PENDING"))
        JSONObject().put("connection", connectionState(call.me.username, other))
    }
    post(CONNECTIONS, "connection_respond") { call ->
        val (id, operation) = call.need("id", "operation")
        val me = call.me.username
        val c = connections.firstOrNull { it.getLong("id").toString() == id && (it.getString("from") == me || it.getString("to") == me) }
            ?: throw Fail(404, "No such connection")
        val status = c.getString("status")
        val next = when {
            operation == "ACCEPT" && status == "PENDING" && c.getString("to") == me -> "ACTIVE"
            operation == "DECLINE" && status == "PENDING" && c.getString("to") == me -> "ENDED"
            operation == "CANCEL" && status == "PENDING" && c.getString("from") == me -> "ENDED"
            operation == "DISCONNECT" && status == "ACTIVE" -> "ENDED"
            else -> throw Fail(409, "Cannot $operation a $status connection")
        }
        c.put("status", next)
        JSONObject().put("result", JSONObject().put("status", next))
    }
    get(CONNECTIONS, "connection_list") { call ->
        val me = call.me.username
        val mine = connections.filter { it.getString("status") != "ENDED" && (it.getString("from") == me || it.getString("to") == me) }.map { c ->
            val other = account(if (c.getString("from") == me) c.getString("to") else c.getString("from"))
            JSONObject().put("id", c.getLong("id")).put("username", other.username).put("name", other.displayName).put("type", c.getString("type"))
                .put("other", c.optString("other")).put("status", c.getString("status")).put("direction", if (c.getString("from") == me) "OUTGOING" else "INCOMING")
        }
        JSONObject().put("connections", JSONArray(mine)).put("count", activeCount(me)).put("limit", 150)
    }
    get(CONNECTIONS, "connection_debt_follows") { call ->
        val follows = seed.getJSONArray("debtFollows").objects()
        fun entries(mine: String, theirs: String) = JSONArray(follows.filter { it.getString(mine) == call.me.username }.map {
            val a = account(it.getString(theirs))
            JSONObject().put("debtId", it.getString("debtId")).put("username", a.username).put("name", a.displayName)
        })
        JSONObject().put("following", entries("follower", "followed")).put("followers", entries("followed", "follower"))
    }
    get(CONNECTIONS, "connection_inbox") { call ->
        JSONObject().put("requests", JSONArray(connections.filter { it.getString("to") == call.me.username && it.getString("status") == "PENDING" }.map { c ->
            JSONObject().put("id", c.getLong("id")).put("username", c.getString("from")).put("name", account(c.getString("from")).displayName)
                .put("type", c.getString("type")).put("other", c.optString("other"))
        }))
    }
})
