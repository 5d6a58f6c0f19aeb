/*
 * Holds a list of absolute path commands and derives geometry from it: sampled polylines for hit
 * tests and bounds, line-only refinements, affine transforms, and SVG path text in both
 * directions. flatten, bounds and refined are computed lazily once per instance, and transformed
 * keeps a one-entry memo, so the command list must stay unchanged after construction. Those caches
 * and the renderer's platform object are body properties, which the data class leaves out of
 * equals, hashCode and copy. The companion builds paths from point lists, rectangles and ellipses
 * and parses SVG path strings.
 */
package app.dalririx.core.model

import app.dalririx.core.json.FastNum
import kotlin.jvm.Transient
import kotlin.jvm.Volatile
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Vector path stored as absolute commands. */
data class PathData(val cmds: List<PathCmd>) {
    val isEmpty get() = cmds.isEmpty()

    /** Platform-specific path object cached on this value by the renderer. */
    @Volatile @Transient var platform: Any? = null

    // Memo of the last transform and its result.
    @Volatile @Transient private var xfMemo: Pair<Affine, PathData>? =
        null

    // Flattening at the default step count is memoized; other step counts are computed fresh.
    private val flat8: List<List<Vec2>> by kotlin.lazy { flattenImpl(8) }

    /**
     * Only the default of 8 uses the lazy cache; any other count, including the 4 used for bounds,
     * resamples the whole path on every call.
     */
    fun flatten(steps: Int = 8): List<List<Vec2>> {
        if (steps == 8) return flat8
        return flattenImpl(steps)
    }

    /** Bezier segments sampled at [steps] points each; Close ends the current polyline at the subpath start. */
    private fun flattenImpl(steps: Int): List<List<Vec2>> {
        val out = ArrayList<List<Vec2>>()
        // cur is the pen position each curve samples from; start is the last Move point, which
        // Close appends and returns the pen to.
        var cur = Vec2.ZERO; var start = Vec2.ZERO
        var poly: MutableList<Vec2>? = null
        for (c in cmds) {
            when (c) {
                is PathCmd.Move -> {
                    // Each Move opens a new polyline, even if the previous one was not closed.
                    val pl = mutableListOf(Vec2(c.x, c.y))
                    out.add(pl); poly = pl
                    start = Vec2(c.x, c.y); cur = start
                }
                is PathCmd.Line -> {
                    val v = Vec2(c.x, c.y)
                    // After a Close (poly is null), or when the path opens without a Move, drawing
                    // starts a new polyline seeded with the pen point, so M0 0 L10 0 Z L5 5 yields
                    // [(0,0),(10,0),(0,0)] and [(0,0),(5,5)].
                    val pl = poly ?: mutableListOf(cur).also { out.add(it) }
                    poly = pl
                    pl.add(v); cur = v
                }
                is PathCmd.Quad -> {
                    val pl = poly ?: mutableListOf(cur).also { out.add(it) }
                    poly = pl
                    // Samples run from t=1/steps to 1 and skip t=0 because the polyline already
                    // ends at cur; the last sample equals the end point, so 8 steps add 8 points.
                    for (i in 1..steps) {
                        val t = i.toDouble() / steps; val mt = 1 - t
                        val a = mt * mt; val b = 2 * mt * t; val e = t * t
                        pl.add(Vec2(cur.x * a + c.cx * b + c.x * e, a * cur.y + b * c.cy + e * c.y))
                    }
                    cur = Vec2(c.x, c.y)
                }
                is PathCmd.Cubic -> {
                    val pl = poly ?: mutableListOf(cur).also { out.add(it) }
                    poly = pl
                    for (i in 1..steps) {
                        val t = i.toDouble() / steps; val mt = 1 - t
                        // Bernstein weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3, with 3(1-t)
                        // shared; at t=0.5 they are 0.125, 0.375, 0.375 and 0.125.
                        val a = mt * mt * mt; val m3 = 3 * mt; val b = mt * m3 * t
                        val e = m3 * t * t; val f = t * t * t
                        pl.add(Vec2(cur.x * a + c.c1x * b + c.c2x * e + c.x * f,
                            a * cur.y + b * c.c1y + e * c.c2y + f * c.y))
                    }
                    cur = Vec2(c.x, c.y)
                }
                // A Close with no open polyline, such as a doubled Z, only moves the pen back to
                // start.
                PathCmd.Close -> { poly?.add(start); cur = start; poly = null }
            }
        }
        return out
    }

    // Lazily computed refinement, once per instance.
    private val fine: PathData by kotlin.lazy {
        // A curve-free path returns this same instance rather than a copy, so refined() === this
        // in that case.
        if (cmds.isNotEmpty() && cmds.any { it is PathCmd.Quad || it is PathCmd.Cubic }) refineImpl(0.05) else this
    }

    /**
     * Bounds sample 4 points per curve, so they can differ slightly from the 8-step polylines used
     * by contains; Rect.of receives every point of every subpath in one list.
     */
    private val boundsCache: Rect? by kotlin.lazy { Rect.of(flattenImpl(4).flatten()) }

    /**
     * Axis-aligned bounds of the flattened geometry (4 samples per Bezier segment), not the
     * control-point box. Cached per instance.
     */
    fun bounds(): Rect? = boundsCache

    fun toSvg(): String {
        val sb = StringBuilder(cmds.size * 14)
        // Commands are separated by single spaces, and Z carries no numbers; coordinates pass
        // through num, so a parseSvg round trip can shift a point by up to 0.005.
        cmds.forEach { c ->
            if (sb.isNotEmpty()) sb.append(' ')
            when (c) {
                is PathCmd.Move -> { sb.append('M'); num(sb, c.x); sb.append(' '); num(sb, c.y) }
                is PathCmd.Line -> { sb.append('L'); num(sb, c.x); sb.append(' '); num(sb, c.y) }
                is PathCmd.Quad ->
                    { sb.append('Q'); num(sb, c.cx); sb.append(' '); num(sb, c.cy); sb.append(' '); num(sb, c.x); sb.append(' '); num(sb, c.y) }
                is PathCmd.Cubic ->
                    { sb.append('C'); num(sb, c.c1x); sb.append(' '); num(sb, c.c1y); sb.append(' '); num(sb, c.c2x); sb.append(' '); num(sb, c.c2y); sb.append(' '); num(sb, c.x); sb.append(' '); num(sb, c.y) }
                PathCmd.Close -> sb.append('Z')
            }
        }
        return sb.toString()
    }

    fun transformed(m: Affine): PathData {
        // Identity skips both the work and the memo and returns this same instance.
        if (m == Affine.IDENTITY) return this
        // Only the most recent transform is remembered, matched with ==, so alternating between
        // two matrices rebuilds the path each time.
        xfMemo?.let { if (it.first == m) return it.second }
        val built = transformedImpl(m)
        // Key and result are written together as one Pair through a volatile field, so a reader
        // never sees a result paired with another matrix; concurrent callers may both build, and
        // the last write stays.
        xfMemo = m to built
        return built
    }

    private fun transformedImpl(m: Affine): PathData {
        fun p(x: Double, y: Double) = m.apply(Vec2(x, y))
        // Every point, control points included, goes through the matrix, which keeps Bezier
        // segments exact under an affine map; Close passes through unchanged.
        return PathData(cmds.map { c ->
            when (c) {
                is PathCmd.Move -> p(c.x, c.y).let { PathCmd.Move(it.x, it.y) }
                is PathCmd.Line -> p(c.x, c.y).let { PathCmd.Line(it.x, it.y) }
                is PathCmd.Quad -> { val q = p(c.cx, c.cy); val e = p(c.x, c.y)
                    PathCmd.Quad(q.x, q.y, e.x, e.y) }
                is PathCmd.Cubic -> { val a = p(c.c1x, c.c1y); val b = p(c.c2x, c.c2y); val e = p(c.x, c.y)
                    PathCmd.Cubic(a.x, a.y, b.x, b.y, e.x, e.y) }
                PathCmd.Close -> PathCmd.Close
            }
        })
    }

    /** Path with every Bezier segment replaced by line segments within about 0.05 units of the
     *  curve; returns this path itself when it has no curves. */
    fun refined(): PathData = fine

    private fun refineImpl(tol: Double): PathData {
        val out = ArrayList<PathCmd>(cmds.size * 6)
        // s is the segment start each curve is sampled from; spStart restores it after a Close.
        var s = Vec2.ZERO; var spStart = Vec2.ZERO
        // A quadratic strays from its n-segment chord polyline by at most |P0-2P1+P2|/(4n²), so n
        // = ceil(sqrt(dev/(4·tol))) keeps the error within tol; n is clamped to 1..1024.
        fun steps(ctrlDev: Double) = kotlin.math.ceil(kotlin.math.sqrt(ctrlDev / (4.0 * tol)))
            .toInt().coerceIn(1, 1024)
        for (c in cmds) {
            when (c) {
                is PathCmd.Move -> { out += c; spStart = Vec2(c.x, c.y); s = spStart }
                is PathCmd.Close -> { out += c; s = spStart }
                is PathCmd.Line -> { out += c; s = Vec2(c.x, c.y) }
                is PathCmd.Quad -> {
                    // With tol 0.05, start (0,0), control (5,10) and end (10,0) give dev =
                    // hypot(0,-20) = 20, and sqrt(20/0.2) = 10 lines; a straight quad gives dev 0
                    // and one line.
                    val n = steps(kotlin.math.hypot(s.x - 2 * c.cx + c.x, s.y - 2 * c.cy + c.y))
                    for (i in 1..n) { val t = i.toDouble() / n; val mt = 1 - t
                        out += PathCmd.Line(mt * mt * s.x + 2 * mt * t * c.cx + t * t * c.x,
                            mt * mt * s.y + 2 * mt * t * c.cy + t * t * c.y) }
                    s = Vec2(c.x, c.y)
                }
                is PathCmd.Cubic -> {
                    // For a cubic the chord error is at most 0.75·max(|P0-2P1+P2|,
                    // |P1-2P2+P3|)/n², which is where the 0.75 factor below comes from.
                    val dev = maxOf(kotlin.math.hypot(s.x - 2 * c.c1x + c.c2x, s.y - 2 * c.c1y + c.c2y),
                        kotlin.math.hypot(c.c1x - 2 * c.c2x + c.x, c.c1y - 2 * c.c2y + c.y))
                    val n = kotlin.math.ceil(kotlin.math.sqrt(dev * 0.75 / tol)).toInt().coerceIn(1, 1024)
                    // Points start at t=1/n because the previous command already ended at s.
                    for (i in 1..n) { val t = i.toDouble() / n; val mt = 1 - t
                        out += PathCmd.Line(mt * mt * mt * s.x + 3 * mt * mt * t * c.c1x + 3 * mt * t * t * c.c2x + t * t * t * c.x,
                            mt * mt * mt * s.y + 3 * mt * mt * t * c.c1y + 3 * mt * t * t * c.c2y + t * t * t * c.y) }
                    s = Vec2(c.x, c.y)
                }
            }
        }
        return PathData(out)
    }

    /** Appends [v] rounded to two decimals. */
    private fun num(sb: StringBuilder, v: Double) { FastNum.appendRounded(v, 2, sb) }

    /** Hit-test: ray-cast point-in-polygon over the flattened closed subpaths. */
    fun contains(p: Vec2): Boolean {
        // Cheap bounding-box reject (1 unit padding) before the ray cast.
        val b = bounds() ?: return false
        val pad = 1.0
        // Points outside the padded box return false without walking the polygons.
        if (p.x < b.left - pad || p.x > b.right + pad || p.y < b.top - pad || p.y > b.bottom + pad) return false
        var inside = false
        // Even-odd rule: each subpath toggles inside on its own, so a hole drawn as a second
        // subpath inside the first cancels out. Polylines with fewer than 3 points are skipped. j
        // trails i, starting at the last vertex, so every polyline is treated as closed even
        // without a Close.
        flatten().forEach { poly ->
            if (poly.size < 3) return@forEach
            var j = poly.size - 1
            for (i in poly.indices) {
                val a = poly[i]; val b = poly[j]
                // An edge counts when it straddles the horizontal line through p, using a
                // half-open test so a vertex on that line is counted once, and its crossing x lies
                // right of p; the straddle check also keeps b.y - a.y from being zero.
                if ((a.y > p.y) != (b.y > p.y) &&
                    p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
                j = i
            }
        }
        return inside
    }

    /** Min distance to the flattened polyline (for stroke hit-testing). */
    fun distanceTo(p: Vec2): Double {
        var best = Double.MAX_VALUE
        // Consecutive point pairs form the segments. An empty path, or one with only single-point
        // polylines, leaves the result at Double.MAX_VALUE. The closing edge is included because
        // flattening appends the start point on Close.
        flatten().forEach { poly -> for (i in 1 until poly.size)
            best = min(best, distToSegment(p, poly[i - 1], poly[i])) }
        return best
    }

    companion object {
        val EMPTY = PathData(emptyList())

        /**
         * An empty list returns the shared EMPTY. A single point yields only a Move, and closed
         * adds Close without repeating the first point.
         */
        fun polyline(points: List<Vec2>, closed: Boolean): PathData {
            if (points.isEmpty()) return EMPTY
            val cmds = mutableListOf<PathCmd>(PathCmd.Move(points[0].x, points[0].y))
            for (i in 1 until points.size) cmds += PathCmd.Line(points[i].x, points[i].y)
            if (closed) cmds += PathCmd.Close
            return PathData(cmds)
        }

        /** Smooth curve from points (quadratic midpoint smoothing). */
        fun smooth(points: List<Vec2>, closed: Boolean): PathData {
            // Fewer than three points have no interior control point, so they fall back to
            // straight segments.
            if (points.size < 3) return polyline(points, closed)
            val out = ArrayList<PathCmd>()
            if (closed) {
                val n = points.size
                fun mid(a: Vec2, b: Vec2) = Vec2((a.x + b.x) / 2, (a.y + b.y) / 2)
                // A closed curve starts and ends at the midpoint of the last and first points,
                // each input point becomes a control point, and the curve passes through edge
                // midpoints: the square (0,0),(10,0),(10,10),(0,10) starts at (0,5), and its four
                // quads end at (5,0), (10,5), (5,10) and (0,5).
                out += PathCmd.Move(mid(points[n - 1], points[0]).x, mid(points[n - 1], points[0]).y)
                for (i in points.indices) {
                    val ctrl = points[i]
                    val end = mid(points[i], points[(i + 1) % n])
                    out += PathCmd.Quad(ctrl.x, ctrl.y, end.x, end.y)
                }
                out += PathCmd.Close
            } else {
                // An open curve hits the first and last points exactly; each interior point is a
                // control ending at the next midpoint, and a final Line joins the last midpoint to
                // the last point.
                out += PathCmd.Move(points[0].x, points[0].y)
                for (i in 1 until points.size - 1) {
                    val end = Vec2((points[i].x + points[i + 1].x) / 2, (points[i].y + points[i + 1].y) / 2)
                    out += PathCmd.Quad(points[i].x, points[i].y, end.x, end.y)
                }
                out += PathCmd.Line(points.last().x, points.last().y)
            }
            return PathData(out)
        }

        /** Parse an SVG path `d` string (M/L/Q/C/Z; lower-case commands are read as absolute) into [PathData]. */
        fun parseSvg(s: String): PathData {
            val out = ArrayList<PathCmd>(s.length / 12 + 1)
            val num = DoubleArray(6); var nn = 0
            // Numbers before any command letter are read as Move coordinates.
            var cmd = 'M'
            // After Z this returns 0, so stray numbers are ignored until the next command letter.
            fun need(): Int = when (cmd) { 'M', 'L' -> 2; 'Q' -> 4; 'C' -> 6; else -> 0 }
            fun emit() {
                // M switches to L after its first pair, so extra pairs become lines: "M0 0 5 5"
                // yields Move(0,0) and Line(5,5).
                when (cmd) {
                    'M' -> { out += PathCmd.Move(num[0], num[1]); cmd = 'L' }
                    'L' -> { out += PathCmd.Line(num[0], num[1]) }
                    'Q' -> { out += PathCmd.Quad(num[0], num[1], num[2], num[3]) }
                    'C' -> { out += PathCmd.Cubic(num[0], num[1], num[2], num[3], num[4], num[5]) }
                }
                // Resetting nn lets repeated argument groups emit repeated commands of the same
                // type.
                nn = 0
            }
            var i = 0
            while (i < s.length) {
                val ch = s[i]
                if (ch in "MLQCZmlqcz") {
                    // A new command letter drops any partly collected arguments.
                    cmd = ch.uppercaseChar(); nn = 0; i++
                    if (cmd == 'Z') out += PathCmd.Close
                    continue
                }
                // Commas, spaces, '+' and unknown letters fall to the else branch and are skipped;
                // a '-' also ends the previous number, so "10-20" reads as 10 and -20.
                if (ch in '0'..'9' || ch == '.' || ch == '-') {
                    // A leading minus stays in the token range that starts at i, but the digit
                    // scan begins after it.
                    val digitsStart = if (s[i] == '-') i + 1 else i
                    var e = digitsStart
                    while (e < s.length && s[e] in '0'..'9') e++
                    // A fraction is taken only when the dot is followed by a digit.
                    if (e < s.length && s[e] == '.' && e + 1 < s.length && s[e + 1] in '0'..'9') {
                        e++
                        while (e < s.length && s[e] in '0'..'9') { e++ }
                    } else if (e == digitsStart) {
                        i++   // lone sign or dot: skip it
                        continue
                    }
                    var hasExp = false
                    if (e < s.length && (s[e] == 'e' || s[e] == 'E')) {
                        var x = e + 1
                        // An exponent is accepted only with at least one digit after its optional
                        // sign; otherwise e stays put and the 'e' is later skipped as an unknown
                        // character.
                        if (x < s.length && (s[x] == '+' || s[x] == '-')) x = e + 2
                        if (x < s.length && s[x] in '0'..'9') {
                            while (x < s.length && s[x] in '0'..'9') x++
                            e = x
                            hasExp = true
                        }
                    }
                    // Exponent forms go through the full parser.
                    val tok = if (hasExp) s.substring(i, e).toDouble() else FastNum.parse(s, i, e)
                    i = e
                    // Numbers read while the command is Z are consumed and dropped.
                    if (need() == 0) continue
                    num[nn++] = tok
                    if (nn == need()) emit()
                } else i++
            }
            // A trailing incomplete argument group is discarded.
            return PathData(out)
        }

        // Shape → path primitives

        fun rect(x: Double, y: Double, w: Double, h: Double): PathData =
            polyline(listOf(Vec2(x, y), Vec2(x + w, y), Vec2(x + w, y + h), Vec2(x, y + h)), true)

        /**
         * Polygon approximation of an ellipse. The segment count follows the approximate
         * circumference (one segment per ~2 units), kept within 48..720.
         */
        fun ellipsePoly(cx: Double, cy: Double, rx: Double, ry: Double): PathData {
            // Ramanujan's perimeter approximation: rx = ry = 100 gives 200π ≈ 628.3, so n =
            // ceil(314.2) = 315 segments, while rx = ry = 10 gives about 62.8, so n = 32, which is
            // then raised to 48.
            val circumference = Math.PI * (3.0 * (rx + ry) -
                    kotlin.math.sqrt((3.0 * rx + ry) * (rx + 3.0 * ry)))
            val n = kotlin.math.ceil(circumference / 2.0).toInt().coerceIn(48, 720)
            val pts = ArrayList<Vec2>(n)
            for (k in 0 until n) {
                // Points start at angle 0, the point (cx+rx, cy); the closing edge comes from
                // Close rather than from a repeated point.
                val a = 2.0 * Math.PI * k / n
                pts += Vec2(cx + cos(a) * rx, cy + sin(a) * ry)
            }
            return polyline(pts, true)
        }

        /** Four-cubic ellipse approximation: Move, four Cubics, Close. */
        fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double): PathData {
            // Control handles sit k times each radius along the tangent at the four axis points;
            // the path starts at (cx+rx, cy) and runs through (cx, cy+ry), (cx-rx, cy) and (cx,
            // cy-ry).
            val k = 0.5522847498
            val kx = rx * k; val ky = ry * k
            return PathData(
                listOf(
                    PathCmd.Move(cx + rx, cy),
                    PathCmd.Cubic(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry),
                    PathCmd.Cubic(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy),
                    PathCmd.Cubic(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry),
                    PathCmd.Cubic(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy),
                    PathCmd.Close,
                ),
            )
        }

    }
}
