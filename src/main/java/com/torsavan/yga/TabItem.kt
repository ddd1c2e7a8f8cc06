/*
 * Defines the closed set of six tabs, each pairing a route string with title and icon resource
 * ids; because the class is sealed, a when over TabItem can be exhaustive.
 */
package com.torsavan.yga

sealed class TabItem(val route: String, val titleRes: Int, val icon: Int) {
    object Home : TabItem("home", R.string.tab_home, R.drawable.icon_home)
    object Newsfeed : TabItem("newsfeed", R.string.tab_newsfeed, R.drawable.icon_newsfeed)
    object SwapShop : TabItem("swapshop", R.string.tab_swapshop, R.drawable.icon_swapshop)
    object Offers : TabItem("offers", R.string.tab_offers, R.drawable.icon_offers)
    object Alerts : TabItem("alerts", R.string.tab_alerts, R.drawable.icon_notifications)
    object More : TabItem("more", R.string.tab_more, R.drawable.icon_more)
}
