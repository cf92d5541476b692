/*
 * Logs a warning under tag Player while a VLC progress restore waits, giving its target and origin
 * milliseconds.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog

private object VlcProgressRestoreWaitLog : (Long, Long) -> Unit {
    override fun invoke(targetMs: Long, originMs: Long) {
        AppLog.w("Player", "进度恢复等待: engine=VLC targetMs=${targetMs} originMs=${originMs}")
    }
}
