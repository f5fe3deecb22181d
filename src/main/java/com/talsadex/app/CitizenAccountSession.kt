/*
 * Keeps the signed-in citizen account for the app. init loads it from shared preferences, and
 * signIn replaces it by posting the identifier and PIN to the auth endpoint, then storing the
 * returned token and names. Username, account number, display name and the signed-in flag are
 * Compose state, so screens recompose when they change, while the token stays private and is read
 * through bearer. init must run before signIn, which persists through the stored application
 * context. signOut and expire clear the session and stop the traffic watch service.
 */
package com.talsadex.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CitizenAccountSession {
    private const val API = "https://state.portal.example/api/v1/?action=citizen_auth"
    private const val PREFS = "talsadex_account"
    private val authClient = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private var appContext: android.content.Context? = null
    var username by mutableStateOf(""); private set
    var accountNumber by mutableStateOf(""); private set
    var displayName by mutableStateOf(""); private set
    var signedIn by mutableStateOf(false); private set
    private var tokenValue = ""

    fun init(context: android.content.Context) {
        // Only the first application context is kept, so repeated init calls reload preferences
        // without swapping the context.
        if (appContext == null) appContext = context.applicationContext
        CitizenOfflineQueue.init(context)
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        tokenValue = preferences.getString("token", "").orEmpty()
        username = preferences.getString("username", "").orEmpty()
        accountNumber = preferences.getString("account_number", "").orEmpty()
        displayName = preferences.getString("display_name", "").orEmpty()
        // The all-zero preview account may carry a zero-only name; replace it with a readable one.
        if (accountNumber == "000000000000" && displayName.matches(Regex("^0+$"))) {
            displayName = "Preview Citizen"
            preferences.edit().putString("display_name", displayName).apply()
            val biodata = context.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE)
            if (biodata.getString("full_name", "").orEmpty().matches(Regex("^0+$")))
                biodata.edit().putString("full_name", displayName).apply()
        }
        // Signed-in status rests only on a stored token being present; the server is not asked
        // here.
        signedIn = tokenValue.isNotBlank()
    }

    /** The session of [user] when that account is the one signed in, else null. */
    fun activeOrNull(user: String): CitizenStateSession? =
        if (signedIn && user == username) CitizenStateSession(tokenValue) else null

    fun bearer() = tokenValue
    fun currentUsername() = username
    /**
     * Yields an empty string when init has not run or no birth date is stored.
     */
    fun profileBirthDate() = appContext?.getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE)?.getString("date_of_birth", "").orEmpty()

    suspend fun signIn(identifier:String,pin:String):String?=withContext(Dispatchers.IO){
        val cleanIdentifier=identifier.trim(); val cleanPin=pin.filter{it.isDigit()}.take(6)
        // A null result means success, and a string is the error to show. The PIN keeps digits
        // only, so "12-34-56" becomes "123456" and passes, while "12345" fails.
        if(cleanIdentifier.isBlank()||cleanPin.length!=6)return@withContext "Account number or username and a 6-digit PIN are required"
        runCatching {
            val payload=JSONObject().put("identifier",cleanIdentifier).put("pin",cleanPin)
            val request=Request.Builder().url(API).header("Accept","application/json").post(payload.toString().toRequestBody(jsonType)).build()
            authClient.newCall(request).execute().use { response ->
                val json=runCatching{JSONObject(response.body?.string().orEmpty())}.getOrElse{JSONObject()}
                if(!response.isSuccessful)throw IOException(json.optString("error","Unable to link TALSADEX Account"))
                val citizen=json.getJSONObject("citizen"); val account=json.getJSONObject("account")
                // The display name prefers the account's name and falls back to the citizen's
                // display_name.
                tokenValue=json.getString("token"); username=citizen.optString("username"); accountNumber=account.optString("accountNumber"); displayName=account.optString("name",citizen.optString("display_name"))
                // Without init there is no context, so this throws and signIn returns "App session
                // is not initialized".
                appContext?.getSharedPreferences(PREFS,Context.MODE_PRIVATE)?.edit()?.putString("token",tokenValue)?.putString("username",username)?.putString("account_number",accountNumber)?.putString("display_name",displayName)?.apply() ?: throw IOException("App session is not initialized")
                if(username.isNotBlank())appContext?.getSharedPreferences("talsadex_biodata",Context.MODE_PRIVATE)?.edit()?.putString("username",username)?.putString("full_name",displayName)?.apply()
                // signIn runs on the IO dispatcher, so the flag is flipped on the main looper.
                Handler(Looper.getMainLooper()).post { signedIn=true }
                PayQrStore.syncAsync()
                null
            }
        }.getOrElse{it.message ?: "Unable to link TALSADEX Account"}
    }

    fun signOut() {
        val context = appContext
        tokenValue = ""; username = ""; accountNumber = ""; displayName = ""; signedIn = false
        // Only the session preferences are cleared; the biodata preferences are left as they are.
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        context?.stopService(Intent(context, TrafficWatchService::class.java))
    }

    fun expire() {
        // Lets background callers end the session, since signOut then changes Compose state on the
        // main thread.
        Handler(Looper.getMainLooper()).post { signOut() }
    }
}
