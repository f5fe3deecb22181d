/*
 * Reads the chosen country and currency from a private SharedPreferences file, falling back to the
 * device locale, and builds country and currency lists from the Java locale data for searchable
 * picker dialogs. The Country IDs screen loads a catalog of ID types and the user's wallet through
 * CitizenIdWalletApi whenever the selected country code changes. After each add, toggle or remove
 * call, the wallet list is replaced with the list that call returns. A shared `working` string
 * holds the wallet id or document type id being changed, so the matching rows disable their
 * controls until the call ends.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Both selected-code readers open this preferences file in private mode, and both keys below are
 * stored in it.
 */
private const val LOCALE_PREFS = "talsadex_state"

/**
 * Holds a country code, which is used only if it is two characters long after uppercasing.
 */
private const val COUNTRY_KEY = "settings_country_code"

/**
 * Holds a currency code, which is used only if it is three characters long after uppercasing;
 * otherwise the currency is derived from the country.
 */
private const val CURRENCY_KEY = "settings_currency_code"

/**
 * Names come from the default locale, so the sort order follows the user's language, not the
 * codes.
 */
fun citizenCountryChoices(): List<CountryChoice> {
    // Kosovo is added by hand; the first entry per code wins.
    return Locale.getISOCountries()
        .mapNotNull { code ->
            val name = Locale("", code).displayCountry
            // Locale("", code) sets only the region, so displayCountry gives the region's name in
            // the default locale; a blank name drops the code from the list.
            if (name.isBlank()) null else CountryChoice(code, name)
        }
        .plus(CountryChoice("XK", "Kosovo"))
        .distinctBy { it.code }
        .sortedBy { it.name }
}

/**
 * A missing key reads as "" through the default and orEmpty, so it fails the length check.
 * Example: a stored "ph" becomes "PH" and is returned.
 */
fun citizenSelectedCountryCode(context: Context): String {
    val saved = context.getSharedPreferences(LOCALE_PREFS, Context.MODE_PRIVATE)
        .getString(COUNTRY_KEY, "")
        .orEmpty()
        .uppercase(Locale.ROOT)
    if (saved.length == 2) return saved
    // A numeric region such as "419" has three characters and is skipped, as is an empty device
    // country; both fall back to "PH".
    return Locale.getDefault().country.takeIf { it.length == 2 } ?: "PH"
}

fun citizenSelectedCountryName(context: Context): String {
    val code = citizenSelectedCountryCode(context)
    // If the runtime gives no name for the code, the raw code is shown instead.
    return Locale("", code).displayCountry.ifBlank { code }
}

fun citizenCurrencyChoices(): List<CurrencyChoice> {
    // Covers every currency the runtime knows, sorted by code; displayName and symbol are in the
    // default locale.
    return Currency.getAvailableCurrencies()
        .map { CurrencyChoice(it.currencyCode, it.displayName, it.symbol) }
        .sortedBy { it.code }
}

fun citizenSelectedCurrencyCode(context: Context): String {
    val saved = context.getSharedPreferences(LOCALE_PREFS, Context.MODE_PRIVATE)
        .getString(CURRENCY_KEY, "")
        .orEmpty()
        .uppercase(Locale.ROOT)
    // Any other length, including the empty default, falls through to the currency derived from
    // the country.
    if (saved.length == 3) return saved
    val countryCode = citizenSelectedCountryCode(context)
    // Currency.getInstance throws for a region the runtime cannot map and returns null for one
    // with no currency; either makes the block fail, and "PHP" is used.
    return runCatching { Currency.getInstance(Locale("", countryCode)).currencyCode }
        .getOrDefault("PHP")
}

fun citizenSelectedCurrencyLabel(context: Context): String {
    val code = citizenSelectedCurrencyCode(context)
    // Builds "code · name", e.g. "EUR · Euro" in English; a three-letter value that is not a known
    // currency makes getInstance throw, and only the code is shown.
    return runCatching { "$code · ${Currency.getInstance(code).displayName}" }
        .getOrDefault(code)
}

@Composable
fun CountryIdsScreen() {
    val context = LocalContext.current
    // These are read from preferences on each recomposition; because the code keys the state below
    // and the effect, a changed code resets and reloads.
    val countryCode = citizenSelectedCountryCode(context)
    val countryName = citizenSelectedCountryName(context)
    val scope = rememberCoroutineScope()
    // Catalog, loading and error are recreated when the country code changes, while wallet,
    // showAdd and working keep their values across a change.
    var catalog by remember(countryCode) { mutableStateOf<CountryIdCatalog?>(null) }
    var wallet by remember { mutableStateOf<List<CitizenWalletId>>(emptyList()) }
    var loading by remember(countryCode) { mutableStateOf(true) }
    var error by remember(countryCode) { mutableStateOf<String?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // Holds a walletId during a toggle or remove and a documentTypeId during an add; each call
    // sets it back to null whether it succeeds or fails.
    var working by remember { mutableStateOf<String?>(null) }

    // Fetches the catalog first and then the wallet; if the catalog call fails, the wallet call is
    // skipped and the wallet keeps its old list.
    suspend fun reload() {
        loading = true
        error = null
        runCatching {
            catalog = CitizenIdWalletApi.catalog(countryCode)
            wallet = CitizenIdWalletApi.wallet()
        }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Unable to load IDs" }
        loading = false
    }

    // Runs on first composition and again on each country change; a load still running for the old
    // key is cancelled.
    LaunchedEffect(countryCode) { reload() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            // Prefers the catalog's country name when it is not blank; the count stays 0 until a
            // catalog arrives, which keeps Add disabled.
            CountryIdsHeader(
                countryName = catalog?.countryName?.takeIf { it.isNotBlank() } ?: countryName,
                count = catalog?.documents?.size ?: 0,
                loading = loading,
                onAdd = { showAdd = true }
            )
        }

        // Only reload clears the error; a failed add, toggle or remove sets it, and the card stays
        // until the next load.
        error?.let { message ->
            item {
                with(CountryIdsErrorCard(message)) { Content() }
            }
        }

        item {
            CitizenPaiAiNotice()
        }

        // While loading, a single message replaces the rows, even if a wallet from an earlier load
        // is held.
        if (loading) {
            item { CountryIdsMessageCard("Loading IDs", "Pau I reads the selected Country ID.") }
        } else if (wallet.isEmpty()) {
            item {
                CountryIdsMessageCard("No IDs added", "Add a Country ID card to sign in quickly on your other devices.")
            }
        } else {
            // Keyed by walletId, so rows keep their identity when the list is replaced. A row is
            // locked when either its own walletId or its documentTypeId is being changed, so
            // adding that type also locks a stored card of the same type.
            items(wallet, key = { it.walletId }) { card ->
                CountryIdWalletItem(
                    card = card,
                    working = working == card.walletId || working == card.documentTypeId,
                    onToggle = { enabled ->
                        working = card.walletId
                        scope.launch {
                            runCatching {
                                // update returns the full wallet, which replaces the list; the
                                // switch only moves once the new list arrives.
                                wallet = CitizenIdWalletApi.update(countryCode, card.walletId, enabled)
                            }.onFailure { error = it.message ?: "Unable to update ID" }
                            working = null
                        }
                    },
                    onRemove = {
                        working = card.walletId
                        scope.launch {
                            runCatching {
                                // A removed card disappears because the returned list no longer
                                // contains it.
                                wallet = CitizenIdWalletApi.remove(countryCode, card.walletId)
                            }.onFailure { error = it.message ?: "Unable to remove ID" }
                            working = null
                        }
                    }
                )
            }
        }
    }

    if (showAdd) {
        // Types already in the wallet count as added, whatever their verification state, including
        // DISABLED.
        AddCountryIdDialog(
            countryName = catalog?.countryName?.takeIf { it.isNotBlank() } ?: countryName,
            documents = catalog?.documents.orEmpty(),
            enabledDocumentTypes = wallet.map { it.documentTypeId }.toSet(),
            working = working,
            onAdd = { document ->
                working = document.documentTypeId
                scope.launch {
                    runCatching {
                        // The catalog is fetched again only after enable succeeds; if enable
                        // fails, both the wallet and the catalog keep their old values.
                        wallet = CitizenIdWalletApi.enable(countryCode, document.documentTypeId)
                        catalog = CitizenIdWalletApi.catalog(countryCode)
                    }.onFailure { error = it.message ?: "Unable to add ID" }
                    working = null
                }
            },
            onDismiss = { showAdd = false }
        )
    }
}

@Composable
private fun AddCountryIdDialog(
    countryName: String,
    documents: List<SupportedIdType>,
    enabledDocumentTypes: Set<String>,
    working: String?,
    onAdd: (SupportedIdType) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    // The query is trimmed before matching, and a type matches on title, subtitle, issuer or
    // class, ignoring case. Example: "  pass " becomes "pass" and matches a title "Passport". The
    // list is recomputed when the catalog changes.
    val visible = remember(query, documents) {
        val cleaned = query.trim()
        if (cleaned.isBlank()) documents
        else documents.filter {
            it.title.contains(cleaned, ignoreCase = true) ||
                it.subtitle.contains(cleaned, ignoreCase = true) ||
                it.issuer.contains(cleaned, ignoreCase = true) ||
                it.documentClass.contains(cleaned, ignoreCase = true)
        }
    }

    // There is no confirm action: each row adds its own type, and the dialog stays open while the
    // rows switch to "Added".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = {
            Column {
                Text("Add ID")
                Text(countryName, color = Color(0xFF667085), fontSize = 12.sp, fontWeight = FontWeight.Normal)
            }
        },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 560.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search ID by name") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // The same message appears when the catalog has no documents at all.
                if (visible.isEmpty()) {
                    Text(
                        "No registered ID types match this search.",
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = Color(0xFF667085),
                        fontSize = 12.sp
                    )
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // documentTypeId is the lazy key, so it must be unique within the catalog,
                        // because Compose rejects duplicate keys.
                        items(visible, key = { it.documentTypeId }) { document ->
                            CountryIdDocumentItem(
                                document = document,
                                enabled = document.documentTypeId in enabledDocumentTypes,
                                working = working == document.documentTypeId,
                                onAdd = { onAdd(document) }
                            )
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun CountryPickerDialog(
    selectedCode: String,
    onSelect: (CountryChoice) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    // The country list is built once while the dialog stays composed, not on each keystroke.
    val countries = remember { citizenCountryChoices() }
    val visible = remember(query, countries) {
        // Unlike the ID search, this query is not trimmed, so a trailing space can stop names from
        // matching. "ph" matches the code "PH" as well as any name containing "ph".
        if (query.isBlank()) countries
        else countries.filter {
            it.name.contains(query, ignoreCase = true) || it.code.contains(query, ignoreCase = true)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Choose Country or Region") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Country or region") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn {
                    // Items are addressed by index into the filtered list; the codes are unique
                    // because citizenCountryChoices deduplicates them.
                    items(visible.size, key = { visible[it].code }) { index ->
                        CountryPickerItemContent(visible, onSelect, selectedCode).Item(this, index)
                    }
                }
            }
        }
    )
}

@Composable
fun CurrencyPickerDialog(
    selectedCode: String,
    onSelect: (CurrencyChoice) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    val currencies = remember { citizenCurrencyChoices() }
    // A currency matches on code, name or localized symbol, so "$" matches every currency whose
    // symbol contains a dollar sign.
    val visible = remember(query, currencies) {
        if (query.isBlank()) currencies
        else currencies.filter {
            it.code.contains(query, ignoreCase = true) ||
                it.name.contains(query, ignoreCase = true) ||
                it.symbol.contains(query, ignoreCase = true)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Choose Currency") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Currency") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn {
                    items(visible, key = { it.code }) { currency ->
                        CurrencyChoiceItem(currency, onSelect, selectedCode)
                    }
                }
            }
        }
    )
}

/**
 * The whole row is clickable. The check mark shows only on an exact, case-sensitive match with
 * selectedCode, so selectedCode must be an uppercase code.
 */
@Composable
private fun CurrencyChoiceItem(currency: CurrencyChoice, onSelect: (CurrencyChoice) -> Unit, selectedCode: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(currency) }.padding(horizontal = 4.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${currency.code} · ${currency.name}", modifier = Modifier.weight(1f), fontSize = 13.sp)
        if (currency.code == selectedCode) Text("✓", fontWeight = FontWeight.Bold)
    }
}

/**
 * The header, message cards and wallet cards share this white, rounded, bordered surface.
 */
@Composable
private fun CountryIdsCardSurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
    ) { content() }
}

@Composable
private fun CountryIdsHeader(countryName: String, count: Int, loading: Boolean, onAdd: () -> Unit) {
    CountryIdsCardSurface {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Public, contentDescription = null, tint = Color(0xFF1266E9))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(countryName, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // The count is the number of types in the catalog, not the number of cards the
                // user has added.
                Text(if (loading) "Loading ID catalog…" else "$count country-specific ID types", color = Color(0xFF667085), fontSize = 11.sp)
            }
            // Add is enabled only when loading has finished and the catalog holds at least one
            // type.
            Button(onClick = onAdd, enabled = !loading && count > 0) { Text("Add") }
        }
    }
}

@Composable
private fun CitizenPaiAiNotice() {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFF1F6FD)) {
        Text(
            "Pau I reads IDs for the selected country only. An added ID stays unverified until the issuer confirms it.",
            modifier = Modifier.padding(14.dp),
            color = Color(0xFF344054),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun CountryIdsMessageCard(title: String, body: String) {
    CountryIdsCardSurface {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(body, color = Color(0xFF667085), fontSize = 12.sp)
        }
    }
}

/** A stored ID: switched off while its state is DISABLED. */
@Composable
private fun CountryIdWalletItem(card: CitizenWalletId, working: Boolean, onToggle: (Boolean) -> Unit, onRemove: () -> Unit) {
    CountryIdsCardSurface {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Badge, contentDescription = null, tint = Color(0xFF1266E9))
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(card.title, color = Color(0xFF101828), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped, e.g. a blank country name with code "PH" and no issuer
                // gives just "PH".
                val detail = listOf(card.countryName.ifBlank { card.countryCode }, card.issuer).filter { it.isNotBlank() }.joinToString(" · ")
                if (detail.isNotBlank()) Text(detail, color = Color(0xFF667085), fontSize = 10.sp)
                // USER_ADDED gets a friendly label; any other state is shown with its underscores
                // turned into spaces.
                Text(if (card.verificationState == "USER_ADDED") "Added · not yet verified" else card.verificationState.replace('_', ' '), color = Color(0xFF667085), fontSize = 10.sp)
            }
            // Every state except DISABLED shows the switch as on; the new checked value goes to
            // onToggle.
            val enabled = card.verificationState != "DISABLED"
            Switch(checked = enabled, onCheckedChange = { onToggle(it) }, enabled = !working)
            TextButton(onClick = onRemove, enabled = !working) { Text("Remove") }
        }
    }
}

@Composable
private fun CountryIdDocumentItem(document: SupportedIdType, enabled: Boolean, working: Boolean, onAdd: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(document.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The class is shown in sentence case, e.g. "DRIVER_LICENSE" becomes "Driver license",
            // and joined with the issuer, with blanks dropped.
            val meta = listOf(document.issuer, document.documentClass.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() })
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, fontSize = 10.sp, color = Color(0xFF667085))
        }
        // The button is disabled once the type is added or while it is being added; "Added" takes
        // precedence over "Adding…".
        TextButton(onClick = onAdd, enabled = !enabled && !working) {
            Text(if (enabled) "Added" else if (working) "Adding…" else "Add")
        }
    }
}
