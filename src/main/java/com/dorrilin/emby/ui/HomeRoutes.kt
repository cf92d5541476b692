package com.dorrilin.emby.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import kotlinx.coroutines.CoroutineScope

/** The "home" destination: NavHost provides the destination's back stack entry as the owner. */
@Composable
internal fun homeRoute(container: AppContainer, settings: AppSettings, navController: NavHostController, remoteScope: CoroutineScope) {
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry ?: return
    val settingsState = rememberUpdatedState(settings)
    val route = remember(container, navController, remoteScope) { AppNavHomeRoute(container, settingsState, navController, remoteScope) }
    route(entry)
}
