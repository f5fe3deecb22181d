package com.talsadex.app

/**
 * The service domains the Access dashboard shows as tiles, in tile order. Names that a domain
 * portal handles ("Education", "Consumption", "Social Affairs", …) open that portal; the rest open
 * the domain's service list.
 */
internal val citizenGovernmentServiceDomains = listOf(
    "Identity",
    "Health",
    "Education",
    "Property",
    "Employment",
    "Social Affairs",
    "Justice & Safety",
    "Mobility & Transport",
    "Finance",
    "Business",
    "Environment",
    "Weather",
    "Consumption",
    "Personal Essentials",
    "Communications",
    "Procurement",
    "Development",
    "Entertainment",
    "Animals",
    "Relationships & Family",
    "Foreign Affairs",
)

/**
 * The registry spells some domains in other ways ("Housing", "FoodWater", "Transport", …): these
 * map to the one name in citizenGovernmentServiceDomains. Matching ignores case and spaces; a
 * domain that maps to none is returned trimmed, as written.
 */
internal fun CitizenStateService.canonicalCitizenServiceDomain(): String {
    val raw = domain.trim()
    val key = raw.lowercase().replace(" ", "")
    citizenGovernmentServiceDomains.firstOrNull { it.lowercase().replace(" ", "") == key }?.let { return it }
    return when {
        key.contains("identity") || key.contains("identification") -> "Identity"
        key.contains("housing") || key.contains("property") -> "Property"
        key.contains("food") || key.contains("water") -> "Consumption"
        key.contains("personalessentials") -> "Personal Essentials"
        key.contains("mobility") || key.contains("transport") -> "Mobility & Transport"
        key.contains("justice") || key.contains("safety") || key.contains("police") -> "Justice & Safety"
        key.contains("animal") || key.contains("veterinary") -> "Animals"
        key.contains("relationship") || key.contains("family") -> "Relationships & Family"
        key.contains("foreign") -> "Foreign Affairs"
        else -> raw
    }
}
