/*
 * Describes a color ramp, linear or radial, as positioned stops plus an affine that maps unit
 * geometry into shape space. colorAt samples the sorted stops, holding the end colors outside
 * their range and blending between neighbours. fittedTo rebuilds the matrix from a rectangle. lerp
 * tweens two gradients by sampling both at their combined stop positions.
 */
package app.dalririx.core.model

import kotlin.math.max

data class Gradient(
    val kind: GradientKind,
    val stops: List<GradientStop>,
    /** Affine applied to UNIT geometry (linear: x∈[-1,1]; radial: unit circle). */
    val matrix: Affine = Affine.IDENTITY,
) {
    /**
     * Re-sorted on every access; a stable sort keeps stops with equal positions in list order.
     */
    val sortedStops: List<GradientStop> get() = stops.sortedBy { it.pos }

    fun colorAt(t: Double): Int {
        val s = sortedStops
        if (s.isEmpty()) return 0
        if (t <= s.first().pos) return s.first().color
        if (t >= s.last().pos) return s.last().color
        for (i in 0 until s.size - 1) {
            val a = s[i]; val b = s[i + 1]
            if (t <= b.pos) {
                // Coincident stops would divide by zero, so local becomes 0 and a's color is used;
                // stops at 0.2 and 0.6 give local 0.75 for t=0.5.
                val local = if (b.pos - a.pos < 1e-9) 0.0 else (t - a.pos) / (b.pos - a.pos)
                return Colors.lerp(a.color, b.color, local)
            }
        }
        return s.last().color
    }

    /** Re-seat the matrix for a shape's bounds: centered on them, scaled to half their size. */
    fun fittedTo(r: Rect): Gradient {
        val cx = (r.left + r.right) / 2
        val cy = (r.top + r.bottom) / 2
        // Half sizes are floored at 0.5, so a zero-width or zero-height rectangle still yields a
        // nonzero scale.
        val halfW = max((r.right - r.left) / 2, 0.5)
        val halfH = max((r.bottom - r.top) / 2, 0.5)
        val m = when (kind) {
            GradientKind.LINEAR -> Affine(halfW, 0.0, 0.0, halfW, cx, cy)
            // The unit circle is scaled to the larger half extent, so a 100×40 rectangle gives
            // radius 50.
            GradientKind.RADIAL -> { val rad = max(halfW, halfH); Affine(rad, 0.0, 0.0, rad, cx, cy) }
        }
        return copy(matrix = m)
    }

    companion object {
        /** White → black across the shape. */
        val DEFAULT_STOPS = listOf(GradientStop(0.0, 0xFFFFFFFF.toInt()),
                                   GradientStop(1.0, 0xFF000000.toInt()))

        /** Tween: stops at the union of both ramps' positions (rounded to 3 decimals),
         *  with lerped colors, plus lerped matrices; a missing side becomes a solid ramp
         *  of its fallback color; kind swaps only at t≥0.5. */
        fun lerp(a: Gradient?, b: Gradient?, t: Double, colorA: Int, colorB: Int): Gradient? {
            if (a == null && b == null) return null
            // b is non-null here, because the both-null case has already returned.
            val aa = a ?: Gradient(b!!.kind, listOf(GradientStop(0.0, colorA), GradientStop(1.0, colorA)), b.matrix)
            val bb = b ?: Gradient(aa.kind, listOf(GradientStop(0.0, colorB), GradientStop(1.0, colorB)), aa.matrix)
            val kind = if (t < 0.5) aa.kind else bb.kind
            // Rounding merges near-equal positions from the two ramps, so 0.3333 and 0.33301 both
            // become 0.333.
            val positions = (aa.stops.map { it.pos } + bb.stops.map { it.pos })
                .map { Math.round(it * 1000) / 1000.0 }
                .distinct().sorted()
            // Each side is sampled through colorAt, so a position that exists in only one ramp
            // takes an interpolated color from the other.
            val stops = positions.map { p -> GradientStop(p, Colors.lerp(aa.colorAt(p), bb.colorAt(p), t)) }
            val m = Affine(
                lerpComponent(t, aa.matrix.a, bb.matrix.a), lerpComponent(t, aa.matrix.b, bb.matrix.b),
                lerpComponent(t, aa.matrix.c, bb.matrix.c), lerpComponent(t, aa.matrix.d, bb.matrix.d),
                lerpComponent(t, aa.matrix.tx, bb.matrix.tx), lerpComponent(t, aa.matrix.ty, bb.matrix.ty),
            )
            return Gradient(kind, stops, m)
        }

        private fun lerpComponent(t: Double, x: Double, y: Double): Double = x + (y - x) * t
    }
}
