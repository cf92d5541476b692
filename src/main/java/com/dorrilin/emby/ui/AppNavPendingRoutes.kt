package com.dorrilin.emby.ui

// TEMPORARY build scaffolding, not part of the app: empty route functions with the signatures
// that AppNav calls, so that AppNav and its helpers compile while the screens come in. Each
// screen issue deletes its route(s) here and writes the real one beside the route files; the
// start issue deletes this file.

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import kotlinx.coroutines.CoroutineScope

