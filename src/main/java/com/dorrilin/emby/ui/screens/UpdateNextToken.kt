/*
 * Stores a next token and sets hasNextToken to true in one update.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun updateNextToken(container: AppContainer, nextToken: String) {
    container.prefs.update { it.copy(hasNextToken = true, nextToken = nextToken) }
}
