/*
 * Cuts shape elements along an eraser stroke given as a world-space polyline with a radius. erase
 * maps the polyline into each element's local space. Depending on the mode, it subtracts the swept
 * band from fills through PolyClip and splits strokes into surviving pieces. smoothPath and the
 * Douglas-Peucker simplifier prepare the polylines, and elements left with nothing are dropped.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Eraser engine: applies [EraserMode] outcomes to shape elements. */
object Eraser {
    /** Light moving-average smoothing for an eraser polyline in WORLD space. */
    fun smoothPath(points: List<Vec2>, window: Int = 6): List<Vec2> {
        if (points.size < 3) return points
        // Each interior point becomes the mean of its neighbours within window, clipped at the
        // ends; with window 6, index 2 averages indices 0..8, nine points. Endpoints stay fixed.
        val s = points.mapIndexed { i, p ->
            if (i == 0 || i == points.lastIndex) p
            else {
                val lo = max(0, i - window); val hi = min(points.lastIndex, i + window)
                var sx = 0.0; var sy = 0.0
                for (j in lo..hi) { sx += points[j].x; sy += points[j].y }
                val c = (hi - lo + 1).toDouble()
                Vec2(sx / c, sy / c)
            }
        }
        // Averaging leaves many nearly collinear points, and simplifying with tolerance 0.4
        // removes them.
        return simplifyOpen(s, 0.4)
    }

    fun erase(elements: List<Element>, path: List<Vec2>, radius: Double, mode: EraserMode): List<Element> {
        // Returning early on an empty path means lp below is never empty.
        if (path.isEmpty() || mode == EraserMode.OBJECTS) return elements
        val out = ArrayList<Element>()
        for (base in elements) {
            if (base !is ShapeElement) { out.add(base); continue }
            val el = base
            // map eraser quantities into the element's LOCAL space via the INVERSE transform;
            // radius scales by the GEOMETRIC-MEAN scale sqrt(|det(T)|)
            val inv = el.transform.inverse()
            // Example: a uniform scale of 2 gives det 4 and scale 2, so radius 24 becomes 12
            // locally. The 1e-6 floor keeps the division finite.
            val scale = sqrt(abs(el.transform.a * el.transform.d - el.transform.b * el.transform.c)).coerceAtLeast(1e-6)
            val lp = path.map { inv.apply(it) }
            val lr = radius / scale
            // Box around the local eraser band, used by both helpers as a cheap reject before the
            // geometry work.
            val eb = Rect.of(lp)!!.inflate(lr)
            // NORMAL edits both lists, while FILLS and LINES leave the other list as is. A fully
            // erased fill comes back as null and is dropped.
            val newFills = if (mode == EraserMode.NORMAL || mode == EraserMode.FILLS)
                el.fills.mapNotNull { f -> eraseFill(f, lp, lr, eb) } else el.fills
            val newStrokes = if (mode == EraserMode.NORMAL || mode == EraserMode.LINES)
                el.strokes.flatMap { s -> eraseStroke(s, lp, lr, eb) } else el.strokes
            if (newFills.isEmpty() && newStrokes.isEmpty()) continue  // object dies if nothing remains
            out.add(
                if (newFills != el.fills || newStrokes != el.strokes)
                    el.copy(fills = newFills, strokes = newStrokes) else el
            )
        }
        return out
    }

    private fun eraseFill(f: Fill, lp: List<Vec2>, r: Double, eb: Rect): Fill? {
        f.path.bounds()?.let { if (!it.intersects(eb)) return f } ?: return f  // bounds prefilter
        // sweep each run of eraser segments near the fill through the subtractor separately;
        // a fill with no nearby segment is skipped
        val runs = nearRuns(lp, r, f.path.bounds()!!.inflate(1.0))
        if (runs.isEmpty()) return f
        var rings = f.path.flatten()
        var changed = false
        for (run in runs) {
            val res = PolyClip.subtractStroke(rings, run, r)
            if (res.changed) { rings = res.rings; changed = true }
        }
        if (!changed) return f
        val kept = rings.filter { abs(area(it)) >= 0.75 }  // drop tiny leftover rings
        if (kept.isEmpty()) return null
        // Surviving rings are rebuilt as closed polylines in one path, which replaces any original
        // curve commands.
        val path = kept.flatMap { PathData.polyline(it, closed = true).cmds }
        return f.copy(path = PathData(path))
    }

    /** Groups consecutive lp segments whose r-inflated bounds touch [box] into separate runs. */
    private fun nearRuns(lp: List<Vec2>, r: Double, box: Rect): List<List<Vec2>> {
        if (lp.size == 1) return if (Rect(lp[0].x, lp[0].y, lp[0].x, lp[0].y).inflate(r).intersects(box)) listOf(lp) else emptyList()
        val out = ArrayList<List<Vec2>>(); var cur: ArrayList<Vec2>? = null
        for (i in 0 until lp.size - 1) {
            val a = lp[i]; val b = lp[i + 1]
            if (Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y)).inflate(r).intersects(box)) {
                // A missed segment closes the current run; hits on segments 0, 1 and 3 give runs
                // of points 0..2 and 3..4.
                if (cur == null) { cur = arrayListOf(a); out.add(cur) }
                cur.add(b)
            } else cur = null
        }
        return out
    }

    private fun area(r: List<Vec2>): Double {
        // Shoelace sum over the closed ring; its sign follows winding, so callers take abs.
        var a = 0.0; for (i in r.indices) { val p = r[i]; val q = r[(i + 1) % r.size]; a += p.x * q.y - q.x * p.y }
        return a / 2
    }

    private fun eraseStroke(s: StrokePath, lp: List<Vec2>, r: Double, eb: Rect): List<StrokePath> {
        // The path bounds are widened by the stroke's full width before the reject test.
        s.path.bounds()?.let { if (!it.inflate(s.width).intersects(eb)) return listOf(s) } ?: return listOf(s)
        val work = ArrayList<StrokePath>()
        var hit = false

        fun resampled(poly: List<Vec2>) {
            val pts = resample(poly, 0.5)
            var cur = ArrayList<Vec2>()
            fun flush() {
                // Runs of fewer than two points are discarded.
                if (cur.size >= 2) {
                    val poly = simplifyOpen(cur, 0.2)
                    // The first surviving piece keeps the original id, and later pieces get new
                    // ids from Ids.next.
                    work.add(
                        s.copy(
                            id = if (work.isEmpty()) s.id else Ids.next("st"),
                            path = PathData.polyline(poly, closed = false),
                            // recompute the width profile for every split piece
                            profile = WidthProfile.forPiece(s, poly),
                        )
                    )
                }
                cur = ArrayList()
            }
            for (p in pts) {
                // A sample inside the eraser band ends the current survivor run and marks the
                // stroke as hit.
                if (inside(p, lp, r)) { hit = true; flush() } else cur.add(p)
            }
            flush()
        }

        // sub-strokes are emitted directly as polyline-backed pieces, per contiguous survivor run
        for (poly in s.path.flatten(12)) resampled(poly)
        // If no sample fell inside the band, the original stroke is returned with its curves
        // intact.
        return if (hit) work else listOf(s)
    }

    private fun inside(p: Vec2, lp: List<Vec2>, r: Double): Boolean {
        if (lp.size == 1) return p.dist(lp[0]) <= r
        // Tests whether p lies within r of any eraser segment, meaning inside the band swept by
        // the eraser disc.
        for (i in 1 until lp.size) if (distToSegment(p, lp[i - 1], lp[i]) <= r) return true
        return false
    }

    private fun resample(poly: List<Vec2>, step: Double): List<Vec2> {
        if (poly.size < 2) return poly
        val out = mutableListOf(poly[0])
        for (i in 1 until poly.size) {
            val a = poly[i - 1]; val b = poly[i]
            // Splits each segment into equal steps no longer than step; a segment 1.2 long gets
            // ceil(2.4)=3 points. A zero-length segment still adds one.
            val n = max(1, ceil(a.dist(b) / step).toInt())
            for (k in 1..n) out.add(Vec2(a.x + (b.x - a.x) * k / n, a.y + (b.y - a.y) * k / n))
        }
        return out
    }

    // Douglas-Peucker simplification of an open polyline with tolerance eps
    private fun simplifyOpen(pts: List<Vec2>, eps: Double): List<Vec2> {
        if (pts.size < 3) return pts
        val keep = BooleanArray(pts.size); keep[0] = true; keep[pts.size - 1] = true
        val stack = ArrayDeque<Pair<Int, Int>>(); stack.add(0 to pts.size - 1)
        while (stack.isNotEmpty()) {
            val (i, j) = stack.removeLast(); var md = 0.0; var idx = -1
            for (k in i + 1 until j) {
                val dd = distToSegment(pts[k], pts[i], pts[j]); if (dd > md) { md = dd; idx = k }
            }
            // The farthest point is kept and both halves are examined only when it lies beyond
            // eps; otherwise the range's interior points are dropped.
            if (md > eps && idx > 0) { keep[idx] = true; stack.add(i to idx); stack.add(idx to j) }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }
}
