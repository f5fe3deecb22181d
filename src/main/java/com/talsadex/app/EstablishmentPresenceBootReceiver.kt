/*
 * Starts EstablishmentPresenceManager after boot or an app update, and initializes
 * CitizenAccountSession first on every broadcast received.
 */
package com.talsadex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EstablishmentPresenceBootReceiver:BroadcastReceiver(){
  override fun onReceive(c:Context,i:Intent){
    CitizenAccountSession.init(c.applicationContext)
    if(i.action==Intent.ACTION_BOOT_COMPLETED||i.action==Intent.ACTION_MY_PACKAGE_REPLACED){
      EstablishmentPresenceManager.start(c.applicationContext)
    }
  }
}
