/*
 * Covers the diagnostics code: AppLog's file log (redaction, length capping, level gating and
 * rotation), CrashReporter's crash dump and handler chaining, AnrWatchdog's dump when the main
 * looper stalls, and LogExporter's zip and share intent. All the tests share one AppLog and its
 * folder, so each finds its files by name prefix.
 */
package com.dorrilin.emby.diag

import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// AppLog is one object per process: init takes effect once, so every test finds its files through
// AppLog.listFiles().
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosticsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppLog.init(context)

    /**
     * Relies on listFiles giving the most recent file of a prefix first. first throws if no file
     * has the prefix.
     */
    private fun newest(prefix: String): File = AppLog.listFiles().first { it.name.startsWith(prefix) }

    @Test
    fun logWritesRedactsAndGatesByLevel() {
        // The api_key value, the X-Emby-Token value and the Bearer token must each become
        // <redacted>, while x=1 is kept.
        AppLog.wSync("Net", "GET /Items?api_key=SECRET1&x=1 X-Emby-Token: SECRET2 Authorization: Bearer SECRET3")
        // The throwable's message is redacted as well, so a token query value inside exception
        // text is covered.
        AppLog.e("Net", "failed", RuntimeException("http://127.0.0.1/a?token=SECRET4"))
        // Info lines are dropped while diagnostic logging is off, so hidden-info must not reach
        // the file.
        AppLog.iSync("Gate", "hidden-info")
        // 5000 characters: the expected line keeps 3200 of them and notes the 1800 that were cut
        // (5000 − 3200).
        AppLog.eSync("Long", "y".repeat(5000))
        AppLog.setDiagnosticLoggingEnabled(true)
        AppLog.iSync("Gate", "shown-info")
        // Switched back off so that later tests in the same process see the gate closed again.
        AppLog.setDiagnosticLoggingEnabled(false)

        val text = newest("tvxemby-").readText()
        assertTrue(text.contains("W/Net: GET /Items?api_key=<redacted>&x=1 X-Emby-Token: <redacted> Authorization: Bearer <redacted>"))
        assertTrue(text.contains("java.lang.RuntimeException: http://127.0.0.1/a?token=<redacted>"))
        assertFalse(text.contains("SECRET"))
        assertTrue(text.contains("y".repeat(3200) + " …(truncated 1800 chars)"))
        assertFalse(text.contains("hidden-info"))
        assertTrue(text.contains("I/Gate: shown-info"))
    }

    @Test
    fun logRotatesPastTwoMegabytes() {
        // 700 lines of 3200 characters make about 2,240,000 characters, past the 2 MiB (2,097,152
        // bytes) size that the assertions below look for.
        repeat(700) { AppLog.eSync("Bulk", "x".repeat(3200)) }
        // File names have one-second resolution, so the next file needs the clock to move on.
        Thread.sleep(1100)
        AppLog.eSync("Bulk", "tick")
        // after-rotation must land in the newest .log file, while an older .log must have reached
        // 2 MiB. The folder as a whole, crash and export files included, stays at ten files or
        // fewer.
        AppLog.eSync("Rotate", "after-rotation")
        val logs = AppLog.listFiles().filter { it.name.endsWith(".log") }
        assertTrue(logs.first().readText().contains("after-rotation"))
        assertTrue(logs.drop(1).any { it.length() >= 2L * 1024 * 1024 })
        assertTrue(AppLog.listFiles().size <= 10)
    }

    @Test
    fun crashDumpIsWrittenAndPreviousHandlerStillRuns() {
        // The default handler is saved and restored in finally, so a failed assertion cannot leave
        // the test's handler installed for other tests.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOver: Throwable? = null
        // Installed before CrashReporter.install so that it becomes the previous handler, and
        // handedOver records whether the crash is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOver = e }
        try {
            CrashReporter.install(context)
            val error = IllegalStateException("boom api_key=SECRET5")
            // Calls the installed handler directly, as the runtime would for an uncaught
            // exception, without ending the test thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            assertSame(error, handedOver)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        val dump = newest("crash-").readText()
        // The dump starts with a header naming the crashing thread, redacts the message, and
        // contains a crash-thread-dump section.
        assertTrue(dump.startsWith("==== CRASH ====\nthread=${Thread.currentThread().name}"))
        assertTrue(dump.contains("java.lang.IllegalStateException: boom api_key=<redacted>"))
        assertTrue(dump.contains("==== crash-thread-dump"))
    }

    /**
     * True once an anr- file exists whose header names the same 100 ms timeout the watchdog below
     * is built with.
     */
    private fun anrDumped() = AppLog.listFiles().firstOrNull { it.name.startsWith("anr-") }
        ?.readText()?.startsWith("==== ANR (main thread blocked > 100ms)") == true

    @Test
    fun anrDumpIsWrittenWhileTheMainLooperIsBlocked() {
        // The test thread is the main thread: while it sleeps, the watchdog's tick never runs.
        val watchdog = AnrWatchdog(timeoutMs = 100L).apply { start() }
        try {
            // Polls every 50 ms for at most five seconds, so the test ends even if no dump is ever
            // written.
            val deadline = System.currentTimeMillis() + 5_000
            while (!anrDumped() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            // Stops the watchdog thread whether or not a dump appeared.
            watchdog.interrupt()
        }
        assertTrue(anrDumped())
    }

    @Test
    fun exportZipsCrashAnrAndLogsAndOpensTheShareSheet() {
        // One crash file and one anr file are written first, so the zip has an entry of each kind
        // besides the logs.
        AppLog.writeDiagnosticFile("crash", "crash-body")
        AppLog.writeDiagnosticFile("anr", "anr-body")
        AppLog.eSync("Export", "export-line")

        // AppLog keeps the folder of its first init in this process; the exporter shares from there.
        val filesDir = AppLog.listFiles().first().parentFile!!.parentFile!!
        // The wrapper only replaces getFilesDir, so the exporter reads AppLog's folder while
        // startActivity still reaches the Robolectric application.
        LogExporter.exportLatest(object : ContextWrapper(context) {
            override fun getFilesDir() = filesDir
        })

        // Robolectric records the started activity: a chooser wrapping an ACTION_SEND_MULTIPLE
        // intent whose stream list holds only the zip.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uri = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        val zip = newest("export-")
        // The URI uses the app's FileProvider authority with a logs path segment and the zip's
        // file name.
        assertEquals("content://com.dorrilin.emby.fileprovider/logs/${zip.name}", uri.toString())
        ZipFile(zip).use { file ->
            val names = file.entries().toList().map { it.name }
            // Entries run as a crash file first, then an anr file, then only .log files. The first
            // entry holds the crash-body text written above.
            assertTrue(names.take(2).let { it[0].startsWith("crash-") && it[1].startsWith("anr-") })
            assertTrue(names.drop(2).all { it.endsWith(".log") })
            assertEquals("crash-body", file.getInputStream(file.getEntry(names[0])).reader().readText())
        }
    }
}
