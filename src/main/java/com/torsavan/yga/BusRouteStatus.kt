/*
 * Immutable snapshot of one route: a running flag, next stop and departure, minutes left and a
 * Float progress value.
 */
package com.torsavan.yga

data class BusRouteStatus(
    val routeName: String,
    val subtitle: String,
    val isRunning: Boolean,
    val nextStop: String,
    val nextDeparture: String,
    val minutesToDeparture: Int,
    val progress: Float
)
