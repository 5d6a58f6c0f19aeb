/*
 * Fills the region around a seed point that barriers enclose, and returns it as a path. Stroke and
 * body barriers are rasterized into an ink grid for a window around the seed. The ink is dilated
 * by the gap-close tolerance into a halo, and a 4-connected flood spreads from the seed through
 * the cells outside the halo. If the flood touches a window side that is not the area's edge, the
 * window is doubled and every step is redone. Once the flood is enclosed, nearby halo and ink
 * cells are assigned to it, and the kept mask is traced into world coordinates. Grid carries the
 * shared state between steps, and its halo must be set before flood runs.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * bucket fill bounded by barriers: floods from the seed on a raster of the
 * barriers, then traces the filled region back into a vector path.
 */
object RegionFill {

    /** fill bounded by plain stroke barriers given as (polyline, width). */
    fun fill(
        barriers: List<Pair<List<Vec2>, Double>>,
        area: Rect,
        seed: Vec2,
        gapClose: Double = GapSize.SMALL.px,
    ): Result {
        // each (polyline, width) pair becomes a Stroke barrier; everything else is done by
        // fillBarriers.
        return fillBarriers(barriers.map { Barrier.Stroke(it.first, it.second) }, area, seed, gapClose)
    }

    /** barrier-map core. only barriers whose padded bounds meet the current
     *  window around the seed participate. */
    fun fillBarriers(
        barriers: List<Barrier>,
        area: Rect,
        seed: Vec2,
        gapClose: Double = GapSize.SMALL.px,
        maxCells: Int = 2_600_000,
    ): Result {
        // a seed outside the area gives no path and is not reported as a leak.
        if (!area.contains(seed)) return Result(null, false)
        // raster scale: the whole area fits in maxCells cells, never above 1:1.
        val maxScale = minOf(1.0, sqrt(maxCells / maxOf(area.width * area.height, 1.0)))
        // padded barrier bounds decide what the local window must contain.
        val padded = barriers.map { b ->
            when (b) {
                is Barrier.Stroke -> bounds(listOf(b.poly))?.inflate(b.width / 2 + 1.0)
                is Barrier.Body -> bounds(b.polys)?.inflate(1.0)
            }
        }
        // start with a small window around the seed and double it until the
        // fill is decided or the window covers the whole area.
        var half = 192.0
        // ends once attempt returns a result. When the window covers the whole area, no side is
        // open, so attempt can no longer ask for a larger window.
        while (true) {
            // window clamped to the area, e.g. seed (100,50), half 192, area 0..1000 gives (0, 0,
            // 292, 242).
            val win = Rect(
                maxOf(area.left, seed.x - half), maxOf(area.top, seed.y - half),
                minOf(area.right, seed.x + half), minOf(area.bottom, seed.y + half),
            )
            val atWall = win.left <= area.left && win.top <= area.top &&
                win.right >= area.right && win.bottom >= area.bottom
            // a barrier with no vertices has null padded bounds and is always dropped.
            val relevant = barriers.filterIndexed { i, _ -> padded[i]?.intersects(win) == true }
            val res = attempt(relevant, win, area, seed, gapClose, maxScale)
            if (res != null) return res
            if (atWall) return Result(null, true)
            // each retry rasterizes the barriers again from scratch into a new grid.
            half *= 2.0
        }
    }

    // raster of one window at the shared scale.
    private class Grid(val w: Int, val h: Int, val win: Rect, val scale: Double) {
        val n: Int = w * h
        val ink = BooleanArray(n)
        /**
         * -1 marks a cell that no owner has stamped.
         */
        val owner = IntArray(n) { -1 }
        /**
         * cells reached by the flood, written by flood and read by zones and decideHalo.
         */
        val r0 = BooleanArray(n)
        /**
         * the ink dilated by the tolerance; flood treats these cells as walls.
         */
        lateinit var halo: BooleanArray
        /**
         * world to grid coordinate, e.g. win.left 100, scale 0.5, x 300 gives 100.
         */
        fun gx(x: Double) = (x - win.left) * scale
        fun gy(y: Double) = (y - win.top) * scale
        /**
         * bounding box of the flooded cells, in grid cells, written by flood.
         */
        var minX = 0; var minY = 0; var maxX = 0; var maxY = 0
    }

    /**
     * OK means the flood is enclosed, LEAK means it reached the area edge, GROW means it reached a
     * window side a larger window could still close.
     */
    private enum class FloodEnd { OK, LEAK, GROW }

    /** rasterize barriers into ink, each cell keeping the highest owner
     *  stamped on it. */
    private fun rasterize(g: Grid, barriers: List<Barrier>) {
        for (b in barriers) when (b) {
            is Barrier.Stroke -> {
                // radius in grid cells, at least 0.55 so a thin stroke still inks nearby cell
                // centers, e.g. width 4 at scale 0.5 gives 1.0.
                val rr = maxOf(0.55, b.width / 2 * g.scale)
                stampPoly(g.ink, g.owner, g.w, g.h, b.poly.map { Vec2(g.gx(it.x), g.gy(it.y)) }, rr, b.owner)
            }
            is Barrier.Body -> {
                val gp = b.polys.map { p -> p.map { Vec2(g.gx(it.x), g.gy(it.y)) } }
                scanFill(g.ink, g.owner, g.w, g.h, gp, b.owner)
                // the outline is stamped closed by appending the first vertex, which inks edge
                // cells whose centers the scanline fill misses.
                for (p in gp) stampPoly(g.ink, g.owner, g.w, g.h, p + p.first(), 0.55, b.owner)
            }
        }
    }

    /** breadth-first flood from seed on an existing grid: halo cells block
     *  (4-connected, so no diagonal squeeze), decideHalo decides the rest. */
    private fun flood(g: Grid, s0: Int, open: BooleanArray): FloodEnd {
        val w = g.w; val h = g.h; val r0 = g.r0; val halo = g.halo
        // sized to the grid because r0 is set before a cell is queued, so each cell enters the
        // queue at most once.
        val queue = IntArray(g.n)
        fun push(idx: Int, tail: Int): Int {
            // needs no bounds check, because only non-border cells push neighbours (see the wall
            // return below).
            return if (r0[idx] || halo[idx]) tail else { r0[idx] = true; queue[tail] = idx; tail + 1 }
        }
        var head = 0
        var tail = 0
        // attempt has already rejected a seed that lies in the halo.
        queue[tail++] = s0; r0[s0] = true
        g.minX = s0 % w; g.maxX = g.minX; g.minY = s0 / w; g.maxY = g.minY
        while (head < tail) {
            val idx = queue[head++]
            val x = idx % w; val y = idx / w
            val onWall = x == 0 || y == 0 || x == w - 1 || y == h - 1
            // the first border cell popped ends the flood. This must come before the pushes, which
            // would index outside the row or grid on a border cell.
            if (onWall) {
                // reaching an open side means a larger window may still close
                // the region; reaching the area's edge is a leak.
                return if ((x == 0 && open[0]) || (y == 0 && open[1]) ||
                    (x == w - 1 && open[2]) || (y == h - 1 && open[3])
                ) FloodEnd.GROW else FloodEnd.LEAK
            }
            // the bounds grow only from interior cells, since a border cell returns first.
            if (x < g.minX) g.minX = x; if (x > g.maxX) g.maxX = x
            if (y < g.minY) g.minY = y; if (y > g.maxY) g.maxY = y
            tail = push(idx - 1, tail); tail = push(idx + 1, tail)
            tail = push(idx - w, tail); tail = push(idx + w, tail)
        }
        return FloodEnd.OK
    }

    /** zones of free cells (neither flooded nor halo) inside the window:
     *  1 = small pocket not touching the window edge, 2 = everything else,
     *  0 = flooded or halo cells. */
    private fun zones(wv: Win, minSize: Int): ByteArray {
        // works in local indices of the sub-window, using gi to reach the grid's r0 and halo.
        val g = wv.g
        val ww = wv.ww; val hh = wv.hh
        // flooded and halo cells are never pushed, so they keep zone 0.
        val zone = ByteArray(wv.size)
        val queue = IntArray(wv.size)
        val seen = BooleanArray(wv.size)
        fun push(li: Int, tail: Int): Int {
            if (!seen[li]) { val i = wv.gi(li); if (!g.r0[i] && !g.halo[i]) { seen[li] = true; queue[tail] = li; return tail + 1 } }
            return tail
        }
        // each unseen free local cell starts a new 4-connected component.
        for (start in 0 until wv.size) {
            if (seen[start]) continue
            val s0 = wv.gi(start)
            if (g.r0[s0] || g.halo[s0]) { seen[start] = true; continue }
            var head = 0; var tail = 0; var atWall = false
            queue[tail++] = start; seen[start] = true
            while (head < tail) {
                val li = queue[head++]
                val x = li % ww; val y = li / ww
                // this tests the sub-window's edge, not the grid's, so a component cut off by the
                // sub-window counts as touching the wall.
                if (x == 0 || y == 0 || x == ww - 1 || y == hh - 1) atWall = true
                if (x > 0) tail = push(li - 1, tail)
                if (x < ww - 1) tail = push(li + 1, tail)
                if (y > 0) tail = push(li - ww, tail)
                if (y < hh - 1) tail = push(li + ww, tail)
            }
            // the queue restarts for each component, so tail is its size. With tol 0.6, minSize is
            // max(16, 1.44), i.e. 16 cells.
            val z = if (!atWall && tail < minSize) 1 else 2
            for (k in 0 until tail) zone[queue[k]] = z.toByte()
        }
        return zone
    }

    /** keeps the flooded cells plus every remaining free cell that lies closer
     *  to the flood than to zone-2 space and no farther than `cap` from it.
     *  returns (kept mask, ink mask). */
    private fun decideHalo(wv: Win, zone: ByteArray, cap: Float): Pair<BooleanArray, BooleanArray> {
        val g = wv.g
        // frontier gets the cells that are neither ink, flooded nor zone 2, which are halo cells
        // without ink and zone-1 pockets. Only these get distances.
        val frontier = IntArray(wv.size); var na = 0
        // a large finite sentinel; adding steps to it stays far above any real distance.
        val inf = 8.5070587E37f
        val dF = FloatArray(wv.size) { inf }      // distance from the flood
        val blk = BooleanArray(wv.size)
        val dO = FloatArray(wv.size) { inf }      // distance from zone-2 space
        for (li in 0 until wv.size) {
            val idx = wv.gi(li)
            // ink cells keep the sentinel in both fields, so no distance passes through them.
            if (g.ink[idx]) { blk[li] = true; continue }
            when { g.r0[idx] -> dF[li] = 0f; zone[li].toInt() == 2 -> dO[li] = 0f; else -> frontier[na++] = li }
        }
        geoDt(dF, blk, frontier, na, wv.ww, wv.hh)
        geoDt(dO, blk, frontier, na, wv.ww, wv.hh)
        // cells with no distance from the flood are the flood cells, as only frontier cells are
        // updated.
        val keep = BooleanArray(wv.size) { dF[it] == 0f }   // flooded cells are always kept
        // a tie goes to free space, and cells farther than cap from the flood are left out even if
        // they are nearer to it.
        for (li in 0 until wv.size) if (dF[li] < dO[li] && dF[li] <= cap) keep[li] = true
        // blk is the ink mask of the sub-window, used by penetrate.
        return keep to blk
    }

    /** ink cells right next to the kept region (and no nearer to free space)
     *  join it; returns the owners of those ink cells. */
    private fun penetrate(wv: Win, keep: BooleanArray, blk: BooleanArray): Set<Int> {
        val owners = HashSet<Int>(); val absorbed = ArrayList<Int>()
        for (li in 0 until wv.size) {
            if (!blk[li]) continue
            val x = li % wv.ww; val y = li / wv.ww
            // Euclidean distance to the nearest kept cell within a 7x7 box.
            val dk = nearestLocal(keep, wv.ww, wv.hh, x, y, 3, true)
            // keeps an ink cell within 2.5 of the kept region that is at most 0.5 farther from it
            // than from any non-ink cell. So dk 1 always qualifies, and dk 2 with a non-ink cell
            // at 1 does not.
            if (dk > 2.5 || dk > nearestLocal(blk, wv.ww, wv.hh, x, y, 3, false) + 0.5) continue
            absorbed.add(li)
            val o = wv.g.owner[wv.gi(li)]
            // ink without an owner (-1) is kept but adds no owner.
            if (o >= 0) owners.add(o)
        }
        // applied after the scan so that cells added here do not change the tests for other ink
        // cells.
        for (li in absorbed) keep[li] = true
        return owners
    }

    private fun bounds(polys: List<List<Vec2>>): Rect? {
        var loX = Double.MAX_VALUE; var loY = Double.MAX_VALUE
        var hiX = -Double.MAX_VALUE; var hiY = -Double.MAX_VALUE
        for (p in polys) for (v in p) { if (v.x < loX) loX = v.x; if (v.x > hiX) hiX = v.x; if (v.y < loY) loY = v.y; if (v.y > hiY) hiY = v.y }
        // no vertices at all leaves lo above hi, so the result is null.
        return if (loX > hiX) null else Rect(loX, loY, hiX, hiY)
    }

    // geodesic 8-neighbor distance from the zero cells over the active cells;
    // diagonals never cut a blocked corner. at most 8 forward/backward sweeps.
    private fun geoDt(d: FloatArray, blk: BooleanArray, frontier: IntArray, na: Int, ww: Int, hh: Int) {
        // no active cells, so nothing to update.
        if (na == 0) return
        var pass = 0
        do {
            var changed = false; pass++
            for (i in 0 until na) {
                // the forward sweep reads the left, up, up-left and up-right neighbours. Cells
                // outside the frontier are read but never written.
                val li = frontier[i]; val x = li % ww; val y = li / ww; var v = d[li]
                if (x > 0) v = minOf(v, d[li - 1] + 1f)
                if (y > 0) { val up = li - ww; v = minOf(v, d[up] + 1f)
                    // a diagonal step is allowed only when both orthogonal cells beside it are
                    // unblocked.
                    if (x > 0 && !blk[li - 1] && !blk[up]) v = minOf(v, d[up - 1] + 1.4142135f)
                    if (x < ww - 1 && !blk[li + 1] && !blk[up]) v = minOf(v, d[up + 1] + 1.4142135f) }
                if (v < d[li]) { d[li] = v; changed = true }
            }
            // the backward sweep mirrors this with the right and lower neighbours.
            for (i in na - 1 downTo 0) {
                val li = frontier[i]; val x = li % ww; val y = li / ww; var v = d[li]
                if (x < ww - 1) v = minOf(v, d[li + 1] + 1f)
                if (y < hh - 1) { val dn = li + ww; v = minOf(v, d[dn] + 1f)
                    if (x < ww - 1 && !blk[li + 1] && !blk[dn]) v = minOf(v, d[dn + 1] + 1.4142135f)
                    if (x > 0 && !blk[li - 1] && !blk[dn]) v = minOf(v, d[dn - 1] + 1.4142135f) }
                if (v < d[li]) { d[li] = v; changed = true }
            }
        } while (changed && pass < 8)
    }

    /**
     * searches a (2·rad+1)-square and returns Double.MAX_VALUE when no cell there equals value.
     */
    private fun nearestLocal(mask: BooleanArray, ww: Int, hh: Int, x0: Int, y0: Int, rad: Int, value: Boolean): Double {
        var best = Int.MAX_VALUE
        for (dy in -rad..rad) {
            val y = y0 + dy; if (y < 0 || y >= hh) continue
            for (dx in -rad..rad) {
                val x = x0 + dx; if (x < 0 || x >= ww) continue
                if (mask[y * ww + x] == value) { val d2 = dx * dx + dy * dy; if (d2 < best) best = d2 }
            }
        }
        return if (best == Int.MAX_VALUE) Double.MAX_VALUE else sqrt(best.toDouble())
    }

    /** grows the mask by a disk of radius r, stamping offsets only around
     *  boundary cells; the source mask is left untouched. */
    private fun dilate(src: BooleanArray, w: Int, h: Int, r: Double): BooleanArray {
        val out = src.copyOf()
        val ri = floor(r).toInt(); val r2 = r * r
        val offs = ArrayList<Int>()
        // offsets inside the disk other than the center, packed as dx in the low 16 bits and dy in
        // the high bits. For r 0.6 the list is empty and the halo equals the ink; for r 1.5 it
        // holds all 8 neighbours.
        for (dy in -ri..ri) for (dx in -ri..ri) if (dx * dx + dy * dy <= r2 && !(dx == 0 && dy == 0)) offs.add((dx and 0xFFFF) or (dy shl 16))
        // shifting left then arithmetically right sign-extends dx, e.g. dx -1, dy 2 packs to
        // 0x2FFFF and unpacks to -1 and 2.
        val sx = IntArray(offs.size) { offs[it].let { o -> (o shl 16) shr 16 } }
        val sy = IntArray(offs.size) { offs[it] shr 16 }
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if (!src[row + x]) continue
                // only cells with a 4-neighbour outside the mask spread the disk.
                val boundary = (x > 0 && !src[row + x - 1]) || (x < w - 1 && !src[row + x + 1]) || (y > 0 && !src[row + x - w]) || (y < h - 1 && !src[row + x + w])
                if (!boundary) continue
                for (k in offs.indices) { val xx = x + sx[k]; val yy = y + sy[k]
                    if (xx in 0 until w && yy in 0 until h) out[yy * w + xx] = true }
            }
        }
        return out
    }

    /** stamp a polyline as a chain of capsules of radius r. */
    private fun stampPoly(ink: BooleanArray, owner: IntArray, w: Int, h: Int, poly: List<Vec2>, r: Double, own: Int) {
        if (poly.isEmpty()) return
        // a single point is stamped as a disk, as a zero-length segment.
        if (poly.size == 1) { stamp(ink, owner, w, h, poly[0], poly[0], r, own); return }
        for (i in 1 until poly.size) stamp(ink, owner, w, h, poly[i - 1], poly[i], r, own)
    }

    private fun stamp(ink: BooleanArray, owner: IntArray, w: Int, h: Int, a: Vec2, b: Vec2, r: Double, own: Int) {
        // the box is the segment's bounds grown by r+1 and clamped to the grid.
        val minX = maxOf(0, (minOf(a.x, b.x) - r - 1.0).toInt()); val maxX = minOf(w - 1, (maxOf(a.x, b.x) + r + 1.0).toInt())
        val minY = maxOf(0, (minOf(a.y, b.y) - r - 1.0).toInt()); val maxY = minOf(h - 1, (maxOf(a.y, b.y) + r + 1.0).toInt())
        val ax = b.x - a.x; val ay = b.y - a.y; val vv = ax * ax + ay * ay; val r2 = r * r
        for (py in minY..maxY) {
            val fy = py + 0.5 - a.y
            for (px in minX..maxX) {
                val fx = px + 0.5 - a.x
                // t projects the cell center onto the segment, clamped to its ends; a degenerate
                // segment measures from a.
                val t = if (vv > 1e-12) ((fx * ax + fy * ay) / vv).coerceIn(0.0, 1.0) else 0.0
                val dx = fx - t * ax; val dy = fy - t * ay
                if (dx * dx + dy * dy <= r2) {
                    val i = py * w + px
                    ink[i] = true
                    // an empty owner array skips ownership; otherwise the highest owner stamped on
                    // the cell is kept.
                    if (owner.isNotEmpty() && owner[i] < own) owner[i] = own
                }
            }
        }
    }

    /** even-odd scanline fill of the polygons' interior. */
    private fun scanFill(ink: BooleanArray, owner: IntArray, w: Int, h: Int, polys: List<List<Vec2>>, own: Int) {
        var minY = Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (p in polys) for (v in p) { if (v.y < minY) minY = v.y; if (v.y > maxY) maxY = v.y }
        if (minY > maxY) return
        var xs = DoubleArray(1024)
        for (py in maxOf(0, floor(minY).toInt())..minOf(h - 1, ceil(maxY).toInt())) {
            // each scanline passes through cell centers.
            val sl = py + 0.5; var n = 0
            for (p in polys) for (i in p.indices) {
                // every polygon is treated as closed by wrapping to its first vertex.
                val a = p[i]; val b = p[(i + 1) % p.size]
                // the half-open test counts a vertex on the scanline once and skips horizontal
                // edges, so the division below never divides by zero.
                if (!((a.y <= sl && b.y > sl) || (b.y <= sl && a.y > sl))) continue
                if (n >= xs.size) xs = xs.copyOf(xs.size * 2)
                xs[n++] = a.x + (sl - a.y) / (b.y - a.y) * (b.x - a.x)
            }
            if (n < 2) continue
            // the sorted crossings pair up into even-odd spans; an unpaired last crossing is
            // ignored.
            xs.sort(0, n)
            var e = 0
            while (e + 1 < n) {
                // fills the cells whose centers lie between the crossings, e.g. 2.3 and 5.7 fill
                // px 2 to 5.
                for (px in maxOf(0, ceil(xs[e] - 0.5).toInt())..minOf(w - 1, floor(xs[e + 1] - 0.5).toInt())) {
                    val i = py * w + px
                    ink[i] = true
                    if (owner.isNotEmpty() && owner[i] < own) owner[i] = own
                }
                e += 2
            }
        }
    }

    /**
     * path is null when there is no region, leaked is true when the flood reached the area edge,
     * and owners lists the owners of the ink cells that joined the region.
     */
    data class Result(val path: PathData?, val leaked: Boolean, val owners: Set<Int> = emptySet())

    // sub-window of a grid; gi maps a local index to the grid index.
    private class Win(val g: Grid, val bx0: Int, val by0: Int, val ww: Int, val hh: Int) {
        val size: Int = ww * hh
        /**
         * e.g. bx0 10, by0 5, ww 20, g.w 100, li 43 gives (5+2)·100 + 10+3 = 713.
         */
        fun gi(li: Int) = (by0 + li / ww) * g.w + (bx0 + li % ww)
    }

    private fun attempt(barriers: List<Barrier>, win: Rect, area: Rect, seed: Vec2, gapClose: Double, maxScale: Double): Result? {
        // at least 4x4 cells, e.g. a window 384 wide at scale 0.8 gives 308.
        val g = Grid(
            maxOf(4, ceil(win.width * maxScale).toInt()),
            maxOf(4, ceil(win.height * maxScale).toInt()),
            win, maxScale,
        )
        // tolerance in grid cells, e.g. gapClose 4 at scale 0.5 gives 2.
        val tol = maxOf(0.6, gapClose * maxScale)
        // the sides are in the order left, top, right, bottom, the order flood checks them.
        val open = booleanArrayOf(
            win.left > area.left, win.top > area.top,
            win.right < area.right, win.bottom < area.bottom
        )
        rasterize(g, barriers)
        g.halo = dilate(g.ink, g.w, g.h, tol)

        val s0 = g.gy(seed.y).let { sy -> (sy.toInt()) * g.w + g.gx(seed.x).toInt() }
        // a seed inside a barrier's halo is not in a gap
        if (g.gx(seed.x).toInt() !in 0 until g.w || g.gy(seed.y).toInt() !in 0 until g.h || g.halo[s0]) return Result(null, false)
        when (flood(g, s0, open)) {
            FloodEnd.LEAK -> return Result(null, true)
            FloodEnd.GROW -> return null
            FloodEnd.OK -> {}
        }
        // margin around the flood; if it would cross an open side, retry
        // with a larger window.
        val measure = (3.5 * tol + 3.0).toFloat(); val seal = measure + tol + 4.0
        val si = ceil(seal).toInt()
        // a flood within si cells of an open side returns null, so the caller doubles the window.
        if (g.minX - si < 0 && open[0] || g.minY - si < 0 && open[1] || g.maxX + si > g.w - 1 && open[2] || g.maxY + si > g.h - 1 && open[3]) return null
        // decide the halo cells within the margin around the flood.
        val win2 = Win(g, maxOf(0, g.minX - si), maxOf(0, g.minY - si),
            minOf(g.w - 1, g.maxX + si) - maxOf(0, g.minX - si) + 1,
            minOf(g.h - 1, g.maxY + si) - maxOf(0, g.minY - si) + 1)
        // the pocket limit is 4·tol² cells, but never below 16.
        val masks = decideHalo(win2, zones(win2, maxOf(16.0, 4.0 * tol * tol).toInt()), measure)
        val keep = masks.first
        // adds the absorbed ink cells to keep in place before it is traced.
        val owners = penetrate(win2, keep, masks.second)
        // trace the kept region, with vertices mapped back to world coordinates.
        val path = MaskTracer.vectorize(keep, win2.ww, win2.hh) { px, py ->
            Vec2(win.left + (px + win2.bx0) / g.scale, win.top + (py + win2.by0) / g.scale)
        }
        return Result(path, leaked = false, owners = owners)
    }
}
