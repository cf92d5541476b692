package com.dorrilin.emby.ui

// TEMPORARY build scaffolding, not part of the app: empty route functions with the signatures
// that AppNav calls, so that AppNav and its helpers compile while the screens come in. Each
// screen issue deletes its route(s) here and writes the real one beside the route files; the
// start issue deletes this file.

import android.app.Activity
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.RemoteCommand
import kotlinx.coroutines.CoroutineScope

@Composable internal fun serversRoute(settings: AppSettings, navController: NavHostController, remoteScope: CoroutineScope, container: AppContainer) {}
@Composable internal fun addServerRoute(container: AppContainer, navController: NavHostController) {}
@Composable internal fun editServerRoute(container: AppContainer, navController: NavHostController) {}
@Composable internal fun loginRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {}
@Composable internal fun homeRoute(container: AppContainer, settings: AppSettings, navController: NavHostController, remoteScope: CoroutineScope) {}
@Composable internal fun searchRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {}
@Composable internal fun settingsRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {}
@Composable internal fun viewsRoute(container: AppContainer, settings: AppSettings, navController: NavHostController, remoteScope: CoroutineScope) {}
@Composable internal fun itemsRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {}
@Composable internal fun detailsRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {}
internal suspend fun handleRemoteCommand(
    command: RemoteCommand, settings: AppSettings, activity: Activity?, view: View,
    backDispatcherOwner: OnBackPressedDispatcherOwner?, scope: CoroutineScope,
    navController: NavHostController, container: AppContainer,
    ensureServerSession: suspend (String?) -> Boolean
) {}
