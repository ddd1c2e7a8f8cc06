/*
 * Chooses which launcher alias is enabled from a stored choice in the yga_settings preferences and
 * the current date and hour. The public entry points write that choice (automatic, standard
 * day/night, or a named icon) and then resolve it to an alias. updateForCurrentDate can also be
 * called on its own to re-resolve a stored automatic or day/night choice as time passes.
 * Resolution uses the seasonal date table, then the hour rule, or a name lookup, and applyAlias
 * leaves that one alias enabled.
 */
package com.torsavan.yga

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.util.Calendar

object SeasonalLauncherIconManager {
    private const val preferencesName = "yga_settings"
    private const val selectedIconKey = "selected_launcher_icon"
    private const val automaticIconValue = "automatic"
    private const val standardDayNightIconValue = "standard_day_night"

    /**
     * A missing key reads as automatic. A stored value that is neither mode is treated as an icon
     * name, and an unrecognised name falls back to DEFAULT.
     */
    fun updateForCurrentDate(context: Context, calendar: Calendar = Calendar.getInstance()) {
        val selectedValue = context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString(selectedIconKey, automaticIconValue) ?: automaticIconValue

        val targetAlias = when (selectedValue) {
            // A matching date wins; otherwise the hour decides. For example, 12 March at 23:00
            // gives SPD, while 13 July at 23:00 gives NIGHT.
            automaticIconValue -> seasonalAlias(calendar) ?: standardDayNightAlias(calendar)
            standardDayNightIconValue -> standardDayNightAlias(calendar)
            else -> aliasForIconValue(selectedValue) ?: LauncherAlias.DEFAULT
        }

        applyAlias(context, targetAlias)
    }

    fun useAutomaticIcon(context: Context) {
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(selectedIconKey, automaticIconValue)
            .apply()
        // apply() updates the in-memory preferences at once, so the read inside
        // updateForCurrentDate already sees the new value.
        updateForCurrentDate(context)
    }

    fun useStandardDayNightIcon(context: Context) {
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(selectedIconKey, standardDayNightIconValue)
            .apply()
        updateForCurrentDate(context)
    }

    fun setPreferredIcon(context: Context, iconValue: String?) {
        // A null name is stored as PrimaryIcon. An unknown name is stored as given and resolves to
        // DEFAULT both here and in later updateForCurrentDate calls.
        val targetAlias = aliasForIconValue(iconValue) ?: LauncherAlias.DEFAULT

        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(selectedIconKey, iconValue ?: "PrimaryIcon")
            .apply()

        applyAlias(context, targetAlias)
    }

    // Enables the target launcher alias and disables every other one.
    private fun applyAlias(context: Context, targetAlias: LauncherAlias) {
        val packageManager = context.packageManager

        val targetComponent = ComponentName(context, targetAlias.className)
        val targetState = packageManager.getComponentEnabledSetting(targetComponent)
        // The target is enabled before the others are disabled, so no alias is ever disabled while
        // none is enabled. Writes happen only when the state differs, and DONT_KILL_APP keeps the
        // process running.
        if (targetState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            packageManager.setComponentEnabledSetting(
                targetComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        LauncherAlias.values()
            .filter { it != targetAlias }
            .forEach { alias ->
                val component = ComponentName(context, alias.className)
                val currentState = packageManager.getComponentEnabledSetting(component)
                // The default state also differs from DISABLED, so aliases that were never set are
                // switched off explicitly.
                if (currentState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    packageManager.setComponentEnabledSetting(
                        component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
    }

    private fun aliasForIconValue(iconValue: String?): LauncherAlias? {
        return when (iconValue) {
            "PrimaryIcon" -> LauncherAlias.DEFAULT
            "DayIcon" -> LauncherAlias.DEFAULT
            "NightIcon" -> LauncherAlias.NIGHT
            "SPDIcon" -> LauncherAlias.SPD
            "PrideIcon" -> LauncherAlias.PRIDE
            "ValencianDayIcon" -> LauncherAlias.VALENCIAN_DAY
            "HalloweenIcon" -> LauncherAlias.HALLOWEEN
            "SpainNationalDayIcon" -> LauncherAlias.SPAIN_NATIONAL_DAY
            else -> null
        }
    }

    private fun seasonalAlias(calendar: Calendar): LauncherAlias? {
        // Calendar.MONTH counts from zero, hence the +1. Ranges are inclusive: 11 October gives
        // VALENCIAN_DAY, 12 October gives SPAIN_NATIONAL_DAY, and 16 October through 1 November
        // gives HALLOWEEN.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        return when {
            month == 3 && day in 12..19 -> LauncherAlias.SPD
            month == 6 -> LauncherAlias.PRIDE
            month == 10 && day in 1..11 -> LauncherAlias.VALENCIAN_DAY
            month == 10 && day in 12..15 -> LauncherAlias.SPAIN_NATIONAL_DAY
            month == 10 && day in 16..31 -> LauncherAlias.HALLOWEEN
            month == 11 && day == 1 -> LauncherAlias.HALLOWEEN
            else -> null
        }
    }

    private fun standardDayNightAlias(calendar: Calendar): LauncherAlias {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)

        // HOUR_OF_DAY runs from 0 to 23, so 19:59 still gives DEFAULT, and 20:00 through 06:59
        // gives NIGHT.
        return if (hour in 7..19) {
            LauncherAlias.DEFAULT
        } else {
            LauncherAlias.NIGHT
        }
    }
}
