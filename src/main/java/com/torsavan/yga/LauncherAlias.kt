/*
 * Lists seven launcher icon variants, DEFAULT first, each holding the fully qualified class name
 * of an activity alias, the form PackageManager component names use.
 */
package com.torsavan.yga

enum class LauncherAlias(val className: String) {
    DEFAULT("com.torsavan.yga.DefaultLauncherAlias"),
    NIGHT("com.torsavan.yga.NightLauncherAlias"),
    PRIDE("com.torsavan.yga.PrideLauncherAlias"),
    HALLOWEEN("com.torsavan.yga.HalloweenLauncherAlias"),
    SPAIN_NATIONAL_DAY("com.torsavan.yga.SpainNationalDayLauncherAlias"),
    VALENCIAN_DAY("com.torsavan.yga.ValencianDayLauncherAlias"),
    SPD("com.torsavan.yga.SPDLauncherAlias")
}
