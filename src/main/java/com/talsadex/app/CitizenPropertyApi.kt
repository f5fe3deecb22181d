/*
 * Fetches the signed-in citizen's property record from one HTTP endpoint and turns the JSON reply
 * into a CitizenPropertyData value. load runs a blocking GET through the shared CitizenHttp.client
 * on the IO dispatcher and reads the body as a JSONObject. It then either throws an IOException or
 * hands the object to parse. parse reads eighteen named arrays through parseArray, mapping each
 * element with its own lambda, then reads a summary object and a services map and builds the
 * result positionally. Missing arrays become empty lists, and missing fields take org.json's opt
 * defaults.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Holds no state of its own, so concurrent load calls share nothing here except
 * CitizenHttp.client.
 */
object CitizenPropertyApi {
    /**
     * Nothing is appended at call time, so every load requests exactly this URL.
     */
    private const val URL = "https://state.portal.example/api/v1/property.php?action=citizen_my_property"

    /**
     * execute() blocks the thread, so the whole request and parse are moved onto Dispatchers.IO
     * while the caller suspends until a result or exception comes back.
     */
    suspend fun load(): CitizenPropertyData = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(URL).header("Accept", "application/json").build()
        // use closes the response on every path, including when the error throw or parse below
        // raises.
        CitizenHttp.client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            // An empty body, or a body that is not valid JSON on a failed response, is treated as an empty object
            val json = runCatching { JSONObject(raw.ifBlank { "{}" }) }.getOrElse { if (resp.isSuccessful) throw IOException("Invalid Property response", it) else JSONObject() }
            // On a failed status, the server's "error" string becomes the exception message. For
            // example, a 403 with {"error":"Session expired"} throws IOException("Session
            // expired"). A blank or non-JSON error body leaves json empty, so the default text is
            // used.
            if (!resp.isSuccessful) throw IOException(json.optString("error", "Unable to load Property"))
            // parse can throw JSONException, which is not an IOException, so callers of load see
            // both exception types.
            parse(json)
        }
    }

    /**
     * Returns a fresh empty list when the key is absent or is not an array. Element order is kept.
     * getJSONObject throws JSONException if any element is not an object, which aborts the whole
     * parse rather than skipping that entry.
     */
    private fun <T> parseArray(obj: JSONObject, name: String, fn: (JSONObject) -> T): List<T> {
        val out = mutableListOf<T>()
        val arr = obj.optJSONArray(name) ?: return out
        for (i in 0 until arr.length()) out += fn(arr.getJSONObject(i))
        return out
    }

    /**
     * Keeps "absent" distinct from a real zero: a missing or JSON-null field gives null, not 0.0.
     * optDouble accepts numeric strings, so "42.5" reads as 42.5, while a non-numeric value yields
     * NaN rather than null.
     */
    private fun optDoubleOrNull(obj: JSONObject, name: String): Double? =
        if (obj.isNull(name) || !obj.has(name)) null else obj.optDouble(name)

    /**
     * Being internal and free of I/O, this can map an already-built JSONObject without a network
     * call.
     */
    @Throws(JSONException::class)
    internal fun parse(root: JSONObject): CitizenPropertyData {
        // Named arguments tie each JSON key to its field explicitly. Absent strings read as "" and
        // absent counts as 0, so a missing occupancy_count cannot be told apart from a real zero.
        val residences = parseArray(root, "residences") {
            CitizenPropertyResidence(
                householdId = it.optString("household_id"),
                householdCaseId = it.optString("household_case_id"),
                unitId = it.optString("unit_id"),
                propertyId = it.optString("property_id"),
                buildingId = it.optString("building_id"),
                address = it.optString("address_text"),
                buildingName = it.optString("building_name"),
                unitNo = it.optString("unit_no"),
                floorNo = it.optString("floor_no"),
                residenceType = it.optString("residence_type"),
                occupancyRole = it.optString("occupancy_role"),
                householdType = it.optString("household_type"),
                constituentCouples = it.optInt("constituent_couples"),
                occupancyCount = it.optInt("occupancy_count"),
                maxOccupants = it.optInt("max_occupants"),
                bedrooms = it.optInt("bedrooms"),
                bathrooms = it.optInt("bathrooms"),
                floorArea = optDoubleOrNull(it, "floor_area_sqm"),
                capacityState = it.optString("capacity_state"),
                relationshipState = it.optString("relationship_state"),
                householdCompliance = it.optString("compliance_state"),
                unitCompliance = it.optString("unit_compliance_state"),
                propertyCompliance = it.optString("property_compliance_state"),
                occupancyState = it.optString("unit_occupancy_state"),
                ownershipState = it.optString("ownership_state"),
                ownerId = it.optString("owner_principal_id"),
                moveInDate = it.optString("move_in_date"),
            )
        }
        // Arguments here are positional and mostly strings, so their order must match the
        // CitizenPropertyMember constructor exactly. Only financially_liable equal to 1 yields
        // true; a missing field reads as 0 and gives false.
        val hhMembers = parseArray(root, "householdMembers") {
            CitizenPropertyMember(
                it.optString("household_id"),
                it.optString("person_id"),
                it.optString("occupancy_role"),
                it.optInt("financially_liable") == 1,
                it.optString("bedroom_no"),
                it.optString("move_in_date"),
                it.optString("move_out_date"),
            )
        }
        // Only floorArea can be null in an owned property; every other field falls back to "".
        val owned = parseArray(root, "ownedProperties") {
            CitizenPropertyProperty(
                id = it.optString("property_id"),
                address = it.optString("address_text"),
                type = it.optString("property_type"),
                tenure = it.optString("tenure_class"),
                ownership = it.optString("ownership_state"),
                occupancy = it.optString("occupancy_state"),
                compliance = it.optString("compliance_state"),
                floorArea = optDoubleOrNull(it, "floor_area_sqm"),
            )
        }
        // Positional like the member mapping above. responsibility_percent and rent_amount stay
        // null when absent, so an unknown rent is not shown as 0.0.
        val tenancies = parseArray(root, "tenancies") {
            CitizenPropertyTenancy(
                it.optString("tenancy_id"),
                it.optString("case_id"),
                it.optString("unit_id"),
                it.optString("property_id"),
                it.optString("address_text"),
                it.optString("building_name"),
                it.optString("unit_no"),
                it.optString("party_role"),
                optDoubleOrNull(it, "responsibility_percent"),
                it.optString("start_date"),
                it.optString("end_date"),
                optDoubleOrNull(it, "rent_amount"),
                it.optString("rent_currency"),
                it.optString("payment_frequency"),
                it.optString("tenancy_state"),
            )
        }
        // Application due_at and decision fields are kept as raw strings with no date or code
        // parsing.
        val applications = parseArray(root, "applications") {
            CitizenPropertyApplication(
                it.optString("application_id"),
                it.optString("case_id"),
                it.optString("application_type"),
                it.optString("application_state"),
                it.optString("priority"),
                it.optString("due_at"),
                it.optString("decision_code"),
                it.optString("decision_reason"),
            )
        }
        // object_type and object_id are copied as given and are not checked against the other
        // lists.
        val inspections = parseArray(root, "inspections") {
            CitizenPropertyInspection(
                it.optString("inspection_id"),
                it.optString("case_id"),
                it.optString("object_type"),
                it.optString("object_id"),
                it.optString("inspection_type"),
                it.optString("inspection_state"),
                it.optString("result"),
                it.optString("findings"),
                it.optString("scheduled_at"),
                it.optString("completed_at"),
                it.optString("correction_due_at"),
                it.optString("next_due_at"),
            )
        }
        // Repair entries are not filtered by state, so completed repairs are included alongside
        // open ones.
        val repairs = parseArray(root, "repairs") {
            CitizenPropertyRepair(
                it.optString("repair_id"),
                it.optString("case_id"),
                it.optString("unit_id"),
                it.optString("category"),
                it.optString("severity"),
                it.optString("description"),
                it.optString("repair_state"),
                it.optString("due_at"),
                it.optString("completed_at"),
                it.optString("verification_state"),
            )
        }
        // correction_required is read with optString, so a boolean or number in the JSON is kept
        // as its text form.
        val compliance = parseArray(root, "compliance") {
            CitizenPropertyCompliance(
                it.optString("compliance_id"),
                it.optString("case_id"),
                it.optString("object_type"),
                it.optString("object_id"),
                it.optString("violation_code"),
                it.optString("severity"),
                it.optString("compliance_state"),
                it.optString("finding"),
                it.optString("correction_required"),
                it.optString("correction_due_at"),
            )
        }
        // Case rows are mapped one to one; links from other lists through case_id are not resolved
        // here.
        val cases = parseArray(root, "cases") {
            CitizenPropertyCase(
                it.optString("case_id"),
                it.optString("service_id"),
                it.optString("service_name"),
                it.optString("case_type"),
                it.optString("execution_stage"),
                it.optString("citizen_status"),
                it.optString("state"),
                it.optString("updated_at"),
                it.optString("closure_outcome"),
            )
        }
        // The timestamp uses effective_at when present and otherwise created_at. An event with
        // only created_at "2020-01-02" gets that value; with neither key present, it gets "".
        val history = parseArray(root, "history") {
            CitizenPropertyHistory(
                it.optString("event_id"),
                it.optString("case_id"),
                it.optString("event_type"),
                it.optString("agency_id"),
                it.optString("from_state"),
                it.optString("to_state"),
                it.optString("effective_at", it.optString("created_at")),
            )
        }
        val documents = parseArray(root, "documents") {
            CitizenPropertyDocument(
                it.optString("evidence_id"),
                it.optString("case_id"),
                it.optString("label"),
                it.optString("evidence_type"),
                it.optString("reference_text"),
                it.optString("storage_uri"),
                it.optString("verification_state"),
                it.optString("created_at"),
            )
        }
        // Titles, interests, encumbrances, permits and registry documents are all keyed by
        // property_id, but no grouping is done here.
        val titles = parseArray(root, "titles") {
            CitizenPropertyTitle(
                it.optString("title_id"),
                it.optString("property_id"),
                it.optString("title_number"),
                it.optString("title_type"),
                it.optString("title_state"),
                it.optString("issued_at"),
                it.optString("effective_from"),
            )
        }
        // share_percent stays null when absent rather than defaulting to zero.
        val ownershipInterests = parseArray(root, "ownershipInterests") {
            CitizenPropertyOwnershipInterest(
                it.optString("interest_id"),
                it.optString("property_id"),
                it.optString("title_id"),
                it.optString("principal_type"),
                it.optString("principal_id"),
                it.optString("interest_type"),
                optDoubleOrNull(it, "share_percent"),
                it.optString("interest_state"),
            )
        }
        // priority_rank reads 0 when missing, which is indistinguishable from a real rank of 0.
        val encumbrances = parseArray(root, "encumbrances") {
            CitizenPropertyEncumbrance(
                it.optString("encumbrance_id"),
                it.optString("property_id"),
                it.optString("encumbrance_type"),
                it.optString("holder_principal_id"),
                it.optString("reference_text"),
                it.optInt("priority_rank"),
                it.optString("encumbrance_state"),
            )
        }
        val permits = parseArray(root, "permits") {
            CitizenPropertyPermit(
                it.optString("permit_id"),
                it.optString("property_id"),
                it.optString("building_id"),
                it.optString("unit_id"),
                it.optString("permit_type"),
                it.optString("permit_state"),
                it.optString("issued_at"),
                it.optString("expires_at"),
            )
        }
        // This maps the separate "propertyDocuments" array, which is distinct from the case
        // "documents" parsed above.
        val propertyDocuments = parseArray(root, "propertyDocuments") {
            CitizenPropertyRegistryDocument(
                it.optString("document_id"),
                it.optString("property_id"),
                it.optString("document_type"),
                it.optString("reference_text"),
                it.optString("verification_state"),
                it.optString("issued_at"),
            )
        }
        // propertyHistory has no created_at fallback, unlike the case history mapping.
        val propertyHistory = parseArray(root, "propertyHistory") {
            CitizenPropertyEvent(
                it.optString("event_id"),
                it.optString("case_id"),
                it.optString("event_type"),
                it.optString("object_type"),
                it.optString("object_id"),
                it.optString("effective_at"),
            )
        }
        // Notification state is passed through unchanged; read or unread handling is not decided
        // here.
        val notifications = parseArray(root, "notifications") {
            CitizenPropertyNotification(
                it.optString("notification_id"),
                it.optString("property_id"),
                it.optString("notification_type"),
                it.optString("object_type"),
                it.optString("object_id"),
                it.optString("title"),
                it.optString("body_text"),
                it.optString("due_at"),
                it.optString("notification_state"),
            )
        }
        // A missing summary becomes an empty object, so every count below reads 0. The counts come
        // from the server and are not computed from the parsed lists, so they can disagree with
        // the list sizes.
        val summaryObj = root.optJSONObject("summary") ?: JSONObject()
        val services = mutableMapOf<String, String>()
        // Each services entry is copied as a string by key. A missing services object leaves the
        // map empty, and a repeated key cannot occur because JSONObject keys are unique.
        root.optJSONObject("services")?.let { so ->
            for (k in so.keys()) services[k] = so.optString(k)
        }
        // Arguments are positional, so this order must match the CitizenPropertyData constructor
        // parameters one for one.
        return CitizenPropertyData(
            residences,
            hhMembers,
            owned,
            tenancies,
            applications,
            inspections,
            repairs,
            compliance,
            cases,
            history,
            documents,
            titles,
            ownershipInterests,
            encumbrances,
            permits,
            propertyDocuments,
            propertyHistory,
            notifications,
            CitizenPropertySummary(
                summaryObj.optInt("residenceCount"),
                summaryObj.optInt("ownedCount"),
                summaryObj.optInt("tenancyCount"),
                summaryObj.optInt("openApplications"),
                summaryObj.optInt("openRepairs"),
                summaryObj.optInt("openCompliance"),
            ),
            services,
        )
    }
}
