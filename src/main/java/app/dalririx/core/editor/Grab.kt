/*
 * Grab radii are given in dp and converted to canvas units by radius before any hit test. pick
 * chooses among 2D handles and stopAt among 1D slider stops, both taking the nearest candidate in
 * range. barX and barPos map between a stop's 0..1 position and its pixel x, and stopAt relies on
 * barX to place each stop.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Vec2
import kotlin.math.abs

/**
 * Constants and pure functions for grabbing handles and slider stops: every
 * grabbable thing gets a dp radius converted to canvas units, and the nearest
 * one in range wins.
 */
object Grab {
    /**
     * Each grab radius here is in dp and only becomes a canvas distance through radius; for
     * example HANDLE_DP 24 at density 2 and view scale 4 gives 24 * 2 / 4 = 12 canvas units.
     */
    const val HANDLE_DP = 24.0
    const val POINT_DP = 18.0
    const val NODE_DP = 12.0
    const val EDGE_DP = 12.0

    /** Fraction of the grab radius within which a [pick] `precise` handle still
     *  wins while a non-precise handle is also in range. */
    const val PRECISE_K = 0.35   // 0.35 * radius

    /** Converts a dp radius to canvas units at the current view scale, scaled by
     *  [handleScale]. */
    fun radius(dp: Double, density: Double, viewScale: Double, handleScale: Double = 1.0): Double =
        dp * density * handleScale / viewScale.coerceAtLeast(1e-9)

    /**
     * The nearest handle within [r] of [p], or null (ties go to the lower index).
     * Handles listed in [precise] yield to any non-precise handle in range unless
     * they lie within [PRECISE_K] * [r] of [p].
     */
    fun pick(handles: List<Vec2>, p: Vec2, r: Double, precise: Set<Int> = emptySet()): Int? {
        // Example with r = 10: precise handle 0 lies 5 away and loose handle 1 lies 8 away, so
        // anyLoose is true and handle 0 survives only if 5 <= 0.35 * 10 = 3.5, which fails, and
        // handle 1 wins; when only precise handles are in range, they compete on distance alone.
        val inRange = handles.indices.filter { handles[it].dist(p) <= r }
        if (inRange.isEmpty()) return null
        val anyLoose = inRange.any { it !in precise }
        return inRange
            .filter { it !in precise || !anyLoose || handles[it].dist(p) <= PRECISE_K * r }
            .minByOrNull { handles[it].dist(p) }
    }

    /** A stop position (0..1) as the x it is drawn at, with [inset] kept free on
     *  both ends of the bar. */
    fun barX(pos: Double, width: Double, inset: Double): Double =
        inset + pos.coerceIn(0.0, 1.0) * (width - 2 * inset).coerceAtLeast(1e-9)

    /** The inverse of [barX]: the position (0..1) an x maps to. */
    fun barPos(x: Double, width: Double, inset: Double): Double =
        ((x - inset) / (width - 2 * inset).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)

    /**
     * The stop grabbed by a tap at [x] on a slider of [width] with [inset] on
     * each end. The nearest stop within [r] wins, ties going to [selected]. A tap
     * left of the inset takes the leftmost stop, one right of it the rightmost;
     * anything else, or a slider with no stops, is no hit.
     */
    fun stopAt(positions: List<Double>, x: Double, width: Double, inset: Double, r: Double, selected: Int = -1): Int? {
        if (positions.isEmpty()) return null
        val xs = positions.map { barX(it, width, inset) }
        // The list is non-empty, so the !! cannot fail; the second key puts selected first among
        // equal distances, and otherwise minWithOrNull keeps the lowest index. For example, width
        // 100 and inset 10 place position 0.5 at x = 10 + 0.5 * 80 = 50.
        val best = xs.indices.minWithOrNull(compareBy<Int>({ abs(xs[it] - x) }, { if (it == selected) 0 else 1 }))!!
        if (abs(xs[best] - x) <= r) return best
        // Outside the inset the range test is dropped: the smallest x is the leftmost stop, and
        // negating x makes the same minimum select the rightmost stop.
        return if (x < inset) xs.indices.minWithOrNull(compareBy<Int>({ xs[it] }, { if (it == selected) 0 else 1 }))
            else if (x > width - inset) xs.indices.minWithOrNull(compareBy<Int>({ -xs[it] }, { if (it == selected) 0 else 1 }))
            else null
    }
}
