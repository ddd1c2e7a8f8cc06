/*
 * Link button data: resource ids for the title and image, a target URL and a Compose background
 * colour.
 */
package com.torsavan.yga

import androidx.compose.ui.graphics.Color

data class LinkButtonInfo(
    val titleRes: Int,
    val url: String,
    val imageRes: Int,
    val bgColor: Color
)
