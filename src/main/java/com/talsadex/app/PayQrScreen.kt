/*
 * Verifies signed recipient QR codes, collects a payment amount and renders the user's own
 * receiving QR, all inside one composable screen with a Pay tab and a Receive tab. On the Pay tab,
 * a camera view hands each scanned string to verifyRecipientQr. A successful result is kept in the
 * verified state and opens a confirmation form, and the amount typed there goes through
 * parseAmountCents before PayQrStore.recordPayment stores it. The string that recordPayment
 * returns becomes result, which switches the tab to a summary that reads pending status and the
 * remembered balance from PayQrStore. The Receive tab turns PayQrStore's cached identity, plus an
 * optional amount in cents, into a bitmap through qrBitmap.
 */
package com.talsadex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Recipient public key (base64 X.509 SubjectPublicKeyInfo, no PEM armor).
 */
private const val QR_PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqsz6fOvek8COzBHNLXLq6bbDdft3f1jE+mBRbBRR+73wsa9CmeyjWINPagsbhAHtu+PL30s7eKExNpBKwUI48Ludkuz0mosswv4pq0T7oDz9DQQT/+nX6SPz0XDIVFdfj0VFhhEwb8czJowRF6zV/QjgoK/8djSsEzPm2GemA8SmLc1MEtBPIhHuTrnQZcrNeETKxUPh/QbrZbqfRTXKDzOp+2Ya5BfKzhpv2vc3wTJzQoTZBioYffjtaDzqFaGGaOY3QH2BHkzmmXBrvgYxt27bvv1CfJIRp/9fLSYugGXeOd9Y+tpr/0g4frxzB3YpN+v1Ehk9rHJVTgUE7vJV/QIDAQAB"

/**
 * Parses + verifies an SC1 QR client-side. Throws IllegalArgumentException when
 * the payload is not a genuine TALSADEX recipient identity.
 */
private fun verifyRecipientQr(raw: String): VerifiedQr {
    // Trimming comes first, so surrounding whitespace or a trailing newline from the scanner does
    // not end up in the last segment. The text must split into the "SC1" tag, a payload, a
    // signature and an optional fourth segment.
    val parts = raw.trim().split('.')
    require(parts.size in 3..4 && parts[0] == "SC1") { "Not a TALSADEX State Credits QR" }
    // Both segments use the URL-safe Base64 alphabet, and malformed Base64 throws
    // IllegalArgumentException. The signature covers the decoded payload bytes, not the encoded
    // text.
    val payload = Base64.getUrlDecoder().decode(parts[1])
    val signature = Base64.getUrlDecoder().decode(parts[2])
    // The key constant uses the standard alphabet with '+' and '/', so it needs the basic decoder
    // rather than the URL decoder. The key is parsed again on every call.
    val keyBytes = Base64.getDecoder().decode(QR_PUBLIC_KEY)
    val keyFactory = KeyFactory.getInstance("RSA")
    val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
    val sig = Signature.getInstance("SHA256withRSA")
    sig.initVerify(publicKey)
    sig.update(payload)
    require(sig.verify(signature)) { "Recipient identity cannot be verified" }

    // JSON is parsed only after the signature check passes. optInt yields 0 and optString yields
    // an empty string when a field is missing, so a payload with no "v" or no "to" fails these
    // require checks instead of throwing JSONException.
    val json = JSONObject(String(payload, Charsets.UTF_8))
    require(json.optInt("v") == 1) { "Invalid payment account" }
    val recipient = json.optString("to")
    require(recipient.matches(Regex("USR-[0-9]+"))) { "Invalid payment account" }

    // The optional trailing amount segment is not covered by the signature;
    // it is only a hint and must stay below 12 digits of cents.
    val amount = parts.getOrNull(3)?.toLongOrNull() ?: 0L
    // A missing or non-numeric fourth segment becomes 0, which means no requested amount. The
    // accepted range is 0 to 999,999,999,999 cents.
    require(amount in 0L..<1_000_000_000_000L) { "Invalid amount" }

    // The raw string is passed through unchanged, and the Pay button later hands it to
    // recordPayment. A missing "name" becomes an empty string.
    return VerifiedQr(
        raw,
        json.optString("name"),
        json.getString("to"),
        amount,
    )
}

/**
 * Decimal text is converted to whole cents. "12.34" becomes 1234. "12.345" fails because
 * RoundingMode.UNNECESSARY throws on the leftover fraction. "0" and negative values fail the range
 * check, and exponent forms such as "1e2" parse to 10000.
 */
private fun parseAmountCents(text: String): Long? = try {
    text.trim().toBigDecimal().multiply(BigDecimal(100)).setScale(0, RoundingMode.UNNECESSARY)
        .longValueExact()
        .takeIf { it in 1..<1_000_000_000_000 }
} catch (e: Exception) {
    // Every parse, rounding or overflow failure collapses to null, so callers only need a null
    // check.
    null
}

/**
 * A QR is rendered as a 630×630 ARGB_8888 bitmap, one pixel per matrix cell. Set cells become
 * opaque black and all other cells opaque white. Encoding errors from QRCodeWriter reach the
 * caller, which wraps the call in runCatching.
 */
private fun qrBitmap(text: String): android.graphics.Bitmap {
    val size = 630
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    for (x in 0 until size) for (y in 0 until size) {
        bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }
    return bitmap
}

@Composable
fun CitizenPayQrScreen() {
    val context = LocalContext.current
    // tabIndex 0 is the Pay tab and any other index is the Receive tab.
    var tabIndex by remember { mutableIntStateOf(0) }
    var verified by remember { mutableStateOf<VerifiedQr?>(null) }
    // This counter only serves as the key for the camera view. Incrementing it discards the
    // AndroidView and builds a new one through its factory.
    var cameraKey by remember { mutableIntStateOf(0) }
    var amountText by remember { mutableStateOf("") }
    var requestedAmount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    // The initial value comes from the current permission state, and the launcher callback below
    // updates it afterwards.
    var hasCamera by remember {
        mutableStateOf(
            context.checkSelfPermission(
                android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    val cameraPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted -> hasCamera = granted }
    // The effect re-runs whenever the tab or the permission flag changes. A denial leaves
    // hasCamera false, so the prompt is requested again only after a tab change or from the
    // button.
    LaunchedEffect(tabIndex, hasCamera) {
        if (tabIndex == 0 && !hasCamera) cameraPermission.launch(android.Manifest.permission.CAMERA)
    }

    // The refresh runs once when the screen enters composition, on the IO dispatcher so it stays
    // off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { refreshPayQrStore() } }
    // storeRev is used below as a remember key, so the remembered balance is re-read whenever this
    // value changes.
    val storeRev = PayQrStore.revision
    val online = PayQrStore.online

    // A successful scan clears any old amount and error. A failure shows the message and bumps
    // cameraKey so scanning can start again with a new camera view.
    fun onScanned(raw: String) {
        val parsed = runCatching { verifyRecipientQr(raw) }
        parsed.onSuccess { verified = it; amountText = ""; error = "" }
        parsed.onFailure { error = it.message ?: "Invalid QR"; cameraKey++ }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Pay", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Surface(
                shape = RoundedCornerShape(50),
                color = if (online) Color(0xFFE7F6EE) else Color(0xFFE9EDF3),
            ) {
                Text(
                    text = if (online) "● Online" else "● Offline",
                    color = if (online) Color(0xFF147D48) else Color(0xFF596273),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        // Switching tabs clears result and error but keeps verified, so a recipient that has
        // already been verified survives a trip to the Receive tab.
        TabRow(selectedTabIndex = tabIndex, containerColor = Color.White) {
            CitizenPayQrTabs(
                selectedIndex = tabIndex,
                onSelectIndex = {
                    tabIndex = it
                    result = ""
                    error = ""
                },
            )
        }
        // On the Pay tab, a recorded payment takes priority, then the scanner when no recipient is
        // verified, then the confirmation form.
        if (tabIndex == 0) {
            val scanned = verified
            if (result.isNotBlank()) {
                val deliveryPending = PayQrStore.hasPending(result)
                // The value is remembered per (storeRev, result) pair, so it is read once per
                // payment or store change rather than on every recomposition.
                val remembered = remember(storeRev, result) { PayQrStore.lastRememberedBalance() }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            if (deliveryPending) "Payment pending settlement" else "Payment settled",
                            fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (deliveryPending) "Deducted from your local balance and queued automatically. Finance will settle it as soon as your device reconnects. The recipient is not credited yet."
                            else "State Credits transfer confirmed by Finance.",
                            fontSize = 13.sp,
                        )
                        Text(
                            if (deliveryPending) "Balance after queued payment" else "Balance after payment",
                            fontSize = 12.sp, color = Color(0xFF647084),
                        )
                        // The balance is treated as cents. For example, 1234 with scale 2 prints
                        // as "12.34".
                        Text(
                            "${BigDecimal.valueOf(remembered, 2).toPlainString()} State Credits",
                            fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        if (deliveryPending) Text("Locally deducted · Pending settlement", fontSize = 11.sp, color = Color(0xFF596273))
                        // All Pay-tab state is reset, which brings the scanner back.
                        OutlinedButton(onClick = {
                            result = ""; verified = null; amountText = ""; error = ""
                        }) { Text("Pay again") }
                    }
                }
            } else if (scanned == null) {
                if (hasCamera) {
                    // Whenever cameraKey changes, key() treats the view as new content, so the
                    // AndroidView factory runs again.
                    androidx.compose.runtime.key(cameraKey) {
                        AndroidView(
                            factory = { ctx -> LiveQrCamera(ctx) { onScanned(it) } },
                            modifier = Modifier.fillMaxWidth().height(300.dp),
                        )
                    }
                } else {
                    Text("Camera permission is required to scan a payment QR.", fontSize = 13.sp)
                    OutlinedButton(onClick = { cameraPermission.launch(android.Manifest.permission.CAMERA) }) {
                        Text("Grant camera permission")
                    }
                }
                Text("Point your camera at a TALSADEX State Credits QR.", fontSize = 13.sp, color = Color(0xFF647084))
            } else {
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Pay ${scanned.recipient}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Verified TALSADEX recipient", fontSize = 12.sp, color = Color(0xFF147D48))
                        // The requested amount comes from the unsigned fourth segment, and the
                        // label says so. For example, 1234 cents is shown as "12.34".
                        if (scanned.amount > 0) Text(
                            "Requested: ${BigDecimal(scanned.amount).movePointLeft(2).toPlainString()} State Credits (not signed)",
                            fontSize = 13.sp,
                        )
                        Text("Confirm the amount with the recipient before paying.", fontSize = 12.sp, color = Color(0xFF647084))
                        OutlinedTextField(
                            value = amountText, onValueChange = { amountText = it },
                            label = { Text("Final amount") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A payment is recorded only when the typed text parses to 1 or more
                        // cents. Any exception from recordPayment becomes the error text, and the
                        // returned string becomes result, which switches the view to the summary.
                        Button(onClick = {
                            val amount = parseAmountCents(amountText)
                            if (amount == null) error = "Enter a valid amount."
                            else runCatching { PayQrStore.recordPayment(scanned.raw, amount) }
                                .onSuccess { result = it; error = "" }
                                .onFailure { error = it.message ?: "Unable to record payment" }
                        }, modifier = Modifier.fillMaxWidth()) { Text("Confirm payment") }
                        // Clearing verified returns to the scanner. cameraKey is not changed here,
                        // but the camera view is composed afresh anyway because it had left
                        // composition.
                        TextButton(onClick = { verified = null; amountText = ""; error = "" }) { Text("Different QR") }
                    }
                }
            }
        } else {
            // Receive tab: render the cached signed receiving QR once activated.
            val identity = PayQrStore.cachedIdentity()
            // A blank request field parses to null, and that null means "no amount" rather than an
            // error.
            val requested = parseAmountCents(requestedAmount)
            // With no identity, or with non-blank text that does not parse, the payload is empty
            // and no QR is drawn. A blank field yields the bare identity. A valid amount is
            // appended as cents, so "5.25" adds ".525".
            val payload = if (identity.isBlank() || requestedAmount.isNotBlank() && requested == null) ""
                else if (requested == null) identity else "$identity.$requested"
            if (identity.isBlank()) {
                Text("Connect once to activate your signed receiving QR. It will remain available offline.", fontSize = 13.sp)
            } else {
                // The bitmap is rebuilt only when the payload changes. An encoding failure leaves
                // it null, so the image is simply left out.
                val bitmap = remember(payload) { if (payload.isBlank()) null else runCatching { qrBitmap(payload) }.getOrNull() }
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                    Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        bitmap?.let {
                            Image(bitmap = it.asImageBitmap(), contentDescription = "Your receiving QR", modifier = Modifier.size(270.dp))
                        }
                        Text("Receive State Credits", fontWeight = FontWeight.SemiBold)
                        OutlinedTextField(
                            value = requestedAmount,
                            onValueChange = { requestedAmount = it },
                            label = { Text("Request amount (optional)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // This error shows only for non-blank text that fails to parse. In that
                        // case the QR is hidden, so an old amount is never displayed.
                        if (requestedAmount.isNotBlank() && requested == null) Text("Enter a valid amount.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                }
            }
        }
        // Errors from either tab appear here below the tab content. Switching tabs clears them.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
