/*
 * Builds a planar subdivision from polygon rings and answers region queries on it, and the
 * companion uses it for normalizing, boolean operations, splitting and grouping holes. build turns
 * rings into segments, finds their crossings through a grid, and snaps the split points to shared
 * vertices. It then peels off dangling edges, links half-edges around each vertex by angle, traces
 * their cycles and merges the cycles into numbered regions plus one outside region. The public
 * operations choose regions by testing sample points against a fill rule, then walk the half-edges
 * between chosen and unchosen regions to emit rings. build sets cycleRegion right after
 * construction, and regionAt needs it to be set.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max

/**
 * Half-edges 2e and 2e+1 are twins of edge e and run in opposite directions. heTo is -1 for pruned
 * edges. heSrc holds the index of the input ring that produced the edge, and heRegion holds the
 * region on each half-edge's left. regionCount includes the outside region, whose index is
 * infinite.
 */
class Planar private constructor(
    private val nx: DoubleArray,
    private val ny: DoubleArray,
    private val heFrom: IntArray,
    private val heTo: IntArray,
    private val heSrc: IntArray,
    private val heNext: IntArray,
    private val heRegion: IntArray,
    val regionCount: Int,
    val infinite: Int,
    private val boundedCycles: List<Cycle>,
) {
    private val heCount get() = heFrom.size


    /**
     * Returns the region of the smallest-area bounded cycle containing p, or infinite if none
     * contains it. Cycles at least as large as the current best are skipped before the costlier
     * polygon test. Because bounded cycles run counterclockwise, the innermost enclosing face is
     * the one that holds p.
     */
    fun regionAt(p: Vec2): Int {
        var best: Cycle? = null
        for (c in boundedCycles) {
            if (!c.box.contains(p)) continue
            if (best != null && c.area >= best.area) continue
            if (insidePoly(c.pts, p.x, p.y)) best = c
        }
        return best?.let { cycleRegion[it.id] } ?: infinite
    }

    /**
     * Takes up to count of the longest half-edges in the region and nudges each midpoint slightly
     * to its left side. Every sample therefore lies inside that region rather than on an edge.
     */
    fun samples(region: Int, count: Int = 3): List<Vec2> =
        longest(count)[region].map(::sampleOf)

    /**
     * Decides each region by majority vote over its samples: with 3 samples, 2 must pass, and with
     * 2 samples, both must. Regions without samples stay false. The outside region is voted on
     * too, so a predicate that is true far away can select it.
     */
    fun regionsWhere(pred: (Vec2) -> Boolean): BooleanArray {
        val out = BooleanArray(regionCount)
        for (r in 0 until regionCount) {
            val s = samples(r)
            if (s.isNotEmpty()) out[r] = s.count(pred) * 2 > s.size
        }
        return out
    }

    /**
     * Emits one ring per closed chain of half-edges that have a selected region on the left and an
     * unselected one on the right. Each ring starts at a boundary half-edge that has not been used
     * yet.
     */
    fun boundary(inR: BooleanArray): List<List<Vec2>> {
        val used = BooleanArray(heCount)
        val out = mutableListOf<List<Vec2>>()
        for (start in 0 until heCount) {
            if (used[start] || !isBoundary(inR, start)) continue
            val ring = mutableListOf<Vec2>()
            var e = start; var guard = 0
            // Walking stops when a half-edge repeats, which closes the ring. The used flags also
            // keep any half-edge from starting a second ring.
            while (!used[e]) {
                used[e] = true
                ring.add(Vec2(nx[heFrom[e]], ny[heFrom[e]]))
                var f = heNext[e]; var steps = 0
                // When heNext leaves the boundary, the walk rotates around the head vertex through
                // twin and next until it reaches the next boundary half-edge. This keeps rings
                // separate where several regions meet at one vertex.
                while (!isBoundary(inR, f)) { f = heNext[twin(f)]; if (++steps > 100000) break }
                e = f
                if (++guard > 10_000_000) break
            }
            // Collinear pass-through vertices left by edge splitting are removed, and rings left
            // with fewer than 3 points are dropped.
            val r = simplifyRing(ring)
            if (r.size >= 3) out.add(r)
        }
        return out
    }

    fun boundaryOf(region: Int): List<List<Vec2>> {
        val m = BooleanArray(regionCount); m[region] = true
        return boundary(m)
    }

    /**
     * Returns the indices of the input rings whose edges make up the boundary of the selected
     * regions. It uses the same left-in, right-out test as isBoundary.
     */
    fun boundarySources(inR: BooleanArray): Set<Int> {
        val out = HashSet<Int>()
        for (h in 0 until heCount) {
            if (heTo[h] < 0) continue
            if (inR[heRegion[h]] && !inR[heRegion[twin(h)]]) out.add(heSrc[h])
        }
        return out
    }

    private lateinit var cycleRegion: IntArray

    /**
     * Caches the per-region lists of longest half-edges the first time they are computed. Later
     * calls reuse the same arrays.
     */
    private var longestCache: Array<IntArray>? = null

    /**
     * A traced half-edge cycle: id is its index among all traced cycles, area is its signed
     * shoelace area, and box bounds its points for quick rejection.
     */
    class Cycle(val id: Int, val area: Double, val pts: List<Vec2>, val box: Rect)

    companion object {
        private const val EPS = 1e-4

        /**
         * Rebuilds the rings so that every area with a non-zero winding number is filled.
         * Self-intersections and overlaps are resolved into rings that do not cross.
         */
        fun normalizeNonZero(a: List<List<Vec2>>): List<List<Vec2>> {
            if (a.isEmpty()) return a
            val p = build(a, List(a.size) { true })
            val pi = RingIndex(a)
            return p.boundary(p.regionsWhere { pi.winding(it.x, it.y) != 0 })
        }

        /**
         * Same as normalizeNonZero, but with the even-odd rule: overlapping an area twice leaves
         * it unfilled.
         */
        fun normalize(a: List<List<Vec2>>): List<List<Vec2>> {
            if (a.isEmpty()) return a
            val p = build(a, List(a.size) { true })
            val pi = RingIndex(a)
            return p.boundary(p.regionsWhere { pi.evenOdd(it.x, it.y) })
        }

        /**
         * Both inputs are read with the even-odd rule. Empty inputs return early: an empty a gives
         * b for UNION and nothing otherwise, and an empty b gives nothing for INTERSECT and a
         * otherwise.
         */
        fun boolean(a: List<List<Vec2>>, b: List<List<Vec2>>, op: Op): List<List<Vec2>> {
            if (a.isEmpty()) return if (op == Op.UNION) b else emptyList()
            if (b.isEmpty()) return if (op == Op.INTERSECT) emptyList() else a
            val all = a + b
            val p = build(all, List(all.size) { true })
            val pa = RingIndex(a); val pb = RingIndex(b)
            return p.boundary(p.regionsWhere { v ->
                val ia = pa.evenOdd(v.x, v.y); val ib = pb.evenOdd(v.x, v.y)
                when (op) { Op.UNION -> ia || ib; Op.DIFFERENCE -> ia && !ib; Op.INTERSECT -> ia && ib }
            })
        }

        /**
         * Returns the boundary rings of each piece of a that the cutters divide it into. build
         * prunes dangling ends, so the tails of open cutters outside the shape are removed. Only
         * the chords that join one side of the shape to another remain to separate regions.
         */
        fun split(a: List<List<Vec2>>, cutters: List<List<Vec2>>, cuttersClosed: Boolean = false): List<List<List<Vec2>>> {
            val all = a + cutters
            val closed = List(a.size) { true } + List(cutters.size) { cuttersClosed }
            val p = build(all, closed)
            val pi = RingIndex(a)
            val inSrc = p.regionsWhere { pi.evenOdd(it.x, it.y) }
            return (0 until p.regionCount).filter { inSrc[it] }
                .map(p::boundaryOf).filter { it.isNotEmpty() }
        }

        /**
         * Shells have positive area and are sorted smallest first, so indexOfFirst gives each hole
         * the innermost shell containing its first vertex. A hole outside every shell joins the
         * smallest shell. With no shells at all, every ring goes into one group.
         */
        fun groups(rings: List<List<Vec2>>): List<List<List<Vec2>>> {
            val shells = rings.filter { area(it) > 0 }.sortedBy(::area)
            val holes = rings.filter { area(it) <= 0 }
            if (shells.isEmpty()) return if (rings.isEmpty()) emptyList() else listOf(rings)
            val groups = shells.map { mutableListOf(it) }
            for (h in holes) {
                val v = h.first()
                val v0 = shells.indexOfFirst { insidePoly(it, v.x, v.y) }
                groups[if (v0 >= 0) v0 else 0].add(h)
            }
            return groups
        }

        /**
         * Shoelace formula. The square (0,0),(1,0),(1,1),(0,1) gives (0+1+1+0)/2 = 1, which is
         * positive for counterclockwise order with y pointing up.
         */
        fun area(r: List<Vec2>): Double {
            var s = 0.0
            for (i in r.indices) { val a = r[i]; val b = r[(i + 1) % r.size]; s += a.x * b.y - b.x * a.y }
            return s / 2
        }

        fun build(polys: List<List<Vec2>>, closed: List<Boolean>, prune: Boolean = true): Planar {
            // --- rings -> segments ---
            val sx0 = DoubleList(); val sy0 = DoubleList(); val sx1 = DoubleList(); val sy1 = DoubleList()
            val segRing = IntList()
            for ((ri, r0) in polys.withIndex()) {
                // Consecutive near-duplicate points are merged first, and rings with fewer than 2
                // distinct points are skipped.
                val r = dedupe(r0); if (r.size < 2) continue
                val n = r.size
                // A closing segment is added only for closed rings of at least 3 points whose last
                // point differs from the first. A ring that already repeats its first point gets
                // n-1 segments, as does an open path.
                val m = if (closed[ri] && n >= 3 && r.first().dist(r.last()) > EPS) n else n - 1
                for (i in 0 until m) {
                    val a = r[i]; val b = r[(i + 1) % n]
                    if (a.dist(b) <= EPS) continue
                    sx0.add(a.x); sy0.add(a.y); sx1.add(b.x); sy1.add(b.y); segRing.add(ri)
                }
            }
            val ns = sx0.size
            val ax = sx0.toArray(); val ay = sy0.toArray(); val bx = sx1.toArray(); val by = sy1.toArray()

            // --- segment-segment intersections via grid broad phase ---
            val ts = Array(ns) { DoubleList() }
            if (ns > 0) {
                var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
                var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
                for (i in 0 until ns) {
                    minX = minOf(minX, ax[i], bx[i]); minY = minOf(minY, ay[i], by[i])
                    maxX = maxOf(maxX, ax[i], bx[i]); maxY = maxOf(maxY, ay[i], by[i])
                }
                // The cell size targets roughly a constant number of segments per cell. A span of
                // 100 with 100 segments gives a cell of 15 and gw = floor(100.0002/15)+2 = 8.
                val span = maxOf(maxX - minX, maxY - minY).coerceAtLeast(1.0)
                val cell = (span / Math.sqrt(ns.toDouble()) * 1.5).coerceAtLeast(2.0)
                val gw = floor((maxX - minX + 2 * EPS) / cell).toInt() + 2
                val gh = floor((maxY - minY + 2 * EPS) / cell).toInt() + 2
                fun cxOf(x: Double) = floor((x - minX + EPS) / cell).toInt().coerceIn(0, gw - 1)
                fun cyOf(y: Double) = floor((y - minY + EPS) / cell).toInt().coerceIn(0, gh - 1)
                // CSR by bin
                val x0c = IntArray(ns); val x1c = IntArray(ns); val y0c = IntArray(ns); val y1c = IntArray(ns)
                val start = IntArray(gw * gh + 1)
                for (i in 0 until ns) {
                    // The cell range of each segment is padded by the tolerance, so pairs that
                    // touch within EPS across a cell edge still share a bin.
                    x0c[i] = cxOf(minOf(ax[i], bx[i]) - 2 * EPS); x1c[i] = cxOf(maxOf(ax[i], bx[i]) + EPS)
                    y0c[i] = cyOf(minOf(ay[i], by[i]) - 2 * EPS); y1c[i] = cyOf(maxOf(ay[i], by[i]) + EPS)
                    // First counts the bin entries at index b+1. After the prefix sum, start[b] is
                    // the offset of bin b in binSeg, in compressed sparse row layout.
                    for (cx in x0c[i]..x1c[i]) for (cy in y0c[i]..y1c[i]) start[cy * gw + cx + 1]++
                }
                for (i in 1 until start.size) start[i] += start[i - 1]
                val binSeg = IntArray(start[gw * gh])
                val cur = start.copyOf(gw * gh + 1)
                for (i in 0 until ns) for (cx in x0c[i]..x1c[i]) for (cy in y0c[i]..y1c[i]) {
                    val b = cy * gw + cx; binSeg[cur[b]] = i; cur[b]++
                }
                for (cy in 0 until gh) for (cx in 0 until gw) {
                    val b = cy * gw + cx; val a0 = start[b]; val a1 = start[b + 1]
                    for (i in a0 until a1) for (j in i + 1 until a1) {
                        val p = binSeg[i]; val q = binSeg[j]
                        // count pair once (smallest shared bin)
                        if (maxOf(x0c[p], x0c[q]) != cx || maxOf(y0c[p], y0c[q]) != cy) continue
                        if (p < q) intersect(p, q, ax, ay, bx, by, ts) else intersect(q, p, ax, ay, bx, by, ts)
                    }
                }
            }

            // --- split segments into sub-edges, snap vertices ---
            val vx = DoubleList(); val vy = DoubleList()
            // vertexCells maps quantized cells of size EPS to vertex ids. The last* variables cache the
            // previous lookup, because consecutive splits often repeat the same point.
            val vertexCells = LongIntMap(ns * 2 + 16); var lastX = Double.NaN; var lastY = Double.NaN; var lastId = -1
            val ekey = LongIntMap(ns * 2 + 16)
            val efrom = IntList(); val eto = IntList(); val eSrc = IntList()

            fun vertex(x: Double, y: Double): Int {
                if (x == lastX && y == lastY) return lastId
                val qx = floor(x / EPS).toLong(); val qy = floor(y / EPS).toLong()
                // The 3x3 cell search finds an existing vertex within EPS even when the two points
                // quantize into neighbouring cells.
                for (a in qx - 1..qx + 1) for (b in qy - 1..qy + 1) {
                    val id = vertexCells.get(key(a, b))
                    if (id >= 0 && abs(vx[id] - x) <= EPS && abs(vy[id] - y) <= EPS) { lastX = x; lastY = y; lastId = id; return id }
                }
                val id = vx.size; vx.add(x); vy.add(y); vertexCells.put(key(qx, qy), id)
                lastX = x; lastY = y; lastId = id; return id
            }

            for (i in 0 until ns) {
                // Split parameters plus the two ends are sorted, so consecutive values give the
                // sub-edges in order along the segment. Parameters that snap to the same vertex
                // produce no edge.
                val dlist = ts[i]; dlist.add(0.0); dlist.add(1.0)
                val d = dlist.toSortedArray()
                var prevV = -1
                var k = 0
                while (k < d.size) {
                    val t = d[k]
                    val x = ax[i] + (bx[i] - ax[i]) * t; val y = ay[i] + (by[i] - ay[i]) * t
                    val v = vertex(x, y)
                    if (prevV >= 0 && prevV != v) {
                        val lo = minOf(prevV, v); val hi = maxOf(prevV, v)
                        // The undirected key lo*4e9+hi lets overlapping segments from different
                        // rings yield one shared edge. The first ring to add the edge keeps it as
                        // its source.
                        val ek = lo.toLong() * 4000000000L + hi
                        if (ekey.get(ek) < 0) { ekey.put(ek, efrom.size); efrom.add(prevV); eto.add(v); eSrc.add(segRing[i]) }
                    }
                    prevV = v; k++
                }
            }
            val V = vx.size
            val E = efrom.size
            val keep = BooleanArray(E) { true }
            val deg = IntArray(V)
            for (e in 0 until E) { deg[efrom[e]]++; deg[eto[e]]++ }

            // --- prune dangling edges (open paths) ---
            if (prune) {
                val adj = Array(V) { IntList() }
                for (e in 0 until E) { adj[efrom[e]].add(e); adj[eto[e]].add(e) }
                val q = ArrayDeque<Int>()
                for (v in 0 until V) if (deg[v] == 1) q.add(v)
                while (q.isNotEmpty()) {
                    // A vertex may be queued again after its degree has already dropped to 0, so
                    // the degree is checked again when it is taken from the queue.
                    val v = q.removeFirst(); if (deg[v] != 1) continue
                    val ae = adj[v]
                    for (k in 0 until ae.size) {
                        val e = ae[k]; if (!keep[e]) continue
                        keep[e] = false
                        val u = if (efrom[e] == v) eto[e] else efrom[e]
                        deg[v]--; deg[u]--; if (deg[u] == 1) q.add(u)
                        break
                    }
                }
            }

            // --- half-edges (pruned edges get no target) ---
            val H = E * 2
            val heFrom = IntArray(H); val heTo = IntArray(H); val heSrc = IntArray(H)
            for (e in 0 until E) {
                heSrc[2 * e] = eSrc[e]; heSrc[2 * e + 1] = eSrc[e]
                if (keep[e]) {
                    heFrom[2 * e] = efrom[e]; heTo[2 * e] = eto[e]
                    heFrom[2 * e + 1] = eto[e]; heTo[2 * e + 1] = efrom[e]
                } else {
                    heFrom[2 * e] = efrom[e]; heTo[2 * e] = -1      // pruned: no target vertex
                    heFrom[2 * e + 1] = eto[e]; heTo[2 * e + 1] = -1
                }
            }

            val nx = vx.toArray(); val ny = vy.toArray()
            val outList = Array(V) { IntList() }
            for (h in 0 until H) if (heTo[h] >= 0) outList[heFrom[h]].add(h)
            val ang = DoubleArray(H)
            for (h in 0 until H) if (heTo[h] >= 0) ang[h] = atan2(ny[heTo[h]] - ny[heFrom[h]], nx[heTo[h]] - nx[heFrom[h]])
            // The outgoing half-edges at each vertex are ordered by angle, which is
            // counterclockwise from -pi.
            val sorted = Array(V) { v ->
                val arr = outList[v].toArray()
                // insertion sort (degrees are tiny)
                for (i in 1 until arr.size) { val x = arr[i]; var j = i - 1; while (j >= 0 && ang[arr[j]] > ang[x]) { arr[j + 1] = arr[j]; j-- }; arr[j + 1] = x }
                arr
            }
            val pos = IntArray(H)
            for (v in 0 until V) for (k in sorted[v].indices) pos[sorted[v][k]] = k
            val heNext = IntArray(H) { -1 }
            for (h in 0 until H) {
                if (heTo[h] < 0) continue
                val v = heTo[h]; val arr = sorted[v]
                // Next is the outgoing edge just clockwise of the reverse edge, which keeps the
                // face on the left. For a unit square edge (0,0)->(1,0), the outgoing edges at
                // (1,0) sorted are up (pi/2) then left (pi). The twin sits at position 1, so next
                // is the up edge, and the interior is traced counterclockwise.
                heNext[h] = arr[(pos[h xor 1] - 1 + arr.size) % arr.size]
            }

            // --- cycle tracing (iterative) ---
            val cycleOf = IntArray(H) { -1 }
            val tmpCycles = mutableListOf<Cycle>()
            // quick connectedness for hole assignment: union-find over kept edges
            val parent = IntArray(V) { it }
            fun find(x: Int): Int { var r = x; while (parent[r] != r) r = parent[r]; var y = x; while (parent[y] != r) { val p = parent[y]; parent[y] = r; y = p }; return r }
            // Union-find over vertices joined by kept edges, with path compression in find, tells
            // which connected component each cycle belongs to.
            for (e in 0 until E) if (keep[e]) { val ra = find(efrom[e]); val rb = find(eto[e]); if (ra != rb) parent[ra] = rb }

            val outerCycles = mutableListOf<Cycle>()  // cycles with non-positive area
            for (h0 in 0 until H) {
                if (heTo[h0] < 0 || cycleOf[h0] >= 0) continue
                // Ids count both lists together, so they number the cycles in the order their
                // lowest half-edge is found.
                val id = tmpCycles.size + outerCycles.size
                val pts = ArrayList<Vec2>(); var sum = 0.0; var h = h0; var guard = 0
                while (cycleOf[h] < 0) {
                    cycleOf[h] = id
                    sum += nx[heFrom[h]] * ny[heTo[h]] - nx[heTo[h]] * ny[heFrom[h]]
                    pts.add(Vec2(nx[heFrom[h]], ny[heFrom[h]]))
                    h = heNext[h]; if (++guard > 10_000_000) break
                }
                val a = sum / 2
                val c = Cycle(id, a, pts, Rect.of(pts)!!)
                // Positive area marks an inner, bounded face. Zero or negative area marks the
                // outer side of a connected component, which still has to be placed inside
                // whatever face surrounds it.
                if (a > 1e-9) tmpCycles.add(c) else outerCycles.add(c)
            }

            val totalCycles = tmpCycles.size + outerCycles.size
            val cycleComp = IntArray(totalCycles)
            // The cycle ids increase with the lowest half-edge of each cycle, so scanning
            // half-edges in order meets cycle c's first half-edge exactly when c is next. That
            // half-edge gives the cycle's component.
            run { var c = 0; for (h in 0 until H) if (heTo[h] >= 0 && cycleOf[h] == c) { cycleComp[c] = find(heFrom[h]); c++ } }

            // attach each non-positive cycle to an enclosing bounded cycle of another component
            // grid over bounded cycles for point-in-polygon
            val grid = if (outerCycles.size.toLong() * tmpCycles.size > 20000L) CycleGrid(tmpCycles) else null
            // Finds a bounded cycle of another component that contains p, with the smallest area
            // when scanning directly. Cycles from the same component are skipped because they
            // cannot enclose that component's own outer boundary.
            fun hostOf(c: Cycle, p: Vec2): Cycle? =
                if (grid != null) grid.at(p).firstOrNull { cycleComp[it.id] != cycleComp[c.id] && it.box.contains(p) && insidePoly(it.pts, p.x, p.y) }
                else tmpCycles.filter { cycleComp[it.id] != cycleComp[c.id] && it.box.contains(p) && insidePoly(it.pts, p.x, p.y) }.minByOrNull { it.area }

            // --- regions = cycle merge (unassigned outer cycles only merge with their hosts) ---
            val cp = IntArray(totalCycles + 1) { it }   // last = outside
            fun froot(x: Int): Int { var r = x; while (cp[r] != r) r = cp[r]; var y = x; while (cp[y] != r) { val pp = cp[y]; cp[y] = r; y = pp }; return r }
            fun union(a: Int, b: Int) { val ra = froot(a); val rb = froot(b); if (ra != rb) cp[ra] = rb }
            // Each outer boundary merges into the face that encloses it, or into the outside slot
            // if none does. A component nested in a face therefore belongs to that face's region.
            for (c in outerCycles) {
                val v = c.pts.firstOrNull()
                val host = if (v != null) hostOf(c, v) else null
                union(c.id, host?.id ?: totalCycles)
            }

            val cycleRegion = IntArray(totalCycles)
            val idx = HashMap<Int, Int>()
            val outside = froot(totalCycles)
            // Regions other than outside get compact numbers from 0 in order of the lowest cycle
            // in each group. Outside is numbered regionCount and is passed as infinite, with
            // regionCount + 1 regions in total.
            for (c in 0 until totalCycles) {
                val r = froot(c); if (r == outside) continue
                cycleRegion[c] = idx.getOrPut(r) { idx.size }
            }
            val regionCount = idx.size
            for (c in 0 until totalCycles) if (froot(c) == outside) cycleRegion[c] = regionCount
            // Pruned half-edges were never traced, so they count as outside.
            val heRegion = IntArray(H) { h -> if (cycleOf[h] >= 0) cycleRegion[cycleOf[h]] else regionCount }

            val planar = Planar(nx, ny, heFrom, heTo, heSrc, heNext, heRegion, regionCount + 1, regionCount, tmpCycles)
            planar.cycleRegion = cycleRegion
            return planar
        }

        enum class Op { UNION, DIFFERENCE, INTERSECT }

        // ---- helpers ----

        private fun key(a: Long, b: Long): Long = a shl 40 xor (b * 19349663L) xor (a * 73856093L)

        /**
         * Appends the split parameters of segments i and j to params[i] and params[j] when they
         * meet within EPS. Touching and collinear overlaps are handled by the endpoint checks that
         * follow.
         */
        private fun intersect(i: Int, j: Int, ax: DoubleArray, ay: DoubleArray, bx: DoubleArray, by: DoubleArray, params: Array<DoubleList>) {
            val rx = bx[i] - ax[i]; val ry = by[i] - ay[i]
            val sx = bx[j] - ax[j]; val sy = by[j] - ay[j]
            // bounding boxes (with tolerance) must overlap
            if (maxOf(ax[i], bx[i]) + EPS < minOf(ax[j], bx[j]) || maxOf(ax[j], bx[j]) + EPS < minOf(ax[i], bx[i]) ||
                maxOf(ay[i], by[i]) + EPS < minOf(ay[j], by[j]) || maxOf(ay[j], by[j]) + EPS < minOf(ay[i], by[i])) return
            val li = Math.hypot(rx, ry); val lj = Math.hypot(sx, sy)
            val den = rx * sy - ry * sx
            // The parallel test is relative to both lengths, so scale alone never makes segments
            // count as parallel.
            if (abs(den) > 1e-10 * li * lj) {
                val dx = ax[j] - ax[i]; val dy = ay[j] - ay[i]
                val t = (dx * sy - dy * sx) / den; val u = (dx * ry - dy * rx) / den
                // The spatial tolerance EPS is turned into parameter units for each segment, so
                // crossings just past an end still count and are then clamped to the end.
                val ti = EPS / li; val tj = EPS / lj
                if (t >= -ti && t <= 1 + ti && u >= -tj && u <= 1 + tj) {
                    params[i].add(t.coerceIn(0.0, 1.0)); params[j].add(u.coerceIn(0.0, 1.0))
                }
            }
            // endpoints lying on the other segment
            onSeg(ax[j], ay[j], i, ax, ay, rx, ry, li, params)
            onSeg(bx[j], by[j], i, ax, ay, rx, ry, li, params)
            onSeg(ax[i], ay[i], j, ax, ay, sx, sy, lj, params)
            onSeg(bx[i], by[i], j, ax, ay, sx, sy, lj, params)
        }

        /**
         * Projects point p onto segment i and records its parameter only strictly inside (0,1),
         * because build always adds the ends 0 and 1.
         */
        private fun onSeg(px: Double, py: Double, i: Int, ax: DoubleArray, ay: DoubleArray, rx: Double, ry: Double, l: Double, params: Array<DoubleList>) {
            val x = ax[i]; val y = ay[i]
            val t = ((px - x) * rx + (py - y) * ry) / (l * l)
            if (t > 0.0 && t < 1.0 && abs(x + rx * t - px) <= EPS && abs(y + ry * t - py) <= EPS) params[i].add(t)
        }

        /**
         * Even-odd ray casting: each edge crossing the horizontal line through y to the right of x
         * toggles the result. The half-open test on y keeps a vertex from being counted twice.
         */
        fun insidePoly(poly: List<Vec2>, x: Double, y: Double): Boolean {
            var j = poly.size - 1
            var c = false
            for (i in poly.indices) {
                val a = poly[i]; val b = poly[j]
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) c = !c
                j = i
            }
            return c
        }

        fun insideEvenOdd(rings: List<List<Vec2>>, p: Vec2): Boolean {
            var c = false
            for (r in rings) if (r.size >= 3 && insidePoly(r, p.x, p.y)) c = !c
            return c
        }

        /**
         * Computes the winding number: an upward edge with the point on its left adds 1, and a
         * downward edge with the point on its right subtracts 1. Rings of fewer than 3 points are
         * ignored.
         */
        fun winding(rings: List<List<Vec2>>, p: Vec2): Int {
            var w = 0
            for (r in rings) {
                if (r.size < 3) continue
                for (i in r.indices) {
                    val a = r[i]; val b = r[(i + 1) % r.size]
                    if (a.y <= p.y) { if (b.y > p.y && (b.x - a.x) * (p.y - a.y) - (p.x - a.x) * (b.y - a.y) > 0.0) w++ }
                    else if (b.y <= p.y && (b.x - a.x) * (p.y - a.y) - (p.x - a.x) * (b.y - a.y) < 0.0) w--
                }
            }
            return w
        }

        /**
         * Compares each point only with the last kept point, so the first and last points may
         * still coincide.
         */
        private fun dedupe(pts: List<Vec2>): List<Vec2> {
            val out = ArrayList<Vec2>(pts.size)
            for (v in pts) if (out.isEmpty() || out.last().dist(v) > EPS) out.add(v)
            return out
        }

        /**
         * Keeps points that turn and points where the path doubles back. A straight run is removed
         * only where the direction continues, shown by a positive dot product. The threshold grows
         * with the squared length of the adjacent edges.
         */
        private fun simplifyRing(r: List<Vec2>): List<Vec2> {
            if (r.size < 4) return r
            val out = ArrayList<Vec2>(r.size)
            val n = r.size
            for (i in 0 until n) {
                val a = r[(i - 1 + n) % n]; val b = r[i]; val c = r[(i + 1) % n]
                val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
                val l = a.dist(b) + b.dist(c)
                // drop collinear points where the ring keeps going the same way
                if (abs(cross) < (1 + l * l) * 1e-9 && (b.x - a.x) * (c.x - b.x) + (b.y - a.y) * (c.y - b.y) > 0.0) continue
                out.add(b)
            }
            return out
        }

        /**
         * Growable primitive list that doubles its capacity when full. get does not check the
         * index against size.
         */
        private class IntList {
            var a = IntArray(4); var size = 0
            fun add(x: Int) { if (size == a.size) a = a.copyOf(size * 2); a[size++] = x }
            operator fun get(i: Int) = a[i]
            fun toArray() = a.copyOf(size)
        }
        private class DoubleList {
            var a = DoubleArray(2); var size = 0
            fun add(x: Double) { if (size == a.size) a = a.copyOf(size * 2); a[size++] = x }
            operator fun get(i: Int) = a[i]
            fun toArray() = a.copyOf(size)
            fun toSortedArray(): DoubleArray { val r = a.copyOf(size); r.sort(); return r }
        }
        /**
         * Open-addressing hash map with linear probing and a power-of-two table. A value of -1
         * marks an empty slot, so stored values must be non-negative. It grows once half full, and
         * get returns -1 for missing keys.
         */
        private class LongIntMap(cap: Int) {
            /**
             * For example, cap 216 becomes highestOneBit(432) = 256 slots.
             */
            private var n = Integer.highestOneBit(max(16, cap) * 2)
            private var keys = LongArray(n)
            private var vals = IntArray(n) { -1 }
            private var used = 0
            private fun slot(k: Long): Int {
                var h = k * -7046029254386353131L; h = h xor (h ushr 29)
                return (h.toInt()) and (n - 1)
            }
            fun get(k: Long): Int { var i = slot(k); while (true) { if (vals[i] < 0) return -1; if (keys[i] == k) return vals[i]; i = (i + 1) and (n - 1) } }
            fun put(k: Long, v: Int) { if (used * 2 >= n) grow(); var i = slot(k); while (vals[i] >= 0) { if (keys[i] == k) { vals[i] = v; return }; i = (i + 1) and (n - 1) }; keys[i] = k; vals[i] = v; used++ }
            private fun grow() { val ok = keys; val ov = vals; n *= 2; keys = LongArray(n); vals = IntArray(n) { -1 }; used = 0; for (i in ok.indices) if (ov[i] >= 0) put(ok[i], ov[i]) }
        }
    }

    private fun twin(h: Int) = h xor 1

    /**
     * Pruned half-edges are never boundary. Otherwise the half-edge's own region must be selected
     * and its twin's must not.
     */
    private fun isBoundary(inR: BooleanArray, h: Int): Boolean {
        if (heTo[h] < 0) return false
        return inR[heRegion[h]] && !inR[heRegion[twin(h)]]
    }

    /**
     * Offsets the midpoint along the left normal by min(0.02, a fifth of the length). For
     * (0,0)->(1,0) this gives (0.5, 0.02).
     */
    private fun sampleOf(h: Int): Vec2 {
        val x = nx[heFrom[h]]; val y = ny[heFrom[h]]; val ex = nx[heTo[h]]; val ey = ny[heTo[h]]
        val l = len(h).coerceAtLeast(1e-9)
        val d = minOf(0.02, 0.2 * l)
        return Vec2((x + ex) / 2 - (ey - y) / l * d, (y + ey) / 2 + (ex - x) / l * d)
    }

    private fun len(h: Int): Double {
        val dx = nx[heTo[h]] - nx[heFrom[h]]; val dy = ny[heTo[h]] - ny[heFrom[h]]
        return Math.hypot(dx, dy)
    }

    /**
     * Keeps, for each region, its count longest half-edges in descending order. A new edge
     * replaces the last slot and bubbles up past shorter entries, and empty slots count as
     * shortest.
     */
    private fun longest(count: Int): Array<IntArray> {
        longestCache?.let { return it }
        val best = Array(regionCount) { IntArray(count) { -1 } }
        for (h in 0 until heCount) {
            if (heTo[h] < 0) continue
            val l = len(h); val arr = best[heRegion[h]]
            if (arr[count - 1] >= 0 && len(arr[count - 1]) >= l) continue
            arr[count - 1] = h
            var k = count - 1
            while (k > 0 && (arr[k - 1] < 0 || len(arr[k - 1]) < len(arr[k]))) { val t = arr[k - 1]; arr[k - 1] = arr[k]; arr[k] = t; k-- }
        }
        val res = Array(regionCount) { r -> best[r].filter { it >= 0 }.toIntArray() }
        longestCache = res
        return res
    }

}
