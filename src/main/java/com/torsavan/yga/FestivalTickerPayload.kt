/*
 * Pairs a period label with its ordered list of ticker events.
 */
package com.torsavan.yga

data class FestivalTickerPayload(
    val period: String,
    val events: List<FestivalTickerEvent>
)
