/*
 * One event keyed by id, with its date, time, place and council kept as plain strings.
 */
package com.torsavan.yga

data class FestivalTickerEvent(
    val id: String,
    val title: String,
    val dateLabel: String,
    val time: String,
    val location: String,
    val council: String
)
