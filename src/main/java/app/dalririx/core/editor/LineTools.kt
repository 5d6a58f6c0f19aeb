/*
 * Smooths, straightens or simplifies the polylines of a shape's selected strokes and fills. Each
 * public function first refines the shape through PointEdit and gathers its curves. It then builds
 * either a map from point keys to new positions or a set of keys to remove, and passes that to
 * apply. apply rewrites every stroke and fill in the shape that holds one of those keys, so a
 * vertex shared by several paths changes everywhere at once. PointEdit.unrefined maps the result
 * back against the original shape, and null is returned when no point would change.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.hypot

object LineTools {

    /**
     * For a closed curve, poly holds each vertex once, without the repeated closing point.
     */
    private class Curve(val poly: List<Vec2>, val closed: Boolean)

    /**
     * A null strokes set selects every stroke. Fills are taken from an explicit set, or all fills
     * when fills is null and no stroke was selected. So with both sets null, a shape with strokes
     * edits only its strokes.
     */
    private fun curves(sh: ShapeElement, strokes: Set<String>?, fills: Set<String>?): List<Curve> {
        val out = mutableListOf<Curve>()
        val selStrokes = sh.strokes.filter { strokes == null || it.id in strokes }
        for (st in selStrokes) for (poly in st.path.flatten()) {
            if (poly.size < 2) continue
            // A polyline counts as closed when it has more than two points and its last point lies
            // within 1e-6 of its first.
            val closed = poly.size > 2 && poly.first().dist(poly.last()) < 1e-6
            out.add(Curve(if (closed) poly.dropLastWhile { it.dist(poly.first()) < 1e-6 } else poly, closed))
        }
        val selFills = sh.fills.filter {
            (fills == null && selStrokes.isEmpty()) || (fills != null && it.id in fills)
        }
        /**
         * Fill rings are always treated as closed curves.
         */
        for (f in selFills) for (ring in MergeOps.rings(f.path)) out.add(Curve(ring.dropLastWhile { it.dist(ring.first()) < 1e-6 }, true))
        return out
    }

    private fun apply(sh: ShapeElement, move: Map<Long, Vec2>, drop: Set<Long> = emptySet()): ShapeElement {
        if (move.isEmpty() && drop.isEmpty()) return sh
        var changed = false
        val strokes = sh.strokes.map { st ->
            val polys = st.path.flatten()
            // A stroke that holds no affected key is kept as the same object, which lets the
            // function return sh itself when nothing was hit.
            val hit = polys.any { p -> p.any { PointEdit.vkey(it) in move || PointEdit.vkey(it) in drop } }
            if (!hit) st else {
                changed = true
                val cl = polys.map { it.size > 2 && it.first().dist(it.last()) < 1e-6 }
                val newPolys = polys.mapIndexed { i, p ->
                    if (cl[i]) { val core = mapPoly(drop, move, p.dropLast(1), true); core + core.first() }
                    else mapPoly(drop, move, p, false)
                }
                st.copy(path = PointEdit.polysToPath(newPolys, newPolys.map { false }))
            }
        }
        val fills = sh.fills.map { f ->
            val rings = MergeOps.rings(f.path)
            val hit = rings.any { r -> r.any { PointEdit.vkey(it) in move || PointEdit.vkey(it) in drop } }
            if (!hit) f else {
                changed = true
                f.copy(path = ExactFill.toPath(
                    rings.map { r -> mapPoly(drop, move, r, true) }.filter { it.size >= 3 }))
            }
        }
        return if (changed) sh.copy(strokes = strokes, fills = fills) else sh
    }

    // Removes dropped points and relocates moved ones; open polylines keep their endpoints.
    private fun mapPoly(
        drop: Set<Long>, move: Map<Long, Vec2>, list: List<Vec2>, closed: Boolean,
    ): List<Vec2> = list.mapIndexedNotNull { i, v ->
        val k = PointEdit.vkey(v)
        // For example, in an open list of four points only indices 1 and 2 can be dropped. A
        // dropped key at index 0 or 3 is still moved if it appears in move.
        if (k in drop && (closed || i in 1..list.size - 2)) null else move[k] ?: v
    }

    /**
     * Nodes are found against every other polyline in the shape, leaving out this curve itself.
     */
    private fun nodesOf(sh: ShapeElement, c: Curve): BooleanArray =
        PointEdit.nodes(c.poly, c.closed,
            PointEdit.allPolys(sh).filterNot { it.first == c.poly })

    private fun near(a: Double, b: Double) = abs(a - b) < 1e-9

    /**
     * Each round runs a shrinking pass with factor 0.5 and then an inflating pass with factor
     * -0.53, so curves smooth without steadily shrinking. Fixed points and open endpoints never
     * move.
     */
    fun smooth(sh0: ShapeElement, strokes: Set<String>?, fills: Set<String>?, strength: Int = 6): ShapeElement? {
        val sh = PointEdit.refined(sh0)
        val move = HashMap<Long, Vec2>()
        for (c in curves(sh, strokes, fills)) {
            val n = c.poly.size
            if (n < 3) continue
            val fixed = PointEdit.fixedForSmoothing(c.poly, c.closed,
                PointEdit.allPolys(sh).filterNot { it.first == c.poly })
            var p = c.poly.toMutableList()
            // Every point reads from the prev snapshot, so all points in one pass update together.
            fun pass(factor: Double) {
                val prev = p
                p = MutableList(n) { i ->
                    if (fixed[i] || (!c.closed && (i == 0 || i == n - 1))) prev[i]
                    else {
                        val a = prev[(i - 1 + n) % n]; val b = prev[(i + 1) % n]
                        val avg = (a + b) * 0.5
                        prev[i] + (avg - prev[i]) * factor
                    }
                }
            }
            // The default strength of 6 gives 12 passes.
            repeat(strength) { pass(0.5); pass(-0.53) }
            // Moves are keyed by the point's original position and recorded only when the point
            // moved by more than 1e-9.
            for (i in 0 until n) if (p[i].dist(c.poly[i]) > 1e-9) move[PointEdit.vkey(c.poly[i])] = p[i]
        }
        if (move.isEmpty()) return null
        return PointEdit.unrefined(sh0, sh, apply(sh, move))
    }

    /**
     * Between consecutive anchors, interior points are projected onto the chord when their largest
     * deviation is at most ratio times its length. With a chord of 100 and ratio 0.08, bends up to
     * 8 are flattened, while larger ones are kept as real shape.
     */
    fun straighten(sh0: ShapeElement, strokes: Set<String>?, fills: Set<String>?, ratio: Double = 0.08): ShapeElement? {
        val sh = PointEdit.refined(sh0)
        val move = HashMap<Long, Vec2>()
        for (c in curves(sh, strokes, fills)) {
            val n = c.poly.size
            if (n < 3) continue
            val node = nodesOf(sh, c)
            for ((a, b) in spans(n, c.closed, node)) {
                val A = c.poly[a]; val B = c.poly[b]
                val len = A.dist(B)
                if (len < 1e-6) continue
                val between = between(a, b, n)
                if (between.isEmpty()) continue
                val maxDev = between.maxOf { segDist(c.poly[it], A, B) }
                // A deviation under 1e-6 means the span is already straight.
                if (maxDev < 1e-6 || maxDev > len * ratio) continue
                for (i in between) move[PointEdit.vkey(c.poly[i])] = project(c.poly[i], A, B)
            }
        }
        if (move.isEmpty()) return null
        return PointEdit.unrefined(sh0, sh, apply(sh, move))
    }

    fun simplify(sh0: ShapeElement, strokes: Set<String>?, fills: Set<String>?, tol: Double = 1.0): ShapeElement? {
        val sh = PointEdit.refined(sh0)
        val drop = HashSet<Long>()
        for (c in curves(sh, strokes, fills)) {
            val n = c.poly.size
            if (n < 3) continue
            // The array is copied because anchors are written into it below.
            val node = nodesOf(sh, c).copyOf()
            // A closed curve without nodes is anchored at its first point and the point farthest from it.
            if (c.closed && node.none { it }) {
                node[0] = true
                var far = 1; var dm = c.poly[1].dist(c.poly[0])
                for (i in 2 until n) { val dd = c.poly[i].dist(c.poly[0]); if (dd > dm) { dm = dd; far = i } }
                node[far] = true
            }
            for ((a, b) in spans(n, c.closed, node)) {
                val idxs = listOf(a) + between(a, b, n) + listOf(b)
                if (idxs.size < 3) continue
                val keep = BooleanArray(idxs.size)
                keep[0] = true; keep[idxs.size - 1] = true
                val local = idxs.map { c.poly[it] }
                // keep is indexed by position within local, not by curve index. Both ends are
                // preset, so Douglas-Peucker only marks interior points.
                dp(local, 0, local.size - 1, tol, keep)
                for (k in 1 until idxs.size - 1) if (!keep[k]) drop.add(PointEdit.vkey(c.poly[idxs[k]]))
            }
        }
        if (drop.isEmpty()) return null
        return PointEdit.unrefined(sh0, sh, apply(sh, emptyMap(), drop))
    }

    /**
     * For closed n=12 with nodes at 2, 5 and 9, the spans are (2,5), (5,9) and (9,2). A closed
     * curve with one anchor gets the single span (a,a), which covers the whole loop.
     */
    private fun spans(n: Int, closed: Boolean, node: BooleanArray): List<Pair<Int, Int>> {
        val anchors = (0 until n).filter { node[it] || (!closed && (it == 0 || it == n - 1)) }
        if (anchors.isEmpty()) return emptyList()
        val res = mutableListOf<Pair<Int, Int>>()
        for (i in 0 until anchors.size - 1) res.add(anchors[i] to anchors[i + 1])
        if (closed) res.add(anchors.last() to anchors.first())
        return res
    }

    /**
     * Walks forward with wraparound and stops before b. When a equals b it returns the other n-1
     * indices. The counter g caps the walk at n steps.
     */
    private fun between(a: Int, b: Int, n: Int): List<Int> {
        val out = mutableListOf<Int>()
        var i = (a + 1) % n; var g = 0
        while (i != b && g++ < n) { out.add(i); i = (i + 1) % n }
        return out
    }

    // Douglas-Peucker: marks in keep the points needed to stay within tol.
    private fun dp(p: List<Vec2>, i: Int, j: Int, tol: Double, keep: BooleanArray) {
        // With no point between i and j, there is nothing to test.
        if (j <= i + 1) return
        var worst = -1.0; var idx = -1
        for (k in i + 1 until j) {
            val d = segDist(p[k], p[i], p[j]); if (d > worst) { worst = d; idx = k }
        }
        // A point exactly tol away is not kept.
        if (worst > tol) { keep[idx] = true; dp(p, i, idx, tol, keep); dp(p, idx, j, tol, keep) }
    }

    /**
     * t is clamped to 0..1, so the result lies on the segment and segDist measures distance to the
     * segment rather than to the infinite line.
     */
    private fun project(p: Vec2, a: Vec2, b: Vec2): Vec2 {
        val dx = b.x - a.x; val dy = b.y - a.y
        // A closed curve's single span runs from its anchor back to it: the chord is that point.
        if (dx * dx + dy * dy < 1e-18) return a
        val t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)
        val tt = t.coerceIn(0.0, 1.0)
        return Vec2(a.x + dx * tt, a.y + dy * tt)
    }

    private fun segDist(p: Vec2, a: Vec2, b: Vec2): Double {
        val q = project(p, a, b); return hypot(p.x - q.x, p.y - q.y)
    }
}
