/*
 * Holds the per-device colour tuning for HDR playback: texture-view colour matrices, Media3 RGB,
 * contrast, scale and HSL values, and VLC picture and tone-mapping settings. Each getter picks
 * between two fixed profiles through one lazily computed flag, so every value read in a process
 * comes from the same profile. Nothing is written after that flag is set.
 */
package com.dorrilin.emby.player

object HdrSmpte2084And2086Config {
    const val VLC_TARGET_PRIM = "bt709"
    const val VLC_TARGET_TRC = "bt1886"
    const val VLC_TONE_MAPPING = "mobius"

    /**
     * Evaluated once, on first access, from the two device checks; later changes to what those
     * checks read are not seen.
     */
    private val useLegacyBoostProfile by lazy {
        isLegacyAmlogicLikeDevice() || isS905FamilyDevice()
    }

    fun textureSaturation(): Float = if (useLegacyBoostProfile) 1.62f else 1.34f

    /**
     * Android ColorMatrix layout: four rows of five in row-major order, each row scaling R, G, B
     * and A and then adding its fifth value as an offset on the 0–255 channel scale.
     */
    fun texturePqMatrix20(): FloatArray =
        if (useLegacyBoostProfile) {
            floatArrayOf(
                1.34f, 0f, 0f, 0f, -34f,
                0f, 1.30f, 0f, 0f, -30f,
                0f, 0f, 1.38f, 0f, -31f,
                0f, 0f, 0f, 1f, 0f
            )
        } else {
            floatArrayOf(
                1.22f, 0f, 0f, 0f, -24f,
                0f, 1.18f, 0f, 0f, -21f,
                0f, 0f, 1.24f, 0f, -22f,
                0f, 0f, 0f, 1f, 0f
            )
        }

    /**
     * Same 4x5 layout as the PQ matrix; the correction paint composes it after that matrix, so its
     * gains and offsets act on already-corrected values.
     */
    fun textureMasteringMatrix20(): FloatArray =
        if (useLegacyBoostProfile) {
            floatArrayOf(
                1.16f, 0f, 0f, 0f, 4f,
                0f, 1.14f, 0f, 0f, 4f,
                0f, 0f, 1.18f, 0f, 4f,
                0f, 0f, 0f, 1f, 0f
            )
        } else {
            floatArrayOf(
                1.10f, 0f, 0f, 0f, 2f,
                0f, 1.08f, 0f, 0f, 2f,
                0f, 0f, 1.12f, 0f, 2f,
                0f, 0f, 0f, 1f, 0f
            )
        }

    fun exoContrast(): Float = if (useLegacyBoostProfile) 0.54f else 0.42f

    fun exoRedScale(): Float = if (useLegacyBoostProfile) 1.38f else 1.28f

    fun exoGreenScale(): Float = if (useLegacyBoostProfile) 1.28f else 1.20f

    fun exoBlueScale(): Float = if (useLegacyBoostProfile) 1.34f else 1.25f

    fun exoHslSaturationAdjustment(): Float = if (useLegacyBoostProfile) 22f else 12f

    fun exoHslLightnessAdjustment(): Float = if (useLegacyBoostProfile) -10f else -4f

    /**
     * Media3 RgbMatrix form: a 4x4 column-major matrix, so the last four entries are the R, G and
     * B offsets added after the diagonal gains, plus the alpha 1.
     */
    fun exoRgbMatrix4x4(): FloatArray =
        if (useLegacyBoostProfile) {
            floatArrayOf(
                1.20f, 0f, 0f, 0f,
                0f, 1.16f, 0f, 0f,
                0f, 0f, 1.22f, 0f,
                -0.08f, -0.064f, -0.072f, 1f
            )
        } else {
            floatArrayOf(
                1.13f, 0f, 0f, 0f,
                0f, 1.10f, 0f, 0f,
                0f, 0f, 1.15f, 0f,
                -0.055f, -0.044f, -0.050f, 1f
            )
        }

    fun vlcBrightness(): Float = if (useLegacyBoostProfile) 1.00f else 0.96f

    fun vlcContrast(): Float = if (useLegacyBoostProfile) 1.54f else 1.38f

    fun vlcSaturation(): Float = if (useLegacyBoostProfile) 1.84f else 1.52f

    fun vlcGamma(): Float = if (useLegacyBoostProfile) 0.82f else 0.90f

    fun vlcToneMappingParam(): Float = if (useLegacyBoostProfile) 0.18f else 0.32f

    fun vlcToneMappingDesat(): Float = if (useLegacyBoostProfile) 0f else 0.04f
}
