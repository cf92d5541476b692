/*
 * Detects main-thread stalls from a daemon thread: each round posts a counter increment to the
 * main looper, sleeps timeoutMs, and treats an unchanged counter as a block, writing an all-thread
 * dump to a diagnostic file.
 */
package com.dorrilin.emby.diag

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

class AnrWatchdog(
    private val timeoutMs: Long = 6000L
) : Thread("anr-watchdog") {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tick = AtomicLong(0)
    @Volatile private var lastReportedAtMs: Long = 0L

    init {
        isDaemon = true
    }

    override fun run() {
        while (!isInterrupted) {
            val currentTick = tick.get()
            mainHandler.post { tick.incrementAndGet() }
            try {
                sleep(timeoutMs)
            } catch (_: InterruptedException) {
                return
            }

            val nowTick = tick.get()
            if (nowTick == currentTick) {
                val now = System.currentTimeMillis()
                // Limits reports to one per 30 seconds, so a long stall yields one dump rather
                // than one per round.
                if (now - lastReportedAtMs > 30_000L) {
                    lastReportedAtMs = now
                    val dump = AppLog.dumpAllThreads("ANR (main thread blocked > ${timeoutMs}ms)")
                    AppLog.writeDiagnosticFile("anr", dump)
                    AppLog.e("ANR", "检测到 ANR，已写入诊断文件")
                }
            }
        }
    }
}
