/*
 * Each call replaces the shared chConvert Int with what cycleDanmakuChineseConvert returns for the
 * current value; the cycle order is decided there.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DanmakuSourceDialogChConvertCycleLambda(private val chConvertDelegate: MutableState<Int>) : () -> Unit {
        override fun invoke() {
            chConvertDelegate.value = cycleDanmakuChineseConvert(chConvertDelegate.value)
        }
    }
