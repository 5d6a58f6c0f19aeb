/*
 * Applies merge rules to the fills and strokes of a ShapeElement. Adding a flat fill unites it
 * with overlapping fills of the same style, and cuts or mixes it against fills of other styles.
 * Adding a LINE stroke splits that stroke, and the nearby lines and flat fills it crosses. Further
 * operations cut by a polygon, split at a point, heal, settle, and join open strokes. Each
 * operation builds a new shape with copy and reports the ids of the pieces it produced, in Out or
 * a Pair. Geometry goes through Planar, with rings as List<Vec2> and pieces as lists of rings, and
 * is turned back into paths with ExactFill.toPath. When something is split, the first piece keeps
 * the original id and later pieces get ids from Ids.next. Pieces whose area or length is at most
 * 0.05 are dropped.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.WidthProfile
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state of its own: every function reads the shape it is given and returns a new one, so
 * callers decide which result to keep.
 */
object MergeOps {

    /** Which fills merge zone-wise (flat normal-blend, not clip masks). */
    fun mergeable(f: Fill): Boolean = f.blend == BlendMode.NORMAL && f.clipTo == null

    /**
     * These four fields decide whether two fills count as one style and may be united; heal groups
     * fills by the same four keys, so the two lists must stay in step.
     */
    private fun sameStyle(a: Fill, b: Fill): Boolean =
        a.color == b.color && a.opacity == b.opacity && a.accumulate == b.accumulate && a.gradient == b.gradient

    /** LINE strokes act as cutters for fills and other lines. */
    private fun isLine(s: StrokePath) = s.role == StrokeRole.LINE

    // --- ring utilities --------------------------------------------------
    fun rings(path: PathData): List<List<Vec2>> =
        path.flatten().filter { it.size >= 3 }
            .map { if (it.size > 3 && it.first().dist(it.last()) < 1e-6) it.dropLast(1) else it }

    /**
     * Bounding rectangle over every point of every ring; a null result is treated by callers as
     * having no geometry.
     */
    private fun box(rs: List<List<Vec2>>): Rect? = Rect.of(rs.flatten())
    private fun fillBox(f: Fill): Rect? = f.path.bounds()
    /**
     * Padded by half the stroke width so the painted edge counts in box tests; a width of 4 grows
     * each side by 2.
     */
    private fun strokeBox(s: StrokePath): Rect? = s.path.bounds()?.inflate(s.width / 2.0)

    /**
     * The colour is ARGB with alpha in the top byte; ushr keeps alphas of 128 and above from
     * sign-extending. Example: alpha byte 0x80 with opacity 0.5 gives 128/255*0.5 ≈ 0.251.
     */
    private fun alphaOf(f: Fill): Double = ((f.color ushr 24) and 0xFF) / 255.0 * f.opacity

    /** Source-over compositing of [top] over [bottom]: combined alpha plus a
     *  premultiplied per-channel mix, each rounded and clamped to 0..255. */
    fun mixOver(top: Fill, bottom: Fill): Int {
        // Example: a top alpha of 0.5 over an opaque bottom gives ao = 0.5 + 1*0.5 = 1.
        val at = alphaOf(top); val ab = alphaOf(bottom)
        val ao = at + ab * (1 - at)
        // A fully transparent result is returned as 0, which also avoids dividing by ao below.
        if (ao <= 1e-6) return 0
        val outA = Math.round(ao * 255).toInt().coerceIn(0, 255)
        fun ch(c: Int, shift: Int): Double = ((c ushr shift) and 0xFF).toDouble()
        fun mix(shift: Int): Int {
            // Example with at=0.5, ab=1, ao=1: a top red of 255 over a bottom red of 0 gives
            // (127.5 + 0)/1, which rounds to 128.
            val v = (ch(top.color, shift) * at + ch(bottom.color, shift) * ab * (1 - at)) / ao
            return Math.round(v).toInt().coerceIn(0, 255)
        }
        // Packs alpha and the three mixed channels back into one ARGB int.
        return (outA shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /**
     * Result of a merge operation: the new shape, plus the ids of the fill and stroke pieces the
     * operation reports; both id lists default to empty.
     */
    data class Out(
        val shape: ShapeElement,
        val fillIds: List<String> = emptyList(),
        val strokeIds: List<String> = emptyList(),
    )

    /** Add a fill region with merge: union same-style neighbours; with `mix`
     *  and a translucent new fill, overlaps with other flat fills become
     *  regions of the mixed colour instead of being cut. If `behind`,
     *  existing fills subtract the new (the new sits underneath).
     *  [simplify] (px, 0=off) Ramer-Douglas-Peucker-simplifies the incoming
     *  rings first. */
    fun addFill(
        sh: ShapeElement,
        fill: Fill,
        behind: Boolean = false,
        simplify: Double = 0.0,
        mix: Boolean = false,
    ): Out {
        /**
         * Blended or clipped fills never merge; they are only stacked, at the bottom when behind
         * and on top otherwise, and no neighbour is touched.
         */
        if (!mergeable(fill)) {
            return Out(sh.copy(fills = if (behind) listOf(fill) + sh.fills else sh.fills + fill), listOf(fill.id))
        }
        /**
         * Rings are simplified only when a tolerance is given, and rings that simplification left
         * with fewer than three points are dropped.
         */
        val newRings = rings(fill.path)
            .map { if (simplify > 0.0) simplifyRing(it, simplify) else it }
            .filter { it.size >= 3 }
        /**
         * Geometry with no points leaves the shape unchanged and reports no ids.
         */
        val fb = box(newRings) ?: return Out(sh)
        var newR = Planar.normalize(newRings)
        if (newR.isEmpty()) return Out(sh)
        /**
         * Mixing applies only on top, only without a gradient, and only when the effective alpha
         * is below 0.999; a practically opaque fill just covers what is under it.
         */
        val isMix = mix && !behind && fill.gradient == null && alphaOf(fill) < 0.999

        /**
         * Same-style fills whose boxes meet the new fill's box are united into it and later
         * removed as replaced. When mixing, this list is empty, so every overlapping flat fill
         * yields a mix region instead.
         */
        val sameFills = if (isMix) emptyList() else sh.fills.filter { mergeable(it) && sameStyle(it, fill) && fillBox(it)?.intersects(fb) == true }
        for (f in sameFills) newR = Planar.boolean(newR, rings(f.path), Planar.Companion.Op.UNION)

        // connected groups of the new region with their boxes, so neighbours
        // are clipped only against the groups near them
        val prepared = Planar.groups(newR).map { g -> g to box(g) }

        // neighbours the new region overlaps: other styles, or any flat fill when mixing
        val splits = sh.fills.filter {
            // Neighbours need a box hit with the original new box, and a nonempty nearby part of
            // the current region.
            mergeable(it) && (isMix || !sameStyle(it, fill)) && fillBox(it)?.intersects(fb) == true &&
                nearRegion(prepared, newR, it).isNotEmpty()
        }
        // mixing: each overlap with a flat neighbour becomes a region of the
        // mixed colour, and the new region loses those overlaps
        val mixParts = ArrayList<Pair<Fill, List<List<Vec2>>>>()
        /**
         * Only the top-side mixing path builds mixParts; gradient neighbours are still cut below
         * like any other neighbour.
         */
        if (isMix) {
            for (f in splits) {
                if (f.gradient != null) continue
                // The overlap is intersected with just the nearby part of the new region, which
                // keeps the boolean inputs small.
                val ov = Planar.boolean(rings(f.path), nearRegion(prepared, newR, f), Planar.Companion.Op.INTERSECT)
                // Overlaps whose ring areas, summed and then made absolute, fall below 0.05 are
                // ignored.
                if (ov.isNotEmpty() && abs(ov.sumOf { Planar.area(it) }) >= 0.05) {
                    // The mixed colour already carries the combined alpha, so the mix fill is
                    // given opacity 1.
                    mixParts.add(fill.copy(color = mixOver(fill, f), opacity = 1.0) to ov)
                }
            }
            // The new region loses every mix overlap, so each point is covered by exactly one of
            // the new piece or a mix piece.
            if (mixParts.isNotEmpty()) newR = Planar.boolean(newR, mixParts.flatMap { it.second }, Planar.Companion.Op.DIFFERENCE)
        }
        /**
         * Maps a neighbour's id to the pieces that replace it in place; an empty list removes that
         * neighbour.
         */
        val q = HashMap<String, List<Fill>>()
        if (behind) {
            // Behind: the new region keeps only what no neighbour covers, and the neighbours stay
            // intact.
            if (splits.isNotEmpty()) newR = Planar.boolean(newR, splits.flatMap { rings(it.path) }, Planar.Companion.Op.DIFFERENCE)
        } else {
            for (f in splits) {
                // On top: each neighbour loses the part the new region covers. What remains is
                // split into connected groups; the first keeps the neighbour's id. Groups with a
                // first ring of at most 0.05 area are dropped.
                val kept = Planar.boolean(rings(f.path), nearRegion(prepared, newR, f), Planar.Companion.Op.DIFFERENCE)
                q[f.id] = Planar.groups(kept).mapIndexed { j, g ->
                    f.copy(id = if (j == 0) f.id else Ids.next("fl"), path = ExactFill.toPath(g))
                }.filter { abs(Planar.area(it.path.flatten().firstOrNull() ?: emptyList())) > 0.05 }
            }
        }

        // the new fill's own pieces (cut by connectivity lines) + the mix regions
        val newPieces = cutByLines(newR, sh.strokes).mapIndexed { j, g ->
            fill.copy(id = if (j == 0) fill.id else Ids.next("fl"), path = ExactFill.toPath(g))
        }
        /**
         * Mix regions are also cut by LINE strokes, and every mix piece gets a fresh id.
         */
        val mixPieces = ArrayList<Fill>()
        for ((mFill, mOver) in mixParts) {
            cutByLines(mOver, sh.strokes).mapTo(mixPieces) { g ->
                mFill.copy(id = Ids.next("fl"), path = ExactFill.toPath(g))
            }
        }
        /**
         * The new fill's pieces come before the mix pieces, so the first new piece is the one that
         * may carry the original fill id.
         */
        val added = newPieces + mixPieces
        /**
         * Fills already united into the new region are removed from the stack.
         */
        val replaced = sameFills.map { it.id }.toSet()
        // behind: the new pieces sink to the bottom of the stack
        val keep = sh.fills.filter { it.id !in replaced }.flatMap { q[it.id] ?: listOf(it) }
        /**
         * Fills are listed bottom first: behind places the added pieces before the kept fills, and
         * on top places them after.
         */
        val next = sh.copy(fills = if (behind) added + keep else keep + added)
        /**
         * Reports both the new fill's pieces and the mix pieces.
         */
        return Out(next, added.map { it.id })
    }

    /** Part of [current] near [f]: the prepared groups whose boxes meet f's box
     *  (or all of [current] when there is at most one group), clipped to f's
     *  box when that part's box is much larger than f's. */
    private fun nearRegion(
        prepared: List<Pair<List<List<Vec2>>, Rect?>>,
        current: List<List<Vec2>>, f: Fill,
    ): List<List<Vec2>> {
        // A neighbour without bounds has nothing near it.
        val fb = fillBox(f) ?: return emptyList()
        // With a single group the whole current region is used. Otherwise only groups whose boxes
        // meet the neighbour's box are used.
        val pool = if (prepared.size <= 1) current else prepared.filter { it.second?.intersects(fb) == true }.flatMap { it.first }
        val poolBox = box(pool)
        if (poolBox != null) {
            // Clips when the pool box is at least 16 times the neighbour box padded by 2 in each
            // dimension. Example: a 10×10 neighbour gives 16*12*12 = 2304, so a 100×100 pool
            // (10000) is clipped to the neighbour box grown by 1. The negated comparison also
            // clips when the area is NaN.
            val poolArea = (poolBox.right - poolBox.left) * (poolBox.bottom - poolBox.top)
            if (!(poolArea < 16.0 * (fb.right - fb.left + 2.0) * (fb.bottom - fb.top + 2.0))) {
                // The neighbour lies inside its own box, so clipping the pool to that box changes
                // no intersection or difference with it.
                return clipToBox(pool, fb.inflate(1.0))
            }
        }
        return pool
    }

    /**
     * Clips each ring against the four box sides in turn (Sutherland–Hodgman). Rings left with
     * fewer than three points or with near-zero area are dropped.
     */
    private fun clipToBox(rs: List<List<Vec2>>, b: Rect): List<List<Vec2>> = rs.mapNotNull { ring ->
        var p = ring
        p = clipEdge(p, { it.x >= b.left }) { a, c -> atX(a, c, b.left) }
        p = clipEdge(p, { it.x <= b.right }) { a, c -> atX(a, c, b.right) }
        p = clipEdge(p, { it.y >= b.top }) { a, c -> atY(a, c, b.top) }
        p = clipEdge(p, { it.y <= b.bottom }) { a, c -> atY(a, c, b.bottom) }
        p.takeIf { it.size >= 3 && abs(Planar.area(it)) > 1e-6 }
    }

    private inline fun clipEdge(
        ring: List<Vec2>, inside: (Vec2) -> Boolean, cut: (Vec2, Vec2) -> Vec2,
    ): List<Vec2> {
        // An empty ring stays empty, which also keeps the modulo below from dividing by zero.
        if (ring.isEmpty()) return ring
        val o = ArrayList<Vec2>(ring.size + 4)
        for (i in ring.indices) {
            val s = ring[i]
            // e is the previous vertex, wrapping to the last one for i = 0, so the closing edge is
            // clipped too.
            val e = ring[(i - 1 + ring.size) % ring.size]
            val si = inside(s); val ei = inside(e)
            // Both inside: keep s. Entering: add the crossing, then s. Leaving: add only the
            // crossing. Both outside: add nothing.
            if (si) { if (!ei) o.add(cut(e, s)); o.add(s) } else if (ei) o.add(cut(e, s))
        }
        return o
    }

    /**
     * Point where segment a–b meets the vertical line at x. clipEdge calls it only when the ends
     * lie on opposite sides, so b.x - a.x is not zero. Example: (0,0), (10,20), x=5 gives (5,10).
     */
    private fun atX(a: Vec2, b: Vec2, x: Double): Vec2 {
        return Vec2(x, a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x))
    }

    /**
     * Same as atX for the horizontal line at y; the ends lie on opposite sides, so b.y - a.y is
     * not zero.
     */
    private fun atY(a: Vec2, b: Vec2, y: Double): Vec2 {
        return Vec2(a.x + (b.x - a.x) * (y - a.y) / (b.y - a.y), y)
    }

    /** Cut a filled region by the shape's nearby LINE strokes, dropping slivers. */
    private fun cutByLines(region: List<List<Vec2>>, strokes: List<StrokePath>): List<List<List<Vec2>>> {
        // An empty region yields no pieces.
        val rb = box(region) ?: return emptyList()
        // Only LINE strokes whose padded box meets the region act as cutters; each of their
        // polylines with two or more points is one cutter.
        val lines = strokes.filter { isLine(it) && strokeBox(it)?.intersects(rb) == true }
            .flatMap { it.path.flatten() }.filter { it.size >= 2 }
        // Without cutters the region only separates into its connected groups.
        val pieces = if (lines.isEmpty()) Planar.groups(region) else Planar.split(region, lines)
        // A piece's ring areas are summed before taking the absolute value, and pieces with a
        // total of 0.05 or less count as slivers.
        return pieces.filter { ring -> abs(ring.sumOf { Planar.area(it) }) > 0.05 }
    }

    /**
     * Re-merge same-style mergeable fills near `area`: fills whose boxes
     * overlap are united and the union is split again by the shape's LINE
     * strokes; the result replaces them only when it has fewer pieces.
     */
    fun heal(sh: ShapeElement, area: Rect): ShapeElement {
        // The area is grown by 1 so fills just touching its edge count.
        val ra = area.inflate(1.0)
        val onArea = sh.fills.filter { mergeable(it) && fillBox(it)?.intersects(ra) == true }
        // With fewer than two mergeable fills near the area, nothing can merge.
        if (onArea.size < 2) return sh
        // Groups by the same keys as sameStyle, over all mergeable fills and not only those near
        // the area, so a far fill overlapping a near one can join in.
        val groups = sh.fills.filter { mergeable(it) }
            .groupBy { listOf(it.color, it.opacity, it.accumulate, it.gradient) }
        val replaceById = HashMap<String, List<Fill>>()
        val absorbed = HashSet<String>()
        for (g in groups.values) {
            // Skips single fills and groups with no member near the area.
            if (g.size < 2 || g.none { onArea.contains(it) }) continue
            // candidate components by box overlap (union-find)
            val boxes = g.map { fillBox(it)?.inflate(0.01) }
            // Union-find over the group's indices; boxes are grown by 0.01 so boxes that merely
            // touch connect.
            val parent = IntArray(g.size) { it }
            // find uses path halving: each visited node is re-pointed to its grandparent.
            fun find(x: Int): Int { var i = x; while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i] }; return i }
            for (i in g.indices) for (j in i + 1 until g.size) {
                val bi = boxes[i]; val bj = boxes[j]
                if (bi == null || bj == null || !bi.intersects(bj)) continue
                if (find(i) == find(j)) continue
                // Merges the two roots; comparing roots first keeps the table acyclic.
                parent[find(i)] = find(j)
            }
            // Keeps components of two or more fills with at least one fill near the area.
            val comps = g.indices.groupBy { find(it) }.values.filter { it.size >= 2 && it.any { i -> onArea.contains(g[i]) } }
            for (comp in comps) {
                // Unites the component's rings, starting from its first fill.
                val reg = comp.drop(1).fold(rings(g[comp[0]].path)) { acc, i -> Planar.boolean(acc, rings(g[i].path), Planar.Companion.Op.UNION) }
                val split = cutByLines(reg, sh.strokes)
                // Replaces only when the re-split yields fewer pieces than the component had
                // fills. Example: three fills giving two pieces merge; three giving three stay as
                // they are.
                if (split.isEmpty() || split.size >= comp.size) continue
                // The component's first fill supplies the style and keeps its id; its pieces take
                // its place in the stack.
                val keep = g[comp[0]]
                replaceById[keep.id] = split.mapIndexed { j, ring ->
                    keep.copy(id = if (j == 0) keep.id else Ids.next("fl"), path = ExactFill.toPath(ring))
                }
                // The component's other fills are marked for removal.
                comp.drop(1).forEach { absorbed.add(g[it].id) }
            }
        }
        if (replaceById.isEmpty()) return sh
        // Absorbed fills are removed, and the first fill of each component is replaced in place by
        // its pieces.
        val fills = sh.fills.filter { it.id !in absorbed }.flatMap { replaceById[it.id] ?: listOf(it) }
        return sh.copy(fills = fills)
    }

    /** Heals each MERGE shape in [after] over the area of the strokes it no
     *  longer has compared with its version in [before]. */
    fun healChanged(before: List<Element>, after: List<Element>): List<Element> {
        // Elements are matched by id; an element with no earlier version is passed through.
        val beforeById = before.associateBy { it.id }
        return after.map { a ->
            val b = beforeById[a.id]
            // Heals only MERGE shapes that were also a shape before.
            if (a is ShapeElement && b is ShapeElement && a.mode == DrawingMode.MERGE) {
                // Strokes are compared with equals, so an edited stroke counts as removed, just
                // like a deleted one.
                val aSet = a.strokes.toHashSet()
                val removed = b.strokes.filter { it !in aSet }
                if (removed.isNotEmpty()) {
                    // Heals over the union of the removed strokes' padded boxes; if no removed
                    // stroke has bounds, the shape is kept as is.
                    val area = removed.mapNotNull { strokeBox(it) }.reduceOrNull { acc, r -> acc.union(r) }
                    if (area != null) heal(a, area) else a
                } else a
            } else a
        }
    }

    // --- strokes: a LINE is split where it crosses nearby lines (and itself),
    //     and in turn splits the nearby lines and mergeable fills it crosses.
    fun addStroke(sh: ShapeElement, st: StrokePath): Out {
        // Non-LINE strokes neither cut nor get cut; they are appended on top.
        if (!isLine(st)) return Out(sh.copy(strokes = sh.strokes + st), strokeIds = listOf(st.id))
        val parts = st.path.flatten().filter { it.size >= 2 }
        // A stroke without bounds leaves the shape unchanged and is not added.
        val box = strokeBox(st) ?: return Out(sh)
        val nearLines = sh.strokes.filter { isLine(it) && strokeBox(it)?.intersects(box) == true }
        val lines = nearLines.flatMap { it.path.flatten() }
        // The new stroke is split at crossings with nearby lines and with itself. When nothing
        // cuts, splitPolylines hands back the same list objects, which the identity test below
        // uses to keep the stroke exactly as drawn.
        val pieces = splitPolylines(parts, lines, self = true)
        // unsplit: keep the stroke as drawn
        val newStrokes = if (pieces.size == parts.size && pieces.indices.all { pieces[it] === parts[it] }) listOf(st)
        else pieces.mapIndexed { i, pts -> st.copy(id = if (i == 0) st.id else Ids.next("st"), path = PathData.polyline(pts, false), profile = WidthProfile.forPiece(st, pts)) }
        // the new line cuts the nearby lines it crosses
        val cutStrokes = HashMap<String, List<StrokePath>>()
        // Each nearby line is split only by the new stroke; it is replaced only when it gained
        // pieces.
        for (s in nearLines) {
            val sParts = s.path.flatten().filter { it.size >= 2 }
            val sPieces = splitPolylines(sParts, parts, self = false)
            if (sPieces.size > sParts.size) cutStrokes[s.id] = sPieces.mapIndexed { i, pts ->
                s.copy(id = if (i == 0) s.id else Ids.next("st"), path = PathData.polyline(pts, false), profile = WidthProfile.forPiece(s, pts))
            }
        }
        // the new line cuts nearby fills
        val newFills = HashMap<String, List<Fill>>()
        // Only mergeable fills whose box meets the stroke's padded box are split.
        for (f in sh.fills) {
            if (!mergeable(f)) continue
            val fb = fillBox(f) ?: continue
            if (!fb.intersects(box)) continue
            val rings = rings(f.path)
            // Splits along the stroke's polylines, which are not thickened, and drops slivers; a
            // fill is replaced only when more than one piece remains.
            val pieces = Planar.split(rings, parts)
                .filter { ring -> abs(ring.sumOf { Planar.area(it) }) > 0.05 }
            if (pieces.size > 1) newFills[f.id] = pieces.mapIndexed { i, g ->
                f.copy(id = if (i == 0) f.id else Ids.next("fl"), path = ExactFill.toPath(g))
            }
        }
        // Cut lines are replaced in place, so their stacking order is kept.
        val patched = sh.strokes.flatMap { cutStrokes[it.id] ?: listOf(it) }
        // The new stroke's pieces go on top of all existing strokes.
        val finalStrokes = patched + newStrokes
        val next = sh.copy(fills = sh.fills.flatMap { newFills[it.id] ?: listOf(it) }, strokes = finalStrokes)
        // Reports only the new stroke's pieces, not the pieces of lines it cut.
        return Out(next, strokeIds = newStrokes.map { it.id })
    }

    /**
     * Side of the square grid cells used to find candidate segment pairs. Example: a segment from
     * (10,10) to (50,30) covers x cells 0..2 and y cells 0..1, six cells in all.
     */
    private const val SPLIT_CELL = 24.0
    /**
     * owner is the index into polys for their own segments, and -1 - ci for cutter ci, so the two
     * never collide. idx is the segment's position within its polyline.
     */
    private class Segment(val start: Vec2, val end: Vec2, val owner: Int, val idx: Int)

    /** Split polylines at crossings with `cutters` (and, if `self`, with
     *  themselves). Keeps every SOURCE run intact — a turning/curved line is
     *  not split at internal vertices, only at real intersections. */
    fun splitPolylines(polys: List<List<Vec2>>, cutters: List<List<Vec2>>, self: Boolean): List<List<Vec2>> {
        val out = ArrayList<List<Vec2>>()
        val segs = ArrayList<Segment>()
        /**
         * Cutter segments get negative owners, so the neighbour skip below never applies to them.
         */
        cutters.forEachIndexed { ci, pts -> for (i in 1 until pts.size) segs.add(Segment(pts[i-1], pts[i], -1 - ci, i - 1)) }
        if (self) polys.forEachIndexed { pi, pts -> for (i in 1 until pts.size) segs.add(Segment(pts[i-1], pts[i], pi, i - 1)) }
        /**
         * With no segments at all, the input list itself is returned.
         */
        if (segs.isEmpty()) return polys

        // Grid index over the segments limits the candidate pairs.
        // Cuts are sorted below, so visiting candidates in grid order is safe.
        val grid = HashMap<Long, ArrayList<Int>>()
        /**
         * The scratch list is reused for every segment to avoid allocating per segment.
         */
        val scratch = ArrayList<Long>()
        for (i in segs.indices) {
            val s = segs[i]
            scratch.clear()
            // Registers the segment in every cell its bounding box covers.
            for (ix in floor(min(s.start.x, s.end.x) / SPLIT_CELL).toInt()..floor(max(s.start.x, s.end.x) / SPLIT_CELL).toInt())
                for (iy in floor(min(s.start.y, s.end.y) / SPLIT_CELL).toInt()..floor(max(s.start.y, s.end.y) / SPLIT_CELL).toInt())
                    scratch.add(cellKey(ix, iy))
            for (k in scratch) grid.getOrPut(k) { ArrayList<Int>() }.add(i)
        }

        /**
         * pi matches the owner given to the poly's own segments above.
         */
        for ((pi, pts) in polys.withIndex()) {
            // Polylines with fewer than two points are left out of the result.
            if (pts.size < 2) continue
            data class Cut(val seg: Int, val t: Double)
            val cuts = ArrayList<Cut>()
            for (i in 1 until pts.size) {
                val a = pts[i-1]; val b = pts[i]
                /**
                 * A segment spanning several cells is tested only once per source segment.
                 */
                val candidates = HashSet<Int>()
                for (ix in floor(min(a.x, b.x) / SPLIT_CELL).toInt()..floor(max(a.x, b.x) / SPLIT_CELL).toInt())
                    for (iy in floor(min(a.y, b.y) / SPLIT_CELL).toInt()..floor(max(a.y, b.y) / SPLIT_CELL).toInt())
                        for (j in grid[cellKey(ix, iy)] ?: emptyList()) if (candidates.add(j)) {
                        val s = segs[j]
                        // Skips the segment itself and its direct neighbours in the same polyline;
                        // these share an endpoint and would always report a crossing there.
                        if (s.owner == pi && abs(s.idx - (i - 1)) <= 1) continue
                            // Records the crossing as the parameter along source segment i-1.
                            segT(a, b, s.start, s.end)?.let { cuts.add(Cut(i - 1, it)) }
                        }
            }
            // An uncut polyline is added as the same list object.
            if (cuts.isEmpty()) { out.add(pts); continue }
            // Sorting by segment and then t puts cuts in walking order, which the loop below
            // relies on.
            cuts.sortWith(compareBy({ it.seg }, { it.t }))
            val pieces = ArrayList<List<Vec2>>()
            var cur = arrayListOf(pts[0])
            var prev = Vec2(pts[0].x, pts[0].y)
            var ci = 0
            for (i in 1 until pts.size) {
                val pa = pts[i-1]; val pb = pts[i]
                // Consumes every cut that falls on segment i-1 before moving on to its end point.
                while (ci < cuts.size && cuts[ci].seg == i - 1) {
                    val t = cuts[ci++].t
                    val p = Vec2(pa.x + (pb.x-pa.x)*t, pa.y + (pb.y-pa.y)*t)
                    // Cuts at the polyline's own first or last point are ignored, so ends and
                    // closed joins never split.
                    if (p.dist(pts.first()) < 1e-4 || p.dist(pts.last()) < 1e-4) continue
                    // A cut on the previous cut point would make a zero-length piece.
                    if (p.dist(prev) < 1e-4) continue       // coincident cuts
                    cur.add(p)
                    val len = length(cur)
                    // A finished piece of length 0.05 or less is dropped, but the next piece still
                    // starts at p.
                    if (len > 0.05) pieces.add(cur)
                    cur = arrayListOf(p); prev = p
                }
                // Appends the segment's end unless the last cut landed on it.
                if (cur.last().dist(pb) > 1e-9) cur.add(pb)
            }
            // The stretch after the last cut becomes the final piece.
            if (cur.size >= 2 && length(cur) > 0.05) pieces.add(cur)
            // closed source stroke: if the wrap-around joined the last and first piece, stitch them
            if (pieces.size >= 2 && pts.first().dist(pts.last()) < 1e-6 && pieces.first().first().dist(pieces.last().last()) < 1e-6) {
                // Drops the first piece's first point, which repeats the last piece's final point.
                val joined = pieces.last() + pieces.first().drop(1)
                pieces.removeAt(pieces.size - 1); pieces[0] = joined
            }
            out.addAll(pieces)
        }
        return out
    }

    /** Ramer–Douglas–Peucker simplification of a closed ring with tolerance
     *  [eps]; rings of fewer than 8 points are returned as they are. */
    fun simplifyRing(r: List<Vec2>, eps: Double): List<Vec2> {
        // Rings of fewer than eight points are too small to simplify.
        if (r.size < 8) return r
        val keep = BooleanArray(r.size)
        keep[0] = true
        // The point farthest from r[0] is the second anchor, splitting the ring into two chains.
        val far = r.indices.maxByOrNull { r[it].dist(r[0]) } ?: return r
        keep[far] = true
        // The second chain ends at r.size, which rdp maps back to index 0 with modulo, so the
        // closing stretch is simplified too.
        rdp(r, eps, keep, 0, far); rdp(r, eps, keep, far, r.size)
        return r.filterIndexed { i, _ -> keep[i] }
    }

    /** Marks the point between i0 and i1 (i1 taken modulo the size) farthest
     *  from their chord if it lies beyond eps, then recurses on both halves. */
    private fun rdp(w: List<Vec2>, eps: Double, keep: BooleanArray, i0: Int, i1: Int) {
        // Adjacent anchors have no points between them.
        if (i1 <= i0 + 1) return
        var maxD = -1.0; var idx = -1
        for (i in i0 + 1 until i1) {
            // i1 % w.size lets the last chain use r[0] as its end.
            val d = distToSegment(w[i], w[i0], w[i1 % w.size])
            if (d > maxD) { maxD = d; idx = i }
        }
        // Example: with eps 1, a chain whose farthest point lies 0.5 from the chord keeps only its
        // two anchors.
        if (maxD > eps) { keep[idx] = true; rdp(w, eps, keep, i0, idx); rdp(w, eps, keep, idx, i1) }
    }

    /**
     * Sum of segment lengths; zero for fewer than two points.
     */
    private fun length(p: List<Vec2>): Double {
        var L = 0.0
        for (i in 1 until p.size) L += p[i-1].dist(p[i])
        return L
    }

    /**
     * Solves a + t·(b−a) = c + u·(d−c) with 2D cross products and returns t on the first segment.
     */
    private fun segT(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Double? {
        val rx = b.x - a.x; val ry = b.y - a.y
        val sx = d.x - c.x; val sy = d.y - c.y
        val den = rx * sy - ry * sx
        // Parallel or collinear segments yield no crossing, so overlapping collinear runs never
        // cut.
        if (abs(den) < 1e-12) return null
        val qx = c.x - a.x; val qy = c.y - a.y
        // Example: a=(0,0), b=(2,0), c=(1,−1), d=(1,1) gives den=4, t=(2·1−0)/4=0.5 and
        // u=(1·0−(−1)·2)/4=0.5.
        val t = (sy * qx - sx * qy) / den
        val u = (qx * ry - qy * rx) / den
        // Both parameters must lie in [0,1], with a 1e-9 tolerance so crossings exactly at ends
        // count; t is then clamped.
        if (t < -1e-9 || t > 1 + 1e-9 || u < -1e-9 || u > 1 + 1e-9) return null
        return t.coerceIn(0.0, 1.0)
    }

    /** Splits the fills and strokes crossing `poly` along it; the returned ids
     *  are those of the pieces lying inside. */
    fun cutByPolygon(sh: ShapeElement, poly: List<Vec2>): Out {
        // A polygon without bounds leaves the shape unchanged.
        val pb = Rect.of(poly) ?: return Out(sh)
        val polyRings = listOf(poly)
        val keptFillIds = ArrayList<String>()
        val keptStrokeIds = ArrayList<String>()
        val nextFills = ArrayList<Fill>()
        for (f in sh.fills) {
            val fb = fillBox(f)
            // Fills whose box misses the polygon's box stay as they are and are not reported.
            if (fb == null || !fb.intersects(pb)) { nextFills.add(f); continue }
            // A fill whose box corners all lie inside the polygon is reported whole without
            // cutting.
            if (boxInside(poly, fb)) { nextFills.add(f); keptFillIds.add(f.id); continue }
            // Non-mergeable fills are never cut; they are reported when their box centre lies
            // inside.
            if (!mergeable(f)) {
                nextFills.add(f)
                if (inside(poly, Vec2((fb.left + fb.right) / 2, (fb.top + fb.bottom) / 2))) keptFillIds.add(f.id)
                continue
            }
            val rings = rings(f.path)
            // Inside pieces are split into connected groups, and slivers are dropped.
            val inPart = Planar.groups(Planar.boolean(rings, polyRings, Planar.Companion.Op.INTERSECT))
                .filter { g -> abs(g.sumOf { Planar.area(it) }) > 0.05 }
            // With nothing inside, the fill stays as it is and is not reported.
            if (inPart.isEmpty()) { nextFills.add(f); continue }
            val outPart = Planar.groups(Planar.boolean(rings, polyRings, Planar.Companion.Op.DIFFERENCE))
                .filter { g -> abs(g.sumOf { Planar.area(it) }) > 0.05 }
            // With nothing outside, the whole fill is reported under its own id.
            if (outPart.isEmpty()) { nextFills.add(f); keptFillIds.add(f.id); continue }
            // The first outside piece keeps the original id, so that id stays with the part
            // outside the polygon.
            outPart.forEachIndexed { i, g -> nextFills.add(f.copy(id = if (i == 0) f.id else Ids.next("fl"), path = ExactFill.toPath(g))) }
            // inside pieces get fresh ids and are reported
            for (g in inPart) {
                // Inside pieces always get fresh ids; they follow the outside pieces at the fill's
                // place in the stack.
                val nf = f.copy(id = Ids.next("fl"), path = ExactFill.toPath(g))
                nextFills.add(nf); keptFillIds.add(nf.id)
            }
        }
        val nextStrokes = ArrayList<StrokePath>()
        // Repeats the first point so the polygon's closing edge also cuts strokes.
        val closed = poly + poly.first()
        for (s in sh.strokes) {
            val sb = strokeBox(s)
            if (sb == null || !sb.intersects(pb)) { nextStrokes.add(s); continue }
            val parts = s.path.flatten().filter { it.size >= 2 }
            // Containment is tested on the unpadded path bounds, while the rejection test above
            // uses the padded box.
            val strokeBox = s.path.bounds()
            if (strokeBox != null && boxInside(poly, strokeBox)) { nextStrokes.add(s); keptStrokeIds.add(s.id); continue }
            val pieces = splitPolylines(parts, listOf(closed), self = false)
            // Each piece is classified by whether the point at half its arc length lies inside.
            val insidePieces = pieces.filter { inside(poly, midpoint(it)) }
            if (insidePieces.isEmpty()) { nextStrokes.add(s); continue }
            // When every piece lies inside, the stroke is kept whole and reported.
            if (insidePieces.size == pieces.size) { nextStrokes.add(s); keptStrokeIds.add(s.id); continue }
            pieces.forEachIndexed { i, pts ->
                val id = if (i == 0) s.id else Ids.next("st")
                // First piece keeps the stroke's id; each piece gets a width profile fitted to its
                // points.
                nextStrokes.add(s.copy(id = id, path = PathData.polyline(pts, false), profile = WidthProfile.forPiece(s, pts)))
                if (inside(poly, midpoint(pts))) keptStrokeIds.add(id)
            }
        }
        return Out(sh.copy(fills = nextFills, strokes = nextStrokes), keptFillIds, keptStrokeIds)
    }

    private fun inside(ring: List<Vec2>, p: Vec2): Boolean = Planar.insidePoly(ring, p.x, p.y)

    /** True when all four corners of [b] lie inside [ring]. */
    private fun boxInside(ring: List<Vec2>, b: Rect): Boolean = inside(ring, Vec2(b.left, b.top)) && inside(ring, Vec2(b.right, b.top)) && inside(ring, Vec2(b.right, b.bottom)) && inside(ring, Vec2(b.left, b.bottom))

    /**
     * Point at half the arc length; segments of zero length are skipped. Example: (0,0), (10,0),
     * (10,10) has length 20, so the first segment reaches 10 with t=1, giving (10,0).
     */
    fun midpoint(p: List<Vec2>): Vec2 {
        val half = length(p) / 2; var acc = 0.0
        for (i in 1 until p.size) {
            val d = p[i-1].dist(p[i])
            if (acc + d >= half && d > 0.0) { val t = (half - acc) / d; return Vec2(p[i-1].x + (p[i].x-p[i-1].x)*t, p[i-1].y + (p[i].y-p[i-1].y)*t) }
            acc += d
        }
        // Reached when the length is zero, as for a single point or coincident points.
        return p.last()
    }

    /**
     * Split a LINE stroke at its crossings with the shape's other nearby lines
     * (and itself). Returns the updated shape and the id of the piece nearest
     * `at`; unchanged shape and `strokeId` when nothing splits.
     */
    fun splitStrokeAt(sh: ShapeElement, strokeId: String, at: Vec2): Pair<ShapeElement, String> {
        // Unknown ids and non-LINE strokes leave the shape unchanged and return the given id.
        val s = sh.strokes.find { it.id == strokeId } ?: return sh to strokeId
        if (!isLine(s)) return sh to strokeId
        val box = strokeBox(s) ?: return sh to strokeId
        // Cutters are the other nearby LINE strokes; the stroke's own crossings are added through
        // self=true.
        val lines = sh.strokes.filter { it.id != strokeId && isLine(it) && strokeBox(it)?.intersects(box) == true }.flatMap { it.path.flatten() }
        val parts = s.path.flatten().filter { it.size >= 2 }
        val pieces = splitPolylines(parts, lines, self = true)
        // No extra pieces means no real crossing, so the shape is unchanged.
        if (pieces.size <= parts.size) return sh to strokeId
        // The first piece keeps the stroke's id.
        val newStrokes = pieces.mapIndexed { i, pts -> s.copy(id = if (i == 0) s.id else Ids.next("st"), path = PathData.polyline(pts, false), profile = WidthProfile.forPiece(s, pts)) }
        // select the piece nearest the given point
        val target = newStrokes.minBy { it.path.distanceTo(at) }
        // Pieces replace the stroke in place, keeping its stacking order; the piece nearest at is
        // returned.
        return sh.copy(strokes = sh.strokes.flatMap { if (it.id == strokeId) newStrokes else listOf(it) }) to target.id
    }

    /** Split one mergeable fill into its pieces bounded by the shape's LINE
     *  strokes; returns the id of the piece containing `at` (else the first). */
    fun splitFillAt(sh: ShapeElement, fillId: String, at: Vec2): Pair<ShapeElement, String> {
        // Unknown ids and non-mergeable fills leave the shape unchanged.
        val f = sh.fills.find { it.id == fillId } ?: return sh to fillId
        if (!mergeable(f)) return sh to fillId
        val rings = rings(f.path)
        // Cuts by nearby LINE strokes and drops slivers.
        val parts = cutByLines(rings, sh.strokes)
        // Nothing to split when at most one piece remains.
        if (parts.size <= 1) return sh to fillId
        val newFills = parts.mapIndexed { i, g -> f.copy(id = if (i == 0) f.id else Ids.next("fl"), path = ExactFill.toPath(g)) }
        // Falls back to the first piece when no piece contains at.
        val target = newFills.firstOrNull { it.path.contains(at) } ?: newFills.first()
        // Pieces replace the fill in place in the stack.
        return sh.copy(fills = sh.fills.flatMap { if (it.id == fillId) newFills else listOf(it) }) to target.id
    }

    // --- ids of the strokes reachable from `strokeId`, where two strokes
    // connect when an endpoint of one lies within `tol` of an endpoint or the
    // path of the other.
    fun connectedStrokes(sh: ShapeElement, strokeId: String, tol: Double = 0.5): Set<String> {
        // Each polyline of a stroke adds its first and last point, so a stroke with several
        // polylines has several end pairs.
        val ends = sh.strokes.associate { s ->
            s.id to s.path.flatten().filter { it.isNotEmpty() }.flatMap { listOf(it.first(), it.last()) }
        }
        // out doubles as the visited set of the breadth-first search; the starting id is always in
        // the result.
        val out = HashSet<String>(); val q = ArrayDeque<String>()
        out.add(strokeId); q.add(strokeId)
        while (q.isNotEmpty()) {
            val id = q.removeFirst()
            val e1 = ends[id] ?: emptyList()
            for (s in sh.strokes) {
                if (out.contains(s.id)) continue
                val e2 = ends[s.id] ?: emptyList()
                // Connected when endpoints lie within tol of each other, or an endpoint of either
                // stroke lies within tol of the other's path. Example: with tol 0.5, an end 0.3
                // from the middle of another stroke forms a T-junction and connects.
                val connected = e1.any { a -> e2.any { b -> a.dist(b) <= tol } }
                    || e1.any { s.path.distanceTo(it) <= tol }
                    || e2.any{ p -> sh.strokes.firstOrNull { it.id == id }?.path?.distanceTo(p)?.let { d -> d <= tol } == true }
                if (connected) { out.add(s.id); q.add(s.id) }
            }
        }
        return out
    }

    /** Re-add the given fills and strokes through the merge rules; returns the
     *  new shape and the resulting fill and stroke ids. */
    fun settle(sh: ShapeElement, fillIds: Set<String>, strokeIds: Set<String>): Out {
        // The listed fills and strokes are taken out in stack order and then re-added one by one.
        val fs = sh.fills.filter { it.id in fillIds }
        val ls = sh.strokes.filter { it.id in strokeIds }
        var shape = sh.copy(
            fills = sh.fills.filter { it.id !in fillIds },
            strokes = sh.strokes.filter { it.id !in strokeIds },
        )
        val fOut = ArrayList<String>(); val sOut = ArrayList<String>()
        // Fills go through addFill with its defaults: on top, without mixing or simplifying.
        for (f in fs) { val o = addFill(shape, f); shape = o.shape; fOut.addAll(o.fillIds) }
        // Strokes are re-added after the fills, so re-added lines also cut the fills settled just
        // before.
        for (s in ls) { val o = addStroke(shape, s); shape = o.shape; sOut.addAll(o.strokeIds) }
        // only report fill ids that survived
        val live = shape.fills.map { it.id }.toSet()
        return Out(shape, fOut.filter { it in live }, sOut)
    }

    // =====================================================================
    // Splitting and joining open strokes
    // =====================================================================

    private fun StrokePath.asPolyline(): List<Vec2>? = path.flatten().singleOrNull()?.takeIf { it.size >= 2 }
    /**
     * Both strokes must be LINEs with identical look, equal widths within 1e-6, and no width
     * profile, so the joined path can use one set of properties.
     */
    private fun joinable(a: StrokePath, b: StrokePath): Boolean =
        a.role == StrokeRole.LINE && b.role == StrokeRole.LINE &&
        a.color == b.color && abs(a.width - b.width) < 1e-6 &&
        a.opacity == b.opacity && a.blend == b.blend && a.cap == b.cap && a.join == b.join &&
        a.scale == b.scale && a.profile == null && b.profile == null && a.style == b.style &&
        a.dash == b.dash && a.gap == b.gap

    /** On-segment test with a small interior guard so an endpoint doesn't
     *  re-split the segment it belongs to. */
    private fun onSeg(p: Vec2, tol: Double, a: Vec2, b: Vec2): Boolean {
        // Projects p onto a–b and measures its distance to that projection.
        val dx = b.x - a.x; val dy = b.y - a.y
        val L2 = dx*dx + dy*dy
        // A degenerate segment is never hit.
        if (L2 < 1e-18) return false
        val t = ((p.x - a.x)*dx + (p.y - a.y)*dy) / L2
        // Projections at or beyond either end are rejected. Example: a=(0,0), b=(10,0), tol 0.05:
        // p=(4,0.03) gives t=0.4 and distance 0.03, a hit; p=(0,0) gives t=0 and is rejected.
        if (t <= 1e-9 || t >= 1 - 1e-9) return false
        return hypot(p.x - a.x - dx*t, p.y - a.y - dy*t) <= tol
    }

    /** Split every single-polyline stroke and every fill ring at `p` (within
     *  `tol`). No-op for geometry the point doesn't touch or that already has
     *  `p` as a vertex. */
    fun splitAt(sh: ShapeElement, p: Vec2, tol: Double = 0.05): ShapeElement {
        var changed = false
        val newStrokes = sh.strokes.flatMap { s ->
            val ring = s.path.refined().flatten().let { if (it.size == 1) it[0] else return@flatMap listOf(s) }
            if (ring.any { Snap.same(it, p) }) return@flatMap listOf(s)       // already a vertex
            // Splits at the first segment that p lies on.
            val i = (0 until ring.size - 1).firstOrNull { onSeg(p, tol, ring[it], ring[it + 1]) }
                ?: return@flatMap listOf(s)
            changed = true
            // A closed stroke is reopened at p as one stroke with the same id. Example: ring
            // A,B,C,D,A with p on B–C gives i=1, k=2, rot C,D,A,B and the path p,C,D,A,B,p.
            if (ring.size > 3 && ring.first().dist(ring.last()) < 1e-9) {     // closed → cut into one open poly
                val open = ring.dropLast(1)
                val k = i + 1
                val rot = open.subList(k, open.size) + open.subList(0, k)
                listOf(s.copy(path = PathData.polyline(listOf(p) + rot + listOf(p), false)))
            } else {
                // An open stroke becomes two strokes that both hold p; the first keeps the id and
                // the second gets a new one.
                val k = i + 1                                                 // split the segment at p
                listOf(
                    s.copy(path = PathData.polyline(ring.subList(0, k) + listOf(p), false)),
                    s.copy(id = Ids.next("st"), path = PathData.polyline(listOf(p) + ring.subList(k, ring.size), false)),
                )
            }
        }
        // insert p as a vertex into fill rings whose edge passes through it;
        // rings that already have the vertex are left as they are
        val newFills = sh.fills.map { f ->
            var hit = false
            // The rings come from rings(), so an explicit closing point has already been removed.
            val rings = rings(f.path).map { ring ->
                if (ring.any { Snap.same(it, p) }) return@map ring            // already has the vertex
                // The modulo includes the closing edge from the last point back to the first.
                val j = (0 until ring.size).firstOrNull { onSeg(p, tol, ring[it], ring[(it + 1) % ring.size]) }
                if (j == null) ring else {
                    hit = true
                    // p is inserted right after vertex j.
                    ring.subList(0, j + 1) + listOf(p) + ring.subList(j + 1, ring.size)
                }
            }
            // Only fills with a hit are rebuilt; the others keep their original objects.
            if (hit) { changed = true; f.copy(path = ExactFill.toPath(rings)) } else f
        }
        // Returns the very same shape when nothing changed.
        return if (changed) sh.copy(strokes = newStrokes, fills = newFills) else sh
    }

    /**
     * Join, at each point of `at`, the two open strokes ending there into ONE
     * path. Points are processed in order against the evolving strokes, so a
     * joined pair can pair again with a third stroke at a later point. Only
     * pairs satisfying [joinable] are joined; returns the shape unchanged when
     * nothing joins.
     */
    fun joinAt(sh: ShapeElement, at: List<Vec2>): ShapeElement {
        var strokes = sh.strokes
        for (p in at) {
            // Strokes that have an end at p; ends() gives null for multi-polyline strokes, which
            // are skipped.
            val ends = strokes.filter { s ->
                val pl = ends(s) ?: return@filter false
                Snap.same(pl.first, p) || Snap.same(pl.second, p)
            }
            // Only a point where exactly two strokes end can join them.
            if (ends.size != 2) continue                  // dangling end or junction of three or more: skip
            val s1 = ends[0]; val s2 = ends[1]
            // A stroke with both ends at p, or a pair that differs in look, is not joined.
            if (s1.id == s2.id || !joinable(s1, s2)) continue
            // single() holds here because ends() accepted only single-polyline strokes.
            var a = s1.path.flatten().single()
            var b = s2.path.flatten().single()
            // Orients a to end at p and b to start at p, so the points run continuously through p.
            if (!Snap.same(a.last(), p)) a = a.asReversed()
            if (!Snap.same(b.first(), p)) b = b.asReversed()
            val pts = ArrayList<Vec2>(a.size + b.size)
            // Drops b's first point, which repeats p.
            pts.addAll(a); pts.addAll(b.drop(1))
            // When the join closes a loop, the last point is set exactly equal to the first.
            if (pts.size > 3 && Snap.same(pts.first(), pts.last())) pts[pts.size - 1] = pts.first()
            // The joined stroke keeps s1's id and properties.
            val merged = s1.copy(path = PathData.polyline(pts, false))
            // s1 is replaced in place and s2 removed, so later points see the joined stroke.
            strokes = strokes.mapNotNull {
                when (it.id) { s1.id -> merged; s2.id -> null; else -> it }
            }
        }
        // The unchanged list object means nothing joined, and the shape itself is returned.
        return if (strokes === sh.strokes) sh else sh.copy(strokes = strokes)
    }

    /**
     * Join exactly the two strokes `id1` and `id2` at their closest pair of
     * endpoints, moving both ends to the midpoint first. Returns the joined
     * shape, or null when the two aren't joinable or the join doesn't happen.
     */
    fun joinTwo(sh: ShapeElement, id1: String, id2: String): ShapeElement? {
        // Unknown ids, unjoinable pairs, or strokes that aren't a single polyline give null.
        val s1 = sh.strokes.find { it.id == id1 } ?: return null
        val s2 = sh.strokes.find { it.id == id2 } ?: return null
        if (!joinable(s1, s2)) return null
        val p1 = s1.asPolyline()?.toMutableList() ?: return null
        val p2 = s2.asPolyline()?.toMutableList() ?: return null
        // try all four endpoint pairings; pick the closest
        val combos = listOf(0 to 0, 0 to p2.size - 1, p1.size - 1 to 0, p1.size - 1 to p2.size - 1)
        val (i, j) = combos.minBy { (a, b) -> p1[a].dist(p2[b]) }
        val mid = Vec2((p1[i].x + p2[j].x) / 2, (p1[i].y + p2[j].y) / 2)
        // Both ends move to their midpoint, so joinAt finds exactly two ends there.
        p1[i] = mid; p2[j] = mid
        val strokes = sh.strokes.map {
            when (it.id) { id1 -> it.copy(path = PathData.polyline(p1, false)); id2 -> it.copy(path = PathData.polyline(p2, false)); else -> it }
        }
        // Succeeds only when exactly one stroke disappeared. For example, a third stroke also
        // ending at mid makes joinAt skip the point and gives null.
        return joinAt(sh.copy(strokes = strokes), listOf(mid)).takeIf { it.strokes.size == sh.strokes.size - 1 }
    }

    /** First and last point of a stroke made of a single polyline, or null
     *  when it has several polylines or fewer than two points. Used by [joinAt]. */
    private fun ends(st: StrokePath): Pair<Vec2, Vec2>? {
        // Null whenever asPolyline gives null.
        val pl = st.asPolyline() ?: return null
        return pl.first() to pl.last()
    }

    /** Grid cell key: x index in the high 32 bits, y index in the low 32 bits. */
    private fun cellKey(ix: Int, iy: Int): Long = (iy.toLong() and 0xffffffffL) or (ix.toLong() shl 32)
}
