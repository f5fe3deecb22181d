/*
 * Holds the final origin and destination labels together with the parsed routes.
 */
package com.talsadex.app

data class TrafficDirectionsResult(val origin: String, val destination: String, val routes: List<TrafficRouteOption>)
