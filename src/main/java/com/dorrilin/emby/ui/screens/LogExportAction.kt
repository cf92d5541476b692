/*
 * A no-argument callback that runs LogExporter.exportLatest with the Context given at
 * construction.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context

import com.dorrilin.emby.diag.LogExporter

internal class LogExportAction(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        LogExporter.exportLatest(ctx)
    }
}
