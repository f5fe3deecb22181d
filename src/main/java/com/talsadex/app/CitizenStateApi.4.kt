package com.talsadex.app

import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the object CitizenStateApi. This part holds the suspend calls that read
// and write official relationship state, along with the helpers that build their request bodies
// and parse their replies.
// Members used here but declared in other parts of the object:
//   private fun request(path: String, method: String?, username: String?, body: JSONObject?, operation: CitizenOfflineOperation?, extra: String?): JSONObject
//   private fun officialProcess(x: JSONObject): CitizenOfficialProcess
//   private fun officialSlotProcess(x: JSONObject): CitizenOfficialProcess
//   private fun saveExactRelationshipPlanPerson(currency: String, money: Double, time: String, residence: String, tasks: String, care: String): JSONObject

object CitizenStateApi {

    suspend fun officialRelationship(
        username: String
    ): CitizenOfficialPayload {

        // Only path and username are passed; the other request parameters keep their defaults.
        val response = request(
            path = "citizen_official_relationship",
            username = username
        )

        // A missing "policy" becomes an empty object, so each field falls back to its default
        // (singleMonths 6, optionCount 3, termMonths 6, principles "").
        val policyObject =
            response.optJSONObject("policy") ?: JSONObject()

        // isNull is true both when "process" is absent and when it is JSON null, so either case
        // yields no process. Any other value must be an object, or getJSONObject throws.
        val process =
            if (response.isNull("process")) {
                null
            } else {
                officialProcess(
                    response.getJSONObject("process")
                )
            }

        val demos =
            mutableListOf<CitizenOfficialProcess>()

        val demosArray =
            response.optJSONArray("demos")

        if (demosArray != null) {

            // getJSONObject throws if any entry is not an object, which fails the whole call
            // instead of skipping that demo.
            for (index in 0 until demosArray.length()) {

                demos += officialProcess(
                    demosArray.getJSONObject(index)
                )
            }
        }

        // Without "capacityPolicy", the defaults give 4 slots, 3 options, 7 agreement days,
        // 6-month terms and cooldown, 24 marriage months, adult age 18, and a viewer age of 0 in
        // mode LEGACY_ADULT.
        val capacityPolicyObject =
            response.optJSONObject("capacityPolicy")
                ?: JSONObject()

        // viewerMatchingRequired is read from the key "matchingRequired", not
        // "viewerMatchingRequired". effectiveSlotCount falls back to 4, the same as slotCount, not
        // to minorSlotCount.
        val capacityPolicy =
            CitizenRelationshipCapacityPolicy(

                slotCount =
                    capacityPolicyObject.optInt(
                        "slotCount",
                        4
                    ),

                optionCount =
                    capacityPolicyObject.optInt(
                        "optionCount",
                        3
                    ),

                agreementDays =
                    capacityPolicyObject.optInt(
                        "agreementDays",
                        7
                    ),

                termMonths =
                    capacityPolicyObject.optInt(
                        "termMonths",
                        6
                    ),

                pairCooldownMonths =
                    capacityPolicyObject.optInt(
                        "pairCooldownMonths",
                        6
                    ),

                marriageMonths =
                    capacityPolicyObject.optInt(
                        "marriageMonths",
                        24
                    ),

                capacityPrinciple =
                    capacityPolicyObject.optString(
                        "capacityPrinciple"
                    ),

                contributionPrinciple =
                    capacityPolicyObject.optString(
                        "contributionPrinciple"
                    ),

                householdPrinciple =
                    capacityPolicyObject.optString(
                        "householdPrinciple"
                    ),

                settlementPrinciple =
                    capacityPolicyObject.optString(
                        "settlementPrinciple"
                    ),
                matchingRequiredAge =
                    capacityPolicyObject.optInt("matchingRequiredAge", 12),
                minorMaxAge =
                    capacityPolicyObject.optInt("minorMaxAge", 17),
                adultAge =
                    capacityPolicyObject.optInt("adultAge", 18),
                minorSlotCount =
                    capacityPolicyObject.optInt("minorSlotCount", 1),
                minorToMinorOnly =
                    capacityPolicyObject.optBoolean("minorToMinorOnly", true),
                viewerAge =
                    capacityPolicyObject.optInt("viewerAge", 0),
                viewerMode =
                    capacityPolicyObject.optString("viewerMode", "LEGACY_ADULT"),
                viewerMatchingRequired =
                    capacityPolicyObject.optBoolean("matchingRequired", false),
                effectiveSlotCount =
                    capacityPolicyObject.optInt("effectiveSlotCount", 4),
                viewerMinorAgeBand =
                    capacityPolicyObject.optString("viewerMinorAgeBand"),
                minorParticipationRule =
                    capacityPolicyObject.optString("minorParticipationRule"),
                minorLegalRule =
                    capacityPolicyObject.optString("minorLegalRule")
            )

        val slots =
            mutableListOf<CitizenRelationshipSlot>()

        val slotsArray =
            response.optJSONArray("slots")

        if (slotsArray != null) {

            for (index in 0 until slotsArray.length()) {

                val item =
                    slotsArray.getJSONObject(index)

                // A slot's process is parsed with officialSlotProcess, not officialProcess. It is
                // null when the key is absent or JSON null.
                val selectionObject =
                    if (item.isNull("process")) {

                        null

                    } else {

                        item.getJSONObject("process")
                    }

                // Without "partnerProfile", age reads as 0 and the text fields as "".
                val partnerProfileObject =
                    item.optJSONObject("partnerProfile")
                        ?: JSONObject()

                val setupAgreementObject =
                    item.optJSONObject("setupAgreement")
                        ?: JSONObject()

                // Every array entry produces exactly one string. A non-string value becomes its
                // string form, so the list is as long as the array. A missing array gives an empty
                // list.
                fun readSetupList(
                    obj: JSONObject,
                    name: String
                ): List<String> {
                    val result = mutableListOf<String>()
                    val array = obj.optJSONArray(name)
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            result += array.optString(i)
                        }
                    }
                    return result.toList()
                }

                // A missing offer reads as 0.0 per month in "PHP" with every window and task list
                // empty.
                val offerObject =
                    setupAgreementObject.optJSONObject("offer")
                        ?: JSONObject()

                val setupAgreement =
                    CitizenRelationshipSetupAgreement(
                        exists =
                            setupAgreementObject.optBoolean("exists", false),
                        status =
                            setupAgreementObject.optString("status"),
                        singleSince =
                            setupAgreementObject.optString("singleSince"),
                        eligibleAt =
                            setupAgreementObject.optString("eligibleAt"),
                        eligible =
                            setupAgreementObject.optBoolean("eligible", false),
                        singleDays =
                            setupAgreementObject.optInt("singleDays", 0),
                        offer =
                            CitizenExactCommitment(
                                moneyMonthly =
                                    offerObject.optDouble("moneyMonthly", 0.0),
                                currency =
                                    offerObject.optString("currency", "PHP"),
                                timeWindows =
                                    readSetupList(offerObject, "timeWindows"),
                                residenceWindows =
                                    readSetupList(offerObject, "residenceWindows"),
                                householdTasks =
                                    readSetupList(offerObject, "householdTasks"),
                                careWindows =
                                    readSetupList(offerObject, "careWindows")
                            )
                    )

                // slotNo falls back to the 1-based array position, so index 0 becomes slot 1. A
                // slot with no state is treated as "VACANT".
                slots += CitizenRelationshipSlot(
                    slotNo =
                        item.optInt("slotNo", index + 1),
                    state =
                        item.optString("state", "VACANT"),
                    partnerLabel =
                        item.optString("partnerLabel"),
                    process =
                        selectionObject?.let(::officialSlotProcess),

                    partnerAge =
                        partnerProfileObject.optInt("age", 0),

                    partnerOccupation =
                        partnerProfileObject.optString(
                            "occupation"
                        ),

                    partnerLocation =
                        partnerProfileObject.optString(
                            "location"
                        ),

                    partnerPhotoUrl =
                        partnerProfileObject.optString(
                            "photoUrl"
                        ),
                    setupAgreement =
                        setupAgreement
                )
            }
        }

        // The payload's termMonths and optionCount come from "policy", separately from the
        // same-named fields in capacityPolicy, so the two may differ.
        return CitizenOfficialPayload(

            singleMonths =
                policyObject.optInt("singleMonths", 6),

            optionCount =
                policyObject.optInt("optionCount", 3),

            termMonths =
                policyObject.optInt("termMonths", 6),

            contributionPrinciple =
                policyObject.optString(
                    "contributionPrinciple"
                ),

            equityPrinciple =
                policyObject.optString(
                    "equityPrinciple"
                ),

            defaultRule =
                policyObject.optString(
                    "defaultRule"
                ),

            process =
                process,

            demos =
                demos.toList(),

            capacityPolicy =
                capacityPolicy,

            slots =
                slots.toList()
        )
    }


    suspend fun rankOfficialRelationship(
        username: String,
        processId: String,
        ranks: Map<String, Int>
    ): CitizenOfficialProcess {

        // Candidates are sent in ascending rank order, e.g. {"b"=2, "a"=1} becomes [{a,1},{b,2}].
        // sortedBy is stable, so tied ranks keep the map's iteration order. Duplicate or missing
        // ranks are not checked here.
        val ranking =
            JSONArray().apply {

                ranks.entries
                    .sortedBy { it.value }
                    .forEach { (candidateId, rank) ->

                        put(
                            JSONObject()
                                .put("candidate_id", candidateId)
                                .put("rank", rank)
                        )
                    }
            }

        val body =
            JSONObject()
                .put("operation", "RANK")
                .put("process_id", processId)
                .put("ranking", ranking)

        val response =
            request(
                path = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        // The reply must contain a "process" object, or getJSONObject throws.
        return officialProcess(
            response.getJSONObject("process")
        )
    }

    /**
     * Nothing is returned; the caller must reload with officialRelationship to see the opened
     * slot.
     */
    suspend fun openRelationshipSlot(
        username: String,
        slotNo: Int
    ) {
        request(
            path = "citizen_official_relationship",
            username = username,
            method = "POST",
            body = JSONObject()
                .put(
                    "operation",
                    "OPEN_SLOT"
                )
                .put(
                    "slot_no",
                    slotNo
                )
        )
    }



    /**
     * Nothing is returned; the saved offer is seen only by reloading with officialRelationship.
     */
    suspend fun saveRelationshipSetupAgreement(
        username: String,
        slotNo: Int,
        offer: CitizenExactCommitment
    ) {

        fun arr(
            values: List<String>
        ): JSONArray =
            JSONArray(values)

        // These keys match the ones officialRelationship reads from setupAgreement.offer, so a
        // saved offer reads back under the same names.
        val offerJson =
            JSONObject()
                .put(
                    "moneyMonthly",
                    offer.moneyMonthly
                )
                .put(
                    "currency",
                    offer.currency
                )
                .put(
                    "timeWindows",
                    arr(offer.timeWindows)
                )
                .put(
                    "residenceWindows",
                    arr(
                        offer.residenceWindows
                    )
                )
                .put(
                    "householdTasks",
                    arr(
                        offer.householdTasks
                    )
                )
                .put(
                    "careWindows",
                    arr(
                        offer.careWindows
                    )
                )

        request(
            path =
                "citizen_official_relationship",
            username = username,
            method = "POST",
            body = JSONObject()
                .put(
                    "operation",
                    "SAVE_SETUP_AGREEMENT"
                )
                .put(
                    "slot_no",
                    slotNo
                )
                .put(
                    "offer",
                    offerJson
                )
        )
    }

    suspend fun selectOfficialRelationship(
        username: String,
        processId: String,
        candidateId: String
    ): CitizenOfficialProcess {

        val body =
            JSONObject()
                .put("operation", "SELECT")
                .put("process_id", processId)
                .put("candidate_id", candidateId)

        val response =
            request(
                path = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        // SELECT replies are parsed as a slot process, like the slot entries read by
        // officialRelationship. RANK, COMMENCE_CONFIRM and EXACT_PLAN replies use officialProcess.
        return officialSlotProcess(
            response.getJSONObject("process")
        )
    }

    suspend fun confirmRelationshipStart(
        username: String,
        processId: String
    ): CitizenOfficialProcess {

        val body =
            JSONObject()
                .put("operation", "COMMENCE_CONFIRM")
                .put("process_id", processId)

        val response =
            request(
                path = "citizen_official_relationship",
                username = username,
                method = "POST",
                body = body
            )

        return officialProcess(
            response.getJSONObject("process")
        )
    }

    suspend fun saveExactRelationshipPlan(
        username: String,
        processId: String,
        currency: String,
        aMoney: Double,
        aTime: String,
        aResidence: String,
        aTasks: String,
        aCare: String,
        bMoney: Double,
        bTime: String,
        bResidence: String,
        bTasks: String,
        bCare: String
    ): CitizenOfficialProcess {

        // Both people share one currency; only money and the four text fields differ between
        // personA and personB.
        val plan =
            JSONObject()
                .put(
                    "personA",
                    saveExactRelationshipPlanPerson(
                        currency,
                        aMoney,
                        aTime,
                        aResidence,
                        aTasks,
                        aCare
                    )
                )
                .put(
                    "personB",
                    saveExactRelationshipPlanPerson(
                        currency,
                        bMoney,
                        bTime,
                        bResidence,
                        bTasks,
                        bCare
                    )
                )

        val body =
            JSONObject()
                .put(
                    "operation",
                    "EXACT_PLAN"
                )
                .put(
                    "process_id",
                    processId
                )
                .put(
                    "plan",
                    plan
                )

        val response =
            request(
                path =
                    "citizen_official_relationship",
                username = username,
                method =
                    "POST",
                body = body
            )

        return officialProcess(
            response.getJSONObject("process")
        )
    }

}
