/*
 * Builds the Compose form for filing a lost or found report, with the fields shown depending on
 * whether kind is "LOST" or "FOUND". Each input is kept in its own remembered state holder. When
 * kind is LOST and registry items exist, tapping an item's chip copies its label, category, brand,
 * model and color into the matching fields. The submit button launches submitLostFoundReport in
 * the composable's coroutine scope, passing every state holder, including busy and message,
 * together with the onStatus and onSubmit callbacks.
 */
package com.talsadex.app

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LfReportForm(
    kind: String, items: List<LfRegistryItem>, onSubmit: () -> Unit,
    onStatus: (String) -> Unit
) {
    val username = rememberBiodataValue("username", "")
    // This scope is cancelled when the form leaves composition, which also stops any submission it
    // is still running.
    val scope = rememberCoroutineScope()
    val selectedProfile = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val color = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val occurredAt = remember { mutableStateOf("") }
    val custodian = remember { mutableStateOf("") }
    val petStatus = remember { mutableStateOf("") }
    val privateDetails = remember { mutableStateOf("") }
    // Starts at "NONE", one of the five chip values below, so one sensitive-handling chip is
    // always shown as selected.
    val sensitiveType = remember { mutableStateOf("NONE") }
    val reward = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("PHP") }
    val busy = remember { mutableStateOf(false) }
    // Null shows no message line; the message display below colors text by whether it starts with
    // "Error".
    val message = remember { mutableStateOf<String?>(null) }
    if (kind == "LOST" && items.isNotEmpty()) {
        Text(
            "Registered item", color = Color(0xFF667085),
            fontWeight = FontWeight.Bold, fontSize = 12.sp
        )
        // Only the first six registry items become chips, so a seventh or later item cannot be
        // picked here. Picking a chip overwrites the five copied fields but leaves description,
        // place, date and private details as typed. Later edits to the copied fields do not clear
        // selectedProfile.
        items.take(6).forEach { profile ->
            FilterChip(
                selected = selectedProfile.value == profile.id,
                onClick = {
                    selectedProfile.value = profile.id
                    name.value = profile.label
                    category.value = profile.category
                    brand.value = profile.brand
                    model.value = profile.model
                    color.value = profile.color
                },
                label = { Text("${profile.label} · ${profile.category}") },
                modifier = Modifier.padding(end = 6.dp, bottom = 4.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
    }
    LfField(name.value, { name.value = it }, "Item name *")
    // Category is uppercased on every keystroke, so typing "pet" becomes "PET" and brings up the
    // pet-state field below.
    LfField(
        category.value, { category.value = it.uppercase() },
        "Category * (e.g. PHONE, WALLET, PET)"
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(Modifier.weight(1f)) {
            LfField(brand.value, { brand.value = it }, "Brand")
        }
        Box(Modifier.weight(1f)) {
            LfField(model.value, { model.value = it }, "Model")
        }
    }
    LfField(color.value, { color.value = it }, "Color / appearance")
    // For LOST the label reads "Last known place *"; for FOUND, "Found place *".
    LfField(
        location.value, { location.value = it },
        "${if (kind == "LOST") "Last known" else "Found"} place *"
    )
    LfField(
        occurredAt.value, { occurredAt.value = it },
        "Date/time (optional; defaults to now)"
    )
    LfField(description.value, { description.value = it }, "Public description")
    LfField(
        privateDetails.value, { privateDetails.value = it },
        "Private ownership proof / serial / unique detail"
    )
    // The pet-state field shows only when category is exactly "PET". A value typed here stays in
    // state, and is still passed to submitLostFoundReport, if the category changes afterwards.
    if (category.value == "PET") {
        LfField(
            petStatus.value, { petStatus.value = it.uppercase() },
            "Pet state: SIGHTING or SECURED"
        )
    }
    Text(
        "Sensitive handling", color = Color(0xFF667085),
        fontWeight = FontWeight.Bold, fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp)
    )
    // The state keeps the underscore form, for example GOVERNMENT_ID, while the chip label shows
    // "GOVERNMENT ID".
    listOf("NONE", "GOVERNMENT_ID", "PASSPORT", "BANK_CARD", "ACCESS_CARD").forEach { type ->
        FilterChip(sensitiveType.value == type, { sensitiveType.value = type },
            { Text(type.replace('_', ' ')) },
            modifier = Modifier.padding(end = 5.dp, bottom = 3.dp))
    }
    // The custodian field appears only for FOUND. The reward and currency row appears only for
    // LOST. All three state values are still passed on submit, whatever the kind.
    if (kind == "FOUND") LfField(
        custodian.value, { custodian.value = it }, "Held at / custodian (optional)"
    )
    if (kind == "LOST") Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(Modifier.weight(1f)) {
            LfField(reward.value, { reward.value = it }, "Optional reward")
        }
        Box(Modifier.width(90.dp)) {
            // The 90dp width fits a short code; input is uppercased, so "php" becomes "PHP".
            LfField(
                currency.value, { currency.value = it.uppercase() },
                "Currency"
            )
        }
    }
    message.value?.let {
        // Any message beginning with "Error" uses the theme's error color; every other message is
        // drawn in green.
        Text(
            it, fontSize = 12.sp,
            color = if (it.startsWith("Error")) MaterialTheme.colorScheme.error
            else Color(0xFF166534), modifier = Modifier.padding(vertical = 6.dp)
        )
    }
    // The button is enabled only when busy is false and name, category and location are non-blank,
    // so it cannot start a second submission while busy is true. While busy, a small spinner
    // replaces the button text.
    Button(
        {
            scope.launch {
                submitLostFoundReport(
                    busy, message, username, kind, selectedProfile,
                    name, category, brand, model, color, description, location,
                    occurredAt, custodian, petStatus, sensitiveType, privateDetails,
                    reward, currency, onStatus, onSubmit
                )
            }
        },
        Modifier.fillMaxWidth(),
        enabled = !busy.value && name.value.isNotBlank() &&
                category.value.isNotBlank() && location.value.isNotBlank()
    ) { if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), Color.White, strokeWidth = 2.dp) else Text(if (kind == "LOST") "Start search" else "Report found item") }
}
