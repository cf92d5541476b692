/*
 * Records wall-clock milliseconds once, when this object is first accessed, which may be after
 * process start.
 */
package com.dorrilin.emby.data

object AppRuntime {
    val processStartedAtMs: Long = System.currentTimeMillis()
}
