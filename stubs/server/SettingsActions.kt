// Stand-in for the state's servers: account and security settings (issue 7) — TALSADEX Face ID and
// palm enrolment (citizen.example), the government ID wallet (citizen.example), account visibility
// and Digital Presence (civic.example, whose link check requests the link) and the profile's live location (state.app.example).
// Answered from what each user stored here and from stubs/seed/settings.json.
package com.talsadex.stubs

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** The user's one record of [kind], made from [initial] on first use. */
private fun Call.single(kind: String, initial: () -> JSONObject): JSONObject =
    StubServer.records(me.username, kind).let { list -> list.firstOrNull() ?: initial().also { list.add(it) } }

private fun Call.samples(count: Int, poses: Set<String>? = null): JSONArray {
    val samples = body.optJSONArray("samples") ?: JSONArray()
    val sent = (0 until samples.length()).map { samples.getJSONObject(it) }
    if (sent.size != count || sent.any { it.optString("data_base64").isBlank() } || (poses != null && sent.map { it.optString("pose") }.toSet() != poses))
        throw Fail(400, "$count complete captures are required")
    return samples
}

private val facePoses = setOf("CENTER", "LEFT", "RIGHT", "UP", "DOWN")
private val palmPoses = listOf("LEFT", "RIGHT").flatMap { hand -> listOf("STRAIGHT", "ANGLE", "DISTANCE").flatMap { k -> listOf("${hand}_${k}_1", "${hand}_${k}_2") } }.toSet()

private fun Call.face() = single("face") { JSONObject().put("enrolled", false).put("verificationState", "").put("capturedAt", "") }
private fun Call.palm() = single("palm") { JSONObject().put("state", "").put("samples", 0) }

private fun Call.wallet() = JSONObject().put("wallet", list("id_wallet"))
private fun Call.walletCard(): JSONObject = record("id_wallet", "walletId", need("walletId")[0])

private fun Call.visibility(): JSONObject {
    val lock = StubServer.seed("settings").getJSONObject("visibilityLocks").optJSONObject(me.username)
    val seeded = StubServer.seed("social").getJSONObject("profiles").optJSONObject(me.username)?.optBoolean("privateAccount") == true
    val stored = single("visibility") { JSONObject().put("effective", if (seeded) "Private" else "Public") }
    return JSONObject().put("effective", if (lock != null) "Public" else stored.getString("effective")).put("lockedPublic", lock != null)
        .put("lockReasons", lock?.optJSONArray("lockReasons") ?: JSONArray()).put("publicFigureType", lock?.optString("publicFigureType") ?: JSONObject.NULL)
}

/** Requests [url] through this JVM's resolver and trust (the hosts file the stand-in answers): below 400 reachable, 4xx/5xx unavailable, no answer uncheckable. */
private fun availability(url: String): String = runCatching {
    (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 3_000; readTimeout = 3_000; instanceFollowRedirects = false
        try { if (responseCode < 400) "REACHABLE" else "UNAVAILABLE" } finally { disconnect() }
    }
}.getOrDefault("UNCHECKABLE")

private fun Call.presence() = single("presence") {
    JSONObject().put("photoUrl", "").put("photoChangedAt", JSONObject.NULL).put("nextPhotoDue", JSONObject.NULL).put("photoRenewalRequired", true).put("links", JSONArray())
}

object SettingsActions : Actions({
    get("citizen.example", "face_status") { JSONObject().put("faceId", it.face()) }
    post("citizen.example", "face_enroll") { call ->
        call.samples(5, facePoses)
        JSONObject().put("faceId", call.face().put("enrolled", true).put("verificationState", "VERIFIED").put("capturedAt", Instant.now().toString()))
    }
    post("citizen.example", "face_verify") { call ->
        val (purpose) = call.need("purpose")
        if (!call.face().getBoolean("enrolled")) throw Fail(409, "TALSADEX Face ID is not enrolled")
        call.samples(5, facePoses)
        call.store("face_verification", from = JSONObject().put("purpose", purpose))
        JSONObject().put("faceId", JSONObject().put("verified", true).put("token", StubServer.newId("face")))
    }

    get("citizen.example", "palm_status") { JSONObject().put("palm", it.palm()) }
    post("citizen.example", "palm_quality") { call -> call.need("data_base64"); JSONObject() }
    post("citizen.example", "palm_enroll") { call ->
        if (!call.body.optBoolean("consent")) throw Fail(400, "Consent is required")
        call.samples(12, palmPoses)
        JSONObject().put("palm", call.palm().put("state", "CAPTURED_UNVERIFIED").put("samples", 12))
    }
    post("citizen.example", "palm_delete") { JSONObject().put("palm", it.palm().put("state", "").put("samples", 0)) }

    get("citizen.example", "id_catalog") { call ->
        val (country) = call.need("country")
        val seeded = StubServer.seed("settings").getJSONObject("idCatalog").optJSONObject(country)
        val documents = seeded?.optJSONArray("documents") ?: JSONArray()
        for (i in 0 until documents.length()) documents.getJSONObject(i).put("countryCode", country).put("countryName", seeded!!.optString("countryName"))
        JSONObject().put("catalog", (seeded ?: JSONObject().put("catalogState", "NO_DIRECT_REFERENCE")).put("countryCode", country)
            .put("referenceCount", documents.length()).put("documents", documents))
    }
    get("citizen.example", "id_wallet") { it.wallet() }
    post("citizen.example", "id_wallet_enable") { call ->
        val (country, type) = call.need("countryCode", "documentTypeId")
        val documents = StubServer.seed("settings").getJSONObject("idCatalog").optJSONObject(country)?.optJSONArray("documents") ?: JSONArray()
        val document = (0 until documents.length()).map { documents.getJSONObject(it) }.firstOrNull { it.optString("documentTypeId") == type }
            ?: throw Fail(404, "$type is not registered for $country")
        if (StubServer.records(call.me.username, "id_wallet").any { it.optString("documentTypeId") == type }) throw Fail(409, "This ID is already in your wallet")
        call.store("id_wallet", "walletId", "USER_ADDED", JSONObject(document.toString()).put("countryCode", country)).apply { remove("status"); put("verificationState", "USER_ADDED") }
        call.wallet()
    }
    post("citizen.example", "id_wallet_update") { call ->
        call.walletCard().put("verificationState", if (call.body.optBoolean("enabled")) "USER_ADDED" else "DISABLED")
        call.wallet()
    }
    post("citizen.example", "id_wallet_remove") { call ->
        StubServer.records(call.me.username, "id_wallet").remove(call.walletCard())
        call.wallet()
    }

    get("civic.example", "account_visibility") { JSONObject().put("visibility", it.visibility()) }
    post("civic.example", "account_visibility") { call ->
        val (value) = call.need("visibility")
        if (value != "Public" && value != "Private") throw Fail(400, "Visibility must be Public or Private")
        if (call.visibility().getBoolean("lockedPublic") && value == "Private") throw Fail(409, "This account must remain public")
        call.single("visibility") { JSONObject() }.put("effective", value)
        JSONObject().put("visibility", call.visibility())
    }

    get("civic.example", "digital_presence") { JSONObject().put("presence", it.presence()) }
    post("civic.example", "digital_presence") { call ->
        val presence = call.presence()
        val links = presence.getJSONArray("links")
        fun link(): Int = (0 until links.length()).firstOrNull { links.getJSONObject(it).optLong("id") == call.body.optLong("id") } ?: throw Fail(404, "No such link")
        when (call.need("op")[0]) {
            "add_link" -> {
                val (provider, url) = call.need("provider", "url")
                if (!url.startsWith("https://") || url.length <= "https://".length) throw Fail(400, "Enter the account's https:// address")
                links.put(JSONObject().put("id", StubServer.newId("link").substringAfter('-').toLong()).put("provider", provider).put("account_url", url).put("check_status", "NOT_CHECKED"))
            }
            "check_link" -> links.getJSONObject(link()).let { it.put("check_status", availability(it.getString("account_url"))) }
            "remove_link" -> links.remove(link())
            else -> throw Fail(400, "Unknown operation")
        }
        JSONObject().put("presence", presence)
    }
    post("civic.example", "digital_presence_photo") { call ->
        call.need("data_base64")
        val today = LocalDate.now()
        JSONObject().put("presence", call.presence().put("photoUrl", "https://civic.example/media/presence/${call.me.username}.jpg")
            .put("photoChangedAt", today.toString()).put("nextPhotoDue", today.plusMonths(6).toString()).put("photoRenewalRequired", false))
    }

    // The last fix shared (or sharing turned off), stamped with its time; public_profile_state shows it (SocialActions.kt).
    post("state.app.example", "profile_live_location") { call ->
        if (call.body.optBoolean("sharing")) call.need("latitude", "longitude")
        StubServer.records(call.me.username, "live_location").apply { clear(); add(JSONObject(call.body.toString()).put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())) }
        JSONObject()
    }
})
