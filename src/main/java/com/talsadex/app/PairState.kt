/*
 * Lists five connection states, IDLE, CONNECTING, SEARCHING, CONNECTED and ERROR, with no
 * transition rules.
 */
package com.talsadex.app

enum class PairState { IDLE, CONNECTING, SEARCHING, CONNECTED, ERROR }
