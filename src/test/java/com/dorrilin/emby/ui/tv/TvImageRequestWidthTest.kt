package com.dorrilin.emby.ui.tv

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test

class TvImageRequestWidthTest {

    private fun metrics(viewport: TvViewportClass) = TvMetrics(
        1f, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, 0.dp, viewport,
    )

    @Test
    fun widthCoversFocusScaleRoundsUpAndIsCapped() {
        val tv = metrics(TvViewportClass.STANDARD)
        // 184dp at density 2 = 368px, times 1.055 focus headroom = 388.2, rounded up to 400.
        assertEquals(400, resolveImageRequestWidth(tv, 184.dp, 2f, TvImageKind.CONTENT, false))
        // A container width gets no headroom: 200dp at density 2 is exactly 400.
        assertEquals(400, resolveImageRequestWidth(tv, 200.dp, 2f, TvImageKind.CONTENT, false, containerWidth = true))
        // Caps: content 720, 480 on low-end devices, 1080 on an XLARGE viewport.
        assertEquals(720, resolveImageRequestWidth(tv, 600.dp, 2f, TvImageKind.CONTENT, false))
        assertEquals(480, resolveImageRequestWidth(tv, 600.dp, 2f, TvImageKind.CONTENT, true))
        assertEquals(1080, resolveImageRequestWidth(metrics(TvViewportClass.XLARGE), 600.dp, 2f, TvImageKind.CONTENT, false))
    }
}
