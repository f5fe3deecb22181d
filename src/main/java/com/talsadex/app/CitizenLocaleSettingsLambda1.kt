/*
 * Captures a title, a country code, a coroutine scope and several MutableState holders so that a
 * LazyListScope builder can be passed around as an object. Invoking it forwards every captured
 * value, plus the receiving scope, to citizenLocaleSettingsLazyList.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that passes its bound values on to [citizenLocaleSettingsLazyList].
 */
class CitizenLocaleSettingsLambda1(
    private val title: String,
    private val selectedIdType: MutableState<SupportedIdType?>,
    private val addedIds: MutableState<Set<String>>,
    private val busyId: MutableState<String?>,
    private val dialogOpen: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val countryCode: String,
    private val documentTypes: MutableState<List<SupportedIdType>>,
) : Function1<LazyListScope, Unit> {
    /**
     * The same state holder objects are passed on every call, so writes made downstream reach
     * whoever else holds them.
     */
    override fun invoke(p: LazyListScope) = citizenLocaleSettingsLazyList(
        title = title,
        selectedIdType = selectedIdType,
        addedIds = addedIds,
        busyId = busyId,
        dialogOpen = dialogOpen,
        errorMessage = errorMessage,
        coroutineScope = coroutineScope,
        countryCode = countryCode,
        documentTypes = documentTypes,
        p = p,
    )
}
