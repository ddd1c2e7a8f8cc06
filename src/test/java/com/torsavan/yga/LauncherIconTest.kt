/*
 * Checks which launcher alias SeasonalLauncherIconManager leaves enabled. A date inside a season
 * picks that season's icon; otherwise the hour picks the day or night icon. Standard day/night
 * mode ignores seasons until automatic mode is chosen again. A preferred icon name pins that icon,
 * while a null or unknown name gives the default icon. Each check asserts that the launcher lists
 * exactly one alias, the expected one.
 */
package com.torsavan.yga

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherIconTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The year is fixed at 2026 and the month is taken 1-based. Seconds stay as the real clock had
     * them.
     */
    private fun date(month: Int, day: Int, hour: Int = 12, minute: Int = 0): Calendar =
        Calendar.getInstance().apply { set(2026, month - 1, day, hour, minute) }

    private fun assertShown(alias: LauncherAlias) = assertEquals(listOf(alias.className), launcherEntries(context))

    @Test
    fun appStartShowsTheSeasonsIcon() {
        assertShown(LauncherAlias.DEFAULT)
        // Only onCreate under the faked June 15 date changes the icon here, so starting the
        // activity is what applies the season.
        onPhoneDate(date(6, 15)) { Robolectric.buildActivity(MainActivity::class.java).setup() }
        assertShown(LauncherAlias.PRIDE)
    }

    @Test
    fun automaticModeTakesTheSeasonElseTheHour() {
        // The pairs pin the edges of each range. SPD runs March 12–19. Valencian Day runs October
        // 1–11. Spain's national day runs October 12–15. Halloween runs October 16 to November 1.
        // Outside a season, 07:00–19:59 is the default icon and 20:00–06:59 is night. June 30 at
        // 23:00 giving PRIDE shows that a season beats the night hour.
        listOf(
            date(3, 11) to LauncherAlias.DEFAULT,
            date(3, 12) to LauncherAlias.SPD,
            date(3, 19) to LauncherAlias.SPD,
            date(6, 30, 23) to LauncherAlias.PRIDE,
            date(10, 1) to LauncherAlias.VALENCIAN_DAY,
            date(10, 11) to LauncherAlias.VALENCIAN_DAY,
            date(10, 12) to LauncherAlias.SPAIN_NATIONAL_DAY,
            date(10, 15) to LauncherAlias.SPAIN_NATIONAL_DAY,
            date(10, 16) to LauncherAlias.HALLOWEEN,
            date(11, 1) to LauncherAlias.HALLOWEEN,
            date(11, 2, 6, 59) to LauncherAlias.NIGHT,
            date(11, 2, 7) to LauncherAlias.DEFAULT,
            date(11, 2, 19, 59) to LauncherAlias.DEFAULT,
            date(11, 2, 20) to LauncherAlias.NIGHT
        ).forEach { (now, alias) ->
            SeasonalLauncherIconManager.updateForCurrentDate(context, now)
            assertShown(alias)
        }
    }

    @Test
    fun standardDayNightIgnoresTheSeasonUntilAutomaticIsChosen() {
        // The faked 21:00 clock is what useStandardDayNightIcon and useAutomaticIcon read, which
        // is why the first gives NIGHT.
        onPhoneDate(date(6, 15, 21)) {
            SeasonalLauncherIconManager.useStandardDayNightIcon(context)
            assertShown(LauncherAlias.NIGHT)
            // October 20 is inside Halloween, yet at 09:00 standard mode gives the day icon.
            SeasonalLauncherIconManager.updateForCurrentDate(context, date(10, 20, 9))
            assertShown(LauncherAlias.DEFAULT)
            // Going back to automatic reads the faked June 15 clock, so the season applies again.
            SeasonalLauncherIconManager.useAutomaticIcon(context)
            assertShown(LauncherAlias.PRIDE)
        }
    }

    @Test
    fun chosenIconStaysAndUnknownOnesFallBackToDefault() {
        SeasonalLauncherIconManager.setPreferredIcon(context, "HalloweenIcon")
        assertShown(LauncherAlias.HALLOWEEN)
        // June 15 at 22:00 would otherwise give PRIDE. The pinned Halloween icon is kept instead.
        SeasonalLauncherIconManager.updateForCurrentDate(context, date(6, 15, 22))
        assertShown(LauncherAlias.HALLOWEEN)

        SeasonalLauncherIconManager.setPreferredIcon(context, "NightIcon")
        assertShown(LauncherAlias.NIGHT)
        SeasonalLauncherIconManager.setPreferredIcon(context, null)
        assertShown(LauncherAlias.DEFAULT)
        SeasonalLauncherIconManager.setPreferredIcon(context, "NightIcon")
        // The unknown name replaces the earlier NightIcon choice rather than being ignored.
        SeasonalLauncherIconManager.setPreferredIcon(context, "SnowIcon")
        assertShown(LauncherAlias.DEFAULT)
        // The default icon chosen this way stays pinned, so the June 15 night date still shows
        // DEFAULT.
        SeasonalLauncherIconManager.updateForCurrentDate(context, date(6, 15, 22))
        assertShown(LauncherAlias.DEFAULT)
    }
}
