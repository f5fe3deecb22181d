// Stand-in for the state's servers: the public service catalogue (citizen_bootstrap) from stubs/seed/catalog.json.
package com.talsadex.stubs

import org.json.JSONArray
import org.json.JSONObject

object CatalogActions : Actions({
    get("state.citizen-portal.example state.example", "citizen_bootstrap", public = true) {
        val catalog = StubServer.seed("catalog")
        val functions = catalog.getJSONArray("functions").let { a -> (0 until a.length()).map(a::getJSONObject) }
        // One area per citizen surface, counted from the functions served.
        val areas = functions.groupBy { it.optString("citizen_surface") }.map { (surface, list) ->
            JSONObject().put("surface", surface).put("label", list[0].optString("citizen_label")).put("functionCount", list.size)
                .put("agencies", JSONArray(list.map { it.optString("agency_name") }.distinct()))
        }
        catalog.put("functionAreas", JSONArray(areas))
    }
})
