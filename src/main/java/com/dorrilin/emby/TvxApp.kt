/*
 * Sets up logging, crash reporting and an ANR watchdog at process start, then builds the shared
 * AppContainer. Under memory pressure it logs heap usage, then drops the image memory cache and
 * idle VLC runtimes.
 */
package com.dorrilin.emby

import android.app.Application
import com.dorrilin.emby.diag.AnrWatchdog
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.diag.CrashReporter
import com.dorrilin.emby.player.trimIdleVlcRuntimes

class TvxApp : Application() {

    /**
     * Assigned only in onCreate; other classes can read it but not replace it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Logging is set up before anything below that may log.
        AppLog.init(this)
        CrashReporter.install(this)
        AnrWatchdog().start()
        container = AppContainer(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // A memory callback can arrive before container is assigned, and reading an uninitialised
        // lateinit would throw.
        if (!::container.isInitialized) return

        // Lower levels are ignored. Only RUNNING_LOW and the levels numerically above it,
        // including the background and complete levels, trigger cleanup.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            val runtime = Runtime.getRuntime()
            val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
            val maxMb = runtime.maxMemory() / (1024 * 1024)
            AppLog.wSync(
                "App",
                "onTrimMemory(level=$level) used=${usedMb}MB max=${maxMb}MB -> clear image memory cache and trim idle VLC runtime"
            )
            container.clearEmbyImageMemoryCache()
            trimIdleVlcRuntimes("onTrimMemory:$level")
        }
    }

    @Suppress("DEPRECATION")
    override fun onLowMemory() {
        super.onLowMemory()
        if (!::container.isInitialized) return
        val runtime = Runtime.getRuntime()
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMb = runtime.maxMemory() / (1024 * 1024)
        AppLog.wSync("App", "onLowMemory used=${usedMb}MB max=${maxMb}MB -> clear image memory cache and trim idle VLC runtime")
        container.clearEmbyImageMemoryCache()
        trimIdleVlcRuntimes("onLowMemory")
    }
}
