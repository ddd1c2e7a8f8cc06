/*
 * Immutable record of sea and wave conditions and the flag for one named beach.
 */
package com.torsavan.yga

data class BeachConditions(
    val seaTemperature: Int,
    val waveHeight: Double,
    val wavePeriod: Double,
    val beachName: String,
    val flag: String,
)
