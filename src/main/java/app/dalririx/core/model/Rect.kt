/*
 * Bounding-box helpers for the model: inclusive point and overlap tests, union, uniform growth,
 * and a fold that builds the bounds of a point set.
 */
package app.dalririx.core.model

/** Axis-aligned rectangle. */
data class Rect(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width get() = right - left
    val height get() = bottom - top

    operator fun contains(p: Vec2): Boolean = p.x in left..right && p.y in top..bottom

    infix fun union(o: Rect) = Rect(
        minOf(left, o.left), minOf(top, o.top), maxOf(right, o.right), maxOf(bottom, o.bottom),
    )

    infix fun inflate(d: Double) = Rect(left - d, top - d, right + d, bottom + d)

    infix fun intersects(o: Rect): Boolean =
        left <= o.right && o.left <= right && top <= o.bottom && o.top <= bottom

    companion object {
        /**
         * Starts from a zero-size rect at the first point and unions each later point into it.
         * Returns null for an empty iterable.
         */
        fun of(points: Iterable<Vec2>): Rect? = points.fold(null as Rect?) { acc, p ->
            if (acc == null) Rect(p.x, p.y, p.x, p.y) else acc union Rect(p.x, p.y, p.x, p.y)
        }
    }
}
