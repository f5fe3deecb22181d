/*
 * Wraps the dashboard's list content in an object that can be passed wherever a LazyListScope
 * builder function is expected. It stores the fourteen values it is given and, once the lazy list
 * runs it with its scope, passes all of them unchanged to dashboardListContent.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * The state holders are star-projected, so their value types are not checked when this object is
 * built.
 */
internal class DashboardListContentLambda(
    private val open: (Entry) -> Unit,
    private val title: String,
    private val subtitle: String,
    private val username: String,
    private val status: String,
    private val loading: MutableState<*>,
    private val points: MutableState<*>,
    private val error: MutableState<*>,
    private val selected: MutableState<*>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val pending: MutableState<*>,
    private val message: MutableState<*>,
    private val flag: Boolean
) : (LazyListScope) -> Unit {
    /**
     * The arguments go in the same order as the constructor, with the list scope added last, so
     * adding or reordering a field means changing both places.
     */
    override fun invoke(scope: LazyListScope) {
        dashboardListContent(
            this.open,
            this.title,
            this.subtitle,
            this.username,
            this.status,
            this.loading,
            this.points,
            this.error,
            this.selected,
            this.prefs,
            this.context,
            this.pending,
            this.message,
            this.flag,
            scope
        )
    }
}
