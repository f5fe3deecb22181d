package com.talsadex.app

/**
 * Visible only inside this file; linked holds the act's ActLink entries.
 */
private data class CitizenAct(val id:String,val number:Int,val title:String,val sections:Int,val services:Int,val linked:List<ActLink>)
