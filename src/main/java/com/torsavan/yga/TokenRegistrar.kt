/*
 * Registers the device's Firebase Cloud Messaging token with a remote endpoint. On app open,
 * registerOnAppOpen checks Play services and waits, then fetchAndRegisterToken asks Firebase for a
 * token and retries on failure. Each token it obtains goes through registerToken, which stores it,
 * builds a JSON payload of device details with a persisted install id, and posts it on a new
 * thread. requestTokenForSettings fetches once and hands its callback a snapshot of the stored
 * state. All methods share one preferences file, where the stored token also serves as a fallback
 * when a later fetch fails.
 */
package com.torsavan.yga

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Keeps the FCM token, install id and last fetch error in the "yga_prefs" preferences and posts
 * the token to ENDPOINT_URL, or to the "yga.token_endpoint" system property where one is set.
 */
object TokenRegistrar {

    private const val TAG = "TokenRegistrar"
    private const val ENDPOINT_URL = "https://token-register.example/g/android_token_register.php"
    private const val PREFS_NAME = "yga_prefs"
    private const val PREF_FCM_TOKEN = "fcm_token"
    private const val PREF_INSTALL_ID = "install_id"
    /**
     * Delay before the first fetch on app open; retries use TOKEN_FETCH_RETRY_DELAY_MS scaled by
     * the attempt number instead.
     */
    private const val INITIAL_TOKEN_FETCH_DELAY_MS = 1500L
    private const val TOKEN_FETCH_RETRY_DELAY_MS = 2500L
    /**
     * Counts all fetch attempts including the first, so attempts 0, 1 and 2 run before the error
     * is saved.
     */
    private const val MAX_TOKEN_FETCH_ATTEMPTS = 3

    /**
     * Returns without fetching and without saving any error when Play services are unavailable;
     * otherwise it schedules the fetch and returns at once.
     */
    fun registerOnAppOpen(context: Context) {
        // The application context is used so the delayed and background work does not keep the
        // caller's context alive.
        val appContext = context.applicationContext

        if (!hasGooglePlayServices(appContext)) {
            Log.w(TAG, "YGA token needs Google Play services")
            return
        }

        // The delayed fetch starts on the main thread, whatever thread calls this method.
        Handler(Looper.getMainLooper()).postDelayed({
            fetchAndRegisterToken(appContext, "app_open", 0)
        }, INITIAL_TOKEN_FETCH_DELAY_MS)
    }

    /**
     * Blank tokens are dropped with nothing stored or sent. The payload is built on the calling
     * thread, and only the network post runs on a new thread, whose outcome is only logged.
     */
    fun registerToken(context: Context, token: String, reason: String) {
        if (token.isBlank()) {
            return
        }

        val appContext = context.applicationContext

        // Logs only the token's length and first 12 characters.
        Log.d(
            TAG,
            "FCM token fetched for $reason; length=${token.length}; prefix=${token.take(12)}"
        )

        // Stored before posting, so the token stays available as a fallback even if the post
        // fails.
        storeToken(appContext, token)
        val payload = buildPayload(appContext, token, reason)

        Thread {
            postPayload(appContext, payload)
        }.start()
    }

    /**
     * A blank stored value is treated like a missing one and gives null.
     */
    fun getStoredToken(context: Context): String? {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_FCM_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Reads state from preferences and the device, and creates and saves an install id if none
     * exists yet. With nothing stored, token is empty and token_present is false; last_error is
     * empty when no error is saved.
     */
    fun getDeviceTokenSnapshot(context: Context): JSONObject {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = getStoredToken(appContext).orEmpty()

        return JSONObject().apply {
            put("platform", "android")
            put("token", token)
            put("token_present", token.isNotBlank())
            put("install_id", getOrCreateInstallId(appContext))
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("os_version", Build.VERSION.RELEASE)
            put("app_version", getAppVersion(appContext))
            put("locale", Locale.getDefault().toString())
            put("timezone", TimeZone.getDefault().id)
            put("google_play_services", hasGooglePlayServices(appContext))
            put("last_error", prefs.getString(PREF_LAST_TOKEN_ERROR, "").orEmpty())
        }
    }

    /**
     * Calls the callback once: immediately when Play services are missing, otherwise from the
     * Firebase task's success or failure listener. Each snapshot is taken after the token or error
     * is written, so it already shows the new value.
     */
    fun requestTokenForSettings(context: Context, callback: (JSONObject) -> Unit) {
        val appContext = context.applicationContext

        if (!hasGooglePlayServices(appContext)) {
            callback(
                getDeviceTokenSnapshot(appContext)
                    .put("success", false)
                    .put("message", "Google Play services are not available.")
            )
            return
        }

        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token ->
                storeToken(appContext, token)
                clearLastTokenError(appContext)
                // Stores the token again and posts it in the background, so the callback below
                // does not wait for the server.
                registerToken(appContext, token, "settings_page")

                callback(
                    getDeviceTokenSnapshot(appContext)
                        .put("success", true)
                        .put("message", "Token loaded from Firebase.")
                )
            }
            .addOnFailureListener { error ->
                val message = rootCauseMessage(error)
                // Unlike the app-open path, a failure here saves the error at once, with no retry
                // and no stored-token fallback.
                storeLastTokenError(appContext, message)

                callback(
                    getDeviceTokenSnapshot(appContext)
                        .put("success", false)
                        .put("message", "Token fetch failed: $message")
                )
            }
    }

    /**
     * Removing the error here means last_error only describes failures since a token was last
     * saved.
     */
    private fun storeToken(context: Context, token: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_FCM_TOKEN, token)
            .remove(PREF_LAST_TOKEN_ERROR)
            .apply()
    }

    private fun storeLastTokenError(context: Context, message: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_TOKEN_ERROR, message)
            .apply()
    }

    private fun clearLastTokenError(context: Context) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_LAST_TOKEN_ERROR)
            .apply()
    }

    /**
     * Carries the same device fields as the snapshot plus reason, the path that produced the
     * token, such as app_open, settings_page or app_open_stored_token_fallback.
     */
    private fun buildPayload(context: Context, token: String, reason: String): JSONObject {
        val installId = getOrCreateInstallId(context)
        val appVersion = getAppVersion(context)

        return JSONObject().apply {
            put("token", token)
            put("platform", "android")
            put("app_version", appVersion)
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("os_version", Build.VERSION.RELEASE)
            put("locale", Locale.getDefault().toString())
            put("timezone", TimeZone.getDefault().id)
            put("install_id", installId)
            put("reason", reason)
        }
    }

    /**
     * Formats the version as, for example, "1.4 (27)" from versionName 1.4 and code 27, or just
     * "27" when the name is blank. The SDK checks choose the non-deprecated package and
     * version-code APIs where the platform has them.
     */
    private fun getAppVersion(context: Context): String {
        val packageManager = context.packageManager
        val packageName = context.packageName

        val versionInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }

        val name = versionInfo.versionName.orEmpty()

        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionInfo.versionCode.toLong()
        }

        return if (name.isNotBlank()) {
            "$name ($code)"
        } else {
            code.toString()
        }
    }

    /**
     * Creates a random UUID on first use and keeps it, so later payloads and snapshots report the
     * same id; a blank stored value is replaced with a new one.
     */
    private fun getOrCreateInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(PREF_INSTALL_ID, null)

        if (!existing.isNullOrBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        prefs.edit().putString(PREF_INSTALL_ID, created).apply()
        return created
    }

    /**
     * Does blocking network I/O on the caller's thread, so registerToken runs it on a new thread;
     * a new client is built for each call.
     */
    private fun postPayload(context: Context, payload: JSONObject) {
        val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        val body = payload
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(System.getProperty("yga.token_endpoint", ENDPOINT_URL))
            .post(body)
            .build()

        // Every exception is caught and only logged, including a JSONException when a successful
        // response is not JSON. No retry or stored error follows a failed post.
        try {
            client.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()

                if (response.isSuccessful) {
                    Log.d(TAG, "Token register HTTP ${response.code}: $responseText")

                    val json = JSONObject(responseText)
                    // active_count is optional; the default -1 marks it as absent and selects the
                    // shorter log line.
                    val activeCount = json.optInt("active_count", -1)

                    if (activeCount >= 0) {
                        Log.d(TAG, "YGA token registered. Active Android: $activeCount")
                    } else {
                        Log.d(TAG, "YGA token registered")
                    }
                } else {
                    Log.w(TAG, "Token register failed HTTP ${response.code}: $responseText")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Token register request failed", e)
        }
    }

    /**
     * On each failure a stored token, if any, is re-sent, and that ends the retries. Without one,
     * an FIS auth error on the first attempt deletes the Firebase installation before retrying.
     * Other failures retry with a growing delay until the attempt limit, then save the error.
     */
    private fun fetchAndRegisterToken(context: Context, reason: String, attempt: Int) {
        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token ->
                registerToken(context, token, reason)
            }
            .addOnFailureListener { error ->
                val message = rootCauseMessage(error)
                Log.w(TAG, "FCM token fetch failed attempt=${attempt + 1}: $message", error)

                val storedToken = getStoredToken(context)
                if (!storedToken.isNullOrBlank()) {
                    Log.w(TAG, "Using stored FCM token after fetch failure.")
                    // The suffix marks the payload as a re-sent stored token rather than a fresh
                    // fetch.
                    registerToken(context, storedToken, reason + "_stored_token_fallback")
                    return@addOnFailureListener
                }

                // On the first FIS auth failure, reset the Firebase installation before retrying.
                if (isFisAuthError(error) && attempt == 0) {
                    Log.w(TAG, "FIS auth error detected, deleting Firebase installation and retrying.")
                    FirebaseInstallations.getInstance()
                        .delete()
                        .addOnCompleteListener {
                            Handler(Looper.getMainLooper()).postDelayed({
                                fetchAndRegisterToken(context, reason, attempt + 1)
                            }, TOKEN_FETCH_RETRY_DELAY_MS)
                        }
                    return@addOnFailureListener
                }

                val nextAttempt = attempt + 1

                // Example: a failure on attempt 0 waits 2500 ms, a failure on attempt 1 waits 5000
                // ms, and a failure on attempt 2 saves the message.
                if (nextAttempt < MAX_TOKEN_FETCH_ATTEMPTS) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        fetchAndRegisterToken(context, reason, nextAttempt)
                    }, TOKEN_FETCH_RETRY_DELAY_MS * nextAttempt)
                } else {
                    Log.w(TAG, "YGA token fetch failed: $message")
                    storeLastTokenError(context, message)
                }
            }
    }

    /**
     * Walks the whole cause chain and matches the marker case-insensitively in any message; a null
     * message counts as empty.
     */
    private fun isFisAuthError(error: Throwable): Boolean {
        var current: Throwable? = error

        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("FIS_AUTH_ERROR", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }

        return false
    }

    // Message of the deepest cause, or its class name when the message is blank.
    private fun rootCauseMessage(error: Throwable): String {
        var current: Throwable = error
        while (current.cause != null && current.cause != current) {
            current = current.cause!!
        }
        return current.message?.takeIf { it.isNotBlank() } ?: current::class.java.simpleName
    }

    /**
     * Any result other than SUCCESS, including one that needs an update or user action, counts as
     * unavailable.
     */
    private fun hasGooglePlayServices(context: Context): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        return availability.isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    }
    /**
     * Holds the message of the latest failed fetch; storing a token clears it.
     */
    private const val PREF_LAST_TOKEN_ERROR = "last_token_error"
}
