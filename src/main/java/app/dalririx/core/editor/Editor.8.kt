/*
 * Turns pointer drags into draw plans for rectangles, ellipses and straight lines, and also edits
 * and indexes what is already drawn. Each planner first asks canDrawOn whether drawing is allowed.
 * It then builds the fill and stroke and wraps them in a DrawPlan tied to one EditorState
 * snapshot. In object drawing mode the result is a standalone OBJECT shape from objectDoc.
 * Otherwise mergeDoc folds it into the layer's merged shape through MergeOps. Line joining and the
 * snap index read the editor's current state and write changes back through edit and set.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.WarpOps
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Methods that take an st parameter work on that snapshot, which defaults to the editor's current
 * state. Updates are written back as state.copy values through set and edit.
 */
class Editor(private var state: EditorState) {

    /** Mix colors when a fill is added to a merged shape. */
    @Volatile private var mixColors = false

    companion object {
        /**
         * The getter runs L on each read, so the message follows the language in effect at that
         * moment.
         */
        val MSG_LOCKED: String
            get() = L("The layer is locked: unlock it in the timeline",
                "Слой заблокирован: снимите замок в шкале времени")
    }

    /** Rectangle or ellipse between [a0] and [b0]. [equal]: equal sides, [center]: drawn from the center. */
    fun planShape(a0: Vec2, b0: Vec2, ellipse: Boolean, st: EditorState, equal: Boolean, center: Boolean): DrawPlan {
        // A null document means nothing is drawn; s carries the status text shown instead.
        fun plan(document: Document?, s: String? = null): DrawPlan =
            DrawPlan(st.doc, st.layerId, st.frame, document, s)

        // canDrawOn returns a message when drawing is blocked, and that message becomes the plan's
        // status.
        canDrawOn(st)?.let { return plan(null, it) }
        // Either the caller's flag or the shape setting turns on equal sides or drawing from the
        // center.
        val (a, b) = shapeBox(a0, b0, equal || st.shape.equal, center || st.shape.fromCenter, st.snap)
        // Drag direction doesn't matter: a=(10,20), b=(4,5) gives x=4, y=5, w=6, h=15.
        val x = min(a.x, b.x)
        val y = min(a.y, b.y)
        val w = abs(a.x - b.x)
        val h = abs(a.y - b.y)
        // Too small a drag draws nothing.
        if (w < 2.0 || h < 2.0) return plan(null)
        // Object-mode ellipses use PathData.ellipse, while merge drawing uses the ellipsePoly
        // variant.
        val data = if (ellipse) {
            if (st.objectDrawing) PathData.ellipse(x + w / 2, y + h / 2, w / 2, h / 2)
            else PathData.ellipsePoly(x + w / 2, y + h / 2, w / 2, h / 2)
        } else PathData.rect(x, y, w, h)
        val shape = st.shape
        // This check comes after the size check, so a tiny drag with both options off returns no
        // message.
        if (!shape.filled && !shape.stroked)
            return plan(null,
                L("Turn on fill or outline in the shape settings", "Включите заливку или контур в настройках фигуры"))
        // The fill is built only when filling is on, and the stroke only when outlining is on and
        // the stroke color isn't "no color".
        val fill = if (shape.filled) paintFill(st, data) else null
        val stroke = if (shape.stroked && !st.strokeNone) styled(StrokePath(
            id = Ids.next("st"), color = st.strokeColor, width = shape.strokeWidth,
            data = data,
            cap = st.lineCap, join = st.lineJoin,
        ), st.lineStyle) else null
        if (fill == null && stroke == null)
            return plan(null,
                L("Both the fill and the line have “no color”", "И у заливки, и у линии «нет цвета»"))
        if (st.objectDrawing)
            return plan(objectDoc(st, ShapeElement(id = Ids.next("sh"), mode = DrawingMode.OBJECT,
                fills = listOfNotNull(fill), strokes = listOfNotNull(stroke))))
        // The fill is added first and the stroke is then added to its resulting shape; mixColors
        // is read at call time.
        return plan(mergeDoc(st) { sh ->
            val out = fill?.let { MergeOps.addFill(sh, it, mixColors = mixColors) } ?: MergeOps.Out(sh)
            if (stroke != null) MergeOps.addStroke(out.shape, stroke) else out
        })
    }

    /** Line end point; with line snapping or [equal] the angle is rounded to 15° (45° with [equal]). */
    fun lineEnd(a: Vec2, b: Vec2, st: EditorState = state, equal: Boolean = false): Vec2 {
        if (st.line.snap || equal) {
            val v = b - a
            val length = v.length()
            // A zero-length vector has no angle, so b is returned unchanged.
            if (!(length < 1e-09)) {
                val step = if (equal) 0.7853981633974483 else 0.2617993877991494
                // For example, v=(10,3) gives atan2 ≈ 0.2915, which divided by the 15° step is
                // ≈1.11 and rounds to 1. The end then lies at 15°, keeping the length ≈10.44.
                val angle = Math.round(atan2(v.y, v.x) / step) * step
                return Vec2(a.x + cos(angle) * length, a.y + length * sin(angle))
            }
        }
        return b
    }

    /** [DrawPlan] for drawing the line path onto the layer. */
    private fun planLinePlan(state: EditorState, document: Document?, s: String? = null): DrawPlan =
        DrawPlan(state.doc, state.layerId, state.frame, document, s)

    /** One straight line stroke from [a] to [b0]. */
    fun planLine(
        a: Vec2, b0: Vec2, st: EditorState = state, equal: Boolean = false,
        exactEnd: Boolean = false, joinAt: List<Vec2> = emptyList(),
    ): DrawPlan {
        canDrawOn(st)?.let { return planLinePlan(st, null, it) }
        // exactEnd skips angle rounding and uses b0 as given.
        val b = if (exactEnd) b0 else lineEnd(a, b0, st, equal)
        // A bare click draws nothing: it needs a drag.
        if (a.dist(b) < 1.0) return planLinePlan(st, null)
        // A line's only picture is the stroke: it isn't visible with "no color".
        if (st.strokeNone)
            return planLinePlan(st, null,
                L("The line has “no color”: pick a line color", "У линии «нет цвета»: выберите цвет линии"))

        val line = styled(StrokePath(
            id = Ids.next("st"), color = st.strokeColor, width = st.line.width,
            data = PathData.polyline(listOf(a, b), false),
            cap = st.lineCap, join = st.lineJoin,
        ), st.lineStyle)
        val d = if (st.objectDrawing)
            objectDoc(st, ShapeElement(id = Ids.next("sh"), mode = DrawingMode.OBJECT, strokes = listOf(line)))
        else mergeDoc(st) { addLine(it, line, st, joinAt) }
        return planLinePlan(st, d)
    }

    /** Adds the line to a merged shape; with snapping on, it is also joined at the [joinAt] points. */
    private fun addLine(sh: ShapeElement, stroke: StrokePath, st: EditorState, joinAt: List<Vec2>): MergeOps.Out {
        val out = MergeOps.addStroke(sh, stroke)
        // Joining happens only with snapping on and join points given; copy replaces Out's first
        // field with the joined shape.
        return if (st.snap && joinAt.isNotEmpty())
            out.copy(MergeOps.joinAt(out.shape, joinAt)) else out
    }

    /** Draws a line in the current state. */
    fun commitLine(a: Vec2, b: Vec2) {
        // Uses the editor's current state, no equal-angle rounding and no join points.
        applyDraw(planLine(a, b))
    }

    /** Moves each end point of [path] onto the nearest of [pins] if it is within 3 px;
     * interior points stay. */
    private fun pinEnds(path: PathData, pins: List<Vec2>): PathData {
        if (pins.isEmpty()) return path
        // Only a path that flattens to exactly one run of at least two points is handled;
        // otherwise the path is returned untouched.
        val flat = path.flatten().singleOrNull()?.takeIf { it.size >= 2 } ?: return path
        val pts = flat.toMutableList()
        var changed = false
        // With at least two points, the first and last index always differ.
        for (endIdx in listOf(0, pts.lastIndex)) {
            val end = pts[endIdx]
            val snap = pins.minByOrNull { it.dist(end) } ?: continue
            // Example: end (0,0) and nearest pin (2,2) are 2.83 apart, so the end moves. A pin
            // already at the end leaves changed false.
            if (snap.dist(end) <= 3.0 && snap != end) { pts[endIdx] = snap; changed = true }
        }
        // The rebuilt path is an open polyline of the flattened points.
        return if (changed) PathData.polyline(pts, closed = false) else path
    }

    /** True when exactly two strokes of the same element are selected. */
    val canJoinLines: Boolean get() {
        val parts = state.parts
        // Both parts must be strokes, not fills.
        if (parts.size != 2 || parts.any { it.strokeId == null }) return false
        val ids = parts.map { it.elementId }
        // One distinct element id means both strokes sit on the same element.
        return ids.toSet().size == 1 }

    /** Joins the two selected lines into one via [MergeOps.joinTwo]; reports a status and
     * returns false if they can't be joined. */
    fun joinSelectedLines(): Boolean {
        if (!canJoinLines) return false
        val parts = state.parts.toList()
        val el = currentElements().find { it.id == parts[0].elementId } as? ShapeElement ?: return false
        // canJoinLines has already checked that both stroke ids are non-null.
        val joined = MergeOps.joinTwo(el, parts[0].strokeId!!, parts[1].strokeId!!)
        if (joined == null) {
            set(state.copy(status =
                L("These lines can't be joined: they differ in color, width or style, or have variable width",
                    "Эти линии нельзя соединить: у них разный цвет, толщина или вид, или переменная толщина")))
            return false
        }
        // The joined shape keeps one of the selected stroke ids, and the first found becomes the
        // new selection.
        val kept = joined.strokes.first { s -> parts.any { it.strokeId == s.id } }
        // The element is replaced in place by id before the selection is narrowed to the kept
        // stroke.
        edit { withElements(state) { els -> els.map { if (it.id == el.id) joined else it } } }
        set(state.copy(parts = setOf(PartRef(el.id, strokeId = kept.id))))
        return true
    }

    /** Snap index over the shown elements of all selectable layers (shapes deformed),
     * plus the document guides and their crossings. */
    fun snapIndex(cell: Double): Snap.Index {
        val pairs = selectableLayers().flatMap { l -> shownOn(l.id).map { it to l.id } }
        // Snapping uses the deformed geometry, but bounds are computed from the original element
        // on its own layer.
        val deformed = pairs.map { (e, r) ->
            (if (e is ShapeElement) WarpOps.deformed(e) else e) to r
        }
        // Reverse lookup by element IDENTITY (not equals): shapes with equal fields
        // would otherwise share one entry.
        val revRef = IdentityHashMap<Element, String>().apply {
            deformed.forEach { (d, r) -> put(d, r) } }
        val revPair = IdentityHashMap<Element, Element>().apply {
            deformed.forEachIndexed { i, (d, _) -> put(d, pairs[i].first) } }
        val idx = Snap.index(deformed.map { it.first }, cell) { d ->
            boundsOf(revPair[d] ?: d, revRef[d] ?: state.layerId) }
        val guides = state.doc.guides
        if (guides.isNotEmpty()) {
            // Guides are in document space: carry them through the inverse edit matrix.
            val inv = state.editMatrix.inverse()
            val w = state.doc.width
            val h = state.doc.height
            for (g in guides) {
                // Each guide spans from one document size before the page to two after it, in 32 segments.
                val (gA, gB) = if (g.vertical) Vec2(g.pos, -h) to Vec2(g.pos, 2 * h) else Vec2(-w, g.pos) to Vec2(2 * w, g.pos)
                val steps = 32
                for (n in 0 until steps) {
                    // Each segment covers 1/32 of the span, and both ends are mapped through the
                    // inverse matrix so curved edit spaces still follow the guide.
                    idx.addSegment(inv.apply(gA + (gB - gA) * (n / steps.toDouble())),
                        inv.apply(gA + (gB - gA) * ((n + 1) / steps.toDouble())))
                }
            }
            val vs = guides.filter { it.vertical }; val hs = guides.filter { !it.vertical }
            // Every vertical and horizontal pair adds one crossing, so 2 vertical and 3 horizontal
            // guides give 6 corner points.
            for (a in vs) for (b in hs) idx.addPoint(inv.apply(Vec2(a.pos, b.pos)), Snap.Kind.CORNER)
        }
        return idx
    }

    /** Ink bottle style from the current stroke color, ink settings and line style. */
    private fun inkStyle() = InkBottle.Style(
        color = state.strokeColor, width = state.ink.width,
        cap = state.ink.cap, join = state.ink.join,
        dash = state.lineStyle)


}
