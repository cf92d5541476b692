/*
 * Logs at info level, under tag Player, the EXO engine's progress restore with its target, verify
 * and origin milliseconds.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog

private object ExoProgressRestoreLog : (Long, Long, Long) -> Unit {
    override fun invoke(targetMs: Long, verifyMs: Long, originMs: Long) {
        AppLog.i("Player", "进度恢复: engine=EXO targetMs=${targetMs} verifyMs=$verifyMs originMs=${originMs}")
    }
}
