/*
 * Finds snap targets near a canvas point so tools can lock onto existing geometry. index turns
 * each element's flattened strokes, fill rings and bounding boxes into points and segments. It
 * stores them in an Index that buckets them by grid cell. find then scans the cells around a query
 * point: it prefers point targets by kind rank, and only falls back to the nearest segment
 * projection when no point is in range. Build the Index once per frame and query it many times; it
 * is not cleared between uses.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Smart-snap targeting. Coordinates are in canvas space.
 *
 *  - [project] — perpendicular foot on a segment, clamped to its ends.
 *  - [index] — uniform-grid index over a frame's vector endpoints, corners,
 *    box centers and corners, and segments.
 *  - [Index.find] — nearest/strongest target within a radius.
 */
object Snap {

    /** Projection of [p] onto segment a–b, clamped into [0,1]. */
    fun project(p: Vec2, a: Vec2, b: Vec2): Vec2 {
        val abx = b.x - a.x; val aby = b.y - a.y
        val len2 = abx * abx + aby * aby
        // A zero-length segment has no direction, so its single point a is the only answer and
        // division by len2 is avoided.
        if (len2 < 1e-18) return a
        // E.g. a=(0,0), b=(10,0), p=(15,3) gives t=1.5, clamped to 1, so the result is b=(10,0).
        val t = (((p.x - a.x) * abx + (p.y - a.y) * aby) / len2).coerceIn(0.0, 1.0)
        return Vec2(a.x + abx * t, a.y + aby * t)
    }

    /**
     * Lower rank means higher snap priority in find.
     */
    enum class Kind(val rank: Int) { END(0), CORNER(1), CENTER(2), ON_LINE(3) }

    data class Target(val pos: Vec2, val kind: Kind)

    class Index(private val cell: Double) {
        private val pts = HashMap<Long, MutableList<Target>>()
        private val segs = HashMap<Long, MutableList<Pair<Vec2, Vec2>>>()
        var size = 0
            private set

        /**
         * floor rather than truncation keeps negative coordinates in the right cell: with cell 10,
         * -0.5 maps to -1, not 0.
         */
        private fun cx(v: Double) = kotlin.math.floor(v / cell).toInt()
        /**
         * Masking y to 32 bits stops a negative y's sign extension from overwriting x in the high
         * half of the key.
         */
        private fun key(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)

        fun addPoint(p: Vec2, kind: Kind) {
            pts.getOrPut(key(cx(p.x), cx(p.y))) { ArrayList(2) }.add(Target(p, kind))
            size++
        }

        fun addSegment(a: Vec2, b: Vec2) {
            val x0 = cx(min(a.x, b.x)); val x1 = cx(max(a.x, b.x))
            val y0 = cx(min(a.y, b.y)); val y1 = cx(max(a.y, b.y))
            // A segment covering 50×50 cells (2500) is skipped entirely, so it can never become an
            // ON_LINE target.
            if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > 2048) return // degenerate guard
            for (x in x0..x1) for (y in y0..y1)
                segs.getOrPut(key(x, y)) { ArrayList(2) }.add(a to b)
        }

        /** Best snap within [r] canvas units, or null. Point kinds beat ON_LINE;
         *  lower rank wins, ties by distance. [onLine] false skips segments. */
        fun find(p: Vec2, r: Double, onLine: Boolean = true, skip: (Vec2) -> Boolean = { false }): Target? {
            var best: Target? = null
            var bestD = Double.MAX_VALUE
            val cx = cx(p.x); val cy = cx(p.y)
            // Only the 3×3 block of cells around p is scanned, so reach depends on the cell size
            // as well as r.
            for (x in cx - 1..cx + 1) for (y in cy - 1..cy + 1) {
                pts[key(x, y)]?.forEach { t ->
                    val d = t.pos.dist(p)
                    if (d > r || skip(t.pos)) return@forEach
                    // Rank dominates distance: an END 5 units away beats a CORNER 1 unit away.
                    if (best == null || t.kind.rank < best!!.kind.rank ||
                        (t.kind.rank == best!!.kind.rank && d < bestD)
                    ) { best = t; bestD = d }
                }
            }
            // Segments are tried only when no point target qualified, so bestD still starts at
            // MAX_VALUE here and the closest projection wins.
            if (best == null && onLine) {
                for (x in cx - 1..cx + 1) for (y in cy - 1..cy + 1) {
                    segs[key(x, y)]?.forEach { (a, b) ->
                        val q = project(p, a, b)
                        val d = q.dist(p)
                        if (d <= r && d < bestD && !skip(q)) {
                            best = Target(q, Kind.ON_LINE); bestD = d
                        }
                    }
                }
            }
            return best
        }
    }

    /** True when two canvas points coincide within 0.02 on each axis. */
    fun same(a: Vec2, b: Vec2) = abs(a.x - b.x) < 0.02 && abs(a.y - b.y) < 0.02

    /** Corner = heading turns by more than ~30° at [p]. */
    private fun isCorner(prev: Vec2, p: Vec2, next: Vec2): Boolean {
        val ax = p.x - prev.x; val ay = p.y - prev.y
        val bx = next.x - p.x; val by = next.y - p.y
        val la = kotlin.math.hypot(ax, ay); val lb = kotlin.math.hypot(bx, by)
        if (la < 1e-9 || lb < 1e-9) return false
        val cos = (ax * bx + ay * by) / (la * lb)
        return cos < COS30
    }
    private const val COS30 = 0.866

    private fun addPolyPoints(ix: Index, a: Affine, list: List<Vec2>, closed: Boolean, addEnds: Boolean) {
        if (list.size < 2) return
        val w = ArrayList<Vec2>(list.size); for (p in list) w.add(a.apply(p))
        val n = w.size
        if (addEnds && !closed) { ix.addPoint(w.first(), Kind.END); ix.addPoint(w.last(), Kind.END) }
        for (i in 0 until n) {
            // Open polylines have no neighbours at their first and last points, so those are never
            // corner candidates; closed rings wrap indices modulo n.
            val interior = (closed || i > 0) && (closed || i < n - 1)
            if (interior && isCorner(w[(i - 1 + n) % n], w[i], w[(i + 1) % n])) ix.addPoint(w[i], Kind.CORNER)
            // An open polyline gets no closing segment from last point back to first.
            if (!closed && i == n - 1) continue
            ix.addSegment(w[i], w[(i + 1) % n])
        }
    }

    /** Build a target index for [elements]: stroke ends and corners, fill ring
     *  corners, all their segments, and box targets from [bounds] for object-mode
     *  shapes and non-shape elements. */
    fun index(
        elements: List<Element>,
        cell: Double,
        bounds: (Element) -> Rect?,
    ): Index {
        // A cell of at least 1 keeps cx from dividing by zero or a tiny value.
        val ix = Index(max(cell, 1.0))
        for (e in elements) {
            if (e is ShapeElement) {
                for (stroke in e.strokes)
                    for (sp in stroke.path.flatten()) {
                        // A path whose last point repeats its first is treated as closed. The
                        // duplicate is dropped so the wrap-around neighbour is a real vertex, not
                        // a zero-length step.
                        val closed = sp.size > 2 && sp.first().dist(sp.last()) < 1e-6
                        val pts = if (closed) sp.dropLast(1) else sp
                        addPolyPoints(ix, e.transform, pts, closed, true)
                    }
                for (f in e.fills) for (ring in MergeOps.rings(f.path))
                    addPolyPoints(ix, e.transform, ring, true, false)
                // Object-mode shapes get box targets on top of their path targets.
                if (e.mode == DrawingMode.OBJECT) bounds(e)?.let { boxTargets(ix, it) }
            } else bounds(e)?.let { boxTargets(ix, it) }
        }
        return ix
    }

    private fun boxTargets(ix: Index, b: Rect) {
        ix.addPoint(Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2), Kind.CENTER)
        for (c in listOf(
            Vec2(b.left, b.top), Vec2(b.right, b.top), Vec2(b.right, b.bottom), Vec2(b.left, b.bottom),
        )) ix.addPoint(c, Kind.CORNER)
        ix.addSegment(Vec2(b.left, b.top), Vec2(b.right, b.top))
        ix.addSegment(Vec2(b.right, b.top), Vec2(b.right, b.bottom))
        ix.addSegment(Vec2(b.right, b.bottom), Vec2(b.left, b.bottom))
        ix.addSegment(Vec2(b.left, b.bottom), Vec2(b.left, b.top))
    }
}
