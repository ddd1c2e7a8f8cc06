/*
 * Reads extras from a launching Intent and publishes the matching tab route as observable Compose
 * state.
 */
package com.torsavan.yga

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AppLaunchTarget {
    /**
     * Holds null whenever the last intent named no known target.
     */
    val requestedTabRoute: MutableState<String?> = mutableStateOf<String?>(null)

    fun updateFromIntent(intent: Intent?) {
        val nativeTarget = intent?.getStringExtra("native_target")
        val tab = intent?.getStringExtra("tab")
        val targetPath = intent?.getStringExtra("target_path")
        val deepLink = intent?.getStringExtra("deep_link")

        // Any one matching extra selects Alerts; a null intent yields null, and each call
        // overwrites the previous request.
        requestedTabRoute.value = when {
            nativeTarget == "notifications" -> TabItem.Alerts.route
            tab == "alerts" -> TabItem.Alerts.route
            targetPath == "/g/notification_centre.php" -> TabItem.Alerts.route
            deepLink == "/g/notification_centre.php" -> TabItem.Alerts.route
            else -> null
        }
    }
}
