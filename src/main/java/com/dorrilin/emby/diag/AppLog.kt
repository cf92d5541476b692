/*
 * Writes app log entries to rotating files in the app's internal "logs" directory and mirrors each
 * accepted entry to Logcat. A message passes a level filter, is redacted and capped, and is
 * stamped with a timestamp. It then either goes through the single "app-log" thread with batched
 * flushing, or is written and flushed on the caller's thread. All file state (writer, size
 * estimate, pending count) is guarded by the AppLog object's monitor, so whole entries never
 * interleave. init must run first; until it sets the directory, file output is discarded.
 */
package com.dorrilin.emby.diag

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lightweight file logger (no third-party deps).
 *
 * - Writes to app-internal log directory.
 * - Also forwards to Android's Logcat for convenience.
 * - Flushes pending writes before listing files via flushPendingWrites().
 */
object AppLog {

    /**
     * Read on every log call without a lock; when false, only W and E entries are emitted (see
     * shouldEmitLogLevel).
     */
    @Volatile
    private var diagnosticLoggingEnabled: Boolean = false

    private val tsFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileFmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    // Basic rotation
    private const val MAX_FILE_BYTES = 2L * 1024 * 1024 // 2MB
    private const val MAX_FILES = 10

    // Guardrails: keep log size bounded and avoid pathological multi-megabyte single lines.
    // If a message is too long, we keep the beginning and add a marker at the end.
    private const val MAX_LOG_MSG_CHARS = 3200

    /**
     * Makes init run its setup once per process; later calls return at once, even with a different
     * context.
     */
    private val started = AtomicBoolean(false)
    /**
     * One daemon thread runs queued writes in submission order. Error entries bypass it, so an E
     * line can reach the file before W lines that are still queued.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-log").apply { isDaemon = true }
    }

    @Volatile
    private var logDir: File? = null

    @Volatile
    private var currentFile: File? = null

    @Volatile
    private var writer: OutputStreamWriter? = null

    /**
     * Grows by each entry's UTF-8 size as soon as it reaches the buffered writer, before any
     * flush; on rotation it restarts from the file's real length.
     */
    @Volatile
    private var currentFileBytesEstimate = 0L

    @Volatile
    private var pendingEntryCount = 0

    @Volatile
    private var lastFlushAtMs = System.currentTimeMillis()

    enum class Level { V, D, I, W, E }

    fun init(appContext: Context) {
        if (!started.compareAndSet(false, true)) return

        val dir = File(appContext.filesDir, "logs")
        // best-effort
        dir.mkdirs()
        logDir = dir

        // Start a new file on process init.
        rotateLocked()
        // Pruning runs after the new file exists, so that file counts toward the ten kept.
        pruneLocked()

        iSync("App", "启动: ver=0.1.1-beta37(1775489035) sdk=${Build.VERSION.SDK_INT} abi=${Build.SUPPORTED_ABIS.firstOrNull()} model=${Build.MANUFACTURER} ${Build.MODEL}")
    }

    fun setDiagnosticLoggingEnabled(enabled: Boolean) {
        diagnosticLoggingEnabled = enabled
        // The flush is queued behind earlier writes on the io thread, so entries already submitted
        // are flushed too.
        io.execute { flushPendingWrites() }
    }

    fun v(tag: String, msg: String) = log(Level.V, tag, msg, null)
    fun d(tag: String, msg: String) = log(Level.D, tag, msg, null)
    fun i(tag: String, msg: String) = log(Level.I, tag, msg, null)
    fun w(tag: String, msg: String, tr: Throwable? = null) = log(Level.W, tag, msg, tr)
    fun e(tag: String, msg: String, tr: Throwable? = null) = log(Level.E, tag, msg, tr)

    fun vSync(tag: String, msg: String) = logSync(Level.V, tag, msg, null)
    fun dSync(tag: String, msg: String) = logSync(Level.D, tag, msg, null)
    fun iSync(tag: String, msg: String) = logSync(Level.I, tag, msg, null)
    fun wSync(tag: String, msg: String, tr: Throwable? = null) = logSync(Level.W, tag, msg, tr)
    fun eSync(tag: String, msg: String, tr: Throwable? = null) = logSync(Level.E, tag, msg, tr)

    fun log(level: Level, tag: String, msg: String, tr: Throwable?) {
        if (!shouldEmitLogLevel(level, diagnosticLoggingEnabled)) return
        val cappedMsg = capLogMessage(redactSensitive(msg))
        // Build one final entry (with stack trace if applicable).
        val line0 = formatLine(level, tag, cappedMsg)
        val entry = buildFileEntry(line0, tr)

        // Forward to Logcat.
        when (level) {
            Level.V -> Log.v(tag, cappedMsg)
            Level.D -> Log.d(tag, cappedMsg)
            Level.I -> Log.i(tag, cappedMsg)
            Level.W -> Log.w(tag, cappedMsg, tr)
            Level.E -> Log.e(tag, cappedMsg, tr)
        }

        // File write async.
        // Errors are written immediately to reduce the risk of losing the last lines
        // when the process is about to be killed.
        if (level == Level.E) {
            // Written and flushed on the caller's thread under the object lock, so it waits for
            // any write the io thread is doing.
            writeSync(entry)
        } else {
            io.execute { writeAsync(entry) }
        }
    }

    fun logSync(level: Level, tag: String, msg: String, tr: Throwable?) {
        if (!shouldEmitLogLevel(level, diagnosticLoggingEnabled)) return
        val cappedMsg = capLogMessage(redactSensitive(msg))
        val line0 = formatLine(level, tag, cappedMsg)
        val entry = buildFileEntry(line0, tr)

        when (level) {
            Level.V -> Log.v(tag, cappedMsg)
            Level.D -> Log.d(tag, cappedMsg)
            Level.I -> Log.i(tag, cappedMsg)
            Level.W -> Log.w(tag, cappedMsg, tr)
            Level.E -> Log.e(tag, cappedMsg, tr)
        }

        // Every level is flushed here before returning, unlike log, which queues everything but
        // errors.
        writeSync(entry)
    }

    /**
     * Write a diagnostic artifact to a file in the log directory.
     *
     * - Written directly on the calling thread, not through io.execute/writeAsync.
     * - Best-effort: failures return null instead of throwing.
     */
    fun writeDiagnosticFile(prefix: String, content: String): File? {
        val dir = logDir ?: return null
        // fileFmt has one-second resolution, so two calls with the same prefix in one second share
        // a name and the second overwrites the first. Locking on this matches the lock
        // rotateLocked holds when it uses fileFmt.
        val f = File(dir, "${prefix}-${synchronized(this) { fileFmt.format(Date()) }}.txt")
        return try {
            f.writeText(content, Charsets.UTF_8)
            f
        } catch (_: Throwable) {
            null
        }
    }

    fun listFiles(): List<File> {
        // Best-effort flush so that newest entries are visible.
        flushPendingWrites()
        val dir = logDir ?: return emptyList()
        // Includes files from writeDiagnosticFile, newest modification first; a null listing
        // yields an empty list.
        return (dir.listFiles()?.toList() ?: emptyList()).sortedByDescending { it.lastModified() }
    }

    fun latestFiles(limit: Int = 3): List<File> {
        return listFiles().take(limit)
    }

    /**
     * Dump all thread stacks as a single text blob.
     */
    fun dumpAllThreads(reason: String): String {
        // SimpleDateFormat keeps mutable state, so every use of tsFmt is serialized on the
        // formatter itself.
        val ts = synchronized(tsFmt) { tsFmt.format(Date()) }
        val sb = StringBuilder(32 * 1024)
        sb.appendLine("==== $reason ($ts) ====")
        sb.appendLine("app=0.1.1-beta37 (1775489035) pid=${android.os.Process.myPid()}")
        sb.appendLine("sdk=${Build.VERSION.SDK_INT}")
        sb.appendLine("abi=${Build.SUPPORTED_ABIS.joinToString()}")
        sb.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine()

        // Snapshot of every live thread; the text is only returned, not written to a log file.
        val all = Thread.getAllStackTraces()
        all.forEach { (t, stack) ->
            sb.appendLine("---- thread: ${t.name} (id=${t.id}) state=${t.state} ----")
            stack.forEach { ste ->
                sb.append("  at ").appendLine(ste.toString())
            }
            sb.appendLine()
        }

        return sb.toString()
    }

    // -------------------- internals --------------------

    private fun stackTraceToString(t: Throwable): String {
        val sw = StringWriter(8 * 1024)
        val pw = PrintWriter(sw)
        t.printStackTrace(pw)
        pw.flush()
        return redactSensitive(sw.toString())
    }

    @Synchronized
    private fun writeSync(entry: String) {
        try {
            writeEntryLocked(entry, forceFlush = true)
        } catch (_: Throwable) {
            // ignore
        }
    }

    private fun writeAsync(entry: String) {
        try {
            writeEntryLocked(entry, forceFlush = false)
        } catch (_: Throwable) {
            // ignore
        }
    }

    @Synchronized
    private fun writeEntryLocked(entry: String, forceFlush: Boolean) {
        val w = ensureWriter()
        w.write(entry)
        // Example: ten ASCII characters plus the newline add 11 bytes; each CJK character adds 3.
        currentFileBytesEstimate += entry.toByteArray(Charsets.UTF_8).size.toLong()
        pendingEntryCount += 1

        val now = System.currentTimeMillis()
        // Flushes once 24 entries are pending or 1.5 s have passed since the last flush. This is
        // checked only when a write arrives, so buffered entries wait for a later write,
        // listFiles, setDiagnosticLoggingEnabled or rotation.
        if (forceFlush || shouldFlushBufferedEntries(pendingEntryCount, now - lastFlushAtMs)) {
            flushLocked()
        }

        // Checked after the write, so a file can pass 2 MB by one entry; stack traces are not
        // capped, so that overshoot can be large.
        rotateIfNeededLocked()
    }

    private fun formatLine(level: Level, tag: String, msg: String): String {
        return "${synchronized(tsFmt) { tsFmt.format(Date()) }} ${level.name}/$tag: $msg"
    }

    private fun buildFileEntry(line: String, t: Throwable?): String {
        if (t == null) return line + "\n"
        val stack = stackTraceToString(t)
        // Room for the line, the trace and two newlines; the final newline is added only if the
        // printed trace lacks one.
        return buildString(line.length + stack.length + 2) {
            append(line)
            append('\n')
            append(stack)
            if (!stack.endsWith('\n')) append('\n')
        }
    }

    private fun capLogMessage(msg: String): String {
        // Example: a 5000-character message keeps its first 3200 characters and gains "
        // …(truncated 1800 chars)".
        if (msg.length <= MAX_LOG_MSG_CHARS) return msg
        val dropped = msg.length - MAX_LOG_MSG_CHARS
        return msg.take(MAX_LOG_MSG_CHARS) + " …(truncated $dropped chars)"
    }

    private val apiKeyRegex = Regex("(?i)(api_key=)([^&#\\s]+)")
    private val embyTokenHeaderRegex = Regex("(?i)(X-Emby-Token\\s*[:=]\\s*)([^,\\s]+)")
    /**
     * Needs a preceding ? or &, so a name such as mytoken= inside a longer word is left alone.
     */
    private val queryTokenRegex = Regex("(?i)((?:[?&])(?:token|access_token|auth_token)=)([^&#\\s]+)")
    private val bearerHeaderRegex = Regex("(?i)(Authorization\\s*[:=]\\s*Bearer\\s+)([^,\\s]+)")

    fun redactSensitive(text: String): String {
        // Each case-insensitive pattern keeps group 1, the key or header prefix, and replaces only
        // the value, e.g. "?api_key=abc&x=1" becomes "?api_key=<redacted>&x=1".
        if (text.isBlank()) return text
        var out = text
        out = apiKeyRegex.replace(out) { m -> m.groupValues[1] + "<redacted>" }
        out = embyTokenHeaderRegex.replace(out) { m -> m.groupValues[1] + "<redacted>" }
        out = queryTokenRegex.replace(out) { m -> m.groupValues[1] + "<redacted>" }
        out = bearerHeaderRegex.replace(out) { m -> m.groupValues[1] + "<redacted>" }
        return out
    }

    @Synchronized
    private fun flushPendingWrites() {
        flushLocked()
    }

    @Synchronized
    private fun flushLocked() {
        try {
            writer?.flush()
        } catch (_: Throwable) {
            // ignore
        }
        // Counters reset even when flush threw, so a failing writer does not trigger a flush on
        // every later write.
        pendingEntryCount = 0
        lastFlushAtMs = System.currentTimeMillis()
    }

    @Synchronized
    private fun ensureWriter(): OutputStreamWriter {
        val existing = writer
        if (existing != null) return existing

        // With no logDir, rotateLocked returns early and the writer stays null, so each entry gets
        // a fresh discarding writer that is not kept.
        rotateLocked()
        // If no log directory is set, fall back to a writer pointing to /dev/null.
        return writer ?: OutputStreamWriter(FileOutputStream(File("/dev/null")), Charsets.UTF_8)
    }

    @Synchronized
    private fun rotateIfNeededLocked() {
        // Below 2 MB nothing happens; otherwise the file is flushed, a new one opened and files
        // beyond ten deleted.
        if (currentFileBytesEstimate < MAX_FILE_BYTES) return
        flushLocked()
        rotateLocked()
        pruneLocked()
    }

    @Synchronized
    private fun rotateLocked() {
        // Close current.
        try {
            writer?.flush()
        } catch (_: Throwable) {}
        try {
            writer?.close()
        } catch (_: Throwable) {}

        val dir = logDir ?: return
        // Rotations within the same second reuse one name; append mode continues that file, and
        // the estimate below starts from its existing length.
        val f = File(dir, "tvxemby-${fileFmt.format(Date())}.log")
        currentFile = f
        writer = OutputStreamWriter(FileOutputStream(f, true), Charsets.UTF_8)
        currentFileBytesEstimate = f.length()
        pendingEntryCount = 0
        lastFlushAtMs = System.currentTimeMillis()
    }

    @Synchronized
    private fun pruneLocked() {
        val dir = logDir ?: return
        // Covers every file in the directory, newest first; the eleventh and older are deleted,
        // and failed deletions are ignored.
        val files = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        if (files.size <= MAX_FILES) return
        files.drop(MAX_FILES).forEach {
            try { it.delete() } catch (_: Throwable) {}
        }
    }
}

internal const val APP_LOG_FLUSH_BATCH_SIZE = 24

internal const val APP_LOG_FLUSH_INTERVAL_MS = 1_500L

internal fun shouldEmitLogLevel(level: AppLog.Level, diagnosticLoggingEnabled: Boolean): Boolean =
    diagnosticLoggingEnabled || level == AppLog.Level.W || level == AppLog.Level.E

/**
 * Either limit is enough: 5 pending entries 2000 ms after the last flush give true.
 */
internal fun shouldFlushBufferedEntries(
    pendingEntries: Int,
    elapsedMs: Long,
    flushBatchSize: Int = APP_LOG_FLUSH_BATCH_SIZE,
    flushIntervalMs: Long = APP_LOG_FLUSH_INTERVAL_MS
): Boolean = pendingEntries >= flushBatchSize || elapsedMs >= flushIntervalMs
