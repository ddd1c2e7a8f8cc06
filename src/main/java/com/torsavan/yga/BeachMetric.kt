/*
 * Immutable holder of three display strings: a title, a value and a symbol.
 */
package com.torsavan.yga

data class BeachMetric(
    val title: String,
    val value: String,
    val symbol: String
)
