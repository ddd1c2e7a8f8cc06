/*
 * Navigation routes as strings; createRoute fills WebView's {url} and {title} placeholders in that
 * order.
 */
package com.torsavan.yga

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Main : Screen("main")
    object Sponsor : Screen("sponsor")
    object WebView : Screen("webview/{url}/{title}") {
        fun createRoute(url: String, title: String) = "webview/$url/$title"
    }
}
