/*
 * Sets up the single Compose activity. On creation it records the launch intent's target, turns on
 * edge-to-edge drawing, creates the notification channel, asks for notification permission,
 * registers with TokenRegistrar and updates the seasonal launcher icon, then shows AppNavHost
 * inside YGATheme. A later intent sent to the running activity replaces the stored intent and
 * updates the launch target again.
 */
package com.torsavan.yga

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field, because registerForActivityResult must be called before the activity
     * reaches STARTED. The result callback is empty, so a grant or a denial needs no further
     * handling here.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLaunchTarget.updateFromIntent(intent)
        enableEdgeToEdge()
        createDefaultNotificationChannel()
        requestNotificationPermissionIfNeeded()
        TokenRegistrar.registerOnAppOpen(this)
        SeasonalLauncherIconManager.updateForCurrentDate(this)
        setContent {
            YGATheme {
                AppNavHost()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would still return the first launch intent.
        setIntent(intent)
        AppLaunchTarget.updateFromIntent(intent)
    }

    private fun createDefaultNotificationChannel() {
        // Notification channels exist only from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channelId = "yga_alerts"
        val name = "YGA Notifications"
        val description = "General notifications"
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.yga_notification_sound}")
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
            this.description = description
            setSound(soundUri, audioAttributes)
        }
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val alreadyGranted = checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!alreadyGranted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
