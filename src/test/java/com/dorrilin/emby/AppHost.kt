package com.dorrilin.emby

import android.os.Looper
import com.dorrilin.emby.diag.AppLog
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The host's part of a run, not a test: Robolectric starts the real TvxApp from the manifest, keeps
 * its main looper turning for `-Dhost.seconds` seconds (so its LAN portals can be used from this
 * machine), then prints the app's log files. Started by the README's run command; `mvn test`
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppHost {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication() as TvxApp
        println("AppHost: ${app.javaClass.name} started")
        val endAt = System.currentTimeMillis() + (System.getProperty("host.seconds") ?: "20").toLong() * 1000
        while (System.currentTimeMillis() < endAt) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        AppLog.listFiles().forEach { println("==== ${it.name}\n${it.readText()}") }
    }
}
