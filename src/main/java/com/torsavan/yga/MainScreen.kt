/*
 * Shows the six-tab main screen with a bottom navigation bar. Only the Home tab has content: a
 * two-column grid of coloured link buttons. Every other tab shows just its title. The selected tab
 * is held as a route string in saveable state. It can be set from outside through
 * AppLaunchTarget.requestedTabRoute, which this screen reads, applies and then clears. Tapping a
 * link button passes its URL and resolved title up through onOpenLink.
 */
package com.torsavan.yga

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This list sets the order of the navigation bar. Selection compares route strings against these
 * entries, and a route matching none of them shows Home in the body.
 */
private val tabs = listOf(
    TabItem.Home,
    TabItem.Newsfeed,
    TabItem.SwapShop,
    TabItem.Offers,
    TabItem.Alerts,
    TabItem.More
)

// The Home tab's links; every address lives here.
private val homeLinks = listOf(
    LinkButtonInfo(R.string.button_whats_on_guide, "https://yga.example/whats-on", R.drawable.home_whatson, Color(0xFFFFF3C4)),
    LinkButtonInfo(R.string.button_things_to_do, "https://yga.example/things-to-do", R.drawable.home_things, Color(0xFFD2F1F3)),
    LinkButtonInfo(R.string.button_restaurants, "https://yga.example/restaurants", R.drawable.home_resturant, Color(0xFFFFE0C2)),
    LinkButtonInfo(R.string.button_bars_cafes, "https://yga.example/bars-cafes", R.drawable.home_bar, Color(0xFFEADBD5)),
    LinkButtonInfo(R.string.button_shopping, "https://yga.example/shopping", R.drawable.home_shopping, Color(0xFFEBD5F2)),
    LinkButtonInfo(R.string.button_health_beauty, "https://yga.example/health-beauty", R.drawable.home_health, Color(0xFFFAD3E1)),
    LinkButtonInfo(R.string.button_travel, "https://yga.example/travel", R.drawable.home_travel, Color(0xFFD3E9F7)),
    LinkButtonInfo(R.string.button_interactive_map, "https://yga.example/map", R.drawable.home_map, Color(0xFFD8EDD9)),
    LinkButtonInfo(R.string.button_business_search, "https://yga.example/business-search", R.drawable.home_search, Color(0xFFD9DDF3)),
    LinkButtonInfo(R.string.button_other_business, "https://yga.example/other-businesses", R.drawable.home_other, Color(0xFFE6E6E6))
)

@Composable
fun MainScreen(onOpenLink: (url: String, title: String) -> Unit) {
    // The pending tab request is read during composition, so a new value changes the key of the
    // effect below.
    val requestedTab = AppLaunchTarget.requestedTabRoute.value
    // Starting from the request means the very first frame already shows the requested tab.
    // rememberSaveable keeps the user's choice across configuration changes.
    var selectedRoute by rememberSaveable { mutableStateOf(requestedTab ?: TabItem.Home.route) }
    // A request is taken once, so the same request arriving again switches tabs again.
    LaunchedEffect(requestedTab) {
        // Clearing the request changes the key to null, which reruns this effect once more. The
        // null check makes that run do nothing.
        if (requestedTab != null) {
            selectedRoute = requestedTab
            AppLaunchTarget.requestedTabRoute.value = null
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tint is left unspecified so each icon keeps its own colours. Labels are small
                // and kept on one line so six fit across a 400dp-wide screen.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = tab.route == selectedRoute,
                        onClick = { selectedRoute = tab.route },
                        icon = { Icon(painterResource(tab.icon), null, tint = Color.Unspecified) },
                        label = { Text(stringResource(tab.titleRes), fontSize = 10.sp, letterSpacing = 0.sp, softWrap = false) }
                    )
                }
            }
        }
    ) { padding ->
        val selectedTab = tabs.firstOrNull { it.route == selectedRoute } ?: TabItem.Home
        // The Scaffold's padding keeps the tab content clear of the navigation bar.
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Comparing against the resolved tab means an unknown route still lands on the Home
            // content.
            if (selectedTab == TabItem.Home) {
                HomeTab(onOpenLink)
            } else {
                Text(
                    stringResource(selectedTab.titleRes),
                    Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
    }
}

/**
 * chunked(2) pairs the links in list order. The ten links give five rows, and any odd count would
 * leave one tile in the last row.
 */
@Composable
private fun HomeTab(onOpenLink: (url: String, title: String) -> Unit) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        homeLinks.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Equal weights give the two tiles of a row the same width.
                row.forEach { link -> LinkButton(link, onOpenLink, Modifier.weight(1f)) }
                // The spacer takes the second half of a lone last row, so that tile stays half
                // width instead of stretching.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun LinkButton(link: LinkButtonInfo, onOpenLink: (url: String, title: String) -> Unit, modifier: Modifier) {
    // The title is resolved once so the tile shows the same text it passes to onOpenLink, which
    // becomes the WebView screen's heading.
    val title = stringResource(link.titleRes)
    // Clipping comes before the background so the colour follows the rounded corners. clickable
    // comes before padding so the whole tile, padding included, takes taps.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(link.bgColor)
            .clickable { onOpenLink(link.url, title) }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(link.imageRes), null, Modifier.size(56.dp))
        // The text is black because the tile colours are fixed light shades, whatever the theme.
        Text(title, color = Color.Black, maxLines = 1)
    }
}
