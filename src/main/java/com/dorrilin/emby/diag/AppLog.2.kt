package com.dorrilin.emby.diag

internal const val APP_LOG_FLUSH_BATCH_SIZE = 24

internal const val APP_LOG_FLUSH_INTERVAL_MS = 1_500L

/**
 * Warnings and errors are always emitted; other levels only with diagnostic logging on.
 */
internal fun shouldEmitLogLevel(level: AppLog.Level, diagnosticLoggingEnabled: Boolean): Boolean =
    diagnosticLoggingEnabled || level == AppLog.Level.W || level == AppLog.Level.E

/**
 * Either limit flushes: 24 pending entries, or 1,500 ms elapsed whatever the count.
 */
internal fun shouldFlushBufferedEntries(
    pendingEntries: Int,
    elapsedMs: Long,
    flushBatchSize: Int = APP_LOG_FLUSH_BATCH_SIZE,
    flushIntervalMs: Long = APP_LOG_FLUSH_INTERVAL_MS
): Boolean = pendingEntries >= flushBatchSize || elapsedMs >= flushIntervalMs
