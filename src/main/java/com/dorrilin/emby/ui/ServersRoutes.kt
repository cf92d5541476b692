package com.dorrilin.emby.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.AddServerScreen
import com.dorrilin.emby.ui.screens.LoginScreen
import com.dorrilin.emby.ui.screens.ServersScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Routes of the servers list, the add/edit form and the login. Navigation Compose provides each
// destination's back-stack entry as its ViewModelStoreOwner; its arguments hold the serverId.
@Composable
private fun routeServerId(): String? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString("serverId")

@Composable
internal fun serversRoute(settings: AppSettings, navController: NavHostController, remoteScope: CoroutineScope, container: AppContainer) {
    ServersScreen(
        settings = settings,
        onAddServer = AddServerAction(navController),
        onEditServer = EditServerAction(navController),
        onSelectServer = { serverId ->
            // A server with a stored session is made active and opens home; one without goes to
            // the login first.
            val cached = settings.sessionsByServer[serverId]
            if (cached == null) {
                navController.navigate("login/$serverId", SingleTopNavOptions)
            } else {
                remoteScope.launch {
                    container.prefs.update(ActivateSessionAction(cached))
                    navController.navigate("home", SingleTopNavOptions)
                }
            }
        },
        onDeleteServer = { serverId ->
            remoteScope.launch { container.prefs.update { removeServerFromSettings(it, serverId) } }
        },
    )
}

@Composable
internal fun addServerRoute(container: AppContainer, navController: NavHostController) {
    AddServerScreen(container = container, serverId = null, onDone = { navController.popBackStack() })
}

@Composable
internal fun editServerRoute(container: AppContainer, navController: NavHostController) {
    AddServerScreen(container = container, serverId = routeServerId(), onDone = { navController.popBackStack() })
}

@Composable
internal fun loginRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {
    LoginScreen(
        container = container,
        settings = settings,
        serverId = routeServerId().orEmpty(),
        // Home replaces the login on the stack, so back from home returns to the servers list.
        onLoginSuccess = { navController.navigate("home", AppNavPopUpSingleTop("servers")) },
        onBack = { navController.popBackStack() },
    )
}
