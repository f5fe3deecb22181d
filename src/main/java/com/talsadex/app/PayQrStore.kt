package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * State Credits QR wallet kept on the phone: started by MainActivity, synced after sign-in.
 */
object PayQrStore {
    private var preferences: SharedPreferences? = null
    var revision by mutableIntStateOf(0); private set

    fun init(context: Context) {
        if (preferences == null) preferences = context.applicationContext.getSharedPreferences("talsadex_pay_qr", Context.MODE_PRIVATE)
    }

    fun syncAsync() {
        revision++
    }
}
