/*
 * Runs the app through a fixed sequence of screens: a splash logo, a sponsor logo, then the tabbed
 * main screen, from which a home link opens a page in an embedded WebView. Each logo screen waits
 * a short pause, then navigates forward and pops itself off the back stack. A link's URL and title
 * are URI-encoded into the WebView route and read back from the entry's arguments. If an argument
 * is missing, an empty string is used in its place.
 */
package com.torsavan.yga

import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay

/**
 * Each logo stays this long. The tests advance the clock 1,600 ms per logo, or 4,000 ms to pass
 * both.
 */
private const val LOGO_PAUSE_MS = 1500L

/**
 * The controller defaults to a remembered one. A caller can pass its own to navigate directly, as
 * a test does to reach the WebView route.
 */
@Composable
fun AppNavHost(navController: NavHostController = rememberNavController()) {
    NavHost(navController = navController, startDestination = Screen.Splash.route) {
        composable(Screen.Splash.route) {
            LogoScreen(R.drawable.ygamain, R.string.cd_yga_logo, R.string.powered_by_torsavan) {
                navController.navigate(Screen.Sponsor.route) {
                    // Removing the splash inclusively leaves only Sponsor on the stack, so back
                    // never returns to the splash.
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            }
        }
        composable(Screen.Sponsor.route) {
            LogoScreen(R.drawable.sponsored, R.string.cd_sponsored_by, null) {
                navController.navigate(Screen.Main.route) {
                    // After this, Main is the only entry, so back from the tabs leaves the NavHost
                    // instead of replaying the logos.
                    popUpTo(Screen.Sponsor.route) { inclusive = true }
                }
            }
        }
        composable(Screen.Main.route) {
            // Encoding keeps characters such as '/', '?' and '&' in the URL or title from being
            // read as route structure. The test still sees the plain URL loaded, so the arguments
            // arrive decoded.
            MainScreen(onOpenLink = { url, title ->
                navController.navigate(Screen.WebView.createRoute(Uri.encode(url), Uri.encode(title)))
            })
        }
        // The keys "url" and "title" must match the placeholders in Screen.WebView.route, or both
        // values come back empty.
        composable(Screen.WebView.route) { entry ->
            WebViewScreen(
                url = entry.arguments?.getString("url").orEmpty(),
                title = entry.arguments?.getString("title").orEmpty(),
                onBack = { navController.popBackStack() }
            )
        }
    }
}

// Shows a logo for a short pause, then hands over to the next screen.
@Composable
private fun LogoScreen(imageRes: Int, descriptionRes: Int, captionRes: Int?, onFinished: () -> Unit) {
    // Keying the effect on Unit starts the timer once for each time the screen enters composition,
    // so recompositions never restart it or call onFinished twice.
    LaunchedEffect(Unit) {
        delay(LOGO_PAUSE_MS)
        onFinished()
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(imageRes), stringResource(descriptionRes), Modifier.size(160.dp))
            // The Sponsor screen passes null and so shows only its image.
            if (captionRes != null) {
                Text(stringResource(captionRes), Modifier.padding(top = 24.dp))
            }
        }
    }
}

@Composable
private fun WebViewScreen(url: String, title: String, onBack: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
                Text(title, style = MaterialTheme.typography.titleLarge)
            }
            // Only http and https addresses get a WebView. Anything else, such as a mailto:
            // address, shows the invalid-link text and creates no WebView.
            if (URLUtil.isNetworkUrl(url)) {
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Setting a plain WebViewClient keeps followed links inside this view
                            // rather than handing them to another app.
                            webViewClient = WebViewClient()
                            // The factory runs once, when the view is created, so the URL is
                            // loaded only then. A later change to url would not reload the page.
                            loadUrl(url)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text(stringResource(R.string.invalid_url), Modifier.padding(16.dp))
            }
        }
    }
}
