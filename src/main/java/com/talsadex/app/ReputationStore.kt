package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences

object ReputationStore {
    private const val PREFS = "talsadex_reputation"

    fun load(context: Context): ReputationInputs {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Migrate: if the "foundation" key has never been written, seed it from the
        // old "responsibilities" key and persist the other values, falling back to
        // the defaults.
        if (!p.contains("foundation")) {
            // The 880 fallback matches the default read below when neither key was ever written.
            val migratedFoundation = p.getInt("responsibilities", 880)
            // apply() updates the in-memory prefs at once, so the reads below see the migrated
            // values.
            p.edit()
                .putInt("foundation", migratedFoundation)
                .putInt("lifePlan", p.getInt("lifePlan", 900))
                .putInt("declaration", p.getInt("declaration", 940))
                .apply()
        }
        return ReputationInputs(
            foundation  = p.getInt("foundation",  880),
            lifePlan    = p.getInt("lifePlan",    900),
            declaration = p.getInt("declaration", 940)
        )
    }
}
