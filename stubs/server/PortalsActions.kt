// Stand-in for the state's servers: the domain portals (education, food & water and its consumption
// catalogue, personal essentials, social affairs, environment, development, entertainment,
// communications, procurement, weather), answered from stubs/seed/portals.json and the writes kept
// for each user.
package com.talsadex.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val portals get() = StubServer.seed("portals")
private fun portal(name: String) = portals.getJSONObject(name)
private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
private fun array(rows: List<JSONObject>) = JSONArray(rows)

/** The user's report of [kind] whose [field] is [receipt]; 404 when there is none. */
private fun Call.report(kind: String, field: String, receipt: String) =
    StubServer.records(me.username, kind).firstOrNull { it.optString(field) == receipt } ?: throw Fail(404, "No report with receipt $receipt")
/** The caller's own education record (the seed keys them by username); an account with none gets an empty one. */
private fun Call.education() = portal("education").optJSONObject(me.username) ?: JSONObject()
private fun JSONObject.assignments() = (optJSONArray("assignments") ?: JSONArray()).objects()
private fun Call.status(kind: String, field: String) = report(kind, field, need("receipt")[0]).let {
    JSONObject().put("title", it.optString("title")).put("report_state", it.optString("status")).put("citizen_status", "Received, awaiting review")
}

/** The rows of [rows] that mention [q] in any field, ignoring case. */
private fun matching(rows: JSONArray, q: String) = array(rows.objects().filter { row -> row.keys().asSequence().any { row.optString(it).contains(q, ignoreCase = true) } })

object PortalsActions : Actions({
    // Education: the caller's own learner records; a submitted assignment is marked SUBMITTED.
    get("education.civic-portal.example", "citizen_my_education") { call ->
        val education = call.education()
        val submitted = call.list("assignment_submission").objects().associateBy { it.optString("assignment_id") }
        education.assignments().forEach { a -> submitted[a.optString("assignment_id")]?.let { a.put("status", "SUBMITTED").put("submitted_at", it.optString("created_at")) } }
        education
    }
    post("education.civic-portal.example", "citizen_assignment_submit") { call ->
        val (id, text) = call.need("assignment_id", "content_text")
        if (call.education().assignments().none { it.optString("assignment_id") == id }) throw Fail(404, "No assignment $id")
        if (text.trim().length < 5) throw Fail(400, "The response is too short")
        call.store("assignment_submission", "submission_id")
    }

    // Food & water: public summary, verify by code or name, reports tracked by receipt.
    val food = "consumption.service.example"
    get(food, "public_summary", public = true) { portal("foodwater").apply { remove("products") } }
    get(food, "verify", public = true) { call ->
        val q = call.need("q")[0]
        portal("foodwater").let { JSONObject().put("products", matching(it.getJSONArray("products"), q)).put("water", matching(it.getJSONArray("water"), q)) }
    }
    post(food, "report_create") { call -> call.need("report_type", "title", "description"); JSONObject().put("receipt", call.store("foodwater_report", "receipt").getString("receipt")) }
    get(food, "report_status") { call -> call.status("foodwater_report", "receipt") }

    // The consumption catalogue (no sign-in): 45 products a store, 40 a page.
    val catalog = "consumption.cityportal.example"
    get(catalog, "catalog_countries", public = true) { JSONObject().put("countries", JSONArray().put(JSONObject().put("countryCode", "PH"))) }
    get(catalog, "catalog_stores", public = true) { call ->
        if (call.param("country") != "PH") throw Fail(404, "No stores for ${call.param("country")}")
        JSONObject().put("stores", JSONArray(listOf("SaveMore", "Gaisano").map { JSONObject().put("store", it) }))
    }
    get(catalog, "catalog_products", public = true) { call ->
        val stores = call.param("store").ifBlank { null }?.let { listOf(it) } ?: listOf("SaveMore", "Gaisano")
        val all = stores.flatMap { store -> (1..45).map { JSONObject().put("product_name", "$store item $it").put("storeName", store).put("price", it * 10) } }
            .filter { it.getString("product_name").contains(call.param("q"), ignoreCase = true) }
        val page = call.param("page").toIntOrNull() ?: 1
        val limit = call.param("limit").toIntOrNull() ?: 40
        JSONObject().put("items", array(all.drop((page - 1) * limit).take(limit))).put("total", all.size)
    }

    // Personal essentials: summary, verify, reports (allergy and chemical exposure answer as
    // emergencies), purchases linked by receipt to open recalls.
    val essentials = "essentials-gateway.example"
    get(essentials, "public_summary", public = true) { portal("essentials").apply { remove("purchases") } }
    get(essentials, "verify", public = true) { call -> JSONObject().put("products", matching(portal("essentials").getJSONArray("supply"), call.need("q")[0])) }
    post(essentials, "report_create") { call ->
        val (reason) = call.need("reason", "description")
        val report = call.store("essentials_report", "caseNumber")
        if (reason in setOf("ALLERGY", "CHEMICAL_EXPOSURE")) JSONObject().put("emergency", true).put("message", "Call Poison Information now; your report ${report.getString("caseNumber")} is flagged urgent.")
        else JSONObject().put("emergency", false).put("caseNumber", report.getString("caseNumber"))
    }
    post(essentials, "receipt_link") { call ->
        val receipt = call.need("receipt")[0]
        val product = portal("essentials").getJSONObject("purchases").optString(receipt).ifBlank { throw Fail(404, "No purchase with receipt $receipt") }
        call.store("essentials_link", "link_id")
        JSONObject().put("linked", StubServer.records(call.me.username, "essentials_link").size)
            .put("recallMatches", array(portal("essentials").getJSONArray("recalls").objects().filter { it.optString("product_name") == product }))
    }

    // Social affairs: the caller's own workspace; an account with no record gets an empty one.
    get("social.agency.example", "citizen") { call -> portal("social").optJSONObject(call.me.username) ?: JSONObject() }

    // Environment: a report keeps the reporter's receipt; the reporter profile counts its reports.
    val environment = "environment.service.example"
    get(environment, "public_summary", public = true) { portal("environment") }
    post(environment, "report_create") { call ->
        call.need("report_type", "description")
        val receipt = call.param("receipt").ifBlank { StubServer.newId("reporter") }
        val report = call.store("environment_report", "caseId", from = JSONObject(call.body.toString()).put("receipt", receipt))
        JSONObject().put("receiptToken", receipt).put("caseId", report.getString("caseId"))
    }
    get(environment, "reporter_profile") { call ->
        val receipt = call.need("receipt")[0]
        val reports = StubServer.records(call.me.username, "environment_report").count { it.optString("receipt") == receipt }
        if (reports == 0) throw Fail(404, "No reporter with receipt $receipt")
        JSONObject().put("display_name", "Anonymous reporter").put("status", "ACTIVE").put("trust_score", 50 + 10 * reports)
    }

    // Development: "My reports" counts the user's reports.
    val development = "development.civicapp.example"
    get(development, "public_summary") { call ->
        portal("development").apply { getJSONObject("counts").put("reportRecords", StubServer.records(call.me.username, "development_report").size) }
    }
    post(development, "report_create") { call -> call.need("report_type", "title", "description"); JSONObject().put("receipt", call.store("development_report", "receipt").getString("receipt")) }
    get(development, "report_status") { call -> call.status("development_report", "receipt") }

    // Entertainment: self-exclusions and limits join the user's activity.
    val entertainment = "entertainment.civicapp.example"
    get(entertainment, "public_summary", public = true) { portal("entertainment") }
    get(entertainment, "citizen_activity") { call ->
        JSONObject().put("tickets", JSONArray()).put("claims", JSONArray()).put("exclusions", call.list("ent_exclusion")).put("limits", call.list("ent_limit"))
    }
    post(entertainment, "self_exclusion_save") { call ->
        val days = call.need("days")[0].toIntOrNull()?.takeIf { it >= 0 } ?: throw Fail(400, "Days must be 0 or more")
        call.store("ent_exclusion", status = "ACTIVE", from = JSONObject().put("title", "Self-exclusion").put("detail", if (days == 0) "No end date" else "$days days").put("state", "ACTIVE"))
    }
    post(entertainment, "self_limit_save") { call ->
        val (kind, value) = call.need("kind", "value")
        val amount = value.toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "Enter a positive number")
        call.store("ent_limit", from = JSONObject().put("title", if (kind == "TIME") "Time limit" else "Stake limit").put("detail", if (kind == "TIME") "${amount.toInt()} minutes" else "PHP $amount").put("state", "ACTIVE"))
    }

    // Communications: cases get a State Case_ID, their status is read back by it.
    val communications = "communications.civic-portal.example"
    get(communications, "public_summary", public = true) { portal("communications") }
    post(communications, "report_create") { call ->
        val (type, region) = call.need("report_type", "region", "details")
        if (type !in setOf("OUTAGE", "COMPLAINT", "INTERFERENCE", "NUMBER_PORT", "POSTAL")) throw Fail(400, "Unknown report type $type")
        if (region.length < 3) throw Fail(400, "Region is too short")
        call.store("communications_case", "case_id", status = "RECEIVED")
    }
    get(communications, "report_status") { call -> call.report("communications_case", "case_id", call.need("receipt")[0]) }

    get("procurement.portal.example", "public_summary", public = true) { portal("procurement") }

    // Weather: public feeds filtered by area; citizen reports wait for an officer's verification.
    val weather = "env.weather-service.example"
    fun feed(key: String): Handler = { call ->
        val area = call.param("jurisdiction_id")
        if (area.isNotBlank() && portal("weather").getJSONArray("jurisdictions").objects().none { it.optString("jurisdiction_id") == area }) throw Fail(404, "Unknown area $area")
        JSONObject().put("items", array(portal("weather").getJSONArray(key).objects().filter { area.isBlank() || it.optString("jurisdiction_id") == area }))
    }
    get(weather, "public_forecasts", public = true, handler = feed("forecasts"))
    get(weather, "public_alerts", public = true, handler = feed("alerts"))
    get(weather, "public_observations", public = true, handler = feed("observations"))
    get(weather, "public_jurisdictions", public = true) { JSONObject().put("items", portal("weather").getJSONArray("jurisdictions")) }
    get(weather, "citizen_my_reports") { call -> JSONObject().put("reports", call.list("weather_report")) }
    post(weather, "citizen_reports") { call ->
        val (area, hazard, text) = call.need("jurisdiction_id", "hazard", "description")
        val name = portal("weather").getJSONArray("jurisdictions").objects().firstOrNull { it.optString("jurisdiction_id") == area }?.optString("name") ?: throw Fail(400, "Unknown area $area")
        call.store("weather_report", "report_id", status = "PENDING_VERIFICATION", from = JSONObject().put("title", "Citizen report · ${hazard.replace('_', ' ').lowercase()}")
            .put("severity", "REPORTED").put("hazard", hazard).put("area_description", name).put("impact", text).put("instructions", "Awaiting verification by a weather officer")
            .put("expires_at", Instant.now().plusSeconds(86_400).toString().take(16)).put("version_no", 1).put("public_account_id", call.param("public_account_id")))
    }
})
