/*
 * Builds the app's Compose navigation graph. One nav controller and eight view models are created
 * at this level, and the host starts at the main route, with settings and links-support routes
 * beside it. The main screen gets every view model plus two callbacks that push the other routes,
 * and both secondary screens go back by popping the back stack.
 */
package com.nordatix.downloader.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.nordatix.downloader.fragments.SettingsFragment
import com.nordatix.downloader.ui.screens.LinksSupportScreen
import com.nordatix.downloader.ui.screens.MainScreen
import com.nordatix.downloader.viewmodel.FacebookViewModel
import com.nordatix.downloader.viewmodel.InstagramViewModel
import com.nordatix.downloader.viewmodel.MainViewModel
import com.nordatix.downloader.viewmodel.PinterestViewModel
import com.nordatix.downloader.viewmodel.SettingsViewModel
import com.nordatix.downloader.viewmodel.ThreadsViewModel
import com.nordatix.downloader.viewmodel.TikTokViewModel
import com.nordatix.downloader.viewmodel.XViewModel

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // These are obtained here, outside any destination block, so they come from the enclosing
    // store owner rather than a back stack entry and persist while routes change.
    val mainViewModel: MainViewModel = viewModel()
    val settingsViewModel: SettingsViewModel = viewModel()
    val instagramViewModel: InstagramViewModel = viewModel()
    val tiktokViewModel: TikTokViewModel = viewModel()
    val facebookViewModel: FacebookViewModel = viewModel()
    val xViewModel: XViewModel = viewModel()
    val pinterestViewModel: PinterestViewModel = viewModel()
    val threadsViewModel: ThreadsViewModel = viewModel()

    NavHost(
        navController = navController,
        startDestination = AppDestination.MAIN.route
    ) {
        composable(AppDestination.MAIN.route) {
            MainScreen(
                viewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                instagramViewModel = instagramViewModel,
                tiktokViewModel = tiktokViewModel,
                facebookViewModel = facebookViewModel,
                xViewModel = xViewModel,
                pinterestViewModel = pinterestViewModel,
                threadsViewModel = threadsViewModel,
                onNavigateToSettings = { navController.navigate(AppDestination.SETTINGS.route) },
                onNavigateToLinksSupport = { navController.navigate(AppDestination.LINKS_SUPPORT.route) }
            )
        }

        // Receives the same settingsViewModel instance that MainScreen holds, so both screens read
        // and write one shared state.
        composable(AppDestination.SETTINGS.route) {
            SettingsFragment(
                onClose = { navController.popBackStack() },
                viewModel = settingsViewModel
            )
        }

        composable(AppDestination.LINKS_SUPPORT.route) {
            LinksSupportScreen(onBackClick = { navController.popBackStack() })
        }
    }
}
