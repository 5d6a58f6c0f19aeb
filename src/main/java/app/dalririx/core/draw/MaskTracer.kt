/*
 * Turns a boolean pixel mask into smooth closed vector outlines. traceLoops walks the edges
 * between set and unset pixels as loops of grid corners. vectorize then drops tiny loops, smooths
 * them with smoothLoop, thins them with simplifyClosed and maps them into scene space. It hands
 * each loop to catmullRomClosed and appends every loop's cubic Bezier commands into one PathData.
 * The object holds no state, so each function can be called on its own.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.sqrt

object MaskTracer {
    /**
     * @param mask w*h boolean, true = inside the object
     * @param toScene maps image pixel coords into scene coords
     */
    fun vectorize(
        mask: BooleanArray, w: Int, h: Int,
        smoothIterations: Int = 2,
        minArea: Double = 0.0,
        adjust: ((Vec2) -> Vec2)? = null,   // applied to scene coords after toScene
        toScene: (Double, Double) -> Vec2
    ): PathData? {
        val cmds = mutableListOf<PathCmd>()
        for (loop in traceLoops(mask, w, h)) {
            // Fewer than 8 corners means a single pixel (4) or a 1x2 strip (6); a 2x2 block is the
            // smallest shape with 8 corners and survives.
            if (loop.size < 8) continue
            val ptsF = loop.map { Vec2(it.x.toDouble(), it.y.toDouble()) }
            // Area is taken on the raw integer corners in pixel units, before smoothing; abs makes
            // the test ignore which way the loop winds.
            if (minArea > 0 && abs(area(loop)) < minArea) continue
            // The 0.3 tolerance is in pixel units because simplification runs before toScene.
            val smoothed = smoothLoop(ptsF, smoothIterations).let { simplifyClosed(it, 0.3) }
            if (smoothed.size < 3) continue
            val scene = smoothed.map { toScene(it.x, it.y) }
            val adj = if (adjust != null) scene.map(adjust) else scene
            // Each loop adds its own Move-to-Close run, so several separate outlines share one
            // PathData.
            cmds += catmullRomClosed(adj).cmds
        }
        // Null rather than an empty path signals that no loop survived the filters.
        if (cmds.isEmpty()) return null
        return PathData(cmds)
    }

    /**
     * Closed Catmull-Rom spline as cubic Beziers. Vertices whose turn angle exceeds
     * cornerDeg are treated as corners: the missing neighbour is replaced by the
     * adjacent point mirrored through the vertex.
     */
    fun catmullRomClosed(pts: List<Vec2>, cornerDeg: Double = 50.0): PathData {
        val n = pts.size
        // There are too few points for a spline, so this falls back to a closed PathData.polyline.
        if (n < 3) return PathData.polyline(pts, true)
        val corner = BooleanArray(n)
        for (i in 0 until n) {
            val a = pts[(i - 1 + n) % n]; val b = pts[i]; val c = pts[(i + 1) % n]
            val d1x = b.x - a.x; val d1y = b.y - a.y; val d2x = c.x - b.x; val d2y = c.y - b.y
            val l1 = hypot(d1x, d1y); val l2 = hypot(d2x, d2y)
            // A zero-length neighbouring segment gives no direction, so that vertex is never a
            // corner.
            if (l1 < 1e-9 || l2 < 1e-9) { corner[i] = false; continue }
            // The turn is the angle between the incoming and outgoing directions: 0 for straight
            // on, 90 degrees for a square corner. The default of 50 marks right angles but not
            // 45-degree bends.
            val turn = acos(((d1x * d2x + d1y * d2y) / (l1 * l2)).coerceIn(-1.0, 1.0))
            corner[i] = Math.toDegrees(turn) > cornerDeg
        }
        val out = mutableListOf<PathCmd>()
        out += PathCmd.Move(pts[0].x, pts[0].y)
        for (i in 0 until n) {
            val p0 = pts[i]; val p1 = pts[(i + 1) % n]
            // point before p0: p1 mirrored through p0 if p0 is a corner, else the previous vertex
            val m1 = if (corner[i]) Vec2(2 * p0.x - p1.x, 2 * p0.y - p1.y) else pts[(i - 1 + n) % n]
            // point after p1: p0 mirrored through p1 if p1 is a corner, else the next vertex
            val m2 = if (corner[(i + 1) % n]) Vec2(2 * p1.x - p0.x, 2 * p1.y - p0.y) else pts[(i + 2) % n]
            // knot spacing from the square roots of the distances, clamped away from zero
            val dm0 = sqrt(m1.dist(p0)).coerceAtLeast(1e-6)
            // The square root gives the centripetal parameterisation; the clamp keeps the
            // divisions below finite when points coincide.
            val d01 = sqrt(p0.dist(p1)).coerceAtLeast(1e-6)
            val d12 = sqrt(p1.dist(m2)).coerceAtLeast(1e-6)
            // When m1, p0 and p1 are evenly spaced, dm0 equals d01 and this reduces to p0 + (p1 -
            // m1)/6. With the corner mirror m1 = 2p0 - p1 it becomes p0 + (p1 - p0)/3, so the
            // curve leaves a corner aimed straight at p1 and the corner stays sharp.
            val c1x = (dm0 * dm0 * p1.x - d01 * d01 * m1.x + (2 * dm0 * dm0 + 3 * dm0 * d01 + d01 * d01) * p0.x) / (3 * dm0 * (dm0 + d01))
            val c1y = (dm0 * dm0 * p1.y - d01 * d01 * m1.y + (2 * dm0 * dm0 + 3 * dm0 * d01 + d01 * d01) * p0.y) / (3 * dm0 * (dm0 + d01))
            // This mirrors c1 for the end at p1, using m2 and d12 in place of m1 and dm0.
            val c2x = (d12 * d12 * p0.x - d01 * d01 * m2.x + (2 * d12 * d12 + 3 * d12 * d01 + d01 * d01) * p1.x) / (3 * d12 * (d12 + d01))
            val c2y = (d12 * d12 * p0.y - d01 * d01 * m2.y + (2 * d12 * d12 + 3 * d12 * d01 + d01 * d01) * p1.y) / (3 * d12 * (d12 + d01))
            // Each segment ends at p1, so the last one (i = n - 1) returns to pts[0] before Close.
            out += PathCmd.Cubic(c1x, c1y, c2x, c2y, p1.x, p1.y)
        }
        out += PathCmd.Close
        return PathData(out)
    }

    /** Shoelace signed area of the pixel loop (in grid-corner units) */
    private fun area(loop: List<P>): Double {
        // Accumulating in Long keeps cross products of large coordinates from overflowing Int.
        var s = 0L
        for (i in loop.indices) {
            val a = loop[i]; val b = loop[(i + 1) % loop.size]
            s += a.x.toLong() * b.y - b.x.toLong() * a.y
        }
        return s / 2.0
    }

    /**
     * A grid corner, not a pixel: x runs 0..w and y runs 0..h.
     */
    data class P(val x: Int, val y: Int)

    // true if pixel (x, y) lies inside the mask bounds and is set
    private fun cellSet(w: Int, h: Int, m: BooleanArray, x: Int, y: Int): Boolean =
        x in 0 until w && y in 0 until h && m[y * w + x]

    /**
     * Vertices are the (w + 1) x (h + 1) pixel corners, indexed y * vw + x. Each set pixel adds a
     * directed edge along every side that borders an unset or out-of-bounds cell, always in the
     * same rotational sense around the pixel. Edges therefore chain head to tail into closed
     * loops, and sides shared by two set pixels add nothing. Walking consumes edges, so each edge
     * lands in at most one loop.
     */
    fun traceLoops(m: BooleanArray, w: Int, h: Int): List<List<P>> {
        val vw = w + 1
        val n = vw * (h + 1)
        // adjacency: each corner has at most two outgoing edges in a pixel grid
        val a1 = IntArray(n) { -1 }
        val a2 = IntArray(n) { -1 }
        fun addEdge(x1: Int, y1: Int, x2: Int, y2: Int) {
            val u = y1 * vw + x1
            val v = y2 * vw + x2
            // A second outgoing edge from one corner arises only where two set pixels touch
            // diagonally.
            if (a1[u] < 0) a1[u] = v else a2[u] = v
        }
        var edges = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (!m[y * w + x]) continue
            if (!cellSet(w, h, m, x, y - 1)) { addEdge(x + 1, y, x, y); edges++ }
            if (!cellSet(w, h, m, x - 1, y)) { addEdge(x, y, x, y + 1); edges++ }
            if (!cellSet(w, h, m, x, y + 1)) { addEdge(x, y + 1, x + 1, y + 1); edges++ }
            if (!cellSet(w, h, m, x + 1, y)) { addEdge(x + 1, y + 1, x + 1, y); edges++ }
        }
        val loops = mutableListOf<List<P>>()
        var walked = 0
        for (start in 0 until n) {
            // Walks repeat from the same start while it still has unused edges, as at a diagonal
            // touch point.
            while (a1[start] >= 0 || a2[start] >= 0) {
                val loop = mutableListOf<P>()
                var cur = start
                var prevDir = -1
                do {
                    loop.add(P(cur % vw, cur / vw))
                    val c1 = a1[cur]; val c2 = a2[cur]
                    var next = c2
                    if (c1 >= 0 && c2 >= 0) {
                        // At a diagonal touch, this choice decides whether the touching regions
                        // are traced as one loop or two.
                        next = pickTurn(cur, c1, c2, prevDir, vw)
                    } else if (c1 >= 0) {
                        next = c1
                    }
                    // consume the edge cur -> next; a1 keeps the remaining edge, if any
                    if (next == c1) { a1[cur] = c2; a2[cur] = -1 } else { a2[cur] = -1 }
                    prevDir = dirOf(cur, next, vw)
                    cur = next
                    // This cap bounds the walk; when it is hit, the loops found so far are
                    // returned and the partial one is dropped.
                    if (++walked > edges * 2 + 10) return loops
                } while (cur != start && (a1[cur] >= 0 || a2[cur] >= 0))
                // A loop around one pixel has 4 corners, so shorter walks are discarded.
                if (loop.size >= 4) loops.add(loop)
            }
        }
        return loops
    }

    // directions from dirOf: +x = dir0, +y = dir1, -x = dir2, -y = dir3
    private fun pickTurn(v: Int, a: Int, b: Int, prevDir: Int, vw: Int): Int {
        // The first step of a loop has no heading, so the a edge is taken.
        if (prevDir < 0) return a
        // prefer b when it leads to direction (prevDir + 3) % 4 and a does not
        val right = (prevDir + 3) % 4
        val da = dirOf(v, a, vw); val db = dirOf(v, b, vw)
        if (da != right && db == right) return b
        return a
    }

    /**
     * Only unit steps occur, so any difference other than 1, vw or -1 is -vw, the -y direction.
     */
    private fun dirOf(from: Int, to: Int, vw: Int): Int = when (to - from) {
        1 -> 0; vw -> 1; -1 -> 2; else -> 3
    }

    /** Closed [1,2,1]/4 smoothing, repeated [iterations] times */
    fun smoothLoop(pts: List<Vec2>, iterations: Int): List<Vec2> {
        // Each pass sets a point to half itself plus a quarter of each neighbour, wrapping around
        // the loop. For (0,0) between (-1,0) and (0,1) that gives (-0.25,0.25). Zero iterations
        // return pts unchanged.
        var p = pts
        repeat(iterations) {
            val n = p.size
            p = List(n) { i ->
                val a = p[(i - 1 + n) % n]; val b = p[i]; val c = p[(i + 1) % n]
                Vec2((a.x + 2 * b.x + c.x) / 4, (a.y + 2 * b.y + c.y) / 4)
            }
        }
        return p
    }

    /** Ramer–Douglas–Peucker for a closed loop: split at the vertex farthest from pts[0],
     *  simplify both halves independently. */
    fun simplifyClosed(pts: List<Vec2>, eps: Double): List<Vec2> {
        if (pts.size < 5) return pts
        val a = pts[0]
        // Because split starts at 1 and far at -1, some vertex after pts[0] is always chosen, even
        // if all points coincide.
        var split = 1; var far = -1.0
        for (i in 1 until pts.size) {
            val d = (pts[i] - a).length()
            if (d > far) { far = d; split = i }
        }
        val half1 = rdp(pts.subList(0, split + 1), eps)
        // The second half is closed back to pts[0], so the wrap-around stretch is simplified too.
        val half2 = rdp(pts.subList(split, pts.size) + pts[0], eps)
        // Each half ends on the first point of the other (split, then pts[0]). Dropping their last
        // points removes these duplicates and leaves a loop starting at pts[0].
        return half1.dropLast(1) + half2.dropLast(1)
    }

    /**
     * The stack holds index ranges whose endpoints are kept. The interior point farthest from a
     * range's chord is kept if it lies beyond eps, and both sub-ranges are then pushed.
     */
    private fun rdp(pts: List<Vec2>, eps: Double): List<Vec2> {
        if (pts.size < 3) return pts
        val keep = BooleanArray(pts.size).also { it[0] = true; it[it.lastIndex] = true }
        val stack = ArrayDeque<Pair<Int, Int>>().also { it.add(0 to pts.size - 1) }
        while (stack.isNotEmpty()) {
            val (i, j) = stack.removeLast()
            var maxD = 0.0; var idx = -1
            for (k in i + 1 until j) {
                val d = distToSegment(pts[k], pts[i], pts[j])
                if (d > maxD) { maxD = d; idx = k }
            }
            // idx stays -1 when no interior point lies off the chord, which ends that range.
            if (maxD > eps && idx > 0) { keep[idx] = true; stack.add(i to idx); stack.add(idx to j) }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }
}
