/*
 * Disposable result that does nothing, for effects with nothing to undo.
 */
package com.talsadex.app

import androidx.compose.runtime.DisposableEffectResult

internal class AroundPresenceNoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
