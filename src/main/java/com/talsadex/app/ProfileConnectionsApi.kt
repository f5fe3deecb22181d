/*
 * Wraps the social service's connection endpoints as blocking calls that return typed models. Each
 * public method builds an action string and sends it through get or post with the current username
 * in a header. It then maps the returned JSON into data classes such as ProfileConnectionState or
 * ProfileConnectionDirectory. Both transport helpers throw on an error status or on an unparseable
 * success body, so callers receive either a parsed model or an exception. Required fields are read
 * with get* calls, which throw when the field is absent; optional fields fall back to defaults.
 */
package com.talsadex.app

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ProfileConnectionsApi {
    private const val BASE = "https://api.example/api/social.php?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * These are getters evaluated on every access, so each request uses the current client and the
     * currently signed-in username rather than values captured once.
     */
    private val client get() = CitizenHttp.client
    private val me get() = CitizenAccountSession.currentUsername()

    private fun get(action: String): JSONObject {
        val request = Request.Builder().url(BASE + action).header("X-TALSADEX-USER", me).build()
        // execute blocks the calling thread, and use closes the response once the body is read. A
        // blank body parses as an empty object. A parse failure throws on a success status, but on
        // an error status it yields an empty object, so the error below falls back to its generic
        // text.
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid connection service response") else JSONObject() }
            // An error status throws with the server's error field when one is present.
            if (!response.isSuccessful) error(json.optString("error", "Connection request failed"))
            return json
        }
    }

    /**
     * Follows the same parsing and error rules as get, but sends data as a JSON body and uses its
     * own default message.
     */
    private fun post(action: String, data: JSONObject): JSONObject {
        val request = Request.Builder().url(BASE + action).header("X-TALSADEX-USER", me)
            .post(data.toString().toRequestBody(jsonType)).build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid connection service response") else JSONObject() }
            if (!response.isSuccessful) error(json.optString("error", "Connection update failed"))
            return json
        }
    }

    /**
     * Missing fields take the same defaults as ProfileConnectionState: id 0, status NONE, empty
     * strings, count 0 and limit 150.
     */
    private fun state(json: JSONObject) = ProfileConnectionState(
        json.optLong("id"), json.optString("status", "NONE"), json.optString("direction"),
        json.optString("type"), json.optString("other"), json.optInt("count"), json.optInt("limit", 150),
    )

    fun options(): ProfileConnectionOptions {
        // getJSONObject throws if the response has no options object.
        val json = get("connection_options").getJSONObject("options")
        return ProfileConnectionOptions(choices(json, "types"), choices(json, "other"))
    }

    /**
     * Every item must carry both code and label; getString throws if either is missing, which
     * fails the whole options call.
     */
    private fun choices(json: JSONObject, key: String): List<ProfileConnectionChoice> {
        val array = json.getJSONArray(key)
        return List(array.length()) { index ->
            array.getJSONObject(index).run {
                ProfileConnectionChoice(getString("code"), getString("label"))
            }
        }
    }

    fun status(username: String): ProfileConnectionState {
        // The username goes into the query string, so it is form-encoded; for example "a b&c"
        // becomes "a+b%26c", which stops & from starting a new parameter.
        val encoded = URLEncoder.encode(username, "UTF-8")
        val json = get("connection_status&username=$encoded")
        return state(json.getJSONObject("connection"))
    }

    fun request(username: String, type: String, other: String): ProfileConnectionState {
        val payload = JSONObject().put("username", username).put("type", type).put("other", other)
        // Returns the connection state the server reports after the request, not one built
        // locally.
        return state(post("connection_request", payload).getJSONObject("connection"))
    }

    fun respond(id: Long, operation: String): String {
        val payload = JSONObject().put("id", id).put("operation", operation)
        // Returns only the status string from the result object; a missing result or status
        // throws.
        return post("connection_respond", payload).getJSONObject("result").getString("status")
    }

    fun directory(): ProfileConnectionDirectory {
        val json = get("connection_list")
        val array = json.getJSONArray("connections")
        // Each entry must have an id, while the other fields default to empty strings.
        val entries = List(array.length()) { index ->
            array.getJSONObject(index).run {
                ProfileConnectionEntry(
                    getLong("id"), optString("username"), optString("name"),
                    optString("type"), optString("other"), optString("status"), optString("direction")
                )
            }
        }
        // count and limit come from the top level of the response, and limit defaults to 150,
        // matching the single-connection state.
        return ProfileConnectionDirectory(entries, json.optInt("count"), json.optInt("limit", 150))
    }

    fun debtFollows(): DebtFollowDirectory {
        val json = get("connection_debt_follows")
        // This local helper reads from the outer json, so both lists come from one response; a
        // missing array throws.
        fun entries(key: String): List<DebtFollowEntry> {
            val array = json.getJSONArray(key)
            return List(array.length()) { index ->
                array.getJSONObject(index).run {
                    DebtFollowEntry(
                        debtId = optString("debtId"),
                        username = optString("username"),
                        name = optString("name"),
                    )
                }
            }
        }
        return DebtFollowDirectory(entries("following"), entries("followers"))
    }

    fun inbox(): List<ProfileConnectionInvite> {
        // The requests array and each entry's id are required, while the remaining fields default
        // to empty strings.
        val array = get("connection_inbox").getJSONArray("requests")
        return List(array.length()) { index ->
            array.getJSONObject(index).run {
                ProfileConnectionInvite(
                    getLong("id"), optString("username"), optString("name"),
                    optString("type"), optString("other")
                )
            }
        }
    }
}
