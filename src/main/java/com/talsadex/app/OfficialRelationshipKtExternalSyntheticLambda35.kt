/*
 * Recomposes a relationship slot: when Compose invokes it with a Composer, it calls
 * recomposeRelationshipSlot with the captured slot, flags, labels and callbacks, followed by the
 * changed and defaults masks, the composer and the given force value.
 */
package com.talsadex.app

import androidx.compose.runtime.Composer

class OfficialRelationshipKtExternalSyntheticLambda35(private val slot: CitizenRelationshipSlot, private val firstFlag: Boolean, private val secondFlag: Boolean, private val label: String, private val thirdFlag: Boolean, private val fourthFlag: Boolean, private val onFirstClick: Function0<*>, private val onSecondClick: Function0<*>, private val onThirdClick: Function0<*>, private val onFirstChange: Function1<*, *>, private val secondLabel: String, private val onSecondChange: Function1<*, *>, private val onThirdChange: Function1<*, *>, private val onFourthChange: Function1<*, *>, private val onFourthClick: Function0<*>, private val onFifthClick: Function0<*>, private val content: Function2<*, *, *>, private val changed: Int, private val defaults: Int) : (Composer, Int) -> Any? {

    /**
     * force is passed through unchanged, while changed and defaults keep the values captured at
     * construction, so every recomposition reuses them.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return recomposeRelationshipSlot(slot, firstFlag, secondFlag, label, thirdFlag, fourthFlag, onFirstClick, onSecondClick, onThirdClick, onFirstChange, secondLabel, onSecondChange, onThirdChange, onFourthChange, onFourthClick, onFifthClick, content, changed, defaults, composer, force)
    }
}
