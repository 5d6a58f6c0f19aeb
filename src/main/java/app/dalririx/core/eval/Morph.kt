/*
 * Builds the in-between frame of a transition from one list of shape elements to another by moving
 * matched vertices, so closed fills and line strokes flow into each other instead of fading. A
 * plan is computed once per pair of input lists. It flattens every fill and LINE-role stroke into
 * world-space point lists, pairs pieces across the two states by nearest centroid, resamples both
 * sides of each pair to the same point count and rotates or flips one side to line up with the
 * other. `at` then only blends paired points linearly for the requested time and rebuilds fills
 * and strokes from the result, so all of the costly geometry work stays in the cached plan.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.lerp
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil

/** Shape-morph transitions: resample both states to matched vertices and interpolate the geometry,
 *  so closed shapes flow into one another instead of cross-dissolving. World geometry is the
 *  authored path under the element's transform. Plans are cached per pair of input lists. */
object Morph {

    private class Ring(val pts: List<Vec2>)
    // A fill face in world space: its outer ring, the hole rings inside it, the fill to rebuild,
    // and the centroid that seeds pairing.
    private data class FillPiece(val fill: Fill, val outer: List<Vec2>, val holes: List<List<Vec2>>, val c: Vec2)
    // A LINE stroke in world space: its vertices, whether it closes, the payload, and the centroid
    // that seeds pairing — the line analogue of FillPiece, so strokes morph onto strokes.
    private data class StrokePiece(val stroke: StrokePath, val pts: List<Vec2>, val closed: Boolean, val c: Vec2)
    private class StrokePair(
        val ringA: List<Vec2>, val ringB: List<Vec2>,
        val strokeA: StrokePath?, val strokeB: StrokePath?,
        val closed: Boolean,
    )
    // One FILL face pairing: its outer (and hole) rings morph vertex-by-vertex at render time; a
    // face present in only one state collapses to / grows from its centroid.
    private class FillPair(
        val ringA: List<Vec2>, val ringB: List<Vec2>,
        val holesA: List<List<Vec2>>, val holesB: List<List<Vec2>>,
        val fillA: Fill?, val fillB: Fill?,
    )
    private class Plan(
        val fills: List<Pair<List<Vec2>, List<Vec2>>>,
        val fillPairs: List<FillPair>,
        val strokePairs: List<StrokePair>,
    )

    // Keyed by the identity of the two input lists; each entry holds strong refs to them so a
    // recycled identity hash can't alias a stale plan. Access-ordered, at most 32 entries.
    private val cache = Collections.synchronizedMap(
        object : LinkedHashMap<Pair<Int, Int>, Pair<Pair<List<Element>, List<Element>>, Plan>>(16, 0.75f, true) {
            override fun removeEldestEntry(e: MutableMap.MutableEntry<Pair<Int, Int>, Pair<Pair<List<Element>, List<Element>>, Plan>>?) =
                size > 32
        },
    )

    /** Both sides are non-empty and made only of shape elements. */
    fun morphable(a: List<Element>, b: List<Element>): Boolean =
        a.isNotEmpty() && b.isNotEmpty() &&
            a.all { it is ShapeElement } && b.all { it is ShapeElement }

    /** The frame at local time [t] of an A→B shape segment. */
    fun at(a: List<Element>, b: List<Element>, t: Double, id: String): ShapeElement {
        // Identity hashes can repeat for different lists, so the entry is reused only when the
        // stored lists are the very same objects. On a miss the plan is built outside any lock, so
        // two threads may both build it and the later put wins; the synchronized map only makes
        // each get and put atomic.
        val key = System.identityHashCode(a) to System.identityHashCode(b)
        val cached = cache[key]?.takeIf { it.first.first === a && it.first.second === b }
        val plan = cached?.second ?: run {
            val sa = a.filterIsInstance<ShapeElement>()
            val sb = b.filterIsInstance<ShapeElement>()
            val p = plan(sa, sb)
            cache[key] = (a to b) to p
            p
        }
        // A pair with only one side reuses that side's fill for both ends, so its color, opacity
        // and gradient stay fixed while its ring shrinks to or grows from a point.
        val fills = plan.fillPairs.mapNotNull { fp ->
            val fa = fp.fillA ?: fp.fillB ?: return@mapNotNull null
            val fb = fp.fillB ?: fa
            // Each face morphs on its own (outer ring + its holes) with the shared factor, so the
            // cutout keeps its shape all the way through. A face with no counterpart shrinks toward
            // its own centroid; a face whose outer ring has collapsed is dropped.
            val outer = lerpRing(fp.ringA, fp.ringB, t) ?: return@mapNotNull null
            // For a face that is absent from B, every point in ringB is its centroid, so at t = 1
            // the area is 0 and the face is dropped instead of being drawn as a degenerate path.
            if (Morph.area(outer).let { kotlin.math.abs(it) < 0.01 }) return@mapNotNull null
            val holes = pairHoles(fp.holesA, fp.holesB).mapNotNull { (hA, hB) -> lerpRing(hA, hB, t) }
            fa.copy(
                color = FrameEvaluator.lerpColor(fa.color, fb.color, t),
                path = PathData(rings(listOf(outer) + holes)),
                opacity = lerp(fa.opacity, fb.opacity, t),
                gradient = Gradient.lerp(fa.gradient, fb.gradient, t, fa.color, fb.color))
        }
        // LINE strokes morph too: each stroke eases its own vertices together.
        // Only LINE-role strokes reach the plan.
        val strokes = plan.strokePairs.mapNotNull { sp ->
            val sa = sp.strokeA ?: sp.strokeB ?: return@mapNotNull null
            val sb = sp.strokeB ?: sa
            val pts = lerpOpen(sp.ringA, sp.ringB, t) ?: return@mapNotNull null
            // Width carries the appear or vanish effect for unmatched strokes. For example, a new
            // stroke of width 4 is 1 wide at t = 0.25.
            val width = when {
                sp.strokeA == null -> sb.width * t        // grows out of nothing
                sp.strokeB == null -> sa.width * (1 - t)  // collapses to nothing
                else -> lerp(sa.width, sb.width, t)
            }
            sa.copy(color = FrameEvaluator.lerpColor(sa.color, sb.color, t),
                width = width, path = PathData.polyline(pts, sp.closed))
        }
        return ShapeElement(id, fills = fills, strokes = strokes)
    }

    // ── world geometry ─────────────────────────────────────────────────

    private fun fillsOf(els: List<ShapeElement>): List<FillPiece> {
        val out = mutableListOf<FillPiece>()
        for (el in els) {
            // Flattened subpaths with fewer than 3 points cannot enclose area and are skipped. A
            // repeated closing point is removed so resampling does not count a zero-length edge.
            // Each group's first ring is its outer ring and the rest are its holes.
            val fills = el.fills.flatMap { f ->
                f.path.transformed(el.transform).flatten()
                    .filter { it.size >= 3 }
                    .map { ring -> if (ring.first().dist(ring.last()) < 1e-6) ring.dropLast(1) else ring }
                    .let { groups(it).map { rs -> FillPiece(f, rs.first(), rs.drop(1), centroid(rs.first())) } }
            }
            out += fills
        }
        return out
    }

    /** World-space LINE-role strokes of the shape elements, one piece per flattened subpath with
     *  at least two points. */
    private fun strokesOf(els: List<ShapeElement>): List<StrokePiece> {
        val out = mutableListOf<StrokePiece>()
        for (el in els) {
            out += el.strokes.filter { it.role == StrokeRole.LINE }.flatMap { s ->
                s.path.transformed(el.transform).flatten().filter { it.size >= 2 }.map { pts ->
                    val closed = pts.size > 3 && pts.first().dist(pts.last()) < 1e-6
                    StrokePiece(s, if (closed) pts.dropLast(1) else pts, closed, centroid(pts))
                }
            }
        }
        return out
    }

    // ── planning ───────────────────────────────────────────────────────

    private fun plan(a: List<ShapeElement>, b: List<ShapeElement>): Plan {
        // Fills and strokes are paired separately, so a fill never morphs into a stroke.
        val fa = fillsOf(a); val fb = fillsOf(b)
        // Pair faces across states by centroid proximity; each pair morphs its outer ring on its
        // own, and its holes are paired at render time.
        val fillPairs = match(fa.map { it.c }, fb.map { it.c }).map { (ia, ib) ->
            val pa = ia?.let { fa[it] }; val pb = ib?.let { fb[it] }
            // Both outer rings must share one point count for vertex-by-vertex blending, so the
            // count comes from the longer of the two.
            val n = ringPoints(pa?.outer, pb?.outer)
            val ringA = pa?.let { normRing(it.outer, n, true) }
            val ringB = pb?.let { normRing(it.outer, n, true) }
            // Start-point alignment is only needed when both sides exist. Otherwise the missing
            // side becomes a list of copies of the other side's centroid, the same length n.
            val bA = if (ringA != null && ringB != null) align(ringA, ringB) else ringB
            FillPair(ringA ?: List(bA!!.size) { pb!!.c }, bA ?: List(ringA!!.size) { pa!!.c },
                pa?.holes ?: emptyList(), pb?.holes ?: emptyList(),
                pa?.fill, pb?.fill)
        }
        // LINE strokes pair the same way; a stroke with no counterpart grows from / collapses to
        // its centroid, like the fills.
        val sa = strokesOf(a); val sb = strokesOf(b)
        val strokePairs = match(sa.map { it.c }, sb.map { it.c }).map { (ia, ib) ->
            val ka = ia?.let { sa[it] }; val kb = ib?.let { sb[it] }
            // Open spans morph as OPEN polylines; a closed outline morphs as its own ring.
            val closed = ka?.closed == true && (kb == null || kb.closed) || (ka == null && kb!!.closed)
            // Sample count is about one point per 3 units of the longer path, kept between 24 and
            // 600. For example, lengths 90 and 300 give ceil(300 / 3) = 100 points.
            val n = maxOf(24, minOf(600, ceil(maxOf(len(ka?.pts, closed), len(kb?.pts, closed)) / 3).toInt()))
            val rA = ka?.let { resample(it.pts, n, closed) }
            val rB = kb?.let { resample(it.pts, n, closed) }
            val bA = if (rA != null && rB != null) {
                // Closed rings have no fixed start, so their start is rotated to match. Open spans
                // have fixed ends, so they can only be flipped end-for-end.
                if (closed) align(rA, rB) else orient(rA, rB)
            } else rB
            // A stroke with no counterpart collapses / grows from its own centroid.
            StrokePair(rA ?: List(bA!!.size) { kb!!.c }, bA ?: List(rA!!.size) { ka!!.c },
                ka?.stroke, kb?.stroke, closed)
        }
        return Plan(emptyList(), fillPairs, strokePairs)
    }

    // Greedy nearest-first pairing of points; whatever is left unmatched pairs with null.
    private fun match(a: List<Vec2>, b: List<Vec2>): List<Pair<Int?, Int?>> {
        val cand = mutableListOf<Triple<Double, Int, Int>>()
        for (i in a.indices) for (j in b.indices) cand += Triple(a[i].dist(b[j]), i, j)
        if (cand.size > 1) cand.sortBy { it.first }
        val usedA = BooleanArray(a.size); val usedB = BooleanArray(b.size)
        val pairs = mutableListOf<Pair<Int?, Int?>>()
        for ((_, i, j) in cand) if (!usedA[i] && !usedB[j]) {
            usedA[i] = true; usedB[j] = true; pairs += i to j
        }
        for (i in a.indices) if (!usedA[i]) pairs += i to null
        for (j in b.indices) if (!usedB[j]) pairs += null to j
        return pairs
    }

    // Align a face's holes across states, then normalize each (opposite winding so nonzero still
    // cuts, same uniform resampling so they ease vertex-by-vertex). A gained/lost hole collapses
    // to / grows from its own centroid.
    private fun pairHoles(hA: List<List<Vec2>>, hB: List<List<Vec2>>): List<Pair<List<Vec2>, List<Vec2>>> {
        // Holes are paired by centroid within a face only, so a hole never moves to a different
        // face.
        val ca = hA.map { centroid(it) }; val cb = hB.map { centroid(it) }
        return match(ca, cb).map { (ia, ib) ->
            val a = ia?.let { hA[it] }; val b = ib?.let { hB[it] }
            val n = ringPoints(a, b)
            val na = a?.let { normRing(it, n, false) }  // opposite winding to the outer
            val nb = b?.let { normRing(it, n, false) }
            val bb = if (na != null && nb != null) align(na, nb) else nb
            (na ?: List(bb!!.size) { centroid(b!!) }) to (bb ?: List(na!!.size) { centroid(a!!) })
        }
    }

    /**
     * Same sizing rule as strokes, but with a floor of 32 points, and ring length always includes
     * the closing edge.
     */
    private fun ringPoints(a: List<Vec2>?, b: List<Vec2>?): Int =
        maxOf(32, minOf(600, ceil(maxOf(len(a, true), len(b, true)) / 3).toInt()))

    private fun len(p: List<Vec2>?, closed: Boolean): Double {
        // A null or single-point path has length 0, which leaves the point count at its floor.
        if (p == null || p.size < 2) return 0.0
        var l = 0.0; for (i in 1 until p.size) l += p[i - 1].dist(p[i])
        if (closed) l += p.last().dist(p.first())
        return l
    }

    /**
     * Shoelace signed area. Its sign gives the ring's winding, and normRing reverses the ring when
     * the sign does not match the requested orientation.
     */
    private fun area(r: List<Vec2>): Double {
        var s = 0.0
        for (i in r.indices) { val a = r[i]; val b = r[(i + 1) % r.size]; s += a.x * b.y - b.x * a.y }
        return s / 2
    }

    private fun centroid(r: List<Vec2>) =
        Vec2(r.sumOf { it.x } / r.size, r.sumOf { it.y } / r.size)

    /** One ring oriented to [ccw], resampled at uniform arc length, starting at the top-most, then
     *  leftmost vertex so start points correspond across states. */
    private fun normRing(r: List<Vec2>, n: Int, ccw: Boolean): List<Vec2> {
        var s = r
        // Giving outer rings and holes opposite windings is what lets the nonzero fill rule still
        // cut the holes out after morphing.
        if ((area(s) > 0) != ccw) s = s.reversed()
        // Start at the first vertex with the smallest y, ties broken by the smallest x.
        val key = { v: Vec2 -> v.y * 10000 + v.x }
        val firstBest = s.indices.minByOrNull { key(s[it]) } ?: 0
        // The ring is rotated to start at the chosen vertex before resampling, so sample 0 falls
        // on that vertex in both states.
        return resample(s.subList(firstBest, s.size) + s.subList(0, firstBest), n, closed = true)
    }

    /** n points equally spaced (arc length) along p; closed rings wrap. */
    private fun resample(p: List<Vec2>, n: Int, closed: Boolean): List<Vec2> {
        // Appending the first point to a closed ring includes the closing edge in the arc length.
        val pts = if (closed) p + p.first() else p
        val cum = DoubleArray(pts.size)
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + pts[i - 1].dist(pts[i])
        val total = cum.last()
        // A path of zero length collapses to n copies of its first point, which also avoids
        // dividing by zero below.
        if (total < 1e-9) return List(n) { p.first() }
        // Closed rings step total/n so the last sample stops short of the start. Open paths step
        // total/(n−1) so the last sample lands on the end point. For example, a square with side
        // 10 and n = 4 samples its four corners at s = 0, 10, 20, 30.
        val steps = if (closed) n else n - 1
        var j = 0
        return List(n) { k ->
            val s = total * k / steps
            // s only increases, so the segment index j only moves forward. The cap keeps j + 1
            // within bounds.
            while (j < pts.size - 2 && cum[j + 1] < s) j++
            val seg = cum[j + 1] - cum[j]
            val f = if (seg < 1e-12) 0.0 else ((s - cum[j]) / seg).coerceIn(0.0, 1.0)
            Vec2(pts[j].x + (pts[j + 1].x - pts[j].x) * f, pts[j].y + (pts[j + 1].y - pts[j].y) * f)
        }
    }

    /** Rotate B's start to the offset whose centroid-relative points best match A's — minimal-twist
     *  correspondence between the two rings. */
    private fun align(a: List<Vec2>, b: List<Vec2>): List<Vec2> {
        // Both rings must have the same length n, which the shared point count in plan and
        // pairHoles guarantees.
        val n = a.size
        // Compare shapes, not positions: both rings are taken relative to their centroids and only
        // the start offset is searched. A coarse pass every `stride` points, then a fine pass around
        // the best offset, keeps it cheap for dense rings.
        val ca = centroid(a); val cb = centroid(b)
        // For n = 600 the stride is 5: the coarse pass tries 120 offsets, then the fine pass
        // checks the 11 offsets within ±5 of the best one.
        val stride = maxOf(1, n / 120)
        var bestCost = Double.MAX_VALUE; var bestOff = 0
        // Squared distance between the rings with b rotated by `off`, sampled every `stride` points.
        fun cost(off: Int) = alignCost(n, a, ca, b, cb, stride, off)
        for (off in 0 until n step stride) { val c = cost(off); if (c < bestCost) { bestCost = c; bestOff = off } }
        for (delta in -stride..stride) {
            // Adding n before the second modulo keeps negative offsets, such as bestOff = 0 with
            // delta = −2, in the range 0 until n.
            val o = ((bestOff + delta) % n + n) % n; val c = cost(o)
            if (c < bestCost) { bestCost = c; bestOff = o }
        }
        // The returned ring has b's points in order, starting at bestOff.
        return List(n) { b[(it + bestOff) % n] }
    }

    private fun alignCost(
        n: Int, a: List<Vec2>, ca: Vec2, b: List<Vec2>, cb: Vec2, stride: Int, off: Int,
    ): Double {
        var c = 0.0
        for (i in 0 until n step stride) {
            val pa = a[i] - ca
            val pb = b[(i + off) % n] - cb
            c += (pa.x - pb.x) * (pa.x - pb.x) + (pa.y - pb.y) * (pa.y - pb.y)
        }
        return c
    }

    /** Keep an OPEN span's direction coherent with its pair mate — flip [b] if that matches better. */
    private fun orient(a: List<Vec2>, b: List<Vec2>): List<Vec2> {
        // The endpoint distances are summed for each direction. A tie keeps b as it is.
        val forward = a.first().dist(b.first()) + a.last().dist(b.last())
        val reverse = a.first().dist(b.last()) + a.last().dist(b.first())
        return if (forward <= reverse) b else b.reversed()
    }

    /**
     * Both lists must be the same length, since only a's indices are used.
     */
    private fun lerpRing(a: List<Vec2>?, b: List<Vec2>?, p: Double): List<Vec2>? {
        if (a == null || b == null) return null
        return List(a.size) { i -> Vec2(lerp(a[i].x, b[i].x, p), lerp(a[i].y, b[i].y, p)) }
    }

    /** Vertex-by-vertex blend of two aligned OPEN polylines. */
    private fun lerpOpen(a: List<Vec2>?, b: List<Vec2>?, p: Double): List<Vec2>? = lerpRing(a, b, p)

    private fun rings(rs: List<List<Vec2>>): List<PathCmd> {
        val cmds = mutableListOf<PathCmd>()
        for (r in rs) {
            // Rings with fewer than 3 points enclose no area, so they emit no commands.
            if (r.size < 3) continue
            cmds += PathCmd.Move(r[0].x, r[0].y)
            for (i in 1 until r.size) cmds += PathCmd.Line(r[i].x, r[i].y)
            cmds += PathCmd.Close
        }
        return cmds
    }

    // Group rings into islands (outer + its holes) by containment, largest first so outers are
    // placed before holes: a ring joins the latest island whose outer contains its first point and
    // none of whose holes does; otherwise it starts an island of its own.
    private fun groups(rings: List<List<Vec2>>): List<List<List<Vec2>>> {
        if (rings.size <= 1) return rings.map { listOf(it) }
        // Sorting by absolute area places an enclosing ring before anything it contains, so a hole
        // never arrives before its outer ring.
        val sorted = rings.sortedByDescending { abs(area(it)) }
        val islands = mutableListOf<MutableList<List<Vec2>>>()
        for (r in sorted) {
            val pt = r.first()
            // Checking the holes turns nesting into new islands. For example, with a big square
            // containing a smaller square that contains a tiny one, the small square becomes a
            // hole of the big one. The tiny one lies inside that hole, so it starts its own
            // island.
            val host = islands.lastOrNull { inside(it.first(), pt) && it.drop(1).none { h -> inside(h, pt) } }
            if (host != null) host += r else islands += mutableListOf(r)
        }
        return islands
    }

    // Ray-casting point-in-polygon (sidedness only, orientation-free).
    private fun inside(poly: List<Vec2>, p: Vec2): Boolean {
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            // The division only runs when the edge crosses the point's y level, so b.y − a.y is
            // never zero there. Each crossing to the right of the point flips the result.
            if ((a.y > p.y) != (b.y > p.y) &&
                p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
            ) inside = !inside
            j = i
        }
        return inside
    }

}
