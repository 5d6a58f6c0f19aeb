/*
 * Evaluates a piecewise-linear curve by scanning its x-sorted points, and integrates it from zero
 * by summing trapezoids between breakpoints, which is exact because the curve is linear between
 * them; with no points both act as the identity curve y = x.
 */
package app.dalririx.core.model

/** Piecewise-linear curve through its control points, evaluated in order of x. */
data class ParticleCurve(val points: List<Vec2>) {
    private val sorted = points.sortedBy { it.x }

    fun at(x: Double): Double {
        if (sorted.isEmpty()) return x
        if (x <= sorted.first().x) return sorted.first().y
        for (i in 1 until sorted.size) {
            val a = sorted[i - 1]; val b = sorted[i]
            if (x <= b.x) {
                // Two points with nearly equal x form a step, so taking b.y avoids dividing by
                // zero.
                if (b.x - a.x < 1e-12) return b.y
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return sorted.last().y
    }

    /** ∫₀ˣ curve dt via trapezoids over breakpoints in (0,x). */
    fun integral(x: Double): Double {
        if (sorted.isEmpty()) return x * x / 2
        val xs = mutableListOf(0.0)
        // For example, points at 0.3 and 1.0 with x = 0.5 give the segments 0 to 0.3 and 0.3 to
        // 0.5.
        xs += sorted.map { it.x }.filter { it > 0 && it < x }
        xs += x
        var sum = 0.0
        for (i in 1 until xs.size) {
            val t0 = xs[i - 1]; val t1 = xs[i]
            sum += (at(t0) + at(t1)) / 2 * (t1 - t0)
        }
        return sum
    }

    companion object {
        val LINEAR = ParticleCurve(listOf(Vec2(0.0, 0.0), Vec2(1.0, 1.0)))
        val STEADY = ParticleCurve(listOf(Vec2(0.0, 1.0), Vec2(1.0, 1.0)))
        val RISE_FALL = ParticleCurve(listOf(Vec2(0.0, 0.0), Vec2(0.3, 1.0), Vec2(1.0, 0.0)))
    }
}
