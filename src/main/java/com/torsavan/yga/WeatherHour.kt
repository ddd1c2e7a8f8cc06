/*
 * Holds the display values for one hourly weather entry.
 */
package com.torsavan.yga

data class WeatherHour(
    val id: String,
    val timeLabel: String,
    val weatherCode: Int,
    val isDay: Boolean,
    val temperature: Int,
)
