/*
 * Shows the Search screen for a back stack entry, passing it the shared container and the current
 * settings. Opening an item and going back are handed over as small callback classes that each
 * wrap the same navigation controller.
 */
package com.dorrilin.emby.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.SearchScreen

internal class AppNavSearchRoute(
    private val container: AppContainer,
    private val settings: State<AppSettings>,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each composition builds new callback instances around the same controller, and
        // settings.value is read here so Search recomposes when settings change.
        SearchScreen(
            container = container,
            settings = settings.value,
            onOpenDetails = AppNavSearchOpenDetails(navController),
            onBack = AppNavSearchBack(navController),
        )
    }
}
