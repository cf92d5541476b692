/*
 * Logs a warning under tag Player when an EXO progress restore times out, giving its target and
 * origin milliseconds.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog

private object ExoProgressRestoreTimeoutLog : (Long, Long) -> Unit {
    override fun invoke(targetMs: Long, originMs: Long) {
        AppLog.w("Player", "进度恢复超时: engine=EXO targetMs=${targetMs} originMs=${originMs}")
    }
}
