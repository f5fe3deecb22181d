/*
 * Talks to the Code & Charity service for one user and turns its JSON replies into
 * JourneyCodeCharityData. Every public call goes through request, which runs the blocking OkHttp
 * call on the IO dispatcher, sends the user name in a header and posts a JSON body only when one
 * is given. The parsed reply is then handed to parse. Reads send no body, while the two updates
 * send an operation name with their fields, and each call returns the state built from the
 * server's reply.
 */
package com.talsadex.app

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object CitizenCodeCharityApi {
    private const val URL = "https://state.citizen-portal.example/api/v1/?action=citizen_code_charity"
    private val client = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Switches to Dispatchers.IO because execute blocks the calling thread, and returns the parsed
     * reply or throws IOException on a non-2xx status.
     */
    private suspend fun request(username: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(URL)
            .header("X-TALSADEX-USER", username)

        // With no body the builder keeps OkHttp's default GET method, so get reads state while the
        // updates post.
        if (body != null) {
            builder.post(body.toString().toRequestBody(jsonType))
        }

        // The use block closes the response, and with it the body, once the reply has been read or
        // an exception is thrown.
        client.newCall(builder.build()).execute().use { response ->
            // An empty body, or a body that is not valid JSON on a failed response, is treated as an empty object.
            val text = response.body?.string().orEmpty()
            // A 2xx reply whose text fails to parse throws IOException with the parse error as its
            // cause.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Code & Charity service response", it) else JSONObject() }

            if (!response.isSuccessful) {
                // Prefers the server's error field, so a 503 reply without that field gives the
                // message "Code & Charity service error 503".
                throw IOException(json.optString("error", "Code & Charity service error ${response.code}"))
            }

            json
        }
    }

    /**
     * Missing arrays give empty lists and missing keys give empty strings through optString, but
     * an array element that is not an object makes getJSONObject throw.
     */
    private fun parse(root: JSONObject): JourneyCodeCharityData {
        val catalog = mutableListOf<JourneyCodeFamily>()
        root.optJSONArray("catalog")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val branches = mutableListOf<JourneyCodeBranch>()
                item.optJSONArray("branches")?.let { list ->
                    for (j in 0 until list.length()) {
                        val branch = list.getJSONObject(j)
                        branches += JourneyCodeBranch(
                            code = branch.optString("code"),
                            category = branch.optString("category"),
                            meaning = branch.optString("meaning"),
                            practices = branch.optString("typical_practices"),
                            allowed = branch.optString("allowed"),
                            notAllowed = branch.optString("not_allowed")
                        )
                    }
                }
                catalog += JourneyCodeFamily(
                    parentFamily = item.optString("parent_family"),
                    category = item.optString("category"),
                    branches = branches.toList()
                )
            }
        }

        // An absent profile object yields a profile whose four fields are all empty strings.
        val profileJson = root.optJSONObject("profile") ?: JSONObject()
        val profile = JourneyCodeCharityProfile(
            parentFamily = profileJson.optString("code_parent_family"),
            codeBranch = profileJson.optString("code_branch"),
            charityCurrent = profileJson.optString("charity_current"),
            charityGoal = profileJson.optString("charity_goal")
        )

        return JourneyCodeCharityData(families = catalog.toList(), profile = profile)
    }

    suspend fun get(username: String): JourneyCodeCharityData = parse(request(username))

    /**
     * Sends SET_CODE and returns the state parsed from the server's reply, not the values passed
     * in.
     */
    suspend fun setCode(username: String, parentFamily: String, branch: String): JourneyCodeCharityData {
        val body = JSONObject()
            .put("operation", "SET_CODE")
            .put("parent_family", parentFamily)
            .put("code_branch", branch)
        return parse(request(username, body))
    }

    suspend fun setCharity(username: String, current: String, goal: String): JourneyCodeCharityData {
        val body = JSONObject()
            .put("operation", "SET_CHARITY")
            .put("charity_current", current)
            .put("charity_goal", goal)
        return parse(request(username, body))
    }
}
