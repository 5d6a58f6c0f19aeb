/*
 * Draws strokes along fill boundaries and restyles strokes. outline turns each fill path into
 * rings and grid-indexes every existing stroke segment with Index. It then tests each ring edge's
 * midpoint and both endpoints against that index. Unlined runs of edges become new open strokes,
 * and a ring with no lined edge becomes one closed stroke. Both outline and restyle route their
 * styling through apply or stroke, and each returns a copy of the shape instead of changing it.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Ids
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import kotlin.math.floor
import kotlin.math.hypot

/**
 * The ink bottle: outlines the boundary of fills with strokes in a chosen style,
 * and restyles existing strokes.
 *
 * The boundary analysis works on [MergeOps.rings] of each fill's path.
 */
object InkBottle {
    data class Style(
        val color: Int, val width: Double, val cap: LineCap, val join: LineJoin,
        val line: LineStyleSettings = LineStyleSettings(),
    )

    /**
     * A point counts as lying on a stroke only within this canvas distance of one of its refined
     * segments.
     */
    private const val ON = 0.05

    /** Grid index of the shape's stroke segments, for finding the stroke under a point. */
    private class Index(sh: ShapeElement, private val cell: Double = 8.0) {
        /**
         * Maps a packed cell key to the segments whose bounding box touches that cell, each tagged
         * with its owning stroke id.
         */
        val segs = HashMap<Long, MutableList<Triple<Vec2, Vec2, String>>>()
        init {
            for (sp in sh.strokes) {
                for (poly in sp.path.refined().flatten()) {
                    for (i in 0 until poly.size - 1) {
                        val a = poly[i]; val b = poly[i + 1]
                        val x0 = floor(minOf(a.x, b.x) / cell).toInt()
                        val x1 = floor(maxOf(a.x, b.x) / cell).toInt()
                        val y0 = floor(minOf(a.y, b.y) / cell).toInt()
                        val y1 = floor(maxOf(a.y, b.y) / cell).toInt()
                        if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > 4096) continue // a segment spanning too many cells is not indexed
                        for (x in x0..x1) for (y in y0..y1) segs.getOrPut(key(x, y)) { ArrayList(2) }.add(Triple(a, b, sp.id))
                    }
                }
            }
        }
        /**
         * ON is far smaller than the cell size, so a point near a segment lies in or beside one of
         * its cells; the 3x3 scan returns the first stroke found within ON, not necessarily the
         * closest one.
         */
        fun strokeAt(p: Vec2): String? {
            val cx = floor(p.x / cell).toInt(); val cy = floor(p.y / cell).toInt()
            for (x in cx - 1..cx + 1) for (y in cy - 1..cy + 1) {
                val list = segs[key(x, y)] ?: continue
                for ((a, b, id) in list) if (dist(p, a, b) <= ON) return id
            }
            return null
        }
        /**
         * Projects p onto the segment and clamps the parameter to 0..1; a zero-length segment
         * measures from a.
         */
        private fun dist(p: Vec2, a: Vec2, b: Vec2): Double {
            val dx = b.x - a.x; val dy = b.y - a.y
            val l2 = dx * dx + dy * dy
            val t = if (l2 < 1e-18) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / l2).coerceIn(0.0, 1.0)
            return hypot(p.x - a.x - t * dx, p.y - a.y - t * dy)
        }
        /**
         * Masking y to 32 bits keeps a negative y from sign-extending over x in the high half.
         */
        private fun key(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
    }

    /**
     * Outline the boundary of [fillIds] (null = all fills): every boundary edge
     * that no stroke lies on gets a stroke in [style]. [replace] also restyles
     * the strokes already lying on the boundary. Null when nothing changes.
     */
    fun outline(sh: ShapeElement, fillIds: Set<String>?, style: Style, replace: Boolean): ShapeElement? {
        // A null fillIds means all fills; an empty set matches none, so it returns null.
        val fills = sh.fills.filter { fillIds == null || it.id in fillIds }
        if (fills.isEmpty()) return null
        val ix = Index(sh)
        val added = ArrayList<StrokePath>()
        val covered = HashSet<String>()
        for (f in fills) for (ring in MergeOps.rings(f.path.refined())) {
            val n = ring.size
            // Fewer than three points enclose no area, so such a ring is skipped.
            if (n < 3) continue
            val hit = arrayOfNulls<String>(n)
            for (i in 0 until n) {
                val a = ring[i]; val b = ring[(i + 1) % n]
                val midStroke = ix.strokeAt(a.plus(b).times(0.5))
                // An edge counts as lined only if its midpoint and both ends lie on a stroke.
                hit[i] = if (midStroke == null || ix.strokeAt(a) == null || ix.strokeAt(b) == null) null else midStroke
            }
            // covered records every stroke already on a boundary, so that replace can restyle it
            // later.
            hit.filterNotNull().forEach { covered.add(it) }
            if (hit.all { it == null }) {
                // nothing lined: the whole ring becomes one closed stroke
                added.add(stroke(PathData.polyline(ring, true), style))
                continue
            }
            // A fully lined ring needs no new stroke.
            if (hit.all { it != null }) continue
            // walk the ring from a lined edge so every unlined run is collected whole
            val first = (0 until n).first { hit[it] != null }
            var run: ArrayList<Vec2>? = null
            // Example: n = 4 with hit = [s, null, null, s] gives first = 0; i = 1 and 2 build the
            // run r1, r2, r3, and i = 3 emits it. The walk ends back on first, which is lined, so
            // any open run is flushed inside the loop.
            for (k in 1..n) {
                val i = (first + k) % n
                if (hit[i] == null) {
                    if (run == null) run = arrayListOf(ring[i])
                    run.add(ring[(i + 1) % n])
                } else if (run != null) {
                    added.add(stroke(PathData.polyline(run, false), style))
                    run = null
                }
            }
            if (run != null) added.add(stroke(PathData.polyline(run, false), style))
        }
        // Only strokes whose id landed in covered get the new style; the others pass through
        // unchanged.
        val strokes = if (replace && covered.isNotEmpty()) {
            sh.strokes.map { if (it.id in covered) apply(it, style) else it }
        } else {
            sh.strokes
        }
        // With replace on and covered non-empty, a copy is returned even if those strokes already
        // had this style.
        if (added.isEmpty() && (!replace || covered.isEmpty())) return null
        return sh.copy(strokes = strokes + added)
    }

    /** Restyle the stroke [strokeId] with [style]. */
    fun restyle(sh: ShapeElement, strokeId: String, style: Style): ShapeElement {
        // An id that matches no stroke gives back an equal copy of the shape.
        return sh.copy(strokes = sh.strokes.map { if (it.id == strokeId) apply(it, style) else it })
    }

    /**
     * Clearing the profile gives the restyled stroke a uniform width of st.width.
     */
    private fun apply(s: StrokePath, st: Style): StrokePath =
        s.copy(color = st.color, width = st.width, cap = st.cap, join = st.join, profile = null).styled(st.line)

    /**
     * Every new stroke gets its own id from Ids.next.
     */
    private fun stroke(path: app.dalririx.core.model.PathData, st: Style): StrokePath =
        StrokePath(Ids.next("s"), st.color, st.width, path, cap = st.cap, join = st.join).styled(st.line)
}
