/*
 * Collects recent diagnostic files from AppLog, packs them into one zip beside them, and offers
 * that zip through the system share chooser using FileProvider content URIs. If zipping fails, the
 * unzipped files are shared instead.
 */
package com.dorrilin.emby.diag

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LogExporter {

    fun exportLatest(context: Context) {
        val entries = AppLog.listFiles()
        // first three logs plus the first crash and ANR dumps
        val logs = entries.filter { it.name.endsWith(".log", ignoreCase = true) }.take(3)
        // Takes the first match in whatever order AppLog.listFiles returns; the ANR lookup below
        // works the same way.
        val crashes = entries.firstOrNull { it.name.startsWith("crash-") && it.name.endsWith(".txt") }
        val anr = entries.firstOrNull { it.name.startsWith("anr-") && it.name.endsWith(".txt") }
        val fileList = (listOfNotNull(crashes, anr) + logs).distinct()
        // With nothing to send, it only logs a warning and no chooser is shown.
        if (fileList.isEmpty()) {
            AppLog.w("LogExporter", "没有可导出的日志文件")
            return
        }
        val zip = createZipBundle(fileList)
        // A null zip means bundling failed, so the collected files are shared one by one.
        if (zip != null) exportFiles(context, listOf(zip)) else exportFiles(context, fileList)
    }

    fun exportFiles(context: Context, files: List<File>) {
        val authority = "com.dorrilin.emby.fileprovider"
        // The authority must match the app's FileProvider declaration, and getUriForFile throws
        // for files outside its configured paths.
        val uris = ArrayList<Uri>(files.map { FileProvider.getUriForFile(context, authority, it) })

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/plain"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            putExtra(Intent.EXTRA_SUBJECT, "TVX Emby 日志")
            // Lets the receiving app read the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The new-task flag allows starting the chooser from a non-Activity context.
        val chooser = Intent.createChooser(intent, "导出日志").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        try {
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            AppLog.e("LogExporter", "无法打开分享界面。日志已生成: ${files.joinToString { it.name }}", e)
            // Wrapped so a failing toast cannot make the export throw.
            runCatching { Toast.makeText(context, "无法分享，日志已生成: ${files.joinToString { it.name }}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun createZipBundle(files: List<File>): File? {
        // The zip is written next to the first file; with no parent directory it returns null and
        // the caller falls back.
        val parent = files.firstOrNull()?.parentFile ?: return null
        val out = File(parent, "export-${Date().time}.zip")
        return runCatching {
            ZipOutputStream(FileOutputStream(out)).use { zos ->
                files.forEach { f ->
                    if (f.exists() && f.isFile) {
                        // Entries use bare file names, so two files with the same name make
                        // ZipOutputStream throw, which lands in onFailure.
                        zos.putNextEntry(ZipEntry(f.name))
                        FileInputStream(f).use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
            }
            out
        }.onFailure {
            AppLog.e("LogExporter", "打包日志失败", it)
            // Removes the partial archive so no broken zip is left behind.
            runCatching { out.delete() }
        }.getOrNull()
    }
}
