/*
 * Wraps a callback as a function object that forwards each invocation unchanged.
 */
package com.dorrilin.emby.ui.screens

private class ExportLogsAction(
    private val onExportLogs: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExportLogs()
    }
}
