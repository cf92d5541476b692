package com.dorrilin.emby.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings

/**
 * The "settings" destination: AppNavSettingsRoute hosts SettingsScreen, and Back pops it
 * (AppNavSettingsBack). Called from the destination's content, whose lifecycle owner is its back
 * stack entry.
 */
@Composable
internal fun AnimatedContentScope.settingsRoute(
    container: AppContainer,
    settings: AppSettings,
    navController: NavHostController,
) {
    val currentSettings = rememberUpdatedState(settings)
    val route = remember(container, navController) { AppNavSettingsRoute(container, currentSettings, navController) }
    route(this, LocalLifecycleOwner.current as NavBackStackEntry)
}
