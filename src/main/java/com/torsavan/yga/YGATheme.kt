/*
 * Wraps content in MaterialTheme, using a dark or light scheme chosen by darkTheme, which defaults
 * to the system setting. Only primary and secondary are overridden; every other colour role keeps
 * the Material default for that scheme.
 */
package com.torsavan.yga

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF005CAF),
    secondary = Color(0xFF00796B)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9ECAFF),
    secondary = Color(0xFF80CBC4)
)

@Composable
fun YGATheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
