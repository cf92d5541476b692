/*
 * Shows the Home screen for a back stack entry and turns its callbacks into navigation. A focus
 * restore target goes through the entry's saved state under "home_restore_focus". Opening details
 * or a browse view stores the target before navigating, Home decodes it when shown again, and
 * clears it once used. Sign out runs in the given scope: it passes clearActiveSession to the prefs
 * update, then resets navigation to servers.
 */
package com.dorrilin.emby.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.HomeScreen
import com.dorrilin.emby.ui.screens.decodeHomeFocusRestoreTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because it implements the composable function type, an instance can be passed wherever that
 * function type is expected.
 */
internal class AppNavHomeRoute(
    private val container: AppContainer,
    private val settings: State<AppSettings>,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(entry: NavBackStackEntry) {
        // Encoded focus target that Home restores when it is shown again.
        val homeRestoreRaw by entry.savedStateHandle.getStateFlow("home_restore_focus", "").collectAsStateWithLifecycle()
        // Reading settings.value during composition makes Home recompose whenever that State
        // changes. onOpenLibrary stores no focus target, unlike the other two open callbacks.
        HomeScreen(
            container = container,
            settings = settings.value,
            restoreFocusTarget = decodeHomeFocusRestoreTarget(homeRestoreRaw),
            onRestoreFocusConsumed = { entry.savedStateHandle["home_restore_focus"] = "" },
            onOpenDetails = { itemId: String, restoreFocus: String ->
                entry.savedStateHandle["home_restore_focus"] = restoreFocus
                navController.navigate("details/$itemId")
            },
            onOpenBrowse = { parentId: String, title: String, restoreFocus: String ->
                entry.savedStateHandle["home_restore_focus"] = restoreFocus
                navController.navigateToItems(parentId, title)
            },
            onOpenLibrary = { parentId: String, title: String ->
                navController.navigateToItems(parentId, title)
            },
            onOpenSearch = { navController.navigate("search") },
            onOpenSettings = { navController.navigate("settings") },
            onSignOut = {
                scope.launch {
                    // Navigation runs only after this update call returns within the same
                    // coroutine.
                    container.prefs.update(::clearActiveSession)
                    // popUpTo(0) clears the back stack, so Back cannot return to signed-in
                    // screens; the servers list is where a login starts.
                    navController.navigate("servers") { popUpTo(0) }
                }
            },
        )
    }
}
