/*
 * Keeps a person's profile biodata in a private SharedPreferences file and offers a read-only
 * About view and an editor over it. A fixed list of sections gives each field's key, label and
 * default. A one-time seed migration runs before every read path, replacing older demo values and
 * filling missing keys. Reads go through rememberBiodataValue, which derives age from the stored
 * date of birth. The editor copies all fields into a state map, edits that copy and writes it back
 * only on save, while generatedProfileAbout turns selected fields into the summary paragraph shown
 * above the sections.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Ordered sections used by both the About view and the editor; each field's key is also its
 * preferences key, and its third value is the default used when nothing is stored. The About view
 * shows only sections whose public flag is set, and the editor tags the others PRIVATE.
 */
private val biodataSections = listOf(
    BiodataSection("Primary", listOf(BiodataField("full_name", "Full name", ""), BiodataField("username", "Talsadex username", ""), BiodataField("age", "Age", "24"), BiodataField("occupation", "Occupation", "Accountant"), BiodataField("employer", "Employer", ""), BiodataField("residence", "Residence", "New York"))),
    BiodataSection("Personal", listOf(BiodataField("date_of_birth", "Date of birth", "April 12, 2002"), BiodataField("sex", "Sex", "Male"), BiodataField("height", "Height", "180 cm"), BiodataField("languages", "Languages", "English"), BiodataField("relationship_status", "Relationship status", "Single"), BiodataField("dependents", "Children / dependents", "None"), BiodataField("household", "Current household", "1 person"))),
    BiodataSection("Origin", listOf(BiodataField("place_of_birth", "Place of birth", "New York"), BiodataField("origin", "Origin", "United States"), BiodataField("outside_called", "Outside called", "United States"), BiodataField("hometown", "Hometown", "New York"), BiodataField("background", "Background", "Not provided"))),
    BiodataSection("Residence", listOf(BiodataField("current_residence", "Current residence", "New York"), BiodataField("residence_since", "Residence since", "2024"), BiodataField("previous_residences", "Previous residences", "Boston"), BiodataField("housing_type", "Housing type", "Apartment"), BiodataField("housing_tenure", "Housing tenure", "Rent"), BiodataField("housing_size_sqm", "Size", "60"), BiodataField("bedrooms", "Bedrooms", "1"), BiodataField("bathrooms", "Bathrooms", "1"), BiodataField("household_members", "Household members", "1"))),
    BiodataSection("Education & capabilities", listOf(BiodataField("education", "Education", "Bachelor’s degree"), BiodataField("qualifications", "Qualifications", "Product design"), BiodataField("licenses", "Licenses", "None listed"), BiodataField("certifications", "Certifications", "None listed"), BiodataField("skills", "Skills", "Product design · Prototyping · Research"), BiodataField("trades", "Trades", "None listed"), BiodataField("language_proficiency", "Language proficiency", "English · Fluent"))),
    BiodataSection("Life", listOf(BiodataField("interests", "Interests", "Design · Architecture · Cities"), BiodataField("hobbies", "Hobbies", "Running · Photography"), BiodataField("activities", "Activities", "Community run · Design meetups"), BiodataField("memberships", "Associations / memberships", "None listed"), BiodataField("vehicles", "Vehicles", ""), BiodataField("description", "Personal description", "Building useful products and a stable city life."), BiodataField("goals", "Goals / plans", "Establish residence · Grow source of income · Complete fitness goal"))),
    BiodataSection("Private contact", listOf(BiodataField("phone", "Phone", "+1 212 555 0147"), BiodataField("email", "Email", "john.doe@example.com"), BiodataField("preferred_contact", "Preferred contact", "Talsadex"), BiodataField("emergency_contact", "Emergency contact", "Jane Doe")), false)
)

/**
 * Accepted birth date forms, tried in this order: ISO year-month-day, full English month name,
 * abbreviated month name, then numeric month/day/year. The second pattern is the one
 * displayBirthDate writes, so saved values parse back.
 */
private val birthDateFormatters = listOf(
    DateTimeFormatter.ISO_LOCAL_DATE,
    DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("M/d/uuuu", Locale.ENGLISH)
)

/**
 * Returns the first successful parse among the formatters, or null for blank text or text that
 * none of them accepts. Each parse failure is caught on its own, so one mismatch does not stop the
 * next formatter from being tried.
 */
private fun parseBirthDate(value: String): LocalDate? {
    // Surrounding whitespace is removed so values typed with stray spaces still match.
    val raw = value.trim()
    if (raw.isBlank()) return null
    return birthDateFormatters.firstNotNullOfOrNull { formatter ->
        runCatching { LocalDate.parse(raw, formatter) }.getOrNull()
    }
}

/**
 * Public wrapper so other code uses the same parsing rules.
 */
fun parsedBirthDate(value: String): LocalDate? = parseBirthDate(value)

/**
 * Returns the age in whole years as text, or an empty string when the date cannot be parsed.
 * Period.between counts only completed years, so a birthday that falls later in the current year
 * gives one year less than the plain difference of the years. The today parameter lets callers fix
 * the reference day.
 */
fun computedAgeFromBirthDate(value: String, today: LocalDate = LocalDate.now()): String {
    val birthDate = parseBirthDate(value) ?: return ""
    // A future date would give a negative period, so it yields an empty string instead.
    if (birthDate.isAfter(today)) return ""
    return Period.between(birthDate, today).years.toString()
}

/**
 * Always renders the long English month form, which the second entry of birthDateFormatters reads
 * back.
 */
private fun displayBirthDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.ENGLISH))

/**
 * Brings stored biodata up to seed version 4 once. Values that are absent or still equal to an
 * earlier demo default are replaced, and anything else the user entered is kept. The version
 * number goes into the same editor as the replacements, so later calls stop at the first check.
 */
private fun migrateBiodataProfileSeed(context: Context) {
    val prefs = context.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE)
    // A stored version of 4 or higher means the migration already ran; a missing key reads as 0
    // and lets it run.
    if (prefs.getInt("_profile_seed_version", 0) >= 4) return
    val editor = prefs.edit()
    // Overwrites only when the key is absent or still holds the old demo string. It checks the
    // stored values, not changes pending in the editor.
    fun replaceDemo(key: String, demo: String, replacement: String) {
        val current = prefs.getString(key, null)
        if (current == null || current == demo) editor.putString(key, replacement)
    }
    replaceDemo("date_of_birth", "April 12, 1997", "April 12, 2002")
    // Because the demo value is empty, a username that is absent or stored as empty gets filled.
    replaceDemo("username", "", "john-doe")
    replaceDemo("occupation", "Product Designer", "Accountant")
    replaceDemo("residence", "New York City", "New York")
    replaceDemo("place_of_birth", "New York City", "New York")
    replaceDemo("hometown", "New York City", "New York")
    replaceDemo("current_residence", "New York City", "New York")
    replaceDemo("age", "29", "24")
    replaceDemo("housing_tenure", "Rents", "Rent")
    // These keys are added only when absent, so an edited or deliberately emptied value stays as
    // it is.
    if (!prefs.contains("housing_tenure")) editor.putString("housing_tenure", "Rent")
    if (!prefs.contains("housing_size_sqm")) editor.putString("housing_size_sqm", "60")
    if (!prefs.contains("bedrooms")) editor.putString("bedrooms", "1")
    if (!prefs.contains("bathrooms")) editor.putString("bathrooms", "1")
    if (!prefs.contains("relationship_status")) editor.putString("relationship_status", "Single")
    if (!prefs.contains("dependents")) editor.putString("dependents", "None")
    if (!prefs.contains("vehicles")) editor.putString("vehicles", "")
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // reads later in the same process already see version 4.
    editor.putInt("_profile_seed_version", 4).apply()
}

/**
 * Lowercases only a leading uppercase character, so "Accountant" becomes "accountant" and the rest
 * of the text is unchanged; empty input is returned as is.
 */
private fun lowercaseLeading(value: String): String =
    if (value.isNotEmpty() && value[0].isUpperCase()) value[0].lowercaseChar() + value.substring(1) else value

/**
 * Builds a one- or two-sentence English summary: an introduction from name, age, role, origin,
 * housing and vehicles, then an optional sentence about relationship and dependents. Blank inputs
 * fall back to neutral words, and "Not provided" counts as blank for employer, origin,
 * relationship status and dependents.
 */
fun generatedProfileAbout(
    name: String,
    age: String,
    occupation: String,
    employer: String,
    residence: String,
    origin: String,
    sex: String,
    housingType: String,
    housingTenure: String,
    vehicles: String,
    relationshipStatus: String,
    dependents: String
): String {
    val subject = name.ifBlank { "This person" }
    // Declared var because the employer clause may be appended: occupation "Accountant" with an
    // employer gives "accountant for" followed by that employer.
    var role = lowercaseLeading(occupation.ifBlank { "resident" })
    if (employer.isNotBlank() && !employer.equals("Not provided", true)) role += " for $employer"
    // Country names in this set read with a leading "the", so "United States" becomes "the United
    // States"; the match is case-sensitive and other origins are used as given.
    val originPhrase = if (origin in setOf("United States", "United Kingdom", "Netherlands", "Philippines", "United Arab Emirates")) "the $origin" else origin
    val roleOrigin = if (origin.isBlank() || origin.equals("Not provided", true)) role else "$role from $originPhrase"
    val housingPhrase = lowercaseLeading(housingType.ifBlank { "home" })
    val cityPhrase = residence.ifBlank { "the city" }
    // Sex is trimmed and lowercased before matching; any other value, blank included, gives
    // "They".
    val pronoun = when (sex.trim().lowercase()) { "male", "man" -> "He"; "female", "woman" -> "She"; else -> "They" }
    val lowerPronoun = pronoun.lowercase()
    // Picks "an" when the housing phrase starts with a vowel letter, so "apartment" gives "an
    // apartment" and "house" gives "a house".
    val article = if (housingPhrase.firstOrNull()?.lowercaseChar() in setOf('a', 'e', 'i', 'o', 'u')) "an" else "a"
    // Tenure is trimmed and lowercased before matching; an unknown tenure drops the rents/owns
    // clause but keeps the housing type and city.
    val housingSentence = when (housingTenure.trim().lowercase()) {
        "rent", "rents", "rented", "tenant" -> "who lives in $article $housingPhrase that $lowerPronoun rents in $cityPhrase"
        "own", "owns", "owned", "owner" -> "who lives in $article $housingPhrase that $lowerPronoun owns in $cityPhrase"
        else -> "who lives in $article $housingPhrase in $cityPhrase"
    }
    // A blank age is shown as an em dash, e.g. "This person is a —-year-old resident who lives in a home in the city."
    val vehicleSentence = if (vehicles.isBlank() || vehicles.equals("None", true) || vehicles.equals("None listed", true)) "" else " and owns ${lowercaseLeading(vehicles)}"
    // The vehicle clause above is empty for blank, "None" or "None listed" in any case; otherwise
    // " and owns …" is added just before the closing period.
    var introduction = "$subject is a ${age.ifBlank { "—" }}-year-old $roleOrigin $housingSentence$vehicleSentence."
    // Null means the relationship is unknown, which sends the when below to its dependents-only
    // branches.
    val relationshipSentence = if (relationshipStatus.isBlank() || relationshipStatus.equals("Not provided", true)) null else lowercaseLeading(relationshipStatus)
    // Branches are checked in order: a known relationship is combined with dependents into one
    // sentence, otherwise dependents stand alone. "None" or "0" read as no children, and unknown
    // values on both sides give null, which listOfNotNull drops.
    val dependentSentence = when {
        relationshipSentence != null && (dependents.equals("None", true) || dependents.equals("0", true)) -> "$pronoun is $relationshipSentence and has no children."
        // For example, relationship "Married" with dependents "2 children" gives "He is married
        // and has 2 children." when sex is male.
        relationshipSentence != null && dependents.isNotBlank() && !dependents.equals("Not provided", true) -> "$pronoun is $relationshipSentence and has ${lowercaseLeading(dependents)}."
        relationshipSentence != null -> "$pronoun is $relationshipSentence."
        dependents.equals("None", true) || dependents.equals("0", true) -> "$pronoun has no children."
        dependents.isNotBlank() && !dependents.equals("Not provided", true) -> "$pronoun has ${lowercaseLeading(dependents)}."
        else -> null
    }
    // The introduction carries the housing and vehicle clauses, followed by the
    // relationship/dependents sentence. With an empty name and the default values this gives
    // "This person is a 24-year-old accountant from the United States who lives in an apartment
    // that he rents in New York. He is single and has no children."
    return listOfNotNull(introduction, dependentSentence).joinToString(" ")
}

/**
 * Reads one biodata value during composition, running the seed migration first so the seeded
 * values are in place. Age is never taken from storage; it is recomputed from the stored date of
 * birth. Preferences are not observed, so a value changed elsewhere shows only after the caller
 * recomposes.
 */
@Composable fun rememberBiodataValue(key: String, default: String): String {
    val context = LocalContext.current
    migrateBiodataProfileSeed(context)
    // remember keeps the same SharedPreferences handle across recompositions of this call site.
    val prefs = remember { context.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE) }
    // When no date of birth is stored, the seed birth date is assumed; the caller's default is
    // used only if that still gives no age.
    if (key == "age") return computedAgeFromBirthDate(prefs.getString("date_of_birth", "April 12, 2002") ?: "April 12, 2002").ifBlank { default }
    return prefs.getString(key, default) ?: default
}

/**
 * Read-only profile view: the generated summary in a card, then public sections other than
 * Residence, then assets registered to the current username. The name falls back to the session's
 * display name when none is stored.
 */
@Composable fun BiodataAbout() {
    val name = rememberBiodataValue("full_name", CitizenAccountSession.displayName)
    val age = rememberBiodataValue("age", "24")
    val occupation = rememberBiodataValue("occupation", "Accountant")
    val residence = rememberBiodataValue("residence", "New York")
    val employer = rememberBiodataValue("employer", "")
    val origin = rememberBiodataValue("origin", "United States")
    val sex = rememberBiodataValue("sex", "Male")
    val housingType = rememberBiodataValue("housing_type", "Apartment")
    val housingTenure = rememberBiodataValue("housing_tenure", "Rents")
    val vehicles = rememberBiodataValue("vehicles", "")
    val relationshipStatus = rememberBiodataValue("relationship_status", "Single")
    val dependents = rememberBiodataValue("dependents", "None")
    // All twelve values are read on each composition, so the summary reflects whatever was last
    // saved.
    val about = generatedProfileAbout(name, age, occupation, employer, residence, origin, sex, housingType, housingTenure, vehicles, relationshipStatus, dependents)
    Column(Modifier.fillMaxWidth()) {
        Text("About", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF202024))
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF7F8FA), border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Text(about.ifBlank { "Profile information has not been added yet." }, Modifier.padding(16.dp), fontSize = 16.sp, lineHeight = 24.sp, color = Color(0xFF303036))
        }
        // Public sections except Residence, without the vehicles and residence fields
        biodataSections.filter { it.public && it.title != "Residence" }.forEach { section ->
            Spacer(Modifier.height(18.dp))
            // copy keeps the section's title and flag and drops only these two keys; residence and
            // vehicles already feed the summary text above.
            BiodataSectionBlock(section.copy(fields = section.fields.filter { it.key != "vehicles" && it.key != "residence" }))
        }
        Spacer(Modifier.height(18.dp))
        // Assets are keyed by the session's current username, so a different user triggers a new
        // load.
        RegisteredProfileAssets(CitizenAccountSession.currentUsername())
    }
}

/**
 * Draws a section title and one labelled row per field, each read through rememberBiodataValue, so
 * the Age row shows the computed age.
 */
@Composable private fun BiodataSectionBlock(section: BiodataSection) {
    Text(section.title, color = Color(0xFF77777E), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    section.fields.forEach { field -> BiodataValueRow(field.label, rememberBiodataValue(field.key, field.default)) }
}

/**
 * Label and value share the width 42/58; a blank value is shown as "Not provided", and a divider
 * closes each row.
 */
@Composable private fun BiodataValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(0.42f), color = Color(0xFF73737A), fontSize = 13.sp)
        Text(value.ifBlank { "Not provided" }, Modifier.weight(0.58f), color = Color(0xFF202024), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    HorizontalDivider(color = Color(0xFFF0F0F2))
}

/** The household assets registered to the account, one row each; nothing when there are none. */
@Composable private fun RegisteredProfileAssets(username: String) {
    // The state is remembered per username, so switching users starts from an empty list until the
    // new load finishes.
    val assets = remember(username) { mutableStateOf<List<CitizenHouseholdAsset>>(emptyList()) }
    // A failed load shows nothing rather than an error inside the About section.
    LaunchedEffect(username) { assets.value = runCatching { CitizenStateApi.householdAssets(username) }.getOrDefault(emptyList()) }
    // Returns before the heading is drawn, so the heading appears only once at least one asset has
    // loaded.
    if (assets.value.isEmpty()) return
    Text("Registered assets", color = Color(0xFF77777E), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // The asset class has underscores turned into spaces, is lowercased and capitalised, then the
    // share follows as a percentage; for example REAL_ESTATE with share 50 gives "Real estate ·
    // 50%".
    assets.value.forEach { asset -> BiodataValueRow(asset.title, "${asset.assetClass.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }} · ${asset.share}%") }
}

/**
 * Editable form over every section. Values are loaded once into a snapshot state map that the
 * fields edit, the date of birth changes only through a date picker, and age is shown computed.
 * Nothing is stored until Save writes the whole map back and calls onAction with a confirmation
 * message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun BiodataEditor(onAction: (String) -> Unit) {
    val context = LocalContext.current
    migrateBiodataProfileSeed(context)
    val prefs = remember { context.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE) }
    // remember has no keys, so the map is filled from preferences only on first composition; edits
    // survive recomposition, but values saved elsewhere are not picked up while this editor stays
    // composed.
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            biodataSections.flatMap { it.fields }.forEach { field -> put(field.key, prefs.getString(field.key, field.default) ?: field.default) }
        }
    }
    val datePickerOpen = remember { mutableStateOf(false) }
    // The picker opens on the stored birth date, or on the seed date when the stored text cannot
    // be parsed.
    val initialBirthDate = parseBirthDate(values["date_of_birth"] ?: "") ?: LocalDate.of(2002, 4, 12)
    // The picker works in UTC epoch milliseconds, so the date goes in at UTC start of day and is
    // read back at UTC in the confirm handler, keeping the same calendar day.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialBirthDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    // Recomputed on every recomposition from the edited map, so a newly picked date updates the
    // shown age at once; a date that gives no age shows an em dash.
    val calculatedAge = computedAgeFromBirthDate(values["date_of_birth"] ?: "").ifBlank { "—" }
    if (datePickerOpen.value) {
        DatePickerDialog(
            onDismissRequest = { datePickerOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { selected ->
                        val date = Instant.ofEpochMilli(selected)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        // A future selection is ignored and the dialog still closes, keeping the
                        // previous date.
                        if (!date.isAfter(LocalDate.now())) {
                            // Stored in the long display form, so parseBirthDate and the About
                            // view read it like any other value.
                            values["date_of_birth"] = displayBirthDate(date)
                        }
                    }
                    datePickerOpen.value = false
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { datePickerOpen.value = false }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }
    // Remembered against prefs and onAction, so the click lambda is rebuilt only when those
    // change; it reads the live map and so sees the current edits.
    val onSave = remember(prefs, onAction) {
        {
            val editor = prefs.edit()
            // Every field except age is saved trimmed, all through one editor.
            values.forEach { (key, value) -> if (key != "age") editor.putString(key, value.trim()) }
            // Age is written from the date of birth, so an empty string is stored when the date
            // gives no age.
            editor.putString("age", computedAgeFromBirthDate(values["date_of_birth"] ?: ""))
            editor.apply()
            // onAction runs after apply, which has already updated the in-memory preferences, so
            // an About view composed next reads the new values.
            onAction("Biodata saved")
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Text("Biodata", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text("Your identity and profile information. Private contact fields are never shown on the public profile.", color = Color(0xFF6D6D74), fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        biodataSections.forEach { section ->
            Row(Modifier.fillMaxWidth().padding(start = 2.dp, bottom = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(section.title.uppercase(), color = Color(0xFF77777E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (!section.public) { Spacer(Modifier.width(8.dp)); Text("PRIVATE", color = Color(0xFF9A9AA1), fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
            }
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE8E8EC))) {
                Column {
                    // Age is display-only, date of birth opens the picker, description gets a
                    // multi-line box, and every other key gets a single-line field that writes
                    // straight into the map.
                    section.fields.forEach { field ->
                        when (field.key) {
                            "age" -> NativeCalculatedField(field.label, calculatedAge, "Calculated from date of birth")
                            "date_of_birth" -> NativeDateField(field.label, values[field.key] ?: "") { datePickerOpen.value = true }
                            "description" -> NativeMultilineField(field.label, values[field.key] ?: "") { values[field.key] = it }
                            else -> NativeInlineField(field.label, values[field.key] ?: "") { values[field.key] = it }
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
        }
        Button(onClick = onSave, Modifier.fillMaxWidth().height(50.dp)) { Text("Save biodata") }
        Spacer(Modifier.height(8.dp))
        Text("System identity, verification, reputation, attestations and report status are managed separately and cannot be edited here.", color = Color(0xFF77777E), fontSize = 12.sp)
    }
}

/**
 * Single-line field with a 40/60 label-to-input split. The grey "Not provided" placeholder sits
 * under the text field in the same Box and is drawn only while the value is blank.
 */
@Composable internal fun NativeInlineField(label: String, value: String, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(0.4f), color = Color(0xFF66666D), fontSize = 13.sp)
        Box(Modifier.weight(0.6f), contentAlignment = Alignment.TopStart) {
            if (value.isBlank()) Text("Not provided", color = Color(0xFFA1A1A8), fontSize = 15.sp)
            BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Color(0xFF202024), fontSize = 15.sp, fontWeight = FontWeight.Medium))
        }
    }
}

/**
 * Uses the same placeholder approach as NativeInlineField, but puts the label above a wrapping
 * input that is at least 42 dp tall.
 */
@Composable internal fun NativeMultilineField(label: String, value: String, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp)) {
        Text(label, color = Color(0xFF77777E), fontSize = 12.sp)
        Spacer(Modifier.height(5.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (value.isBlank()) Text("Not provided", color = Color(0xFFA1A1A8), fontSize = 15.sp)
            BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 42.dp), textStyle = TextStyle(color = Color(0xFF202024), fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp))
        }
    }
}

/**
 * Read-only row that shows a value with a small helper line beneath it and no input.
 */
@Composable internal fun NativeCalculatedField(label: String, value: String, helper: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(0.4f), color = Color(0xFF66666D), fontSize = 13.sp)
        Column(Modifier.weight(0.6f)) { Text(value, color = Color(0xFF202024), fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Text(helper, color = Color(0xFF98989F), fontSize = 10.sp) }
    }
}

/**
 * The whole row is clickable and has no text input, so the value changes only through onClick; a
 * blank value shows "Select date".
 */
@Composable internal fun NativeDateField(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(0.4f), color = Color(0xFF66666D), fontSize = 13.sp)
        Row(Modifier.weight(0.6f), verticalAlignment = Alignment.CenterVertically) {
            // Both icons are decorative, so screen readers announce only the label and the value.
            Icon(imageVector = Icons.Default.CalendarMonth, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color(0xFF77777E))
            Spacer(Modifier.width(7.dp))
            Text(value.ifBlank { "Select date" }, Modifier.weight(1f), color = Color(0xFF202024), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFB4B4BA))
        }
    }
}
