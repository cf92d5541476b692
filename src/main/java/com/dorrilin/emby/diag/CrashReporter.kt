/*
 * Installs a process-wide uncaught-exception handler that builds a crash report (thread details,
 * redacted stack trace and a dump of all threads), saves it through AppLog as a "crash" diagnostic
 * file, and then passes the exception on.
 */
package com.dorrilin.emby.diag

import android.content.Context

import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

object CrashReporter {

    fun install(appContext: Context) {
        // Captured before replacing it, so the new handler can chain to whatever handler was
        // installed before.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                AppLog.e("Crash", "未捕获异常: thread=${t.name}", e)
                val sw = StringWriter(32 * 1024)
                val pw = PrintWriter(sw)

                pw.println("==== CRASH ====")

                pw.println("thread=${t.name} id=${t.id} state=${t.state}")


                pw.println()
                // The stack trace goes into its own buffer so it can be redacted as a whole before
                // being appended to the report.
                val stackSw = StringWriter(32 * 1024)
                val stackPw = PrintWriter(stackSw)
                e.printStackTrace(stackPw)
                pw.print(AppLog.redactSensitive(stackSw.toString()))
                pw.println()
                pw.println(AppLog.dumpAllThreads("crash-thread-dump"))
                pw.flush()
                // Any failure while building or saving the report is swallowed, so the hand-over
                // below still runs.
                AppLog.writeDiagnosticFile("crash", sw.toString())
            } catch (_: Throwable) {
            }
            // Hand over to the previous handler, or terminate if there was none
            prev?.uncaughtException(t, e) ?: exitProcess(10)
        }
    }


}
