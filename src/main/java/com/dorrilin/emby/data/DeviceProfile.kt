/*
 * Sorts the device into performance tiers from Build strings, process bitness and max heap, then
 * maps those tiers to UI and prefetch tuning values. Nothing is cached, so every getter re-reads
 * Build fields and the runtime heap limit.
 */
package com.dorrilin.emby.data

import android.os.Build
import android.os.Process
import java.util.Locale

object DeviceProfile {
    /**
     * Nulls become empty, and lowercasing with Locale.US keeps substring matching independent of
     * the user's locale.
     */
    private fun deviceHint(): String = buildString {
        append(Build.MANUFACTURER ?: "")
        append(' ')
        append(Build.MODEL ?: "")
        append(' ')
        append(Build.DEVICE ?: "")
        append(' ')
        append(Build.HARDWARE ?: "")
    }.lowercase(Locale.US)

    fun isLegacyAmlogicLikeDevice(): Boolean {
        val hint = deviceHint()
        // Only Android 9 or older qualifies, whatever the chip names say.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && (
            hint.contains("amlogic") ||
                hint.contains("meson") ||
                hint.contains("x96") ||
                hint.contains("droidlogic")
            )
    }

    fun maxHeapMb(): Long = Runtime.getRuntime().maxMemory() / (1024L * 1024L)

    fun isLowEndUiDevice(): Boolean {
        val maxHeapMb = maxHeapMb()
        // Any one condition is enough: a 32-bit process, a heap of 384 MiB or less, or a legacy
        // chip match.
        return !Process.is64Bit() || maxHeapMb <= 384L || isLegacyAmlogicLikeDevice()
    }

    fun isS905FamilyDevice(): Boolean {
        val hint = deviceHint()
        return hint.contains("s905x") || hint.contains("s905")
    }

    fun isPerformanceConstrainedDevice(): Boolean = isLowEndUiDevice() || isS905FamilyDevice()

    fun isHighEndUiDevice(): Boolean {
        val maxHeapMb = maxHeapMb()
        // This can never hold together with low-end, but a 64-bit device with 385 to 511 MiB heap
        // is neither.
        return Process.is64Bit() && maxHeapMb >= 512L && !isLegacyAmlogicLikeDevice()
    }

    fun homeRowPrefetchParallelism(): Int = when {
        isPerformanceConstrainedDevice() -> 1
        isLowEndUiDevice() -> 2
        else -> 4
    }

    fun homeRowPrefetchStaggerMs(): Long = when {
        isPerformanceConstrainedDevice() -> 220L
        isLowEndUiDevice() -> 140L
        else -> 60L
    }

    fun homeHeroSlidesPerLibrary(): Int = when {
        isLowEndUiDevice() -> 1
        isPerformanceConstrainedDevice() -> 2
        else -> 3
    }

    fun libraryPageSize(): Int = when {
        // The 30 branch catches only S905-family devices that are not low-end, ahead of high-end;
        // e.g. a 64-bit S905 on Android 10 with 1024 MiB heap gets 30.
        isLowEndUiDevice() -> 24
        isPerformanceConstrainedDevice() -> 30
        isHighEndUiDevice() -> 96
        else -> 72
    }

    fun libraryPrefetchThreshold(): Int = when {
        isLowEndUiDevice() -> 6
        isPerformanceConstrainedDevice() -> 8
        isHighEndUiDevice() -> 24
        else -> 18
    }

    fun shouldUseSimpleVisualEffects(): Boolean = isPerformanceConstrainedDevice()

    fun shouldUseContentBasedColorScheme(): Boolean = !isPerformanceConstrainedDevice()

    fun detailsSimilarLimit(): Int = when {
        isLowEndUiDevice() -> 6
        isPerformanceConstrainedDevice() -> 8
        else -> 24
    }
}
