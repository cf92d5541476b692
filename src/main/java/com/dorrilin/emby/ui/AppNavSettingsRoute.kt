/*
 * Shows the Settings screen for a back stack entry, passing it the shared container and the
 * current settings. Its only navigation is back, a callback class that pops the back stack.
 */
package com.dorrilin.emby.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.SettingsScreen

internal class AppNavSettingsRoute(
    private val container: AppContainer,
    private val settings: State<AppSettings>,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading settings.value during composition makes Settings recompose whenever the settings
        // State changes.
        SettingsScreen(
            container = container,
            settings = settings.value,
            onBack = AppNavSettingsBack(navController),
        )
    }
}
