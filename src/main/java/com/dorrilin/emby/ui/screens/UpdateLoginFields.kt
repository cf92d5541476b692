/*
 * Saves host, port, username and password to stored settings in one update, leaving other fields
 * unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun updateLoginFields(
    container: AppContainer,
    host: String,
    port: Int,
    username: String,
    password: String
) {
    container.prefs.update {
        it.copy(host = host, port = port, username = username, password = password)
    }
}
