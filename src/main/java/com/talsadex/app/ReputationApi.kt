/*
 * Fetches the signed-in citizen's reputation inputs from the server's reputation endpoint, sends
 * the current username in a header, and maps the returned reputation JSON object into
 * ReputationInputs.
 */
package com.talsadex.app

import okhttp3.Request
import org.json.JSONObject

private object ReputationApi {
    private val client = CitizenHttp.client
    /**
     * Throws on any non-success status. foundationDelta falls back to 0 when absent, while getInt
     * throws if foundation, lifePlan or declaration is missing.
     */
    fun load(): ReputationInputs { val request=Request.Builder().url("https://citizen.example/api/social.php?action=reputation").header("X-TALSADEX-USER", CitizenAccountSession.currentUsername()).build(); client.newCall(request).execute().use{ if (!it.isSuccessful) error("Reputation ${it.code}"); val r=JSONObject(it.body!!.string()).getJSONObject("reputation"); return ReputationInputs(r.getInt("foundation"), r.getInt("lifePlan"), r.getInt("declaration"), r.optInt("foundationDelta", 0)) } }
}

/**
 * The signed-in citizen's reputation inputs from the server; blocks the calling thread.
 */
fun loadReputationInputs(): ReputationInputs = ReputationApi.load()
