/*
 * Drives MainActivity under Robolectric. The empty compose rule attaches to whichever activity the
 * test launches. The tests cover the notification channel and permission request on start, and the
 * path from the logos to the tabs. They open a home link in the WebView and return from it, and
 * check that a non-web address is rejected. They also route tab requests from launch extras and
 * new intents through AppLaunchTarget. The tests advance compose.mainClock themselves to get past
 * the logo pauses.
 */
package com.torsavan.yga

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each launched controller is kept so the teardown below can end its lifecycle.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    private fun launch(vararg extras: Pair<String, String>): ActivityController<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
    }

    @After
    fun closeActivities() = launched.forEach { it.pause().stop().destroy() }

    /**
     * Requiring isSelectable matches only navigation bar items. This matters because the selected
     * tab's title also appears as body text.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /**
     * Four seconds covers both 1.5 s logo pauses.
     */
    private fun passLogos() = compose.mainClock.advanceTimeBy(4_000)

    @Test
    fun startCreatesTheChannelAndAsksForNotifications() {
        val activity = launch().get()

        // The channel id, name, description, importance and raw-resource sound URI are all checked
        // exactly.
        val channel = activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("yga_alerts")
        assertEquals("YGA Notifications", channel.name)
        assertEquals("General notifications", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertEquals(
            Uri.parse("android.resource://com.torsavan.yga/${R.raw.yga_notification_sound}"),
            channel.sound
        )
        // Without a prior grant, starting the activity requests POST_NOTIFICATIONS. The next test
        // shows that a granted permission is not requested.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun startDoesNotAskAgainOnceGranted() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun splashAndSponsorLeadToTheSixTabs() {
        launch()
        compose.onNodeWithText("Powered by Torsavan").assertExists()
        // Each 1,600 ms step passes one 1.5 s pause, so the screens move forward one at a time.
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithContentDescription("Sponsored by").assertExists()
        compose.mainClock.advanceTimeBy(1_600)

        // Six selectable nodes, one for each tab.
        compose.onAllNodes(isSelectable()).assertCountEquals(6)
        tab("Home").assertIsSelected()
        tab("Offers").performClick()
        tab("Offers").assertIsSelected()
        // The two nodes are the bar label and the body heading of the selected non-Home tab.
        compose.onAllNodesWithText("Offers").assertCountEquals(2)
    }

    @Test
    fun homeButtonOpensItsLinkAndBackReturns() {
        val activity = launch().get()
        passLogos()

        compose.onNodeWithText("Restaurants").performClick()
        compose.onNodeWithText("Back").assertExists()
        // The button's title is now the WebView screen's heading, passed through the route.
        compose.onNodeWithText("Restaurants").assertExists()
        val webView = findWebView(activity.window.decorView)!!
        // The route carried the URL encoded, and the WebView receives it decoded.
        assertEquals("https://yga.example/restaurants", shadowOf(webView).lastLoadedUrl)

        compose.onNodeWithText("Back").performClick()
        tab("Home").assertIsSelected()
        compose.onNodeWithText("Travel").assertExists()
    }

    @Test
    fun webViewScreenRejectsAnAddressThatIsNotOnTheWeb() {
        val activity = launch().get()
        lateinit var navController: NavHostController
        // Replacing the content with a NavHost whose controller the test holds lets it navigate
        // straight to the WebView route.
        activity.setContent {
            navController = rememberNavController()
            YGATheme { AppNavHost(navController) }
        }
        passLogos()

        // A mailto: address is not a network URL, so the screen shows the message and builds no
        // WebView.
        navController.navigate(Screen.WebView.createRoute(Uri.encode("mailto:info"), "Mail"))
        compose.onNodeWithText("This link can't be opened.").assertExists()
        assertNull(findWebView(activity.window.decorView))
    }

    @Test
    fun requestedTabIsShownAtLaunch() {
        launch("tab" to "alerts")
        passLogos()
        tab("Alerts").assertIsSelected()
    }

    @Test
    fun requestedTabIsShownOnEachNewIntent() {
        val controller = launch()
        passLogos()
        tab("Home").assertIsSelected()
        repeat(2) {
            // Delivering the same request twice, with a return to Home between, checks that a
            // cleared request can switch tabs again.
            controller.newIntent(Intent().putExtra("native_target", "notifications"))
            // Compose's own apply-notification loop ran on an earlier test's looper, so send here.
            Snapshot.sendApplyNotifications()
            tab("Alerts").assertIsSelected()
            tab("Home").performClick()
        }
    }

    @Test
    fun launchTargetReadsEachExtraAndClearsOnAnyOther() {
        val target = AppLaunchTarget.requestedTabRoute
        // All four extras map to the alerts tab.
        listOf(
            "native_target" to "notifications",
            "tab" to "alerts",
            "target_path" to "/g/notification_centre.php",
            "deep_link" to "/g/notification_centre.php"
        ).forEach { (key, value) ->
            AppLaunchTarget.updateFromIntent(Intent().putExtra(key, value))
            // The key is the assertion message, naming which extra failed.
            assertEquals(key, "alerts", target.value)
        }
        // A request for the home tab leaves nothing pending.
        AppLaunchTarget.updateFromIntent(Intent().putExtra("tab", "home"))
        assertNull(target.value)
        AppLaunchTarget.updateFromIntent(Intent().putExtra("tab", "alerts"))
        // A null intent clears the earlier alerts request.
        AppLaunchTarget.updateFromIntent(null)
        assertNull(target.value)
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
