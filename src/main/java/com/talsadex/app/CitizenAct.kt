package com.talsadex.app

/**
 * linked holds the act's ActLink entries.
 */
internal data class CitizenAct(val id:String,val number:Int,val title:String,val sections:Int,val services:Int,val linked:List<ActLink>)
