/*
 * Live location on the public profile: the citizen turns sharing on or off here, and while it is
 * on every fix that Around or the establishment presence receives is published through
 * ProfileLiveLocationManager.refresh (public_profile_state then shows it to others). Turning it
 * off withdraws the published location.
 */
package com.talsadex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ProfileLiveLocationManager {
    private const val PREFS = "talsadex_live_location"
    private const val URL = "https://state.app.example/api/v1/?action=profile_live_location"
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun fine(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun sharing(context: Context) = prefs(context).getBoolean("sharing", false)

    /** Turning sharing off withdraws the location already published. */
    fun setSharing(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("sharing", on).apply()
        if (!on) send(JSONObject().put("sharing", false))
    }

    /** Publishes the fix while sharing is on and an account is signed in; otherwise does nothing. */
    fun refresh(context: Context, location: Location, label: String = "") {
        if (!CitizenAccountSession.signedIn || !sharing(context)) return
        val body = JSONObject().put("sharing", true).put("latitude", location.latitude).put("longitude", location.longitude)
            .put("precisionM", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL).put("label", label)
        prefs(context).edit().putLong("shared_at", System.currentTimeMillis()).apply()
        send(body)
    }

    /** Fire-and-forget; send failures are swallowed, the next fix tries again. */
    private fun send(body: JSONObject) {
        scope.launch {
            runCatching {
                CitizenHttp.client.newCall(Request.Builder().url(URL).post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()).execute().close()
            }
        }
    }

    /** Shares the current fix at once, when location permission is granted. */
    fun shareNow(context: Context) {
        if (!fine(context)) return
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { location -> if (location != null) refresh(context, location) }
    }
}

@Composable
fun ProfileLiveLocationSettingsScreen(onAction: (String) -> Unit) {
    val context = LocalContext.current
    var sharing by remember { mutableStateOf(ProfileLiveLocationManager.sharing(context)) }
    fun turnOn() {
        sharing = true
        ProfileLiveLocationManager.setSharing(context, true)
        ProfileLiveLocationManager.shareNow(context)
        onAction("Live location sharing on")
    }
    // Sharing is switched on only once location may be read.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            turnOn()
        } else {
            onAction("Location permission is needed to share your live location")
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Live Location", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Show your current location on your public profile while Talsadex is open. Private accounts never show it.", color = Color(0xFF667085), fontSize = 13.sp)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Share live location", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text(if (sharing) "Visible on your profile" else "Not shared", color = Color(0xFF667085), fontSize = 11.sp)
                }
                Switch(checked = sharing, onCheckedChange = { on ->
                    if (!on) {
                        sharing = false
                        ProfileLiveLocationManager.setSharing(context, false)
                        onAction("Live location sharing off")
                    } else if (ProfileLiveLocationManager.fine(context)) {
                        turnOn()
                    } else {
                        permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                })
            }
        }
    }
}
