/*
 * Provides one shared OkHttp client whose interceptor adds the current session's token, username
 * and birth date to every request, reading them afresh on each call, and expires the session when
 * a token-bearing call returns 401.
 */
package com.talsadex.app

import okhttp3.OkHttpClient

object CitizenHttp {
  val client: OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
      val request = chain.request().newBuilder()
      val bearer = CitizenAccountSession.bearer()
      val username = CitizenAccountSession.currentUsername()
      val dob = CitizenAccountSession.profileBirthDate()
      // Each header is sent only when its session value is non-blank, so calls made while signed
      // out carry none of them.
      if (bearer.isNotBlank()) {
        request.header("Authorization", "Bearer $bearer")
      }
      if (username.isNotBlank()) {
        request.header("X-TALSADEX-USER", username)
      }
      if (dob.isNotBlank()) {
        request.header("X-TALSADEX-DOB", dob)
      }
      val response = chain.proceed(request.build())
      // A rejected token ends the session
      if (response.code == 401 && bearer.isNotBlank()) {
        CitizenAccountSession.expire()
      }
      response
    }
    .build()
}
