package com.talsadex.app

/**
 * Of the directory fields only stateHealth and ciLevel may be null; every other one is a non-null string. The trailing
 * capacity, replication and independence fields have defaults, so callers that omit them get
 * UNVERIFIED or NOT_ACTIVE states with empty ids.
 */
data class CitizenStateDirectoryEntry(
    val stateId: String,
    val predecessorCountry: String,
    val officialStateName: String,
    val formalStateName: String,
    val primaryAnimal: String,
    val taxonomicGroup: String,
    val region: String,
    val recognitionSet: String,
    val confidence: String,
    val governmentName: String,
    val governmentStatus: String,
    val stateHealth: Int?,
    val stateHealthBand: String,
    val stateHealthUpdatedAt: String,
    val currentScenario: String,
    val transitionMandateStatus: String,
    val publicMandateStatus: String,
    val financialStatus: String,
    val ciLevel: Int?,
    val ciLabel: String,
    val currentPresence: String,
    val nextStage: String,
    val readinessStatus: String,
    val statusDataState: String,
    val statusSource: String,
    val nameRegistryVersion: String,
    val updatedAt: String,
    val capacityPassivityStatus: String = "UNVERIFIED",
    val capacitySufferingStatus: String = "UNVERIFIED",
    val capacityGrowthStatus: String = "UNVERIFIED",
    val capacityTriggerStatus: String = "UNVERIFIED",
    val capacityInterventionState: String = "NOT_ACTIVE",
    val capacityCaseId: String = "",
    val replicationState: String = "NOT_ACTIVE",
    val replicationInstanceId: String = "",
    val independenceState: String = "NOT_ACTIVE",
    // Institutional register values the government detail shows; null until the register has
    // them, and the detail then shows its "awaiting" text.
    val constitution: String? = null,
    val executive: String? = null,
    val legislature: String? = null,
    val courtSystem: String? = null,
    val centralBank: String? = null,
    val treasuryRegistry: String? = null,
    val currencyDisplay: String? = null,
    val currencyName: String? = null,
    val currencyCode: String? = null,
    val headOfState: String? = null,
    val gracePeriodDays: Int? = null
)
