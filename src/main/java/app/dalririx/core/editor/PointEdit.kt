/*
 * Point editing of a shape's paths, in the shape's local space. The point tool works on a path's
 * anchors, the end points of its commands: it inserts, deletes and turns them between smooth and
 * corner, keeping the curves. The select tool works on polylines: a node (an open end, a corner or a
 * junction where another path branches off) is dragged, and the run of a line between two nodes is
 * bent. Every edit is made on all paths of the shape that pass through the same points, so a line
 * and the fills it bounds stay joined.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import app.dalririx.core.model.lerp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToLong

object PointEdit {

    /** The path that point editing works on: an element and one of its fills or strokes. */
    data class Target(val elementId: String, val fillId: String? = null, val strokeId: String? = null)

    /** An on-curve point of a path; [corner] when the path turns sharply there or a line meets it. */
    data class Anchor(val pos: Vec2, val corner: Boolean)

    /**
     * A target path as one polyline (its subpaths one after another), its length and its anchors;
     * [breaks] holds the index of each subpath's last point, where the polyline jumps on.
     */
    data class Curve(
        val target: Target,
        val poly: List<Vec2>,
        val closed: Boolean,
        val length: Double,
        val anchors: List<Anchor>,
        val breaks: Set<Int> = emptySet(),
    )

    /** Turn above which a polyline vertex is a corner (cos 30°, as snapping counts corners). */
    private const val COS_CORNER = 0.866

    /** Points closer than this are the same point. */
    private const val SAME = 1e-6

    // ---- point tool: anchors of one path ----

    /** A subpath: anchors and, per segment j (pts[j] to the next anchor), its cubic handles; both null = a line. */
    private class Sub(val pts: MutableList<Vec2>, val h1: MutableList<Vec2?>, val h2: MutableList<Vec2?>) {
        var closed = false
        val segs: Int get() = if (closed) pts.size else pts.size - 1
        fun end(j: Int): Vec2 = pts[(j + 1) % pts.size]
        fun straight(j: Int) = h1[j] == null && h2[j] == null
        /** First handle of segment j, the start itself for a line. */
        fun c1(j: Int): Vec2 = h1[j] ?: pts[j]
        fun c2(j: Int): Vec2 = h2[j] ?: end(j)
        fun prevSeg(k: Int): Int? = if (k > 0) k - 1 else if (closed) pts.size - 1 else null
        fun nextSeg(k: Int): Int? = if (k < segs) k else null
    }

    /** [path] as subpaths; quadratic segments become the equal cubics. */
    private fun subs(path: PathData): List<Sub> {
        val out = ArrayList<Sub>()
        var cur: Sub? = null
        var pen = Vec2.ZERO
        fun sub(): Sub = cur ?: Sub(mutableListOf(pen), mutableListOf(), mutableListOf()).also { cur = it; out.add(it) }
        for (c in path.cmds) when (c) {
            is PathCmd.Move -> { cur = null; pen = Vec2(c.x, c.y); sub() }
            is PathCmd.Line -> { val s = sub(); s.h1.add(null); s.h2.add(null); pen = Vec2(c.x, c.y); s.pts.add(pen) }
            is PathCmd.Quad -> {
                val s = sub(); val q = Vec2(c.cx, c.cy); val e = Vec2(c.x, c.y)
                s.h1.add(pen + (q - pen) * (2.0 / 3)); s.h2.add(e + (q - e) * (2.0 / 3)); pen = e; s.pts.add(e)
            }
            is PathCmd.Cubic -> {
                val s = sub(); s.h1.add(Vec2(c.c1x, c.c1y)); s.h2.add(Vec2(c.c2x, c.c2y)); pen = Vec2(c.x, c.y); s.pts.add(pen)
            }
            PathCmd.Close -> {
                val s = cur ?: continue
                // A subpath drawn back onto its start ends there; otherwise Close adds the closing line.
                if (s.pts.size > 1 && s.pts.last().dist(s.pts.first()) < SAME) s.pts.removeAt(s.pts.size - 1)
                else { s.h1.add(null); s.h2.add(null) }
                s.closed = true
                pen = s.pts.first(); cur = null
            }
        }
        // A subpath drawn back onto its start without Close is closed too, as allPolys counts it.
        for (s in out) if (!s.closed && s.pts.size > 2 && s.pts.last().dist(s.pts.first()) < SAME) {
            s.pts.removeAt(s.pts.size - 1); s.closed = true
        }
        return out.filter { it.pts.size > 1 || it.closed }
    }

    private fun toPath(subs: List<Sub>): PathData = PathData(subs.flatMap { s ->
        val cmds = mutableListOf<PathCmd>(PathCmd.Move(s.pts[0].x, s.pts[0].y))
        for (j in 0 until s.segs) {
            val e = s.end(j)
            // A closed subpath's last straight segment is drawn by Close itself.
            if (s.straight(j)) { if (!(s.closed && j == s.segs - 1)) cmds += PathCmd.Line(e.x, e.y) }
            else cmds += PathCmd.Cubic(s.c1(j).x, s.c1(j).y, s.c2(j).x, s.c2(j).y, e.x, e.y)
        }
        if (s.closed) cmds += PathCmd.Close
        cmds
    })

    /** Whether the path turns at anchor [k] of [s]: an end, a line on either side, or a kink. */
    private fun corner(s: Sub, k: Int): Boolean {
        val a = s.prevSeg(k) ?: return true
        val b = s.nextSeg(k) ?: return true
        if (s.straight(a) || s.straight(b)) return true
        val p = s.pts[k]
        val din = p - (listOf(s.c2(a), s.c1(a)).firstOrNull { it.dist(p) > SAME } ?: s.pts[a])
        val dout = (listOf(s.c1(b), s.c2(b)).firstOrNull { it.dist(p) > SAME } ?: s.end(b)) - p
        val l = din.length() * dout.length()
        return l < 1e-18 || (din.x * dout.x + din.y * dout.y) / l < 0.985
    }

    /** The curve of [t]'s fill or stroke in [sh], or null when the shape has no such path. */
    fun curve(sh: ShapeElement, t: Target): Curve? {
        val path = t.strokeId?.let { id -> sh.strokes.firstOrNull { it.id == id }?.path }
            ?: t.fillId?.let { id -> sh.fills.firstOrNull { it.id == id }?.path } ?: return null
        val ss = subs(path)
        if (ss.isEmpty()) return null
        val polys = path.flatten()
        return Curve(t, polys.flatten(), ss.all { it.closed }, polys.sumOf { p -> (1 until p.size).sumOf { p[it - 1].dist(p[it]) } },
            ss.flatMap { s -> s.pts.indices.map { Anchor(s.pts[it], corner(s, it)) } },
            polys.runningFold(-1) { last, p -> last + p.size }.drop(1).toSet())
    }

    /** The point of [c]'s polyline nearest to [p], with its distance along the polyline. */
    fun nearest(c: Curve, p: Vec2): Pair<Vec2, Double> {
        var best = c.poly.firstOrNull() ?: p
        var bestD = best.dist(p); var bestS = 0.0; var s = 0.0
        val n = c.poly.size
        for (i in 0 until (if (c.closed) n else n - 1)) {
            // The step from one subpath to the next is no part of the path.
            if (i in c.breaks) continue
            val a = c.poly[i]; val b = c.poly[(i + 1) % n]
            val q = Snap.project(p, a, b)
            if (q.dist(p) < bestD) { bestD = q.dist(p); best = q; bestS = s + a.dist(q) }
            s += a.dist(b)
        }
        return best to bestS
    }

    /** Runs [f] on the subpaths of every fill and stroke; paths it leaves alone keep their commands. */
    private fun onPaths(sh: ShapeElement, f: (List<Sub>) -> Boolean): ShapeElement {
        fun edit(path: PathData): PathData { val ss = subs(path); return if (f(ss)) toPath(ss) else path }
        val fills = sh.fills.map { it.copy(path = edit(it.path)) }
        val strokes = sh.strokes.map { it.copy(path = edit(it.path)) }
        return if (fills == sh.fills && strokes == sh.strokes) sh else sh.copy(fills = fills, strokes = strokes)
    }

    private fun bez(a: Vec2, b: Vec2, c: Vec2, d: Vec2, t: Double): Vec2 {
        val m = 1 - t
        return a * (m * m * m) + b * (3 * m * m * t) + c * (3 * m * t * t) + d * (t * t * t)
    }

    /**
     * [sh] with an anchor added where a path passes through [q]: a line is cut there, a curve is
     * split at the same place without changing its course.
     */
    fun insertVertex(sh: ShapeElement, q: Vec2): ShapeElement = onPaths(sh) { ss ->
        var changed = false
        for (s in ss) for (j in 0 until s.segs) {
            val t = paramAt(s, j, q) ?: continue
            val a = s.pts[j]; val d = s.end(j)
            if (s.straight(j)) {
                s.pts.add(j + 1, lerp(a, d, t)); s.h1.add(j + 1, null); s.h2.add(j + 1, null)
            } else {
                // De Casteljau: both halves keep the curve exactly.
                val b = s.c1(j); val c = s.c2(j)
                val ab = lerp(a, b, t); val bc = lerp(b, c, t); val cd = lerp(c, d, t)
                val abc = lerp(ab, bc, t); val bcd = lerp(bc, cd, t)
                s.h1[j] = ab; s.h2[j] = abc
                s.pts.add(j + 1, lerp(abc, bcd, t)); s.h1.add(j + 1, bcd); s.h2.add(j + 1, cd)
            }
            changed = true
            break
        }
        changed
    }

    /** Where segment [j] passes through [q] (as its flattened polyline draws it), inside the segment; else null. */
    private fun paramAt(s: Sub, j: Int, q: Vec2): Double? {
        val a = s.pts[j]; val d = s.end(j)
        // Curves are flattened in eight equal steps of t, as PathData.flatten does.
        val n = if (s.straight(j)) 1 else 8
        var prev = a
        for (i in 1..n) {
            val cur = if (n == 1) d else bez(a, s.c1(j), s.c2(j), d, i.toDouble() / n)
            val len2 = (cur - prev).let { it.x * it.x + it.y * it.y }
            if (len2 > 1e-18 && distToSegment(q, prev, cur) < 1e-4) {
                val u = (((q.x - prev.x) * (cur.x - prev.x) + (q.y - prev.y) * (cur.y - prev.y)) / len2).coerceIn(0.0, 1.0)
                val t = (i - 1 + u) / n
                return t.takeIf { it > 1e-9 && it < 1 - 1e-9 }
            }
            prev = cur
        }
        return null
    }

    /** Finds anchor [pos] in [s]: its index, or null. */
    private fun indexOf(s: Sub, pos: Vec2): Int? = s.pts.indexOfFirst { it.dist(pos) < SAME }.takeIf { it >= 0 }

    /**
     * [sh] without anchor [index] of [c]: the two segments around it become one, keeping their outer
     * handles. Null when it is the end of an open line or its subpath would be left with too few anchors.
     */
    fun deleteAnchor(sh: ShapeElement, c: Curve, index: Int): ShapeElement? {
        val pos = c.anchors.getOrNull(index)?.pos ?: return null
        fun deletable(s: Sub, k: Int) = (s.closed && s.pts.size > 3) || (!s.closed && k in 1 until s.pts.size - 1)
        val own = sh.strokes.firstOrNull { it.id == c.target.strokeId }?.path
            ?: sh.fills.firstOrNull { it.id == c.target.fillId }?.path ?: return null
        if (subs(own).none { s -> indexOf(s, pos)?.let { deletable(s, it) } == true }) return null
        return onPaths(sh) { ss ->
            var changed = false
            for (s in ss) {
                val k = indexOf(s, pos)?.takeIf { deletable(s, it) } ?: continue
                val a = s.prevSeg(k)!!
                // The joined segment runs from the anchor before to the one after, with the outer handles.
                s.h2[a] = s.h2[k]
                s.pts.removeAt(k); s.h1.removeAt(k); s.h2.removeAt(k)
                changed = true
            }
            changed
        }
    }

    /**
     * [sh] with anchor [index] of [c] turned from corner to smooth (handles along the line through
     * its neighbours) or from smooth to corner (its handles drawn in). Null when nothing changes.
     */
    fun toggleCorner(sh: ShapeElement, c: Curve, index: Int): ShapeElement? {
        val anchor = c.anchors.getOrNull(index) ?: return null
        val out = onPaths(sh) { ss ->
            var changed = false
            for (s in ss) {
                val k = indexOf(s, anchor.pos) ?: continue
                val a = s.prevSeg(k) ?: continue
                val b = s.nextSeg(k) ?: continue
                val p = s.pts[k]
                if (anchor.corner) {
                    val dir = (s.end(b) - s.pts[a]).normalized()
                    if (dir.length() < 0.5) continue
                    s.h1[a] = s.c1(a).takeIf { !s.straight(a) } ?: lerp(s.pts[a], p, 1.0 / 3)
                    s.h2[a] = p - dir * (p.dist(s.pts[a]) / 3)
                    s.h2[b] = s.c2(b).takeIf { !s.straight(b) } ?: lerp(s.end(b), p, 1.0 / 3)
                    s.h1[b] = p + dir * (p.dist(s.end(b)) / 3)
                } else {
                    s.h2[a] = p; s.h1[b] = p
                    // A segment whose handles both lie on its chord is a line again.
                    for (j in listOf(a, b)) if (distToSegment(s.c1(j), s.pts[j], s.end(j)) < SAME &&
                        distToSegment(s.c2(j), s.pts[j], s.end(j)) < SAME) { s.h1[j] = null; s.h2[j] = null }
                }
                changed = true
            }
            changed
        }
        return out.takeIf { it !== sh }
    }

    // ---- select tool: polylines, nodes, drags and bends ----

    /** [sh] with every fill and stroke path turned into lines that follow its curves closely. */
    fun refined(sh: ShapeElement): ShapeElement = sh.copy(
        fills = sh.fills.map { it.copy(path = it.path.refined()) },
        strokes = sh.strokes.map { it.copy(path = it.path.refined()) },
    )

    /**
     * Maps an edit made on [src] (the refined copy of [orig]) back: paths the edit left unchanged get
     * their original curves again; changed and new paths keep the result.
     */
    fun unrefined(orig: ShapeElement, src: ShapeElement, res: ShapeElement): ShapeElement {
        val sf = src.fills.associateBy { it.id }; val of = orig.fills.associateBy { it.id }
        val ss = src.strokes.associateBy { it.id }; val os = orig.strokes.associateBy { it.id }
        return res.copy(
            fills = res.fills.map { f -> of[f.id]?.takeIf { sf[f.id]?.path == f.path }?.let { f.copy(path = it.path) } ?: f },
            strokes = res.strokes.map { s -> os[s.id]?.takeIf { ss[s.id]?.path == s.path }?.let { s.copy(path = it.path) } ?: s },
        )
    }

    /** A key for a point, equal for points that coincide to a thousandth of a unit. */
    fun vkey(v: Vec2): Long = ((v.x * 1000).roundToLong() shl 32) or ((v.y * 1000).roundToLong() and 0xffffffffL)

    /** Polylines as a path of lines; a closed one gets Close. */
    fun polysToPath(polys: List<List<Vec2>>, closed: List<Boolean>): PathData = PathData(polys.filter { it.isNotEmpty() }
        .flatMapIndexed { i, p ->
            listOf<PathCmd>(PathCmd.Move(p[0].x, p[0].y)) + p.drop(1).map { PathCmd.Line(it.x, it.y) } +
                if (closed.getOrElse(i) { false }) listOf(PathCmd.Close) else emptyList()
        })

    /**
     * Every polyline of [sh] with whether it is closed: stroke polylines (a closed one without its
     * repeated first point) and fill rings.
     */
    fun allPolys(sh: ShapeElement): List<Pair<List<Vec2>, Boolean>> =
        sh.strokes.flatMap { st -> st.path.flatten().filter { it.size >= 2 }.map(::strokePoly) } +
            sh.fills.flatMap { f -> MergeOps.rings(f.path).map { strokePoly(it).first to true } }

    private fun strokePoly(p: List<Vec2>): Pair<List<Vec2>, Boolean> =
        if (p.size > 2 && p.first().dist(p.last()) < SAME) p.dropLastWhile { it.dist(p.first()) < SAME } to true else p to false

    /**
     * Vertices of [poly] where another polyline of [others] branches off: an open end of it lies
     * there, or it runs on to a point [poly] does not.
     */
    private fun junctions(poly: List<Vec2>, closed: Boolean, others: List<Pair<List<Vec2>, *>>): BooleanArray {
        val n = poly.size
        val keys = poly.map { vkey(it) }
        val at = HashMap<Long, Int>(); keys.forEachIndexed { i, k -> at.putIfAbsent(k, i) }
        val out = BooleanArray(n)
        for ((q, c) in others) {
            val qc = c == true
            for (m in q.indices) {
                val i = at[vkey(q[m])] ?: continue
                val mine = setOfNotNull(keys.getOrNull(i - 1) ?: keys.last().takeIf { closed },
                    keys.getOrNull(i + 1) ?: keys.first().takeIf { closed })
                val prev = if (m > 0) q[m - 1] else if (qc) q.last() else null
                val next = if (m < q.size - 1) q[m + 1] else if (qc) q.first() else null
                if (prev == null || next == null || vkey(prev) !in mine || vkey(next) !in mine) out[i] = true
            }
        }
        return out
    }

    /** Nodes of [poly]: junctions with [others] and corners, where the heading turns by more than 30°. */
    fun nodes(poly: List<Vec2>, closed: Boolean, others: List<Pair<List<Vec2>, *>>): BooleanArray {
        val out = junctions(poly, closed, others)
        val n = poly.size
        for (i in 0 until n) {
            if (!closed && (i == 0 || i == n - 1)) continue
            val a = poly[(i - 1 + n) % n]; val p = poly[i]; val b = poly[(i + 1) % n]
            val ax = p.x - a.x; val ay = p.y - a.y; val bx = b.x - p.x; val by = b.y - p.y
            val l = hypot(ax, ay) * hypot(bx, by)
            if (l > 1e-18 && (ax * bx + ay * by) / l < COS_CORNER) out[i] = true
        }
        return out
    }

    /** Points smoothing must not move: the junctions, so branching lines stay attached. */
    fun fixedForSmoothing(poly: List<Vec2>, closed: Boolean, others: List<Pair<List<Vec2>, *>>): BooleanArray =
        junctions(poly, closed, others)

    /** Stops of each polyline: its nodes and open ends. */
    private fun stops(polys: List<Pair<List<Vec2>, Boolean>>): List<BooleanArray> =
        polys.map { (p, c) ->
            val others = polys.filterNot { it.first === p }
            nodes(p, c, others).also {
                if (!c) { it[0] = true; it[p.size - 1] = true }
            }
        }

    /** The node of [sh] nearest to [p] within [tol]: an open end, a corner or a junction. */
    fun nodeAt(sh: ShapeElement, p: Vec2, tol: Double): Vec2? {
        val polys = allPolys(sh)
        var best: Vec2? = null; var bd = tol
        stops(polys).forEachIndexed { k, st ->
            polys[k].first.forEachIndexed { i, v -> if (st[i] && v.dist(p) <= bd) { bd = v.dist(p); best = v } }
        }
        return best
    }

    /**
     * [sh] with the node at [at] moved by [delta]; the runs of line from it to the next nodes follow,
     * less and less towards those nodes.
     */
    fun dragNode(sh: ShapeElement, at: Vec2, delta: Vec2): ShapeElement {
        val polys = allPolys(sh)
        val stops = stops(polys)
        val moves = HashMap<Long, Vec2>()
        polys.forEachIndexed { k, (poly, closed) ->
            val i = poly.indexOfFirst { it.dist(at) < SAME }.takeIf { it >= 0 } ?: return@forEachIndexed
            moves.putIfAbsent(vkey(poly[i]), delta)
            val stop = stops[k].copyOf()
            // On a ring with no other node the runs meet halfway round.
            if (closed && stop.count { it } <= 1) stop[(i + poly.size / 2) % poly.size] = true
            for (dir in listOf(-1, 1)) {
                val run = walk(poly, closed, stop, i, dir)
                val len = run.zipWithNext { a, b -> poly[a].dist(poly[b]) }.sum()
                var s = 0.0
                for (r in 1 until run.size - 1) {
                    s += poly[run[r - 1]].dist(poly[run[r]])
                    moves.putIfAbsent(vkey(poly[run[r]]), delta * (1 - s / len))
                }
            }
        }
        return movePoints(sh, polys, moves, emptyList())
    }

    /** Indices from [i] stepping by [dir] up to and including the next stop (or the way round a ring). */
    private fun walk(poly: List<Vec2>, closed: Boolean, stop: BooleanArray, i: Int, dir: Int): List<Int> {
        val n = poly.size
        val out = mutableListOf(i)
        var j = i
        while (out.size <= n) {
            j += dir
            if (closed) j = (j + n) % n else if (j < 0 || j >= n) break
            out.add(j)
            if (stop[j] || j == i) break
        }
        return out
    }

    /**
     * [sh] with the run of line under [grab] (within [tol]) bent by [delta]: the grabbed point moves by
     * [delta] and the run between the nodes ending it follows in a smooth arc. The run turns about
     * those nodes, or, with [keepCorners], leaves them in its old direction so their angles stay.
     * Null when no line lies under [grab].
     */
    fun bendEdge(sh: ShapeElement, grab: Vec2, delta: Vec2, tol: Double, keepCorners: Boolean): ShapeElement? {
        val polys0 = allPolys(sh)
        var hit: Pair<Int, Int>? = null; var bd = tol; var q = grab
        polys0.forEachIndexed { k, (p, c) ->
            for (i in 0 until (if (c) p.size else p.size - 1)) {
                val pr = Snap.project(grab, p[i], p[(i + 1) % p.size])
                if (pr.dist(grab) <= bd) { bd = pr.dist(grab); hit = k to i; q = pr }
            }
        }
        val (hk, hi) = hit ?: return null
        // The grabbed point becomes a vertex of every polyline that passes through it.
        val polys = polys0.map { (p, c) -> withPoint(p, c, q) to c }
        val (poly, closed) = polys[hk]
        val iq = poly.indexOfFirst { it.dist(q) < SAME }.takeIf { it >= 0 } ?: (hi + 1)
        val stop = stops(polys)[hk]
        // A ring with no stop bends up to the point halfway round.
        if (closed && stop.none { it }) stop[(iq + poly.size / 2) % poly.size] = true
        val back = walk(poly, closed, stop, iq, -1); val fwd = walk(poly, closed, stop, iq, 1)
        val run = back.reversed().map { poly[it] } + fwd.drop(1).map { poly[it] }
        if (run.size < 2) return null
        // The run is sampled densely so that even a straight segment bends into a curve.
        val total = run.zipWithNext { a, b -> a.dist(b) }.sum()
        val step = maxOf(0.5, total / 32)
        val samples = ArrayList<Pair<Vec2, Double>>()
        var s = 0.0
        for (r in 0 until run.size - 1) {
            val a = run[r]; val b = run[r + 1]; val m = maxOf(1, ceil(a.dist(b) / step).toInt())
            for (t in 0 until m) samples.add(lerp(a, b, t.toDouble() / m) to s + a.dist(b) * t / m)
            s += a.dist(b)
        }
        samples.add(run.last() to total)
        val sq = run.subList(0, back.size).zipWithNext { a, b -> a.dist(b) }.sum()
        // 1 at the grab and 0 at both ends of the run: a parabola, or with keepCorners a curve
        // that is flat at the ends.
        fun weight(at: Double): Double {
            val u = if (at <= sq) (if (sq < 1e-9) 1.0 else (sq - at) / sq)
                else (if (total - sq < 1e-9) 1.0 else (at - sq) / (total - sq))
            val w = (1 - u * u).coerceAtLeast(0.0)
            return if (keepCorners) w * w else w
        }
        val moves = HashMap<Long, Vec2>()
        for ((p, at) in samples) moves.putIfAbsent(vkey(p), delta * weight(at))
        return movePoints(sh, polys, moves, samples)
    }

    /** [p] with [q] added as a vertex on the segment it lies on, unless it already is one. */
    private fun withPoint(p: List<Vec2>, closed: Boolean, q: Vec2): List<Vec2> {
        if (p.any { it.dist(q) < SAME }) return p
        for (i in 0 until (if (closed) p.size else p.size - 1))
            if (distToSegment(q, p[i], p[(i + 1) % p.size]) < SAME) return p.subList(0, i + 1) + q + p.subList(i + 1, p.size)
        return p
    }

    /**
     * Rewrites the paths of [sh] from [polys] (as [allPolys] lists them): [samples] along a bent run
     * are added to every segment lying on it, then each vertex found in [moves] is moved. Paths with no
     * moved vertex keep their commands.
     */
    private fun movePoints(sh: ShapeElement, polys: List<Pair<List<Vec2>, Boolean>>, moves0: Map<Long, Vec2>,
                           samples: List<Pair<Vec2, Double>>): ShapeElement {
        val moves = moves0.filterValues { it.length() >= 1e-12 }
        if (moves.isEmpty()) return sh
        val arc = HashMap<Long, MutableList<Double>>()
        for ((v, at) in samples) arc.getOrPut(vkey(v)) { ArrayList() }.add(at)
        fun moved(p: List<Vec2>, closed: Boolean): List<Vec2>? {
            if (p.none { vkey(it) in moves }) return null
            val out = ArrayList<Vec2>()
            for (i in p.indices) {
                out.add(p[i])
                if (!closed && i == p.size - 1) break
                val la = arc[vkey(p[i])] ?: continue
                val lb = arc[vkey(p[(i + 1) % p.size])] ?: continue
                // A segment lies on the run when its ends are that far apart along the run too (a
                // ring's run starts and ends at one point, which has two places on it).
                val d = p[i].dist(p[(i + 1) % p.size])
                val (sa, sb) = la.flatMap { a -> lb.map { a to it } }.minBy { abs(abs(it.second - it.first) - d) }
                if (abs(abs(sb - sa) - d) > 1e-6) continue
                // Samples strictly between the two ends, in the segment's own direction.
                val between = samples.filter { it.second > minOf(sa, sb) + 1e-9 && it.second < maxOf(sa, sb) - 1e-9 }
                out.addAll((if (sa < sb) between else between.reversed()).map { it.first })
            }
            return out.map { v -> moves[vkey(v)]?.let { v + it } ?: v }
        }
        var k = 0
        val strokes = sh.strokes.map { st ->
            val flat = st.path.flatten().filter { it.size >= 2 }
            val next = flat.map { val (p, c) = polys[k++]; moved(p, c)?.let { m -> if (c) m + m.first() else m } }
            if (next.all { it == null }) st
            else st.copy(path = polysToPath(next.mapIndexed { i, m -> m ?: flat[i] }, flat.map { false }))
        }
        val fills = sh.fills.map { f ->
            val rings = MergeOps.rings(f.path)
            val next = rings.map { val (p, c) = polys[k++]; moved(p, c) }
            if (next.all { it == null }) f
            else f.copy(path = ExactFill.toPath(next.mapIndexed { i, m -> m ?: rings[i] }.filter { it.size >= 3 }))
        }
        return sh.copy(strokes = strokes, fills = fills)
    }
}
