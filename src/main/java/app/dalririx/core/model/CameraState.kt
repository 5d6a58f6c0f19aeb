/*
 * Holds one snapshot of the camera and turns its brightness and tint into one colour matrix of
 * four multipliers followed by four offsets. hasEffects and colorTransform both treat values
 * within small thresholds of zero as off.
 */
package app.dalririx.core.model

/** The camera (viewport + effects) at one moment. */
data class CameraState(
    val cx: Double,
    val cy: Double,
    val zoom: Double = 1.0,
    val rotation: Double = 0.0,
    val tint: Int? = null,
    val blur: Double = 0.0,
    val brightness: Double = 0.0,
    val tintColor: Int = 0xFF000000.toInt(),
    val tintAmount: Double = 0.0,
    val vignette: Double = 0.0,
    val vignetteColor: Int = 0xFF000000.toInt(),
) {
    /**
     * Blur uses a coarser cutoff than the other effects, so blur of 0.05 or less counts as none.
     */
    val hasEffects get() = blur > 0.05 || kotlin.math.abs(brightness) > 0.001 ||
            tintAmount > 0.001 || vignette > 0.001

    /** Brightness + tint as r, g, b, a multipliers followed by r, g, b, a offsets, or null if no colour effect. */
    fun colorTransform(): List<Double>? {
        if (kotlin.math.abs(brightness) <= 0.001 && tintAmount <= 0.001) return null
        val b = brightness.coerceIn(-1.0, 1.0)
        // Brightness b = 0.5 gives scale 0.5 and offset 127.5, pulling every channel halfway to
        // white. Brightness b = -0.5 gives scale 0.5 and offset 0, darkening toward black.
        val scale = if (b >= 0) 1 - b else 1 + b
        val offset = if (b >= 0) 255 * b else 0.0
        val t = tintAmount.coerceIn(0.0, 1.0)
        val r = (tintColor shr 16) and 0xFF
        val g = (tintColor shr 8) and 0xFF
        val bl = tintColor and 0xFF
        // The tint is mixed after brightness. With t = 1 the multipliers become 0 and the offsets
        // become the tint channels, so the result is the flat tint colour.
        val k = 1 - t
        return listOf(
            scale * k, scale * k, scale * k, 1.0,
            r * t + offset * k, g * t + offset * k, offset * k + bl * t, 0.0,
        )
    }
}
