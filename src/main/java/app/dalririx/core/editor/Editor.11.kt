/*
 * Plans what a paint-bucket click on the canvas should do: recolour a fill or stroke under the
 * point, refuse, or add a new fill path. The document is never changed here. For a new fill,
 * barriers come from the active layer's keyframe, plus other visible layers when fillAllLayers is
 * on. The raster RegionFill runs over the work area first. Its bounds then guide exactRegion
 * toward a planar region, which may be trimmed by the raster rings. exactRegion crops barriers
 * through exactRegionPieces. workArea supplies the document rectangle, mapped into symbol space
 * while a symbol is being edited.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.Barrier
import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.RegionFill
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import kotlin.math.max
import kotlin.math.min

class Editor {

    /**
     * A click on the canvas with the paint bucket. Pure.
     *
     * Checked in this order:
     *  1. a FILL under the point is recoloured;
     *  2. a STROKE under the point is recoloured in [EditorState.fillStrokes] mode, otherwise
     *     nothing is filled;
     *  3. otherwise the REGION the click lands in is filled, bounded by the layer's barriers (and,
     *     with [EditorState.fillAllLayers], by those of the other visible layers).
     */
    fun planFill(p: Vec2, st: EditorState): FillPlan {
        val layer = st.layer
        // Hidden, locked, folder, camera and audio layers take no fill; only the locked case gets
        // the shared locked message.
        if (!layer.visible || layer.locked || layer.type == LayerType.FOLDER || layer.type == LayerType.CAMERA
            || layer.type == LayerType.AUDIO) {
            return FillPlan.Fail(st.doc, if (layer.locked) MSG_LOCKED else L("You can't draw on this layer", "На этом слое нельзя рисовать"))
        }
        // With no keyframe at this frame the element list is empty, so neither hit test matches
        // and the fill is bounded only by other layers' barriers.
        val kf = TimelineOps.keyframeAt(layer, st.frame)
        val els = kf?.elements.orEmpty()

        // 1. A fill under the click is recoloured instead of stacking an identical shape on it.
        (HitTest.top(els, p, st.doc.library) as? HitTest.Hit.OnFill)?.let { f ->
            return FillPlan.Recolor(st.doc, f.element.id, f.fill.id)
        }
        // 2. A stroke under the click: in "fill outlines" mode it takes the fill, otherwise
        //    nothing is filled.
        (HitTest.top(els, p, st.doc.library, 0.0) as? HitTest.Hit.OnStroke)?.let { s ->
            if (st.fillStrokes) return FillPlan.RecolorStroke(st.doc, s.element.id, s.stroke.id)
            // A stroke hit without fillStrokes ends the click here with a null message instead of
            // falling through to the region fill.
            return FillPlan.Fail(st.doc, null)
        }
        // 3. Nothing under the click: fill the region it lands in.
        val area = workArea(st)
        val barriers = HitTest.barriers(els).toMutableList()
        if (st.fillAllLayers) for (l in st.scene.layers) {
            // The active layer's barriers are already in the list, and guide, folder and camera
            // layers never bound the fill.
            if (l.id == st.layerId || !l.visible || l.type == LayerType.GUIDE
                || l.type == LayerType.FOLDER || l.type == LayerType.CAMERA) continue
            // Bodies of other layers that contain the point don't bound the fill.
            barriers += HitTest.barriers(
                FrameEvaluator.elementsAt(l, st.frame, st.doc.library).map { it.element }, false).filter { b ->
                b !is Barrier.Body || b.polys.none { poly -> PathData.polyline(poly, true).contains(p) }
            }
        }
        // The raster fill runs first; only its path bounds, and only when it didn't leak, are
        // passed on to narrow the exact search.
        val r = RegionFill.fillBarriers(barriers, area, p, st.fillGap.px)
        val marching = st.fillGap.px
        // A null disc makes exactRegion use every barrier without cropping.
        val disc = if (r.leaked) null else r.path?.bounds()
        val exact = exactRegion(barriers, p, marching, disc)
        if (exact != null) {
            // When the raster fill's rings cover noticeably less area than the exact region,
            // refine the exact region by them.
            val rings = if (r.leaked) null else r.path?.let { MergeOps.rings(it) }
            val held = rings?.sumOf { kotlin.math.abs(Planar.area(it)) }
            // For example, an exact area of 100 with rings summing to 80 falls under 85 and is
            // refined; rings summing to 90 keep the exact region.
            val alive = rings != null && held != null && held < exact.area * 0.85
            val trimmed = if (alive) ExactFill.refine(exact, rings) else exact
            // The new fill's owner is the smallest owner id, or null when there are none.
            return FillPlan.NewFill(st.doc, trimmed.path, trimmed.owners.minOrNull())
        }
        // A raster leak fails the click only when the exact search also found no region.
        if (r.leaked) return FillPlan.Fail(st.doc, L("The outline isn't closed: choose a larger “Close gaps” in the fill settings",
            "Контур не замкнут: выберите «Закрывать промежутки: больше» в настройках заливки"))
        val path = r.path ?: return FillPlan.Fail(st.doc, null)
        return FillPlan.NewFill(st.doc, path, r.owners.minOrNull())
    }

    /**
     * The exact planar region under a click at [p], or null if there is none.
     *
     * [near] is the bounds of the raster fill. When it is given, the barriers are first cropped to
     * it, grown by the gap reach; the cropped result is taken only if it lies inside half that
     * reach. Otherwise, and when the crop left everything as it was, all [barriers] are used.
     */
    fun exactRegion(barriers: List<Barrier>, p: Vec2, gap: Double, near: Rect?): ExactFill.Result? {
        if (near != null) {
            // With a gap of 2 the reach is 32: the crop window grows the raster bounds by 32 and
            // the acceptance box below by 16.
            val reach = gap * 4 + 24
            val local = near.inflate(reach)
            val cropped = ArrayList<Barrier>()
            for (b in barriers) {
                val pieces = when (b) {
                    is Barrier.Stroke -> exactRegionPieces(local, b)
                    is Barrier.Body -> {
                        val kept = b.polys.filter { ring ->
                            val r = Rect.of(ring)
                            r != null && r.intersects(local)
                        }
                        if (kept.isEmpty()) emptyList<Barrier>()
                        else listOf(if (kept.size != b.polys.size) b.copy(kept) else b)
                    }
                }
                cropped += pieces
            }
            // Nothing was cropped: the plain call sees the same barriers.
            if (cropped.size >= barriers.size && cropped.zip(barriers).all { (a, b) -> a === b })
                return ExactFill.region(barriers, p, gap)
            val inner = near.inflate(reach / 2)
            val result = ExactFill.region(cropped, p, gap)
            val bounds = result?.let { Rect.of(it.rings.flatten()) }
            // A region reaching within half the reach of the crop edge may have been shaped by the
            // cropping, so it is rejected and the uncropped call decides.
            if (result != null && bounds != null && bounds.left > inner.left && bounds.top > inner.top
                && bounds.right < inner.right && bounds.bottom < inner.bottom) return result
        }
        return ExactFill.region(barriers, p, gap)
    }

    /**
     * The runs of consecutive segments of [s] whose bounds reach [window], each as a copy of the
     * stroke; the stroke itself when one run covers all of it.
     */
    private fun exactRegionPieces(window: Rect, s: Barrier.Stroke): List<Barrier> {
        val out = ArrayList<Barrier>()
        var part = arrayListOf<Vec2>()
        for (i in 0 until s.poly.size - 1) {
            val a = s.poly[i]; val b = s.poly[i + 1]
            // A segment counts when its bounding box overlaps the window; the first segment
            // outside closes the current run.
            if (min(a.x, b.x) <= window.right && max(a.x, b.x) >= window.left
                && min(a.y, b.y) <= window.bottom && max(a.y, b.y) >= window.top) {
                if (part.isEmpty()) part.add(a)
                part.add(b)
            } else if (part.isNotEmpty()) {
                out += s.copy(part)
                part = arrayListOf()
            }
        }
        // For example, a five-point stroke whose four segments all reach the window ends with a
        // five-point run and is returned as is.
        if (part.isNotEmpty()) out += if (part.size == s.poly.size) s else s.copy(part)
        return out
    }

    /** The document's area, mapped through the inverse edit matrix while a symbol is edited. */
    private fun workArea(st: EditorState): Rect {
        val breakout = Rect(0.0, 0.0, st.doc.width, st.doc.height)
        if (!st.editingSymbol) return breakout
        val inv = st.editMatrix.inverse()
        val c = listOf(Vec2(breakout.left, breakout.top), Vec2(breakout.right, breakout.top),
            Vec2(breakout.right, breakout.bottom), Vec2(breakout.left, breakout.bottom))
            .map { inv.apply(it) }
        // The bounds of the four mapped corners are taken, so a rotated or skewed edit matrix
        // yields a box larger than the mapped document.
        return Rect.of(c)!!
    }
}
