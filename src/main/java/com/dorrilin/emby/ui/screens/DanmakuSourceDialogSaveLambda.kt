/*
 * Validates the dialog's address field and, only if it passes, builds DanmakuSourceSettings from
 * every shared state and passes it to onSave. On failure it writes a message to the error state
 * and saves nothing.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.danmaku.DanmakuUrlNormalizer
import com.dorrilin.emby.data.DanmakuSourceSettings

internal class DanmakuSourceDialogSaveLambda(private val onSave: Function1<DanmakuSourceSettings, Unit>, private val interfaceUrlDelegate: MutableState<String>, private val enabledDelegate: MutableState<Boolean>, private val errorDelegate: MutableState<String?>, private val withRelatedDelegate: MutableState<Boolean>, private val chConvertDelegate: MutableState<Int>, private val autoLoadDelegate: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            // A null result marks an invalid address.
            val normalized = DanmakuUrlNormalizer.trimAndValidate(interfaceUrlDelegate.value)
            // This runs before the null test so an enabled source with an empty address gets its
            // own message; a disabled source with an empty address passes both checks and is
            // saved.
            if (enabledDelegate.value && normalized == "") {
                errorDelegate.value = "启用前请先填写接口地址"
                return
            }
            if (normalized == null) {
                errorDelegate.value = "地址无效，请填写 http(s)://host[:port]/api/v1/<token> 或兼容地址"
                return
            }
            // The address is non-null here, but it may be empty when the source is disabled.
            onSave(
                DanmakuSourceSettings(
                    enabled = enabledDelegate.value,
                    interfaceUrl = normalized,
                    withRelated = withRelatedDelegate.value,
                    chConvert = chConvertDelegate.value,
                    autoLoadOnPlayback = autoLoadDelegate.value
                )
            )
        }
    }
