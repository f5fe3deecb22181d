package com.talsadex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the citizen endpoints: each method sends one named action for a username through request
 * and maps the JSON reply into the app's data classes.
 */
class CitizenStateApi {

    /**
     * Missing lists come back empty and missing string fields become "". A participation reply
     * without a civicPoints object gives null civicPoints instead of failing.
     */
    suspend fun participation(username: String): CitizenParticipationData {
        val response = request(action = "citizen_participation", username = username)
        val items = buildList {
            val array = response.optJSONArray("items") ?: JSONArray()
            for (index in 0 until array.length()) {
                // getJSONObject throws if an element is not an object, so one malformed entry
                // fails the whole call rather than being skipped.
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationItem(
                        itemId = item.optString("item_id"),
                        itemType = item.optString("item_type"),
                        dutyType = item.optString("duty_type"),
                        civicCatalogId = item.optString("civic_catalog_id"),
                        title = item.optString("title"),
                        summary = item.optString("summary"),
                        status = item.optString("status"),
                        opensAt = item.optString("opens_at"),
                        closesAt = item.optString("closes_at"),
                    )
                )
            }
        }
        val submissions = buildList {
            val array = response.optJSONArray("submissions") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationSubmission(
                        submissionId = item.optString("submission_id"),
                        submissionType = item.optString("submission_type"),
                        body = item.optString("body"),
                        status = item.optString("status"),
                        createdAt = item.optString("created_at"),
                        updatedAt = item.optString("updated_at"),
                    )
                )
            }
        }
        val responses = buildList {
            val array = response.optJSONArray("responses") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenParticipationResponse(
                        responseId = item.optString("response_id"),
                        itemId = item.optString("item_id"),
                        responseValue = item.optString("response_value"),
                        note = item.optString("note"),
                        createdAt = item.optString("created_at"),
                        updatedAt = item.optString("updated_at"),
                    )
                )
            }
        }
        // civicPoints stays optional here, while civicPoints() below requires the object.
        return CitizenParticipationData(
            items = items,
            submissions = submissions,
            responses = responses,
            civicPoints = response.optJSONObject("civicPoints")?.let(::civicPointsFrom),
        )
    }

    /**
     * Unlike participation, this requires civicPoints in the reply: getJSONObject throws when it
     * is missing.
     */
    suspend fun civicPoints(username: String): CitizenCivicPointsData {
        val response = request(action = "citizen_civic_points", username = username)
        return civicPointsFrom(response.getJSONObject("civicPoints"))
    }

    /**
     * Returns nothing, so callers that need the new balance have to fetch civicPoints again.
     */
    suspend fun spendCivicPoints(
        username: String,
        rewardId: String,
        note: String = "",
    ) {
        // The note key is always sent; an omitted note goes out as "".
        request(
            action = "citizen_civic_points_spend",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("reward_id", rewardId)
                .put("note", note),
        )
    }

    /**
     * operation is passed through unchecked, so its allowed values are set by the receiving side.
     */
    suspend fun civicVolunteer(
        username: String,
        opportunityId: String,
        operation: String,
        note: String = "",
    ) {
        request(
            action = "citizen_civic_volunteer_action",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("opportunity_id", opportunityId)
                .put("operation", operation)
                .put("note", note),
        )
    }

    /**
     * Every section is optional. An absent wallet, duty or list gives zeroes, "" or empty lists,
     * except the two duty fields that default to 100.
     */
    private fun civicPointsFrom(root: JSONObject): CitizenCivicPointsData {
        val walletObject = root.optJSONObject("wallet") ?: JSONObject()
        val dutyObject = root.optJSONObject("duty") ?: JSONObject()
        val ledger = buildList {
            val array = root.optJSONArray("ledger") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenCivicLedgerEntry(
                        entryId = item.optString("entry_id"),
                        entryType = item.optString("entry_type"),
                        amountSigned = item.optInt("amount_signed"),
                        category = item.optString("category"),
                        catalogId = item.optString("catalog_id"),
                        sourceType = item.optString("source_type"),
                        sourceId = item.optString("source_id"),
                        note = item.optString("note"),
                        occurredAt = item.optString("occurred_at"),
                    )
                )
            }
        }
        // periodCap is null when period_cap is missing or JSON null, so "no cap" stays separate
        // from a cap of 0. optInt alone would turn both into 0.
        val earnRules = buildList {
            val array = root.optJSONArray("earnCatalog") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenCivicEarnRule(
                        catalogId = item.optString("catalog_id"),
                        name = item.optString("name"),
                        category = item.optString("category"),
                        pointsPerUnit = item.optInt("points_per_unit"),
                        unitLabel = item.optString("unit_label"),
                        evidenceRule = item.optString("evidence_rule"),
                        frequencyRule = item.optString("frequency_rule"),
                        periodCap = if (item.isNull("period_cap")) null else item.optInt("period_cap"),
                        capPeriod = item.optString("cap_period"),
                    )
                )
            }
        }
        // registration holds the current user's own sign-up. Without it, myRegistrationId and
        // myRegistrationStatus are "" and pointsAwarded is null.
        val volunteerOpportunities = buildList {
            val array = root.optJSONArray("volunteerOpportunities") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val registration = item.optJSONObject("registration")
                add(
                    CitizenCivicVolunteerOpportunity(
                        opportunityId = item.optString("opportunity_id"),
                        title = item.optString("title"),
                        description = item.optString("description"),
                        organizerLabel = item.optString("organizer_label"),
                        locationText = item.optString("location_text"),
                        pointsMode = item.optString("points_mode"),
                        pointsValue = item.optInt("points_value"),
                        expectedHours = if (item.isNull("expected_hours")) null else item.optDouble("expected_hours"),
                        expectedPoints = item.optInt("expected_points"),
                        awardLabel = item.optString("award_label"),
                        capacity = if (item.isNull("capacity")) null else item.optInt("capacity"),
                        joinedCount = item.optInt("joined_count"),
                        availableSlots = if (item.isNull("available_slots")) null else item.optInt("available_slots"),
                        requirements = item.optString("requirements"),
                        verificationRule = item.optString("verification_rule"),
                        startsAt = item.optString("starts_at"),
                        endsAt = item.optString("ends_at"),
                        joinDeadline = item.optString("join_deadline"),
                        status = item.optString("status"),
                        myRegistrationId = registration?.optString("registration_id").orEmpty(),
                        myRegistrationStatus = registration?.optString("status").orEmpty(),
                        pointsAwarded = if (registration == null || registration.isNull("points_awarded")) {
                            // Null here means no award recorded yet or no registration, as
                            // distinct from an award of 0.
                            null
                        } else {
                            registration.optInt("points_awarded")
                        },
                    )
                )
            }
        }
        val spendCatalog = buildList {
            val array = root.optJSONArray("spendCatalog") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    CitizenCivicReward(
                        rewardId = item.optString("reward_id"),
                        name = item.optString("name"),
                        description = item.optString("description"),
                        domain = item.optString("domain"),
                        pricePoints = item.optInt("price_points"),
                        refundRule = item.optString("refund_rule"),
                        fulfillmentRule = item.optString("fulfillment_rule"),
                    )
                )
            }
        }
        // targetPoints and shortfallPoints default to 100, while creditedPoints defaults to 0. So
        // a reply with no duty object reads as nothing credited and the full target outstanding:
        // target 100, credited 0, shortfall 100. With plain optInt the shortfall would read as 0,
        // which looks like a met duty.
        return CitizenCivicPointsData(
            wallet = CitizenCivicWallet(
                balance = walletObject.optInt("balance"),
                lifetimeEarned = walletObject.optInt("lifetime_earned"),
                lifetimeSpent = walletObject.optInt("lifetime_spent"),
                lifetimeAdjusted = walletObject.optInt("lifetime_adjusted"),
                updatedAt = walletObject.optString("updated_at"),
            ),
            duty = CitizenCivicDuty(
                dutyYear = dutyObject.optInt("duty_year"),
                targetPoints = dutyObject.optInt("target_points", 100),
                creditedPoints = dutyObject.optInt("credited_points"),
                digitalPoints = dutyObject.optInt("digital_points"),
                coursePoints = dutyObject.optInt("course_points"),
                deliberativePoints = dutyObject.optInt("deliberative_points"),
                serviceDutyPoints = dutyObject.optInt("service_duty_points"),
                otherPoints = dutyObject.optInt("other_points"),
                punctualityDeductionPoints = dutyObject.optInt("punctuality_deduction_points"),
                shortfallPoints = dutyObject.optInt("shortfall_points", 100),
                paymentState = dutyObject.optString("payment_state"),
                status = dutyObject.optString("status"),
            ),
            ledger = ledger,
            earnCatalog = earnRules,
            volunteerOpportunities = volunteerOpportunities,
            spendCatalog = spendCatalog,
        )
    }

}
