/*
 * Each edit stores the new text in the shared address state and clears the error state, so an old
 * validation message goes away as soon as the user types.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DanmakuSourceDialogUrlChangeLambda(private val interfaceUrlDelegate: MutableState<String>, private val errorDelegate: MutableState<String?>) : (String) -> Unit {
        override fun invoke(url: String) {
            interfaceUrlDelegate.value = url
            errorDelegate.value = null
        }
    }
