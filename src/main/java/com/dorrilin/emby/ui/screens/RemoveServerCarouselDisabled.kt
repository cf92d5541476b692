/*
 * Returns a copy of the settings with this server's entry removed from
 * carouselDisabledViewsByServer; other servers keep theirs, and a missing id changes nothing.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer

internal class RemoveServerCarouselDisabled(
    private val server: StoredServer,
) : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings {
        val m = cur.carouselDisabledViewsByServer.toMutableMap()
        m.remove(server.id)
        return cur.copy(carouselDisabledViewsByServer = m)
    }
}
