/*
 * Returns the given settings with the cached session activated, using activateSession on each
 * call.
 */
package com.dorrilin.emby.ui

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredSession

/** 現在の設定にキャッシュ済みセッションを有効化した設定を返す。 */
internal class ActivateSessionAction(
    private val cached: StoredSession,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings) = activateSession(current, cached)
}
