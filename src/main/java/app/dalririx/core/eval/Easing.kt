/*
 * Maps normalized progress to eased output. apply clamps t and dispatches on the preset; CUSTOM
 * goes through custom, which treats 4 numbers as one cubic-bezier from (0,0) to (1,1) and 6n
 * numbers as chained segments. segments parses the stored numbers and flatten writes them back, so
 * mirror and asCurve round-trip the same layout. Both bezier paths find the curve parameter for a
 * given x by 40 bisection steps, then evaluate y at that parameter.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/** Easing curve evaluation. */
object Easing {

    /**
     * A single cubic-bezier segment used as an easing curve: endpoints p0/p3 and
     * control points c1/c2, all in absolute coordinates. y may exceed [0,1]
     * (overshoot).
     */
    data class Seg(
        val p0x: Double, val p0y: Double,
        val c1x: Double, val c1y: Double,
        val c2x: Double, val c2y: Double,
        val p3x: Double, val p3y: Double,
    )

    /** Map a normalized progress t in [0,1] through an easing. Returns value in [0,1] (may overshoot for back/elastic). */
    fun apply(ease: Ease, t0: Double): Double {
        /**
         * Out-of-range progress is clamped rather than extrapolated, so 1.2 evaluates as 1.0.
         */
        val t = t0.coerceIn(0.0, 1.0)
        return when (ease.preset) {
            EasePreset.LINEAR -> t
            EasePreset.EASE_IN -> t * t * t
            EasePreset.EASE_OUT -> 1 - (1 - t).pow(3.0)
            // The halves meet at t = 0.5: 4·0.125 = 0.5 and 1 − 1/2 = 0.5.
            EasePreset.EASE_IN_OUT -> if (t < 0.5) 4 * t * t * t else 1 - (-2 * t + 2).pow(3.0) / 2
            EasePreset.BACK -> {
                val s = 1.70158
                // Gives 0 at t = 0 and 1 at t = 1, and rises above 1 in between: t = 0.8 gives
                // about 1.047.
                1 + (s + 1) * (t - 1).pow(3.0) + s * (t - 1).pow(2.0)
            }
            EasePreset.BOUNCE -> bounce(t)
            EasePreset.ELASTIC -> when {
                // The endpoints are pinned, so exactly 0 and 1 come back with no floating-point
                // residue from the formula.
                t == 0.0 -> 0.0
                t == 1.0 -> 1.0
                else -> 2.0.pow(-10 * t) * sin((t * 10 - 0.75) * (2 * Math.PI / 3)) + 1
            }
            // Four levels: t = 0.6 gives floor(2.4)/4 = 0.5, and only t = 1 reaches 1.0.
            EasePreset.STEPS -> floor(t * 4) / 4
            EasePreset.CUSTOM -> custom(ease.bezier, t)
        }
    }

    /**
     * Custom mapping — supports a 4-number cubic-bezier and the chained
     * multi-segment layout of 6n numbers. Unusable values map t to itself.
     */
    fun custom(b: List<Double>?, t: Double): Double {
        if (b == null) return t
        if (b.size == 4) return cubicBezier(b[0], b[1], b[2], b[3], t)
        val segs = segments(b) ?: return t
        // The first segment whose end x is at or past t wins, and the last one covers anything
        // beyond. With ends at x = 0.4 and 1.0, t = 0.5 uses the second.
        val seg = segs.firstOrNull { t <= it.p3x } ?: segs.last()
        return segmentY(seg, t)
    }

    /**
     * Normalized segments for any custom bezier value:
     *  - 4 numbers → one segment from (0,0) to (1,1),
     *  - 6n numbers → n chained segments, each starting where the previous ended.
     * Returns null when [b] is not a usable custom value.
     */
    fun segments(b: List<Double>): List<Seg>? {
        if (b.size == 4) return listOf(Seg(0.0, 0.0, b[0], b[1], b[2], b[3], 1.0, 1.0))
        // Lengths such as 5 or 7 give null, and custom then returns t unchanged.
        if (b.isEmpty() || b.size % 6 != 0) return null
        val segs = mutableListOf<Seg>()
        var px = 0.0
        var py = 0.0
        var i = 0
        while (i + 5 < b.size) {
            // [c1x,c1y,c2x,c2y,p3x,p3y]
            val ax = b[i + 4]; val ay = b[i + 5]
            segs.add(Seg(px, py, b[i], b[i + 1], b[i + 2], b[i + 3], ax, ay))
            // Each end point becomes the next segment's start; the chain always begins at the
            // origin.
            px = ax; py = ay
            i += 6
        }
        return segs
    }

    /** Flatten segments back to the stored bezier layout (6 numbers per segment). */
    fun flatten(segs: List<Seg>): List<Double> = segs.flatMap {
        // Start points are dropped because segments rebuilds them from the previous end, so a
        // 4-number curve comes back as 6 numbers.
        listOf(it.c1x, it.c1y, it.c2x, it.c2y, it.p3x, it.p3y)
    }

    private fun segmentY(s: Seg, x: Double): Double {
        // A segment with no positive width returns its end y instead of bisecting a degenerate
        // range.
        if (s.p3x - s.p0x < 1e-9) return s.p3y
        // clamp inner handles to segment bounds so every sample has a defined x(u)
        val cx1 = s.c1x.coerceIn(s.p0x, s.p3x)
        val cx2 = s.c2x.coerceIn(s.p0x, s.p3x)
        var lo = 0.0; var hi = 1.0
        // Each halving keeps the half of the parameter range where x crosses the target; 40 steps
        // narrow it to 2^-40.
        repeat(40) {
            val m = (lo + hi) / 2
            if (segmentX(s, cx1, cx2, m) < x) lo = m else hi = m
        }
        // y uses the unclamped handles, so overshooting curves keep their overshoot.
        return cub(s.p0y, s.c1y, s.c2y, s.p3y, (lo + hi) / 2)
    }

    private fun segmentX(s: Seg, cx1: Double, cx2: Double, u: Double): Double = cub(s.p0x, cx1, cx2, s.p3x, u)

    /**
     * Mirror an easing. IN ↔ OUT swap.
     * Custom curves transform exactly: each segment maps to
     * `P0' = (1 - P3.x, 1 - P3.y)`, `C1' = (1 - C2.x, 1 - C2.y)`,
     * `C2' = (1 - C1.x, 1 - C1.y)`, `P3' = (1 - P0.x, 1 - P0.y)`, ordered reversed.
     */
    fun mirror(e: Ease): Ease = when (e.preset) {
        EasePreset.EASE_IN -> Ease(EasePreset.EASE_OUT)
        EasePreset.EASE_OUT -> Ease(EasePreset.EASE_IN)
        EasePreset.CUSTOM -> {
            // An unusable stored value leaves the ease unchanged.
            val segs = e.bezier?.let { segments(it) }
            if (segs == null) e else {
                // Reversing the order keeps the segments ascending in x after x becomes 1 − x.
                val mirrored = segs.asReversed().map { s ->
                    Seg(
                        p0x = 1.0 - s.p3x, p0y = 1.0 - s.p3y,
                        c1x = 1.0 - s.c2x, c1y = 1.0 - s.c2y,
                        c2x = 1.0 - s.c1x, c2y = 1.0 - s.c1y,
                        p3x = 1.0 - s.p0x, p3y = 1.0 - s.p0y,
                    )
                }
                // The result is always in the 6n layout, even when the input had 4 numbers.
                Ease(EasePreset.CUSTOM, flatten(mirrored))
            }
        }
        else -> e
    }

    /** Segments for curve editing: the stored custom curve, else a preset approximation. */
    fun asCurve(e: Ease): List<Seg> {
        // A parsable stored bezier wins over the preset.
        e.bezier?.let { segments(it) }?.let { return it }
        // Presets without an entry, such as BOUNCE, ELASTIC and STEPS, get evenly spaced handles,
        // which form a straight diagonal.
        return when (e.preset) {
            EasePreset.EASE_IN -> asCurveOne(0.55, 0.0, 0.85, 0.3)
            EasePreset.EASE_OUT -> asCurveOne(0.15, 0.7, 0.45, 1.0)
            EasePreset.EASE_IN_OUT -> asCurveOne(0.6, 0.0, 0.4, 1.0)
            EasePreset.BACK -> asCurveOne(0.34, 1.56, 0.64, 1.0)
            else -> asCurveOne(1.0 / 3, 1.0 / 3, 2.0 / 3, 2.0 / 3)
        }
    }

    private fun asCurveOne(x1: Double, y1: Double, x2: Double, y2: Double): List<Seg> =
        listOf(Seg(0.0, 0.0, x1, y1, x2, y2, 1.0, 1.0))

    /**
     * Keyframe easing strength −100..100 → cubic-bezier. +100 = hard ease OUT of
     * the key (curve rushes early and decelerates INTO the next key); −100 = hard
     * ease INTO the key (accelerates OUT of it). 0 = linear.
     */
    fun fromStrength(strength: Int): Ease {
        // Strength 50 gives s = 0.5, so y1 = 0.33 + 0.335 = 0.665; strength −50 gives y2 = 0.67 +
        // 0.5·0.33 = 0.835.
        val s = (strength.coerceIn(-100, 100)) / 100.0
        if (s == 0.0) return Ease.LINEAR
        // At s = 1 the first handle reaches y = 1.0; at s = −1 the second handle sits at y = 0.67.
        return if (s > 0) Ease(EasePreset.CUSTOM, listOf(0.33, 0.33 + s * 0.67, 0.67, 1.0))
        else Ease(EasePreset.CUSTOM, listOf(0.33, 0.0, 0.67, 0.67 + (1 + s) * 0.33))
    }

    /** Cubic bezier with control points (x1,y1)-(x2,y2), endpoints (0,0)-(1,1). Solve x(t)=x then y(that t). */
    fun cubicBezier(x1: Double, y1: Double, x2: Double, y2: Double, x: Double): Double {
        // binary search t such that bezierX(t) ≈ x
        var lo = 0.0; var hi = 1.0
        repeat(40) {
            val mid = (lo + hi) / 2
            if (cubicBezierBx(x1, x2, mid) < x) lo = mid else hi = mid
        }
        val t = (lo + hi) / 2
        // The midpoint of the final bracket serves as the solved parameter.
        return cubicBezierBy(y1, y2, t)
    }

    private fun cubicBezierBx(x1: Double, x2: Double, t: Double): Double {
        val mt = 1 - t
        // Bernstein form with P0 = 0 and P3 = 1, so the P0 term vanishes.
        return 3 * mt * mt * t * x1 + 3 * mt * t * t * x2 + t * t * t
    }

    private fun cubicBezierBy(y1: Double, y2: Double, t: Double): Double {
        val mt = 1 - t
        return 3 * mt * mt * t * y1 + 3 * mt * t * t * y2 + t * t * t
    }

    private fun bounce(x: Double): Double {
        var t = x
        val n1 = 7.5625; val d1 = 2.75
        return when {
            // Four parabolic arcs. For t = 0.5 the second branch gives 7.5625·(0.5 − 0.5455)² +
            // 0.75 ≈ 0.7656.
            t < 1 / d1 -> n1 * t * t
            t < 2 / d1 -> { t -= 1.5 / d1; n1 * t * t + 0.75 }
            t < 2.5 / d1 -> { t -= 2.25 / d1; n1 * t * t + 0.9375 }
            else -> { t -= 2.625 / d1; n1 * t * t + 0.984375 }
        }
    }

    private fun cub(a: Double, b: Double, c: Double, d: Double, u: Double): Double {
        val mu = 1 - u
        // Full Bernstein form, used when segment endpoints need not be 0 and 1.
        return mu * mu * mu * a + 3 * mu * mu * u * b + 3 * mu * u * u * c + u * u * u * d
    }
}
