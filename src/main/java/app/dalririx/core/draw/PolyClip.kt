/*
 * Polygon-set Boolean subtraction for drawing: it removes a union of convex rings, or a
 * round-capped stroke around a path, from a set of rings, and it also builds stroke outlines and
 * capsules and answers point-in-polygon queries. Both subtract functions follow the same steps.
 * They dedupe the rings, put every vertex into shared parallel coordinate lists, and turn each
 * ring into index-based edges. They hash the edges into a grid whose cell size comes from gridCell
 * and intersect candidate pairs from different sources. Then they split each edge at its sorted
 * cut points, keep or drop each sub-edge by testing its midpoint, and pass the kept sub-edges to
 * stitch to rebuild the output rings.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object PolyClip {
    /**
     * When changed is false, rings holds the input rings after dedupe and degenerate-ring removal,
     * not a rebuilt geometry.
     */
    data class Result(val rings: List<List<Vec2>>, val changed: Boolean)

    /**
     * Parametric tolerance: a crossing whose t or u lies within EPS of 0 or 1 is ignored, so edges
     * that only touch at an endpoint are never split there.
     */
    private const val EPS = 1e-9

    /**
     * Boolean difference A \ (∪ B) where A is an arbitrary (possibly
     * self-intersecting) polygon set and B is a set of convex rings.
     *
     * Algorithm:
     *  1. Cut every edge against the edges of the other source rings
     *     (grid-hashed), splitting the ring perimeters at all crossing points.
     *  2. Classify each sub-edge by its midpoint: A sub-edges survive outside
     *     every B ring; B sub-edges survive inside A (even-odd) and outside
     *     every other B ring.
     *  3. Re-stitch surviving edges into rings. A cut vertex appears in both
     *     of its parent edges, so the walk at that vertex can continue along
     *     either one.
     *
     * Parallel edges and crossings at edge endpoints are treated as
     * non-intersecting.
     */
    fun subtractConvexUnion(a: List<List<Vec2>>, b: List<List<Vec2>>): Result {
        // Rings are deduped and those with fewer than three distinct points are discarded, on both
        // sides.
        val rings = a.map(::dedupe).filter { it.size >= 3 }
        // Built lazily, so the A index is only constructed if some B sub-edge actually needs an
        // even-odd test.
        val idxA by lazy { RingIndex(rings) }
        val bRings = b.map(::dedupe).filter { it.size >= 3 }
        // If every A ring was degenerate the result is empty, and it counts as changed whenever
        // the caller passed any rings at all.
        if (rings.isEmpty()) return Result(emptyList(), a.isNotEmpty())
        // Nothing to subtract, so the deduped A rings come back unchanged.
        if (bRings.isEmpty()) return Result(rings, changed = false)
        val bConvex = bRings.map { Convex(it) }

        // Vertex pool shared across both ring sets so B crossings can attach
        // onto A edges.
        val vx = ArrayList<Double>()
        val vy = ArrayList<Double>()
        // from and to are vertex ids into vx/vy; ofB is -1 for A edges, else the index of the B
        // ring; cuts collects (parameter along this edge, id of the crossing vertex).
        class Edge(val from: Int, val to: Int, val ofB: Int) {
            val cuts = ArrayList<kotlin.Pair<Double, Int>>()
        }
        val edges = ArrayList<Edge>()
        for (r in rings) {
            val ids = r.map { addVertex(vx, vy, it) }
            // The modulo closes each ring by joining its last vertex back to its first.
            for (i in ids.indices) edges.add(Edge(ids[i], ids[(i + 1) % ids.size], -1))
        }
        for ((bi, r) in bRings.withIndex()) {
            val ids = r.map { addVertex(vx, vy, it) }
            for (i in ids.indices) edges.add(Edge(ids[i], ids[(i + 1) % ids.size], bi))
        }

        // Cut edges against edges of other source rings (grid-hashed).
        val cell = gridCell(edges.size, vx, vy)
        // Maps a packed cell key to the edge indices whose bounding box touches that cell; an edge
        // is registered in every such cell.
        val grid = HashMap<Long, MutableList<Int>>()
        // i fills the high 32 bits and j the low 32; masking j keeps a negative j from
        // sign-extending over i, e.g. (1, -1) packs to 0x00000001FFFFFFFF.
        fun key(i: Int, j: Int) = (i.toLong() shl 32) or (j.toLong() and 0xffffffffL)
        for ((ei, e) in edges.withIndex()) {
            val minI = floor(min(vx[e.from], vx[e.to]) / cell).toInt()
            val maxI = floor(max(vx[e.from], vx[e.to]) / cell).toInt()
            val minJ = floor(min(vy[e.from], vy[e.to]) / cell).toInt()
            val maxJ = floor(max(vy[e.from], vy[e.to]) / cell).toInt()
            for (i in minI..maxI) for (j in minJ..maxJ) {
                grid.getOrPut(key(i, j)) { ArrayList() }.add(ei)
            }
        }
        // Two edges sharing several cells would otherwise be intersected once per cell; the pair
        // key is lower index shifted left 32, OR higher index.
        val tested = HashSet<Long>()
        for (list in grid.values) {
            for (pi in list.indices) for (pj in pi + 1 until list.size) {
                val ei = edges[list[pi]]
                val ej = edges[list[pj]]
                // Edges from the same source are never cut against each other: A against A (all
                // have ofB -1), or edges of one B ring.
                if (ei.ofB == ej.ofB) continue
                val lo = min(list[pi], list[pj]).toLong(); val hi = max(list[pi], list[pj]).toLong()
                if (!tested.add((lo shl 32) or hi)) continue
                val p1x = vx[ei.from]; val p1y = vy[ei.from]
                val p2x = vx[ei.to]; val p2y = vy[ei.to]
                val q1x = vx[ej.from]; val q1y = vy[ej.from]
                val q2x = vx[ej.to]; val q2y = vy[ej.to]
                val d1x = p2x - p1x; val d1y = p2y - p1y
                val d2x = q2x - q1x; val d2y = q2y - q1y
                val denom = d1x * d2y - d1y * d2x
                // Near-zero cross product means parallel or collinear edges, which are treated as
                // not crossing.
                if (abs(denom) < 1e-12) continue
                val rx = q1x - p1x; val ry = q1y - p1y
                // Solves p1 + t·d1 = q1 + u·d2 with 2D cross products; e.g. p (0,0)→(2,0) and q
                // (1,-1)→(1,1) give denom 4, t = 0.5, u = 0.5, meeting at (1,0).
                val t = (rx * d2y - ry * d2x) / denom
                val u = (rx * d1y - ry * d1x) / denom
                // Only strictly interior crossings count on both edges.
                if (t <= EPS || t >= 1 - EPS || u <= EPS || u >= 1 - EPS) continue
                // One new vertex id is recorded in both edges, so stitch can turn from one edge
                // onto the other at this point.
                val vi = addVertex(vx, vy, Vec2(p1x + t * d1x, p1y + t * d1y))
                ei.cuts.add(t to vi)
                ej.cuts.add(u to vi)
            }
        }

        // Walk edges in order and classify each sub-edge at its midpoint.
        val kept = ArrayList<kotlin.Pair<Int, Int>>()
        // Set when any edge gets cut, when an A sub-edge is dropped, or when a B sub-edge is kept.
        var changed = false
        for (e in edges) {
            if (e.cuts.isNotEmpty()) changed = true
            // Sorting by parameter makes the chain run from `from` to `to` through the cuts in
            // order along the edge.
            if (e.cuts.size > 1) e.cuts.sortBy { it.first }
            var prev = e.from
            val chain = e.cuts.map { it.second } + e.to
            for (next in chain) {
                // A sub-edge whose two ends are the same vertex id is skipped.
                if (next == prev) continue
                val mx = (vx[prev] + vx[next]) / 2
                val my = (vy[prev] + vy[next]) / 2
                // Convex.contains counts the boundary as inside, so an A sub-edge lying on a B
                // edge is dropped.
                val keep = if (e.ofB < 0) bConvex.none { it.contains(mx, my) }
                    // B sub-edges survive inside A's even-odd area and
                    // outside every other B ring.
                    else idxA.evenOdd(mx, my) &&
                        bConvex.withIndex().none { (j, c) -> j != e.ofB && c.contains(mx, my) }
                // Kept sub-edges keep their original direction, but stitch treats them as
                // undirected.
                if (keep) {
                    kept.add(prev to next)
                    if (e.ofB >= 0) changed = true
                } else if (e.ofB < 0) {
                    changed = true
                }
                prev = next
            }
        }

        // Re-stitch.
        val out = stitch(kept.map { it.first }, kept.map { it.second }, vx, vy)
        // Without any change the deduped input rings are returned instead of the stitched ones.
        return if (changed) Result(out, true) else Result(rings, false)
    }

    /**
     * Build the outline of a round-capped, round-joined stroke along [path]
     * with radius r, as a single ring.
     */
    fun strokeOutline(path: List<Vec2>, r: Double, arcStep: Double = Math.PI / 18): List<Vec2> {
        // Drop consecutive duplicates.
        val pts = ArrayList<Vec2>()
        // Points within 1e-6 of the previously kept point are dropped, so repeated samples do not
        // produce zero-length segments.
        for (p in path) if (pts.isEmpty() || pts.last().dist(p) > 1e-6) pts.add(p)
        if (pts.size == 1) {
            // Single point → regular 24-gon whose inscribed circle has radius r.
            val n = 24
            return (0 until n).map { i ->
                val t = 2 * Math.PI * i / n
                // Circumradius r / cos(π/24) puts each side's midpoint at distance r, so the
                // 24-gon encloses the whole disk of radius r.
                Vec2(pts[0].x + r / cos(Math.PI / n) * cos(t), pts[0].y + r / cos(Math.PI / n) * sin(t))
            }
        }
        // With the default 10° step, arcR = r / cos(5°) ≈ 1.0038·r, which puts each chord's
        // midpoint at r.
        val arcR = r / cos(arcStep / 2)   // arc vertices outside tangent circle
        fun strokeArc(out: MutableList<Vec2>, center: Vec2, a0: Double, a1demand: Double) {
            // Adds full turns to a1 until it is not below a0, so every arc runs counterclockwise
            // from a0.
            var a1 = a1demand; while (a1 < a0) a1 += 2 * Math.PI
            val span = a1 - a0
            // At least one step; e.g. a 90° span at 10° per step gives 9 steps and 10 points, both
            // endpoints included.
            val steps = max(1, ceil(span / arcStep).toInt())
            for (i in 0..steps) { val t = a0 + span * i / steps; out.add(Vec2(center.x + arcR * cos(t), center.y + arcR * sin(t))) }
        }
        fun angle(a: Vec2, b: Vec2) = atan2(b.y - a.y, b.x - a.x)
        val out = ArrayList<Vec2>()
        val n = pts.size
        // Right side, forward.
        val ang = List(n - 1) { angle(pts[it], pts[it + 1]) }
        for (i in 0 until n - 1) {
            // Segment heading minus 90°: the offset direction for the forward side.
            val rn = ang[i] - Math.PI / 2
            out.add(Vec2(pts[i].x + r * cos(rn), pts[i].y + r * sin(rn)))
            out.add(Vec2(pts[i + 1].x + r * cos(rn), pts[i + 1].y + r * sin(rn)))
            // A join arc goes only between consecutive segments, centred on their shared point.
            if (i < n - 2) {
                val r2 = ang[i + 1] - Math.PI / 2
                // sweep counterclockwise from rn to r2
                strokeArc(out, pts[i + 1], rn, r2)
            }
        }
        // End cap (front to left side), sweeping around the front.
        strokeArc(out, pts[n - 1], ang[n - 2] - Math.PI / 2, ang[n - 2] + Math.PI / 2)
        // Left side, backward.
        for (i in n - 2 downTo 0) {
            // Heading plus 90°: the opposite offset, walked from the end of the path back to its
            // start.
            val ln = ang[i] + Math.PI / 2
            out.add(Vec2(pts[i + 1].x + r * cos(ln), pts[i + 1].y + r * sin(ln)))
            out.add(Vec2(pts[i].x + r * cos(ln), pts[i].y + r * sin(ln)))
            if (i > 0) {
                val l2 = ang[i - 1] + Math.PI / 2
                // A join arc goes on this side too, at every interior point.
                strokeArc(out, pts[i], ln, l2)
            }
        }
        // Start cap.
        strokeArc(out, pts[0], ang[0] + Math.PI / 2, ang[0] + 3 * Math.PI / 2)
        // The ring runs forward along one side, then around the end cap, back along the other side
        // and around the start cap. Because every join sweeps counterclockwise, the ring can loop
        // over itself at bends; subtractStroke measures it with non-zero winding.
        return out
    }

    /**
     * Boolean difference A \ stroke (outline from [strokeOutline]): every A
     * edge is cut against every outline edge it crosses, sub-edges are
     * classified by their midpoint against the outline's non-zero winding,
     * and surviving edges re-stitch into one or more rings.
     */
    fun subtractStroke(a: List<List<Vec2>>, path: List<Vec2>, r: Double): Result {
        val rings = a.map(::dedupe).filter { it.size >= 3 }
        val idxA by lazy { RingIndex(rings) }
        // Same degenerate-input exit as in subtractConvexUnion.
        if (rings.isEmpty()) return Result(emptyList(), a.isNotEmpty())
        val outline = dedupe(strokeOutline(path, r))
        // If the outline collapses below three points, nothing is subtracted.
        if (outline.size < 3) return Result(rings, false)

        val vx = ArrayList<Double>()
        val vy = ArrayList<Double>()
        // isB marks outline edges; idx is the outline edge's position, used to recognise
        // neighbouring outline edges.
        class Edge(val from: Int, val to: Int, val isB: Boolean, val idx: Int) {
            val cuts = ArrayList<kotlin.Pair<Double, Int>>()
        }
        val edges = ArrayList<Edge>()
        for (ring in rings) {
            val s = ring.map { addVertex(vx, vy, it) }
            for (i in s.indices) edges.add(Edge(s[i], s[(i + 1) % s.size], false, -1))
        }
        val oi = outline.map { addVertex(vx, vy, it) }
        // Outline edges follow all A edges in the list, and their vertex ids follow the A
        // vertices.
        for (i in oi.indices) edges.add(Edge(oi[i], oi[(i + 1) % oi.size], true, i))

        // Cut edges against outline edges (grid-hashed).
        val cell = gridCell(edges.size, vx, vy)
        val grid = HashMap<Long, MutableList<Int>>()
        fun key(i: Int, j: Int) = (i.toLong() shl 32) or (j.toLong() and 0xffffffffL)
        for ((ei, e) in edges.withIndex()) {
            val minI = floor(min(vx[e.from], vx[e.to]) / cell).toInt()
            val maxI = floor(max(vx[e.from], vx[e.to]) / cell).toInt()
            val minJ = floor(min(vy[e.from], vy[e.to]) / cell).toInt()
            val maxJ = floor(max(vy[e.from], vy[e.to]) / cell).toInt()
            for (i in minI..maxI) for (j in minJ..maxJ) grid.getOrPut(key(i, j)) { ArrayList() }.add(ei)
        }
        val tested = HashSet<Long>()
        for (list in grid.values) for (pi in list.indices) for (pj in pi + 1 until list.size) {
            val ei = edges[list[pi]]; val ej = edges[list[pj]]
            // A edges are never cut against each other; outline edges are cut against A and
            // against non-adjacent outline edges, which splits the outline where it crosses
            // itself.
            if (!ei.isB && !ej.isB) continue
            // Neighbours share an endpoint; d == oi.size - 1 covers the wrap-around pair of the
            // last and first outline edges.
            if (ei.isB && ej.isB && kotlin.math.abs(ei.idx - ej.idx).let { d -> d <= 1 || d == oi.size - 1 }) continue  // adjacent outline edges
            val lo = min(list[pi], list[pj]).toLong(); val hi = max(list[pi], list[pj]).toLong()
            if (!tested.add((lo shl 32) or hi)) continue
            val p1x = vx[ei.from]; val p1y = vy[ei.from]; val p2x = vx[ei.to]; val p2y = vy[ei.to]
            val q1x = vx[ej.from]; val q1y = vy[ej.from]; val q2x = vx[ej.to]; val q2y = vy[ej.to]
            val d1x = p2x - p1x; val d1y = p2y - p1y; val d2x = q2x - q1x; val d2y = q2y - q1y
            val denom = d1x * d2y - d1y * d2x
            if (kotlin.math.abs(denom) < 1e-12) continue
            val rx = q1x - p1x; val ry = q1y - p1y
            val t = (rx * d2y - ry * d2x) / denom
            val u = (rx * d1y - ry * d1x) / denom
            if (t <= EPS || t >= 1 - EPS || u <= EPS || u >= 1 - EPS) continue
            val vi = addVertex(vx, vy, Vec2(p1x + t * d1x, p1y + t * d1y))
            ei.cuts.add(t to vi); ej.cuts.add(u to vi)
        }

        // A sub-edges survive where their midpoint lies outside the outline
        // (winding 0). Outline sub-edges survive where exactly one side of
        // them is outside the outline and their midpoint lies inside A
        // (even-odd).
        val minOx = outline.minOf { it.x }; val maxOx = outline.maxOf { it.x }
        // With the outline's bounding box, wInBounds returns 0 for far points without walking the
        // whole outline.
        val minOy = outline.minOf { it.y }; val maxOy = outline.maxOf { it.y }
        fun wInBounds(x: Double, y: Double): Int =
            if (x < minOx || x > maxOx || y < minOy || y > maxOy) 0 else winding(outline, x, y)
        val keptFrom = ArrayList<Int>(); val keptTo = ArrayList<Int>()
        var changed = false
        for (e in edges) {
            if (e.cuts.isNotEmpty()) changed = true
            if (e.cuts.size > 1) e.cuts.sortBy { it.first }
            var prev = e.from
            for (next in (e.cuts.map { it.second } + e.to)) {
                if (next == prev) continue
                val mx = (vx[prev] + vx[next]) / 2; val my = (vy[prev] + vy[next]) / 2
                // An A sub-edge survives only where its midpoint has winding 0, meaning no part of
                // the outline covers it.
                val keep = if (!e.isB) wInBounds(mx, my) == 0
                else {
                    val dx = vx[next] - vx[prev]; val dy = vy[next] - vy[prev]
                    val len = hypot(dx, dy).coerceAtLeast(1e-12)
                    // Offset of 1e-4 to the left of the sub-edge direction, i.e. (-dy, dx) scaled;
                    // for a sub-edge along +x of length 2 this is (0, 1e-4).
                    val nx = -dy / len * 1e-4; val ny = dx / len * 1e-4
                    val erased = wInBounds(mx + nx, my + ny) == 0
                    val kept = wInBounds(mx - nx, my - ny) == 0
                    // A sub-edge is kept only if exactly one side is uncovered. That drops outline
                    // pieces inside overlapping regions of the stroke, and pieces whose midpoint
                    // is outside A.
                    erased != kept && idxA.evenOdd(mx, my)   // on A's real boundary
                }
                if (keep) {
                    keptFrom.add(prev); keptTo.add(next)
                    if (e.isB) changed = true
                } else if (!e.isB) changed = true
                prev = next
            }
        }
        val outRings = stitch(keptFrom, keptTo, vx, vy)
        return if (changed) Result(outRings, true) else Result(rings, false)
    }

    /** Convex ring with its bounding box and orientation sign, for point containment. */
    private class Convex(val pts: List<Vec2>) {
        /**
         * The bounding box lets contains reject distant points before the edge tests.
         */
        val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
        /**
         * The shoelace sum is twice the signed area; its sign lets the same edge test serve both
         * clockwise and counterclockwise rings.
         */
        val sign = run {
            var s = 0.0
            for (i in pts.indices) { val p = pts[i]; val q = pts[(i + 1) % pts.size]; s += p.x * q.y - q.x * p.y }
            if (s >= 0) 1.0 else -1.0
        }
        fun contains(x: Double, y: Double): Boolean {
            if (x < minX || x > maxX || y < minY || y > maxY) return false
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                // A negative oriented cross product puts the point on the outer side of this edge;
                // zero, on the edge line, still counts as inside.
                if (sign * ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x)) < 0) return false
            }
            return true
        }
    }

    /**
     * Builds a ring of two half-circle arcs, first around b and then around a, with arcSteps + 1
     * points each; phase rotates both arcs.
     */
    fun capsule(a: Vec2, b: Vec2, r: Double, arcSteps: Int = 10, phase: Double = 0.0): List<Vec2> {
        // If a and b coincide the heading falls back to 0, so the result is a full circle around
        // the point.
        val angle = if (a.dist(b) < 1e-9) 0.0 else atan2(b.y - a.y, b.x - a.x)
        // For arcSteps = 10, rr = r / cos(9°) ≈ 1.0125·r, because consecutive arc vertices are π /
        // arcSteps apart.
        val rr = r / cos(Math.PI / (2 * arcSteps))  // so arc midpoints are exactly r
        val out = ArrayList<Vec2>()
        for (i in 0..arcSteps) {
            val t = angle - Math.PI / 2 + Math.PI * i / arcSteps + phase
            out.add(Vec2(b.x + rr * cos(t), b.y + rr * sin(t)))
        }
        for (i in 0..arcSteps) {
            val t = angle + Math.PI / 2 + Math.PI * i / arcSteps + phase
            out.add(Vec2(a.x + rr * cos(t), a.y + rr * sin(t)))
        }
        return out
    }

    /**
     * Casts a ray toward +x and flips parity on every crossing across all rings, so overlapping
     * rings cancel and nested rings act as holes.
     */
    fun insideEvenOdd(rings: List<List<Vec2>>, x: Double, y: Double): Boolean {
        var inside = false
        for (r in rings) {
            var j = r.size - 1
            for (i in r.indices) {
                val a = r[i]; val b = r[j]
                // The straddle test skips horizontal edges, so b.y - a.y is never zero in the
                // division.
                if (((a.y > y) != (b.y > y)) &&
                    (x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
                ) inside = !inside
                j = i
            }
        }
        return inside
    }

    private fun addVertex(vx: MutableList<Double>, vy: MutableList<Double>, p: Vec2): Int {
        // Coincident points are never merged: each call appends a point and returns its new id.
        vx.add(p.x); vy.add(p.y); return vx.size - 1
    }

    /** Non-zero winding of [ring] around (x,y). */
    private fun winding(ring: List<Vec2>, x: Double, y: Double): Int {
        var wn = 0; var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[j]; val b = ring[i]
            // An upward edge with the point on its left adds 1, and a downward edge with the point
            // on its right subtracts 1; the half-open y test counts a vertex exactly at y only
            // once.
            if (a.y <= y) {
                if (b.y > y && (b.x - a.x) * (y - a.y) - (x - a.x) * (b.y - a.y) > 0) wn++
            } else {
                if (b.y <= y && (b.x - a.x) * (y - a.y) - (x - a.x) * (b.y - a.y) < 0) wn--
            }
            j = i
        }
        return wn
    }

    /** Greedy step-following re-stitch of kept sub-edges (shared by both clippers). */
    private fun stitch(
        cutFrom: List<Int>,
        cutTo: List<Int>,
        vx: List<Double>,
        vy: List<Double>,
    ): List<List<Vec2>> {
        // Each vertex id maps to the indices of kept sub-edges touching it at either end, so the
        // walk can leave a vertex along any of them.
        val outAdj = HashMap<Int, MutableList<Int>>()
        for (i in cutFrom.indices) {
            outAdj.getOrPut(cutFrom[i]) { ArrayList() }.add(i)
            outAdj.getOrPut(cutTo[i]) { ArrayList() }.add(i)
        }
        val used = BooleanArray(cutFrom.size)
        val out = ArrayList<List<Vec2>>()
        for (i in cutFrom.indices) {
            if (used[i]) continue
            val start = cutFrom[i]
            val ring = ArrayList<Int>()
            ring.add(start)
            var cur = cutTo[i]; used[i] = true
            var guard = 0
            // The guard limits a walk to the number of sub-edges plus five steps.
            while (cur != start && guard++ < cutFrom.size + 5) {
                ring.add(cur)
                // If the walk reaches a vertex with no unused sub-edge, it stops and whatever it
                // collected is still emitted if large enough.
                val cands = outAdj[cur] ?: break
                // At a cut vertex with several unused sub-edges, the first one in insertion order
                // is taken.
                val next = cands.firstOrNull { !used[it] } ?: break
                used[next] = true
                // Sub-edges are undirected: the walk continues from whichever end is not the
                // current vertex.
                cur = if (cutFrom[next] == cur) cutTo[next] else cutFrom[next]
            }
            // Walks that gathered fewer than three vertices are discarded.
            if (ring.size >= 3) out.add(ring.map { Vec2(vx[it], vy[it]) })
        }
        return out
    }

    private fun dedupe(r: List<Vec2>): List<Vec2> {
        val out = ArrayList<Vec2>(r.size)
        // Points within 1e-7 of the previous kept point are dropped.
        for (p in r) if (out.isEmpty() || out.last().dist(p) > 1e-7) out.add(p)
        // Ring closure is implicit, so trailing points equal to the first point are removed.
        while (out.size > 1 && out.first().dist(out.last()) <= 1e-7) out.removeAt(out.size - 1)
        return out
    }

    private fun gridCell(nEdges: Int, vx: List<Double>, vy: List<Double>): Double {
        val minX = vx.minOrNull() ?: 0.0; val maxX = vx.maxOrNull() ?: 0.0
        val minY = vy.minOrNull() ?: 0.0; val maxY = vy.maxOrNull() ?: 0.0
        // Cell side is twice the square root of bounding-box area per edge, at least 2; e.g. a
        // 100×100 box with 400 edges gives 2·√25 = 10. The area floor of 1 and the edge floor of 1
        // keep flat or empty input from producing a zero cell.
        return max(2.0, sqrt(((maxX - minX) * (maxY - minY)).coerceAtLeast(1.0) / max(1, nEdges)) * 2)
    }
}
