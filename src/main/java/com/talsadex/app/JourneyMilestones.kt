package com.talsadex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A missing or JSON-null key gives null. Other values are read as text and trimmed, so " 42 "
 * gives 42, while "4.5" or "abc" gives null.
 */
private fun JSONObject.nullInt(key: String): Int? =
    if (!has(key) || isNull(key)) null else optString(key, "").trim().toIntOrNull()

@Composable
fun rememberJourneyData(username: String): State<JourneyData?> {
    val dob = rememberBiodataValue("date_of_birth", "")
    // Keyed on username and date of birth, so a change to either resets the data to null until the
    // new fetch finishes.
    val state = remember(username, dob) { mutableStateOf<JourneyData?>(null) }
    LaunchedEffect(username, dob) {
        // A blank username never triggers a fetch, and the state stays null.
        if (username.isBlank()) return@LaunchedEffect
        // Any failure is swallowed and leaves the state as it was, so callers see null rather than
        // an error.
        runCatching { CitizenJourneyApi.get(username, dob) }
            .onSuccess { state.value = it }
    }
    return state
}

private fun milestoneTiming(m: JourneyMilestone): String {
    val parts = mutableListOf<String>()
    m.prepareFrom?.let { parts += "prepare $it" }
    // An ideal range needs both ends, otherwise only the earliest age shows. Example: prepare 16,
    // ideal 18 to 25, hard max 40 gives "prepare 16 · ideal 18–25 · hard max 40".
    if (m.idealFrom != null && m.idealTo != null) {
        parts += if (m.idealFrom == m.idealTo) "ideal ${m.idealFrom}" else "ideal ${m.idealFrom}–${m.idealTo}"
    } else {
        m.earliest?.let { parts += "from $it" }
    }
    m.latest?.let { parts += "latest comfortable $it" }
    m.hardMax?.let { parts += "hard max $it" }
    val joined = parts.joinToString(" · ")
    return joined.ifBlank { "No age restriction" }
}

@Composable
private fun JourneyStatusBadge(label: String, emphasized: Boolean = false) {
    Surface(
        color = if (emphasized) Color(0xFFEAF2FF) else Color(0xFFF3F4F6),
        shape = RoundedCornerShape(20.dp),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            color = if (emphasized) Color(0xFF1266E9) else Color(0xFF475467),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun milestoneIcon(category: String): ImageVector {
    fun has(word: String) = category.contains(word, ignoreCase = true)
    // The first matching branch wins and matching is a case-insensitive substring test, so order
    // decides mixed categories: "Home Finance" gets the Home icon because housing is checked
    // before finance.
    return when {
        has("Housing") || has("Household") || has("Home") ||
            has("Residence") || has("Property") -> Icons.Default.Home

        has("Vehicle") || has("Mobility") -> Icons.Default.DirectionsCar
        has("Marriage") || has("Relationship") || has("Partner") -> Icons.Default.Favorite
        has("Children") || has("Family") || has("Dependant") -> Icons.Default.ChildCare
        has("Education") || has("Qualification") || has("Skill") -> Icons.Default.School
        has("Travel") -> Icons.Default.Flight
        has("Health") || has("Fitness") -> Icons.Default.FitnessCenter
        has("Retirement") || has("Estate") || has("Savings") || has("Investment") ||
            has("Credit") || has("Finance") || has("Money") || has("Asset") ||
            has("Insurance") || has("Income") -> Icons.Default.AccountBalanceWallet

        has("Employment") || has("Entrepreneur") || has("Business") || has("Work") -> Icons.Default.Work
        // "Responsibil" is a stem, so it matches both "Responsibility" and "Responsible".
        has("Identity") || has("Legal") || has("Responsibil") -> Icons.Default.Gavel
        has("Collection") || has("Project") -> Icons.Default.CollectionsBookmark
        else -> Icons.Default.Flag
    }
}
