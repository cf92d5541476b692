/*
 * Builds the Media3 video effect list: the HDR RGB matrix effect when tone mapping is enabled,
 * otherwise an empty list.
 */
package com.dorrilin.emby.player

import androidx.media3.common.Effect

object GlEffects {
    fun configureToneMapping(enabled: Boolean): List<Effect> =
        if (enabled) {
            listOf(HdrSmpte2084And2086RgbMatrix())
        } else {
            emptyList()
        }
}
