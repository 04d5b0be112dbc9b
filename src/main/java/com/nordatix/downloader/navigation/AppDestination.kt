/*
 * Route strings for the app's three navigation destinations.
 */
package com.nordatix.downloader.navigation

enum class AppDestination(val route: String) {
    MAIN("main"),
    SETTINGS("settings"),
    LINKS_SUPPORT("links_support")
}
