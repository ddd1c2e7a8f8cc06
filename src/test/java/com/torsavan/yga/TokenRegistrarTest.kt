/*
 * Tests TokenRegistrar against a MockWebServer whose URL goes in the yga.token_endpoint system
 * property. Play services availability, FirebaseMessaging and FirebaseInstallations are replaced
 * by static Mockito mocks, but only in tests that call withPlayServices. Without those mocks, Play
 * services count as unavailable. The tests cover direct registration and reply handling, the
 * device snapshot, and the settings-page request. They also cover the app-open flow with its 1.5 s
 * delay, retries, stored-token fallback and installation reset. Looper time moves only through
 * idleFor, while server requests and logs are awaited in real time.
 */
package com.torsavan.yga

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Play services and the FCM server are played by Mockito; the register server is a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class TokenRegistrarTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Each static mock is collected so teardown can close it. A static mock left open stays
     * registered on the thread, and a later mockStatic of the same class would fail.
     */
    private val statics = mutableListOf<MockedStatic<*>>()
    /**
     * These shared mocks are what the static getInstance stubs return. Each test stubs token and
     * delete as it needs.
     */
    private val messaging: FirebaseMessaging = mock(FirebaseMessaging::class.java)
    private val installations: FirebaseInstallations = mock(FirebaseInstallations::class.java)

    @Before
    fun pointAtServer() {
        server.start()
        // The endpoint points at this test's server. The property is cleared after each test.
        System.setProperty("yga.token_endpoint", server.url("/register").toString())
    }

    @After
    fun close() {
        statics.forEach { it.close() }
        server.shutdown()
        System.clearProperty("yga.token_endpoint")
    }

    private fun withPlayServices() {
        val availability = mock(GoogleApiAvailability::class.java)
        // any() accepts whichever context TokenRegistrar passes.
        `when`(availability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS)
        statics += mockStatic(GoogleApiAvailability::class.java).apply {
            `when`<GoogleApiAvailability> { GoogleApiAvailability.getInstance() }.thenReturn(availability)
        }
        statics += mockStatic(FirebaseMessaging::class.java).apply {
            `when`<FirebaseMessaging> { FirebaseMessaging.getInstance() }.thenReturn(messaging)
        }
        statics += mockStatic(FirebaseInstallations::class.java).apply {
            `when`<FirebaseInstallations> { FirebaseInstallations.getInstance() }.thenReturn(installations)
        }
    }

    /**
     * Runs main-looper tasks that fall due within the given time, moving the looper's fake clock
     * forward by that much.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun posted(): JSONObject {
        // Waits up to five seconds. A timeout returns null, and the !! then fails the test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/register", request.path)
        return JSONObject(request.body.readUtf8())
    }

    /**
     * The outcome is only logged, so the test polls every 20 ms for up to five seconds until the
     * exact message appears.
     */
    private fun awaitLog(message: String) {
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowLog.getLogsForTag("TokenRegistrar").none { it.msg == message }) {
            assertTrue("no log: $message", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun registerTokenStoresAndPostsItAndSurvivesBadReplies() {
        server.enqueue(MockResponse().setBody("""{"active_count":3}"""))
        TokenRegistrar.registerToken(context, "tok-1", "unit")

        val payload = posted()
        assertEquals("tok-1", payload.getString("token"))
        assertEquals("android", payload.getString("platform"))
        // "1.0 (1)" is the app version name followed by the version code in brackets.
        assertEquals("1.0 (1)", payload.getString("app_version"))
        assertEquals("unit", payload.getString("reason"))
        assertEquals(TokenRegistrar.getDeviceTokenSnapshot(context).getString("install_id"), payload.getString("install_id"))
        assertEquals("tok-1", TokenRegistrar.getStoredToken(context))
        // The active_count value from the reply appears in the success log.
        awaitLog("YGA token registered. Active Android: 3")

        // A blank token is neither stored nor sent, so tok-1 stays stored.
        TokenRegistrar.registerToken(context, "  ", "unit")
        assertEquals("tok-1", TokenRegistrar.getStoredToken(context))

        // A body that is not JSON is logged as a failed request. The 500 reply is logged with its
        // code and body.
        server.enqueue(MockResponse().setBody("ok"))
        TokenRegistrar.registerToken(context, "tok-2", "unit")
        awaitLog("Token register request failed")
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        TokenRegistrar.registerToken(context, "tok-3", "unit")
        awaitLog("Token register failed HTTP 500: down")
        // Three requests, for tok-1, tok-2 and tok-3, show that the blank token sent none.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun snapshotDescribesTheDevice() {
        val first = TokenRegistrar.getDeviceTokenSnapshot(context)
        // A fresh context has no stored token and no Play services.
        assertNull(TokenRegistrar.getStoredToken(context))
        assertEquals("", first.getString("token"))
        assertFalse(first.getBoolean("token_present"))
        assertFalse(first.getBoolean("google_play_services"))
        assertEquals("", first.getString("last_error"))
        // The install id stays the same between snapshots.
        assertEquals(first.getString("install_id"), TokenRegistrar.getDeviceTokenSnapshot(context).getString("install_id"))
        listOf("device_model", "os_version", "app_version", "locale", "timezone").forEach {
            assertTrue(it, first.getString(it).isNotBlank())
        }
    }

    @Test
    fun settingsPageGetsTheTokenOrTheReason() {
        val answers = mutableListOf<JSONObject>()
        // Without Play services the callback runs before this call returns, so the answer is read
        // without idling.
        TokenRegistrar.requestTokenForSettings(context) { answers += it }
        assertFalse(answers.last().getBoolean("success"))
        assertEquals("Google Play services are not available.", answers.last().getString("message"))

        withPlayServices()
        // The message comes from the cause, SERVICE_NOT_AVAILABLE, not the wrapper's "wrapped".
        // The same text is stored as last_error.
        `when`(messaging.token).thenReturn(Tasks.forException(RuntimeException("wrapped", IOException("SERVICE_NOT_AVAILABLE"))))
        TokenRegistrar.requestTokenForSettings(context) { answers += it }
        // Idling for zero time runs the completion work already posted to the main looper.
        idleFor(0)
        assertEquals("Token fetch failed: SERVICE_NOT_AVAILABLE", answers.last().getString("message"))
        assertFalse(answers.last().getBoolean("success"))
        assertEquals("SERVICE_NOT_AVAILABLE", answers.last().getString("last_error"))

        server.enqueue(MockResponse().setBody("{}"))
        `when`(messaging.token).thenReturn(Tasks.forResult("tok-settings"))
        TokenRegistrar.requestTokenForSettings(context) { answers += it }
        idleFor(0)
        assertTrue(answers.last().getBoolean("success"))
        assertEquals("Token loaded from Firebase.", answers.last().getString("message"))
        assertEquals("tok-settings", answers.last().getString("token"))
        assertEquals("", answers.last().getString("last_error"))
        // A successful settings fetch also posts the token, with reason settings_page.
        assertEquals("settings_page", posted().getString("reason"))
        // Each request answered exactly once, three in all.
        assertEquals(3, answers.size)
    }

    @Test
    fun appOpenWithoutPlayServicesOnlyLogs() {
        TokenRegistrar.registerOnAppOpen(context)
        // Ten seconds is far past the 1.5 s start delay, yet the flow only logs and sends nothing.
        idleFor(10_000)
        assertTrue(ShadowLog.getLogsForTag("TokenRegistrar").any { it.msg == "YGA token needs Google Play services" })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun appOpenFetchesAfterTheDelayAndPostsTheToken() {
        withPlayServices()
        server.enqueue(MockResponse().setBody("{}"))
        `when`(messaging.token).thenReturn(Tasks.forResult("tok-open"))

        TokenRegistrar.registerOnAppOpen(context)
        // Nothing is fetched at 1,499 ms; the first fetch happens at 1,500.
        idleFor(1_499)
        verify(messaging, never()).token
        idleFor(1)
        val payload = posted()
        assertEquals("tok-open", payload.getString("token"))
        assertEquals("app_open", payload.getString("reason"))
    }

    @Test
    fun appOpenRetriesTwiceThenStoresTheError() {
        withPlayServices()
        `when`(messaging.token).thenReturn(Tasks.forException(RuntimeException("no network")))

        TokenRegistrar.registerOnAppOpen(context)
        // Attempts fall at 1.5 s, then 2.5 s later (4 s), then 5 s after that (9 s), with none
        // after. After the third failure its message is stored as last_error and nothing is
        // posted.
        idleFor(1_500)
        verify(messaging, times(1)).token
        idleFor(2_500)
        verify(messaging, times(2)).token
        idleFor(4_999)
        verify(messaging, times(2)).token
        idleFor(1)
        verify(messaging, times(3)).token
        idleFor(60_000)
        verify(messaging, times(3)).token
        assertEquals("no network", TokenRegistrar.getDeviceTokenSnapshot(context).getString("last_error"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun appOpenFallsBackToTheStoredToken() {
        server.enqueue(MockResponse().setBody("{}"))
        // This stores tok-old, and posted() consumes its request so the next posted() sees the
        // fallback.
        TokenRegistrar.registerToken(context, "tok-old", "earlier")
        posted()
        withPlayServices()
        server.enqueue(MockResponse().setBody("{}"))
        `when`(messaging.token).thenReturn(Tasks.forException(RuntimeException("no network")))

        TokenRegistrar.registerOnAppOpen(context)
        // After the first failed fetch the stored token is posted, and the 60 s wait shows that no
        // retries follow.
        idleFor(1_500)
        val payload = posted()
        assertEquals("tok-old", payload.getString("token"))
        assertEquals("app_open_stored_token_fallback", payload.getString("reason"))
        idleFor(60_000)
        verify(messaging, times(1)).token
    }

    @Test
    fun appOpenResetsTheInstallationOnAnFisAuthError() {
        withPlayServices()
        server.enqueue(MockResponse().setBody("{}"))
        `when`(installations.delete()).thenReturn(Tasks.forResult(null))
        // Consecutive stubbing: the first fetch fails with FIS_AUTH_ERROR, and the next one
        // succeeds.
        `when`(messaging.token).thenReturn(
            Tasks.forException(RuntimeException("FIS_AUTH_ERROR")),
            Tasks.forResult("tok-after-reset")
        )

        TokenRegistrar.registerOnAppOpen(context)
        idleFor(1_500)
        // The auth error deletes the installation. The next fetch, 2.5 s later, returns the new
        // token, which is then posted.
        verify(installations).delete()
        verify(messaging, times(1)).token
        idleFor(2_500)
        verify(messaging, times(2)).token
        assertEquals("tok-after-reset", posted().getString("token"))
    }
}
