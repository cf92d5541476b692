/*
 * Undoes an effect's setup when it leaves composition: cancels any pending resume-focus job, then
 * detaches the lifecycle observer from its owner.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class ResumeFocusDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val resumeFocusJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when no job is pending, so nothing is cancelled.
        resumeFocusJob.value?.cancel()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
