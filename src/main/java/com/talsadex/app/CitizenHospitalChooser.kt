/*
 * Shows a searchable list of hospital service prices for one user and lets the user ask a hospital
 * to confirm it will accept them. Each load fetches the price list and the acceptance-request
 * statuses from CitizenStateApi. It parses the prices with hospitalPrices and keys the statuses by
 * facility id and service code joined with "|". The same key links each card to its request status
 * and to the in-flight set that disables its button. Confirmed entries are listed first, and a
 * successful request updates the status map locally instead of reloading.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Turns a JSON array of price objects into HospitalPrice values. A null array gives an empty list,
 * and any element that is not a JSON object is dropped rather than failing the whole list.
 */
private fun hospitalPrices(array: JSONArray?): List<HospitalPrice> {
    if (array == null) return emptyList()

    return (0 until array.length()).mapNotNull { index ->
        val json = array.optJSONObject(index)
            ?: return@mapNotNull null

        // String fields go through optString, so an absent key yields an empty string instead of
        // an exception. priceMin falls back to 0.0 when absent or not numeric, while priceMax,
        // requiredUpfront and confirmedTotal stay null so the card can omit them. An absent
        // acceptance flag reads as false.
        HospitalPrice(
            facilityId = json.optString("facility_id"),
            facilityName = json.optString("facility_name"),
            address = json.optString("address_label"),
            serviceCode = json.optString("service_code"),
            serviceName = json.optString("service_name"),
            currency = json.optString("currency"),
            priceMin = json.optDouble("price_min", 0.0),
            priceMax = json.optNullableNumber("price_max"),
            verifiedIncomeBurden = json.optString(
                "incomeBurden",
                "INCOME_NOT_VERIFIED",
            ),
            acceptanceConfirmed = json.optBoolean(
                "acceptanceConfirmed",
                false,
            ),
            intakeExpires = json.optString("acceptanceExpiresAt"),
            requiredUpfront = json.optNullableNumber("requiredUpfront"),
            confirmedTotal = json.optNullableNumber("estimatedTotal"),
            confirmedPayment = json.optString(
                "confirmedPaymentMethod",
            ),
        )
    }
}

/**
 * Reads a number that may be missing. An absent or JSON-null key returns null, and a value that
 * cannot be read as a number comes back from optDouble as NaN, which the takeIf also turns into
 * null, as it does infinities. For example {"price_max": 250} gives 250.0, while {"price_max":
 * "n/a"} gives null.
 */
private fun JSONObject.optNullableNumber(key: String): Double? {
    if (isNull(key) || !has(key)) return null

    return optDouble(key).takeIf {
        !it.isInfinite() && !it.isNaN()
    }
}

/**
 * Holds all screen state in remembered values. Loading, error, the parsed list and the request map
 * are written by the load effect, while the query, the in-flight key set and the retry counter are
 * driven by the user.
 */
@Composable
fun CitizenHospitalChooser(username: String) {
    // Request coroutines launched from button clicks run in this scope, which lives as long as the
    // composable stays in the composition.
    val scope = rememberCoroutineScope()
    var loading by remember {
        mutableStateOf(false)
    }
    var error by remember {
        mutableStateOf("")
    }
    var all by remember {
        mutableStateOf(emptyList<HospitalPrice>())
    }
    // Maps "facilityId|serviceCode" to the status reported by the server, or to REQUESTED after a
    // local request succeeds.
    var requests by remember {
        mutableStateOf(
            emptyMap<String, String>(),
        )
    }
    var query by remember {
        mutableStateOf("")
    }
    // Keys whose acceptance request is currently running; a key's button stays disabled while it
    // is in this set.
    var verifying by remember {
        mutableStateOf(emptySet<String>())
    }
    // Bumped by the refresh button. Because it is a key of the LaunchedEffect below, each change
    // cancels a running load and starts a new one.
    var retry by remember {
        mutableIntStateOf(0)
    }

    // Runs again whenever username or retry changes. The price list is assigned before the status
    // call, so if only the status call fails, the new prices show next to the previous request map
    // and an error message.
    LaunchedEffect(username, retry) {
        loading = true

        runCatching {
            val choices =
                CitizenStateApi.hospitalChoices(username)

            all = hospitalPrices(
                choices.optJSONArray("results"),
            )

            val status =
                CitizenStateApi.hospitalAcceptanceStatus(
                    username,
                )

            val array =
                status.optJSONArray("requests")

            // Rebuilt from scratch on each load, so local REQUESTED marks are replaced by whatever
            // the server now reports.
            requests =
                buildMap {
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            val item =
                                array.optJSONObject(index)
                                    ?: continue

                            // A missing field gives an empty part, e.g. facility "F1" with no
                            // service code becomes "F1|".
                            val key =
                                item.optString(
                                    "facility_id",
                                ) +
                                    "|" +
                                    item.optString(
                                        "service_code",
                                    )

                            // When the server lists the same facility and service more than once,
                            // only the first status is kept.
                            if (key !in this) {
                                put(
                                    key,
                                    item.optString("status"),
                                )
                            }
                        }
                    }
                }

            // Clears a message from an earlier failed load or request once both calls succeed.
            error = ""
        }.onFailure {
            // Cancellation arrives when username or retry changes mid-load or the composable
            // leaves. Rethrowing it ends this run instead of showing it as an error.
            if (it is CancellationException) throw it
            error =
                it.message
                    ?: "Unable to check verified hospital prices"
        }

        // Reached after success or a handled failure, so the progress bar disappears either way.
        loading = false
    }

    // Recomputed only when the list or the query changes. A blank query keeps every item;
    // otherwise an item stays if its service name, facility name or service code contains the
    // query ignoring case, e.g. "mri" matches "MRI Scan".
    val filtered =
        remember(all, query) {
            all.filter {
                query.isBlank() ||
                    it.serviceName.contains(query, true) ||
                    it.facilityName.contains(query, true) ||
                    it.serviceCode.contains(query, true)
            }
        }

    // Taken from the filtered list, so the banner below reflects only hospitals matching the
    // current search.
    val confirmed =
        filtered.filter {
            it.acceptanceConfirmed
        }

    // Confirmed hospitals first, then the unconfirmed ones.
    val ordered =
        confirmed +
            filtered.filterNot {
                it.acceptanceConfirmed
            }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement =
            Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment =
                Alignment.CenterVertically,
        ) {
            Text(
                "Find a hospital",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // The fetch happens in the load effect, which restarts because retry changed.
            IconButton(
                onClick = {
                    retry++
                },
            ) {
                Icon(
                    Icons.Default.Refresh,
                    "Refresh",
                )
            }
        }

        Text(
            "Confirm treatment and payment before traveling.",
            color = Color(0xFF64748B),
            fontSize = 12.sp,
        )

        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    "Search service or hospital",
                )
            },
            leadingIcon = {
                Icon(
                    Icons.Default.Search,
                    null,
                )
            },
            singleLine = true,
        )

        if (loading) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
            )
        }

        if (error.isNotBlank()) {
            Text(
                error,
                color =
                    MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }

        // Because confirmed is filtered by the search, this notice also appears when confirmed
        // hospitals exist but none match the query.
        if (confirmed.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = Color(0xFFFFF4E5),
            ) {
                Text(
                    "No hospitals have confirmed acceptance yet. " +
                        "TALSADEX is waiting for hospital confirmation.",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 12.sp,
                )
            }
        } else {
            Text(
                "Confirmed acceptance",
                color = Color(0xFF166534),
                fontWeight = FontWeight.Bold,
            )
        }

        // Shown only when the full list is empty after loading. A search that matches nothing
        // while the list has entries shows no message here.
        if (all.isEmpty() && !loading) {
            Text(
                "No hospitals have published a verified price yet. " +
                    "TALSADEX will not guess a price or acceptance.",
                fontSize = 12.sp,
            )
        }

        // One card per item, confirmed first, keeping the server order within each group since
        // filter preserves order.
        ordered.forEach { item ->
            val accepted =
                item.acceptanceConfirmed

            Surface(
                modifier =
                    Modifier.fillMaxWidth(),
                shape =
                    MaterialTheme.shapes.medium,
                color = Color.White,
                border =
                    BorderStroke(
                        1.dp,
                        Color(0xFFE2E8F0),
                    ),
            ) {
                Column(
                    Modifier.padding(13.dp),
                    verticalArrangement =
                        Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment =
                            Alignment.CenterVertically,
                    ) {
                        Text(
                            item.facilityName,
                            modifier =
                                Modifier.weight(1f),
                            fontSize = 15.sp,
                            fontWeight =
                                FontWeight.SemiBold,
                        )

                        if (accepted) {
                            Icon(
                                Icons.Default.CheckCircle,
                                "Acceptance confirmed",
                                tint = Color(0xFF166534),
                            )
                        }
                    }

                    Text(
                        item.serviceName,
                        fontSize = 13.sp,
                    )

                    Text(
                        item.address,
                        color = Color(0xFF64748B),
                        fontSize = 11.sp,
                    )

                    // Builds a single price or a range with money. With priceMin 100 and priceMax
                    // 250 the text is money(100) + "–" + money(250); with priceMax null only the
                    // minimum appears.
                    val published =
                        money(
                            item.priceMin,
                            item.currency,
                        ) +
                            item.priceMax
                                ?.let {
                                    "–" +
                                        money(
                                            it,
                                            item.currency,
                                        )
                                }
                                .orEmpty()

                    Text(
                        "Published price: $published",
                        fontSize = 13.sp,
                        fontWeight =
                            FontWeight.Medium,
                    )

                    // Confirmed cards show the payment method, optional upfront and total amounts
                    // and the expiry. Unconfirmed cards show the income-burden status instead.
                    if (accepted) {
                        // Underscores become spaces, so a value such as "CASH_ON_ARRIVAL" reads
                        // "CASH ON ARRIVAL".
                        Text(
                            "Accepted · " +
                                item.confirmedPayment
                                    .replace("_", " "),
                            color = Color(0xFF166534),
                            fontSize = 12.sp,
                            fontWeight =
                                FontWeight.SemiBold,
                        )

                        // Each amount line appears only when the parsed value is present, since
                        // optNullableNumber left it null when missing or not numeric.
                        item.requiredUpfront?.let {
                            Text(
                                "Confirmed upfront: " +
                                    money(
                                        it,
                                        item.currency,
                                    ),
                                fontSize = 12.sp,
                            )
                        }

                        item.confirmedTotal?.let {
                            Text(
                                "Confirmed quoted total: " +
                                    money(
                                        it,
                                        item.currency,
                                    ),
                                fontSize = 12.sp,
                            )
                        }

                        // Shows the acceptanceExpiresAt string as received, without parsing; an
                        // absent value leaves only the label.
                        Text(
                            "Confirmation expires: " +
                                item.intakeExpires,
                            fontSize = 10.sp,
                        )
                    } else {
                        // The default INCOME_NOT_VERIFIED reads "INCOME NOT VERIFIED" after the
                        // same underscore replacement.
                        Text(
                            "Acceptance not confirmed · " +
                                item.verifiedIncomeBurden
                                    .replace("_", " "),
                            color =
                                Color(0xFF92400E),
                            fontSize = 11.sp,
                        )

                        Text(
                            "Actual total and insurance network acceptance unknown",
                            color = Color(0xFF64748B),
                            fontSize = 11.sp,
                        )
                    }

                    // Must match the key format built in the load effect, or the lookup below
                    // finds no status and the button stays requestable.
                    val key =
                        item.facilityId +
                            "|" +
                            item.serviceCode

                    // Null when the server reported no request for this facility and service.
                    val status = requests[key]

                    // Enabled only when no load is running, the hospital has not confirmed, the
                    // status is not REQUESTED and no request for this key is in flight.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Adding the key before the call disables this button while the
                                // request runs.
                                verifying = verifying + key
                                runCatching {
                                    CitizenStateApi.requestHospitalAcceptance(
                                        username,
                                        item.facilityId,
                                        item.serviceCode,
                                    )

                                    // Marks the pair as REQUESTED locally, so the label and
                                    // enabled state change without a reload. A later refresh
                                    // replaces this with the server's status.
                                    requests =
                                        requests +
                                            (key to "REQUESTED")

                                    error = ""
                                }.onFailure {
                                    // A failure leaves requests unchanged, so the button becomes
                                    // usable again once the key leaves verifying.
                                    error =
                                        it.message
                                            ?: "Unable to request acceptance"
                                }

                                // Runs after both success and failure, re-enabling the button
                                // unless the status is now REQUESTED.
                                verifying = verifying - key
                            }
                        },
                        modifier =
                            Modifier.fillMaxWidth(),
                        enabled =
                            !loading &&
                                !accepted &&
                                status != "REQUESTED" &&
                                key !in verifying,
                    ) {
                        // Confirmation takes precedence over a pending request. Any other status
                        // the server reports falls through to the request text.
                        Text(
                            when {
                                accepted ->
                                    "Hospital confirmed"

                                status == "REQUESTED" ->
                                    "Awaiting hospital"

                                else ->
                                    "Request hospital confirmation"
                            },
                        )
                    }
                }
            }
        }
    }
}
