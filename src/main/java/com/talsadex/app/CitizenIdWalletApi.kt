/*
 * Client for the ID wallet endpoints. Each public method moves to Dispatchers.IO and goes through
 * call, which sends a GET or JSON POST with the shared CitizenHttp client and turns an error
 * status into an exception. catalog maps a country's registered ID types into a CountryIdCatalog.
 * wallet, enable, update and remove each return the whole wallet parsed by walletFrom, for the
 * caller to replace its list.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The government ID wallet: the ID types a country registers, and the IDs the citizen keeps.
 * Every change answers with the whole wallet, which replaces the list on screen.
 */
object CitizenIdWalletApi {
    /**
     * Actions are appended right after action=, so extra parameters travel inside the action
     * string, as catalog does with &country=.
     */
    private const val BASE = "https://citizen.example/api/citizen/v1/?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A null body sends a GET, any body a JSON POST. Failures throw with the server's "error". */
    private fun call(action: String, body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url(BASE + action).header("Accept", "application/json")
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val json = JSONObject(response.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            // error() throws IllegalStateException with the server's error field, or the fallback
            // text when the field is absent.
            if (!response.isSuccessful) error(json.optString("error", "ID wallet unavailable"))
            return json
        }
    }

    private fun walletFrom(json: JSONObject): List<CitizenWalletId> {
        // A reply without a wallet array gives an empty list, and missing fields become empty
        // strings.
        val array = json.optJSONArray("wallet") ?: JSONArray()
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            CitizenWalletId(
                walletId = item.optString("walletId"),
                documentTypeId = item.optString("documentTypeId"),
                countryCode = item.optString("countryCode"),
                countryName = item.optString("countryName"),
                title = item.optString("title"),
                subtitle = item.optString("subtitle"),
                documentClass = item.optString("documentClass"),
                issuer = item.optString("issuer"),
                verificationState = item.optString("verificationState"),
            )
        }
    }

    suspend fun catalog(countryCode: String): CountryIdCatalog = withContext(Dispatchers.IO) {
        // getJSONObject throws when the reply has no catalog, unlike the optional documents array
        // below.
        val catalog = call("id_catalog&country=$countryCode").getJSONObject("catalog")
        val documents = catalog.optJSONArray("documents") ?: JSONArray()
        // countryCode falls back to the requested code and referenceCount to 0 when the reply
        // omits them.
        CountryIdCatalog(
            countryCode = catalog.optString("countryCode", countryCode),
            countryName = catalog.optString("countryName"),
            catalogState = catalog.optString("catalogState"),
            sourceKind = catalog.optString("sourceKind"),
            sourceUrl = catalog.optString("sourceUrl"),
            referenceCount = catalog.optInt("referenceCount"),
            documents = List(documents.length()) { index ->
                val item = documents.getJSONObject(index)
                // Each document also falls back to the requested country code.
                SupportedIdType(
                    documentTypeId = item.optString("documentTypeId"),
                    countryCode = item.optString("countryCode", countryCode),
                    countryName = item.optString("countryName"),
                    title = item.optString("title"),
                    subtitle = item.optString("subtitle"),
                    documentClass = item.optString("documentClass"),
                    issuer = item.optString("issuer"),
                    catalogStatus = item.optString("catalogStatus"),
                    sourceKind = item.optString("sourceKind"),
                    sourceUrl = item.optString("sourceUrl"),
                )
            },
        )
    }

    suspend fun wallet(): List<CitizenWalletId> = withContext(Dispatchers.IO) { walletFrom(call("id_wallet")) }

    /**
     * enable, update and remove POST the country code with their ids and return the wallet found
     * in the reply.
     */
    suspend fun enable(countryCode: String, documentTypeId: String): List<CitizenWalletId> = withContext(Dispatchers.IO) {
        walletFrom(call("id_wallet_enable", JSONObject().put("countryCode", countryCode).put("documentTypeId", documentTypeId)))
    }

    suspend fun update(countryCode: String, walletId: String, enabled: Boolean): List<CitizenWalletId> = withContext(Dispatchers.IO) {
        walletFrom(call("id_wallet_update", JSONObject().put("countryCode", countryCode).put("walletId", walletId).put("enabled", enabled)))
    }

    suspend fun remove(countryCode: String, walletId: String): List<CitizenWalletId> = withContext(Dispatchers.IO) {
        walletFrom(call("id_wallet_remove", JSONObject().put("countryCode", countryCode).put("walletId", walletId)))
    }
}
