/*
 * Launches MainActivity under Robolectric and replays launch extras and taps read from system
 * properties. After each step it records what is on screen. onPhoneDate fakes Calendar.getInstance
 * for the length of a block. launcherEntries lists the launcher activities the package manager
 * reports for the app. LauncherIconTest reuses both. show gathers texts and content descriptions
 * from the semantics tree and renders the window into a PNG file.
 */
package com.torsavan.yga

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDateTime
import java.util.Calendar
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Plays the phone's clock, as Calendar.getInstance() reads it.
fun <T> onPhoneDate(now: Calendar, block: () -> T): T =
    mockStatic(Calendar::class.java, CALLS_REAL_METHODS).use { calendar ->
        calendar.`when`<Calendar> { Calendar.getInstance() }.thenAnswer { now.clone() }
        // Each getInstance call gets a clone, so a caller that changes its Calendar cannot shift
        // later readings. Other Calendar statics keep their real behaviour. The static mock is
        // closed when the block returns or throws, and Mockito applies it only on the calling
        // thread.
        block()
    }

// The launcher lists only enabled aliases, so one entry means exactly one alias is enabled.
fun launcherEntries(context: Context): List<String> {
    // Restricting the query to this package keeps other apps' launcher entries out of the list.
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    // The names are activity class names, so for an alias this is the alias name that
    // LauncherIconTest compares with LauncherAlias.className.
    return context.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
}

/**
 * The app's start on its host here, Robolectric (left out of the test run; see README).
 * -Dyga.extras=key=value,... go on the launch intent; -Dyga.taps=text,... are tapped in turn;
 * -Dyga.date=2026-06-15T12:00 sets the phone's date.
 * After each step it prints the texts on screen and writes target/start/<step>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The value is parsed as an ISO local date-time, such as 2026-06-15T12:00.
        val date = System.getProperty("yga.date")?.let(LocalDateTime::parse)
        if (date == null) {
            run()
        } else {
            // Calendar months are zero-based, so 2026-06-15T12:00 becomes set(2026, 5, 15, 12, 0).
            // Seconds and milliseconds keep whatever getInstance had.
            onPhoneDate(Calendar.getInstance().apply {
                set(date.year, date.monthValue - 1, date.dayOfMonth, date.hour, date.minute)
            }, ::run)
        }
    }

    private fun run() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        list("yga.extras").forEach { extra ->
            val (key, value) = extra.split('=', limit = 2)
            intent.putExtra(key, value)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Five seconds is enough to pass both 1.5 s logo pauses and reach the tabs.
        compose.mainClock.advanceTimeBy(5_000)
        show(activity, "0-main")
        list("yga.taps").forEachIndexed { index, text ->
            compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
            compose.mainClock.advanceTimeBy(1_000)
            show(activity, "${index + 1}-$text")
        }
        launcherEntries(activity).forEach { println("launcher entry: $it") }
    }

    /**
     * An unset or empty property gives an empty list. Blank pieces are dropped, so "Home,,Offers"
     * gives [Home, Offers].
     */
    private fun list(property: String) =
        System.getProperty(property).orEmpty().split(',').filter { it.isNotBlank() }

    private fun show(activity: MainActivity, step: String) {
        // Idling the main looper lets pending work settle before the screen is read and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::collect)
        }
        // The unmerged tree lists texts inside merged clickable nodes separately, so each label
        // appears on its own.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/$step.png")
        // The path is relative to the working directory, so target/start is created there.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$step] ${texts.joinToString(" | ")}  -> ${file.path}")
    }
}
