/*
 * Hit-tests canvas points against the fills and strokes inside shape elements, and applies edits
 * to individual parts of those elements. `hit` maps a point into each element's local coordinates
 * and returns a `PartRef` with a kind and an edge flag. `withContour` widens a picked fill into
 * the group of parts that should move with it. `translate`, `recolor` and `delete` each take that
 * set of refs and return a new element list, and `bend` warps whatever geometry lies near a grab
 * point. Every function is pure and copies any element it changes.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import app.dalririx.core.model.transformedBy
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * The sub-object model.
 *
 * Every painted or drawn area lives in a [ShapeElement]'s lists: [Fill]s
 * (painted regions) and [StrokePath]s (open strokes). A [PartRef] names one
 * of those parts. This object hit-tests arbitrary canvas points down to a
 * part, and applies part-scoped edits (translate/delete/recolor/bend) back
 * into the element tree.
 *
 * Pure functions over `List<Element>`.
 */
object Parts {

    /** One hit-test result: which part, and how "deep" the click landed. */
    data class PartHit(val ref: PartRef, val kind: Kind, val onEdge: Boolean)

    /**
     * What the point hit. Fills that [isLineLike] reports as thin strips
     * are [LINE_FILL].
     */
    enum class Kind { FILL, STROKE, LINE_FILL }

    /**
     * Width threshold for the line-like test, where an area-to-perimeter ratio under half of this
     * counts as a strip. It is also the base slack when `withContour` gathers line fills near an
     * outline.
     */
    private const val LINE_THICKNESS = 10.0

    /** Linework shapes are perimeter strips, not real areas. */
    fun isLineLike(path: PathData): Boolean {
        // Flattens the path to closed polygons and sums shoelace terms and edge lengths over all
        // of them, including each closing edge. 2·area/perimeter estimates the strip width: a
        // 100×4 rectangle gives 800/208 ≈ 3.85 < 5, so it is line-like, while a 20×20 square gives
        // 800/80 = 10, so it is not.
        val polys = path.flatten()
        var shoelace = 0.0
        var perimeter = 0.0
        for (p in polys) {
            for (i in p.indices) {
                val a = p[i]
                val b = p[(i + 1) % p.size]
                shoelace += a.x * b.y - b.x * a.y
                perimeter += a.dist(b)
            }
        }
        // An empty path or one whose points all coincide has zero perimeter, and this guard also
        // avoids dividing by zero.
        if (perimeter <= 0.0) return false
        // The signed terms are summed across all polygons before abs, so opposite windings cancel
        // each other.
        val area = abs(shoelace) / 2.0
        return 2.0 * area / perimeter < LINE_THICKNESS / 2.0
    }

    /** Shortest distance from [p] to the outline of [path]. */
    fun boundaryDistance(path: PathData, p: Vec2): Double {
        // An empty path keeps MAX_VALUE, so it never falls within any tolerance.
        var best = Double.MAX_VALUE
        for (poly in path.flatten()) {
            for (i in poly.indices) {
                best = minOf(best, distToSegment(p, poly[i], poly[(i + 1) % poly.size]))
            }
        }
        return best
    }

    /**
     * Which part sits under canvas point [p] (topmost part-bearing element
     * wins). Strokes are checked before fills and are hit by distance.
     */
    fun hit(elements: List<Element>, p: Vec2, tol: Double): PartHit? {
        // Reversed order checks the last-listed element, and within it the last-listed part,
        // first.
        for (el in elements.asReversed()) {
            if (el !is ShapeElement) continue
            // Paths are stored in element-local coordinates, so `tol` and stroke widths are
            // compared in local units.
            val local = el.transform.inverse().apply(p)
            // Topmost stroke whose strip contains the point.
            for (s in el.strokes.asReversed()) {
                // A stroke hit always reports onEdge true.
                if (s.path.distanceTo(local) <= s.width / 2.0 + tol) {
                    return PartHit(PartRef(el.id, null, s.id), Kind.STROKE, true)
                }
            }
            // Topmost fill whose area contains the point, or whose outline
            // lies within [tol] of it.
            for (f in el.fills.asReversed()) {
                if (f.path.contains(local) || boundaryDistance(f.path, local) <= tol) {
                    val line = isLineLike(f.path)
                    // Line-like fills always count as on the edge, since they have no real
                    // interior.
                    val onEdge = line || boundaryDistance(f.path, local) <= tol
                    return PartHit(
                        PartRef(el.id, f.id, null),
                        if (line) Kind.LINE_FILL else Kind.FILL,
                        onEdge,
                    )
                }
            }
        }
        // Null when no part of any shape element is under the point.
        return null
    }

    /**
     * Expand a picked fill into the set of parts that should move together as
     * a cohesive object: the fill itself plus any stroke that traces its
     * contour, fills clipped to it, and unclipped line-like sibling fills
     * that run along its outline.
     */
    fun withContour(elements: List<Element>, fillRef: PartRef, tol: Double = 3.0): Set<PartRef> {
        // If the element is missing or is not a shape, the fill alone is returned.
        val shape = elements.firstOrNull { it.id == fillRef.elementId } as? ShapeElement
            ?: return setOf(fillRef)
        val fill = shape.fills.firstOrNull { it.id == fillRef.fillId } ?: return setOf(fillRef)
        val outline = fill.path.flatten()
        val refs = mutableSetOf(fillRef)
        for (s in shape.strokes) {
            // The two flattens gather every vertex of every subpath into one list.
            val pts = s.path.flatten().flatten()
            if (pts.isEmpty()) continue
            val near = pts.count { nearBoundary(outline, it, s.width / 2.0 + tol) }
            // At least a third of the vertices must lie near the outline, using integer division:
            // 10 vertices need 3. A stroke with fewer than three vertices still needs at least one
            // vertex near the outline.
            if (near >= maxOf(1, pts.size / 3)) refs.add(PartRef(shape.id, null, s.id))
        }
        // Everything clipped to this fill (or marked "@fills") comes along.
        for (f in shape.fills) {
            if (f.clipTo == fill.id || f.clipTo == "@fills") refs.add(PartRef(shape.id, f.id, null))
        }
        for (f in shape.fills) {
            // Skips the picked fill, clipped fills (handled above) and real areas, so only
            // unclipped strips are tested here.
            if (f.id == fill.id || f.clipTo != null || !isLineLike(f.path)) continue
            val pts = f.path.flatten().flatten()
            if (pts.isEmpty()) continue
            // Strips get a wider slack than strokes, the full line thickness plus `tol`.
            val near = pts.count { nearBoundary(outline, it, LINE_THICKNESS + tol) }
            if (near >= pts.size / 3) refs.add(PartRef(shape.id, f.id, null))
        }
        return refs
    }

    /**
     * True if [p] is within [slack] of any outline edge, including each polygon's closing edge.
     */
    private fun nearBoundary(outline: List<List<Vec2>>, p: Vec2, slack: Double): Boolean {
        for (poly in outline) {
            for (i in poly.indices) {
                if (distToSegment(p, poly[i], poly[(i + 1) % poly.size]) <= slack) return true
            }
        }
        return false
    }

    // ---- part-scoped edits ---------------------------------------------

    /** Move exactly the referenced parts — their element's other parts stay. */
    fun translate(elements: List<Element>, parts: Set<PartRef>, dx: Double, dy: Double): List<Element> =
        mapParts(elements, parts,
            fill = { el, f -> f.transformedBy(localDelta(el, dx, dy)) },
            stroke = { el, s -> s.copy(path = s.path.transformed(localDelta(el, dx, dy))) })

    /**
     * Delete the referenced parts from their elements; remaining parts keep
     * their own shapes untouched. An element left with neither fills nor
     * strokes is removed outright.
     */
    fun delete(elements: List<Element>, parts: Set<PartRef>): List<Element> =
        elements.mapNotNull { e ->
            if (e !is ShapeElement) return@mapNotNull e
            // Only refs naming this element matter, and elements without any are passed through
            // unchanged.
            val mine = parts.filter { it.elementId == e.id }
            if (mine.isEmpty()) return@mapNotNull e
            val fills = e.fills.filterNot { f -> mine.any { it.fillId == f.id } }
            val strokes = e.strokes.filterNot { s -> mine.any { it.strokeId == s.id } }
            val next = e.copy(fills = fills, strokes = strokes)
            // Dropping the emptied element means no shape is left with nothing to draw or hit.
            if (next.fills.isEmpty() && next.strokes.isEmpty()) null else next
        }

    /** Repaint the referenced fills (and the ink of referenced strokes). */
    fun recolor(elements: List<Element>, parts: Set<PartRef>, fillColor: Int?, strokeColor: Int?): List<Element> =
        mapParts(elements, parts,
            fill = { _, f -> if (fillColor != null) f.copy(color = fillColor) else f },
            stroke = { _, s -> if (strokeColor != null) s.copy(color = strokeColor) else s })

    /**
     * Applies [fill] or [stroke] to exactly the parts named in [parts] and rebuilds only the
     * elements that own them. Every other element and part is kept as the same instance.
     */
    fun mapParts(
        elements: List<Element>,
        parts: Set<PartRef>,
        fill: (ShapeElement, Fill) -> Fill,
        stroke: (ShapeElement, StrokePath) -> StrokePath,
    ): List<Element> = elements.map { e ->
        if (e !is ShapeElement) return@map e
        // Cheap early-out that avoids copying elements that have no selected parts.
        if (parts.none { it.elementId == e.id }) return@map e
        e.copy(
            fills = e.fills.map { f ->
                if (parts.any { it.elementId == e.id && it.fillId == f.id }) fill(e, f) else f
            },
            strokes = e.strokes.map { s ->
                if (parts.any { it.elementId == e.id && it.strokeId == s.id }) stroke(e, s) else s
            },
        )
    }

    /**
     * Translation vector for a world-space delta, expressed in the element's
     * local coordinates (flip-aware).
     */
    private fun localDelta(e: Element, dx: Double, dy: Double): Affine {
        // Subtracting the inverse image of the origin removes the inverse's translation and leaves
        // only its linear part. With scale 2 and translate (10,0), the inverse sends the origin to
        // (−5,0) and (4,0) to (−3,0), so the local delta is (2,0).
        val inv = e.transform.inverse()
        val o = inv.apply(Vec2(0.0, 0.0))
        val d = inv.apply(Vec2(dx, dy))
        return Affine.translate(d.x - o.x, d.y - o.y)
    }

    // ---- local bend -----------------------------------------------------

    /**
     * Bend the elements under a grab point: geometry near [grab] is displaced
     * by [delta] with smooth falloff over [radius]. Fills and strokes bend
     * together, so linework follows the art.
     */
    fun bend(elements: List<Element>, grab: Vec2, delta: Vec2, radius: Double, only: Set<String>? = null): List<Element> {
        // A near-zero drag returns the original list untouched.
        if (delta.length() < 1e-9) return elements
        return elements.map { el ->
            // [only] restricts the bend to the given element ids.
            if (el !is ShapeElement || (only != null && el.id !in only)) return@map el
            val inv = el.transform.inverse()
            val g = inv.apply(grab)
            // Delta in element-local units.
            val o = inv.apply(Vec2(0.0, 0.0))
            val dl = inv.apply(delta)
            val dv = Vec2(dl.x - o.x, dl.y - o.y)
            // Radius is in world units; the element may be scaled, so
            // convert to local units for geometry math.
            val s = sqrt(abs(el.transform.a * el.transform.d - el.transform.b * el.transform.c)).coerceAtLeast(1e-6)
            val r = radius / s
            val fills = el.fills.map { f ->
                val path = bendPath(f.path, g, dv, r, closed = true)
                if (path != null) f.copy(path = path) else f
            }
            val strokes = el.strokes.map { sp ->
                val path = bendPath(sp.path, g, dv, r, closed = false)
                if (path != null) sp.copy(path = path) else sp
            }
            // If nothing was bent, the same element instance is kept.
            if (fills == el.fills && strokes == el.strokes) el
            else el.copy(fills = fills, strokes = strokes)
        }
    }

    /**
     * Bent copy of a path (cheap-out: null when the grab circle misses the
     * path bounds or no segment passes within r). Segments near the grab are
     * dense-sampled first so the bend is smooth, then every vertex inside r
     * is displaced by [dv] weighted by (1 - t^2)^2.
     */
    private fun bendPath(path: PathData, g: Vec2, dv: Vec2, r: Double, closed: Boolean): PathData? {
        val b = path.bounds() ?: return null
        // Rejects grab points outside the path bounds expanded by r on every side.
        if (g.x < b.left - r || g.x > b.right + r || g.y < b.top - r || g.y > b.bottom + r) return null
        val polysEarly = path.flatten()
        // Anything near? (cheap pre-check before allocating samples)
        var near = false
        for (poly in polysEarly) {
            for (i in poly.indices) {
                // This pre-check tests every wrap-around edge, even for open paths.
                if (distToSegment(g, poly[i], poly[(i + 1) % poly.size]) < r) { near = true; break }
            }
            if (near) break
        }
        if (!near) return null

        // Aims at about 30 samples per radius but never spaces them closer than 0.5 units: r = 60
        // gives step 2, so a 10-unit edge gets 4 inserted points.
        val step = maxOf(0.5, r / 30)
        val cmds = ArrayList<PathCmd>()
        for (poly in polysEarly) {
            val pts = ArrayList<Vec2>()
            // Open paths skip the edge from the last vertex back to the first.
            val n = if (closed) poly.size else poly.size - 1
            for (i in 0 until n) {
                val a = poly[i]
                val c = poly[(i + 1) % poly.size]
                pts.add(a)
                if (distToSegment(g, a, c) < r) {
                    val seg = ceil(a.dist(c) / step).toInt()
                    // A segment count of 0 or 1 inserts nothing between the endpoints.
                    for (k in 1 until seg) {
                        pts.add(Vec2(a.x + (c.x - a.x) * k / seg.toDouble(), a.y + (c.y - a.y) * k / seg.toDouble()))
                    }
                }
            }
            // The loop only adds segment starts, so an open path's final vertex is appended here.
            if (!closed && poly.isNotEmpty()) pts.add(poly.last())
            // Displace.
            val bent = pts.map { p ->
                val t = hypot(p.x - g.x, p.y - g.y) / r
                if (t >= 1.0) p else {
                    // The weight falls from 1 at the grab point to 0 at the radius with zero slope
                    // at both ends: t = 0.5 gives 0.75² = 0.5625 of dv.
                    val w = (1 - t * t) * (1 - t * t)
                    Vec2(p.x + dv.x * w, p.y + dv.y * w)
                }
            }
            // Each subpath is rebuilt as a polyline through the sampled points and appended to one
            // command list.
            cmds.addAll(PathData.polyline(bent, closed).cmds)
        }
        return PathData(cmds)
    }
}
