/*
 * Holds one layer effect's parameters, a factory for colour adjustment, and a keyframe blender
 * that pairs two stacks by index, mixing doubles through lerpValue and the packed colour byte by
 * byte through lerpChannel.
 */
package app.dalririx.core.model

/**
 * One animatable effect in a layer's ordered filter stack.
 *
 * Parameters are doubles so they keyframe like opacity: between two keys of the *same*
 * effect type at the *same* index they interpolate numerically. A structural change in the
 * stack resolves in [lerp] by taking the earlier key outright.
 */
data class Filter(
    val type: FilterType,
    val blurX: Double = 5.0,
    val blurY: Double = 5.0,
    val strength: Double = 1.0,
    /** ARGB color. */
    val color: Int = 0xFF000000.toInt(),
    val distance: Double = 5.0,
    /** Shadow direction, in degrees. */
    val angle: Double = 45.0,
    val inner: Boolean = false,
    val knockout: Boolean = false,
    val hideObject: Boolean = false,
    val quality: Int = 2,
    val enabled: Boolean = true,
    /** Flash AdjustColor parameters. Unused for other effect types. */
    val brightness: Double = 0.0,
    val contrast: Double = 0.0,
    val saturation: Double = 0.0,
    val hue: Double = 0.0
) {
    companion object {
        /** Builds an [FilterType.ADJUST_COLOR] filter. */
        fun adjustColor(brightness: Double = 0.0, contrast: Double = 0.0, saturation: Double = 0.0, hue: Double = 0.0, enabled: Boolean = true): Filter {
            // Zeroes blur, distance and angle so an adjust-colour filter carries no leftover blur
            // or shadow defaults; strength and colour are passed at their default values.
            return Filter(FilterType.ADJUST_COLOR, blurX = 0.0, blurY = 0.0, strength = 1.0, color = 0xFF000000.toInt(), distance = 0.0, angle = 0.0, enabled = enabled, brightness = brightness, contrast = contrast, saturation = saturation, hue = hue)
        }
        /**
         * Structural interpolation: if the two stacks are equal, differ in length, or differ
         * in type at any index, [a] is returned unchanged. Otherwise each pair of filters
         * blends its numeric parameters by [t].
         */
        fun lerp(a: List<Filter>, b: List<Filter>, t: Double): List<Filter> {
            // Equal stacks return a itself with no new list; a length mismatch, such as a filter
            // added between two keys, holds the earlier stack.
            if (a == b || a.size != b.size) return a
            // Past this point, by elimination with the previous branch: a != b with equal sizes.
            if (a.indices.any { a[it].type != b[it].type }) return a
            return a.indices.map { i ->
                val x = a[i]; val y = b[i]
                // Each result keeps x's type, inner, knockout, hideObject, quality and enabled,
                // because copy only replaces the fields listed here.
                x.copy(
                    blurX = lerpValue(x.blurX, y.blurX, t),
                    blurY = lerpValue(x.blurY, y.blurY, t),
                    strength = lerpValue(x.strength, y.strength, t),
                    // Each ARGB channel blends separately to avoid the packed int carry.
                    color = (lerpChannel(x, y, t, 24) or lerpChannel(x, y, t, 16) or lerpChannel(x, y, t, 8) or lerpChannel(x, y, t, 0)),
                    distance = lerpValue(x.distance, y.distance, t),
                    angle = lerpValue(x.angle, y.angle, t),
                    // Discrete toggles can't interpolate; the earlier key's values hold.
                    brightness = lerpValue(x.brightness, y.brightness, t),
                    contrast = lerpValue(x.contrast, y.contrast, t),
                    saturation = lerpValue(x.saturation, y.saturation, t),
                    hue = lerpValue(x.hue, y.hue, t),
                )
            }
        }
        private fun lerpChannel(x: Filter, y: Filter, t: Double, shift: Int): Int {
            // ushr shifts in zeros, so the alpha byte at shift 24 reads as 0..255 even when the
            // packed int is negative.
            val a = (x.color ushr shift) and 0xFF
            val b = (y.color ushr shift) and 0xFF
            // Example: alpha 0xFF to 0x00 at t = 0.5 gives 127.5, truncated to 127 (0x7F); the
            // clamp keeps a t outside 0..1 from spilling into neighbouring channels.
            return (lerpValue(a.toDouble(), b.toDouble(), t).toInt().coerceIn(0, 255)) shl shift
        }
        /**
         * Not clamped: t = 0 gives a, t = 1 gives b, and larger t extrapolates past b.
         */
        private fun lerpValue(a: Double, b: Double, t: Double): Double = a + (b - a) * t
    }
}
