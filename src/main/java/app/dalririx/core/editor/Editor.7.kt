/*
 * Turns a finished brush gesture into a DrawPlan. planStroke first checks that the layer accepts
 * drawing, then branches by brush: a guide centerline, a line that may also fill its closed loop,
 * a stamped brush, or an outlined pen. Each branch either builds a separate object shape when
 * object drawing is on or merges the new fills and strokes into the current frame. closeLoop and
 * segPoint find where a drawn line crosses itself. shapeBox and isSoftSquare shape the drag box
 * for shape tools, and the mixColors flag is read whenever a merged fill is added.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PaintMode
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds an EditorState built from the given document; planStroke takes its state as an argument,
 * so it can plan against a state other than the held one.
 */
class Editor(doc: Document) {
    // «Смешивать краски»: передаётся в MergeOps при добавлении заливки.
    @Volatile
    private var mixColors: Boolean = false
    /**
     * The state commitShape plans against.
     */
    private var state: EditorState = EditorState(doc)

    companion object {
        // A getter, so the message is produced anew on every read instead of once when the class
        // loads.
        val MSG_LOCKED: String
            get() = L("The layer is locked: unlock it in the timeline", "Слой заблокирован: снимите замок в шкале времени")
    }

    /**
     * Every exit returns a plan; when nothing is drawn its document is null, with or without a
     * message. joinAt lists points the line ends are pinned to.
     */
    fun planStroke(b: StrokeBuilder, st: EditorState, joinAt: List<Vec2>): DrawPlan {
        // A non-null result from canDrawOn is returned as the message before any other work is
        // done.
        canDrawOn(st)?.let { return planStrokePlan(st, null, it) }
        val s = b.settings
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        // The keyframe's elements, or an empty list when the frame has none; only the INSIDE hit
        // test reads them.
        val content = kf?.elements ?: emptyList()
        // Направляющая: осевая линия мазка добавляется отдельной обводкой-гидом.
        if (s.guide) {
            val (pts, w) = b.centerline()
            if (pts.isEmpty()) return planStrokePlan(st, null, null)
            val gid = Ids.next("st")
            // The guide is half the brush width with a floor of 1, so width 1.5 gives 1.0 and
            // width 6 gives 3.
            val stroke = StrokePath(gid, 0xFFE0303A.toInt(), max(1.0, w * 0.5), pts, role = StrokeRole.GUIDE)
            return planStrokePlan(st, mergeDoc(st) { MergeOps.Out(it.copy(strokes = it.strokes + stroke)) }, null)
        }
        // Куда красить: в заливку под началом мазка, во все заливки или без ограничения.
        val paintInto: String? = when (s.paintMode) {
            PaintMode.INSIDE -> {
                val p0 = b.previewPoints.firstOrNull()
                    ?: return planStrokePlan(st, null, null)
                val start = Vec2(p0.x, p0.y)
                // The id of the fill under the first preview point limits the paint; a start
                // outside every fill ends the plan with a message.
                HitTest.fillAt(content, start)?.second?.id
                    ?: return planStrokePlan(st, null, L("Start the stroke on a fill", "Начните мазок на заливке"))
            }
            // A fixed marker string passed as paintInto in place of a single fill id.
            PaintMode.FILLS -> "@fills"
            else -> null
        }
        // ---- Линия: обводка по осевой, замкнутая петля ещё и заливается ----
        if (s.kind == BrushKind.LINE) {
            val (raw, width) = b.centerline()
            // Концы линии прижимаются к точкам joinAt.
            val pts = pinEnds(raw, joinAt)
            if (pts.isEmpty()) return planStrokePlan(st, null, null)
            // «Заливать замкнутую линию»: порог замыкания растёт с толщиной линии.
            val loop = if (s.fillClosed) closeLoop(pts, max(24.0, width * 6)) else null
            val fillPath = loop ?: pts
            val stroke = styled(StrokePath(
                Ids.next("st"), st.strokeColor, width, fillPath, opacity = s.opacity,
                blend = s.blend, linecap = st.lineCap, linejoin = st.lineJoin,
            ), st.lineStyle)
            val fill = loop?.let { paintFill(st, it) }

            // Без заливки петли и без цвета линии рисовать нечего.
            if ((loop == null || fill == null) && st.strokeNone)
                return planStrokePlan(st, null,
                    L("The line has “no color”: pick a line color", "У линии «нет цвета»: выберите цвет линии"))
            val needsPaint = loop != null && (fill != null || !st.strokeNone)
            // A fill is used only when a closed loop exists; otherwise the line is drawn as a
            // stroke alone.
            val f = fill.takeIf { needsPaint }
            // The outline is kept beside the fill only when the keep-line setting is on and the
            // line has a color.
            val rubberStroke = s.fillKeepLine && !st.strokeNone
            if (f == null) {
                val doc = if (st.objectDrawing)
                    objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT,
                        strokes = listOf(stroke)))
                else mergeDoc(st) { sh -> addLine(sh, stroke, st, joinAt) }
                return planStrokePlan(st, doc, null)
            }
            val doc = if (st.objectDrawing)
                objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = listOf(f),
                    strokes = if (rubberStroke) listOf(stroke) else emptyList()))
            else mergeDoc(st) { sh ->
                val o = MergeOps.addFill(sh, f, mixFactor = mixColors)
                if (rubberStroke) MergeOps.addStroke(o.shape, stroke) else o
            }
            return planStrokePlan(st, doc, null)
        }

        // ---- Кисть со штампами ----
        if (s.isStamped) {
            // Растяжка: каждый отпечаток — набор многоугольников своего цвета.
            var fills = if (s.style == BrushStyle.STRETCH) {
                // Each stretched imprint becomes one fill whose path is all its polygons as closed
                // Move/Line runs; with tinting on, or when the imprint has no color, the fill
                // color is used.
                b.stretched().map { (color, polygons) ->
                    val ids = Ids.next("fl")
                    Fill(ids, if (s.stampTint) st.fillColor else color ?: st.fillColor,
                        PathData(polygons.flatMap { poly ->
                            poly.mapIndexed { i, p ->
                                if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y)
                            } + PathCmd.Close
                        }), s.opacity, s.blend, gmesh = true)
                }
            } else {
                val stamps = b.stamps(true)
                // Other stamped styles are turned into fills by Stamps.toFills, and each fill
                // takes the brush blend.
                Stamps.toFills(s, stamps, st.fillColor).map { it.copy(blend = s.blend) }
            }
            // The no-color check runs before the empty check, so a colorless fill reports its
            // message even when no stamps were made.
            if (st.fillPaint == FillPaint.NONE)
                return planStrokePlan(st, null,
                    L("The fill has “no color”: pick a fill color", "У заливки «нет цвета»: выберите цвет заливки"))
            if (fills.isEmpty()) return planStrokePlan(st, null, null)
            // Градиент один на весь мазок, по общим границам всех отпечатков.
            val gb = fills.flatMap { f -> f.path.flatten().flatten() }
            paintGradient(Rect.of(gb), st)?.let { g ->
                fills = fills.map { it.copy(gradient = g, color = g.stops.first().color) }
            }
            // При 1500 и более отпечатках предупреждаем, что часть из них не поставлена.
            val err: String? =
                if (b.stamps().size >= 1500)
                    L("The stroke is too dense, some stamps weren't placed. Increase spacing or reduce density.", "Мазок слишком плотный, часть отпечатков не поставлена. Увеличьте шаг или уменьшите плотность.")
                else null
            // «Как объект» или объектное рисование — отдельный объект, иначе слияние с кадром.
            if (s.asObject || st.objectDrawing)
                return planStrokePlan(st, objectDoc(st,
                    ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = fills)), err)
            // Merged stamp fills carry the identity transform and no extra strokes.
            return planStrokePlan(st, mergeFills(st, fills.map { it to Affine.IDENTITY }, emptyList()), err)
        }

        // ---- Перо с контуром ----
        val outline = b.outline()
        // An empty outline yields no document and no message.
        if (outline.isEmpty()) return planStrokePlan(st, null, null)
        val fill = paintFill(st, outline, s.opacity, s.blend, paintInto)
            ?: return planStrokePlan(st, null,
                L("The fill has “no color”: pick a fill color", "У заливки «нет цвета»: выберите цвет заливки"))
        // A separate object is made only when painting is unrestricted; INSIDE and FILLS modes
        // always merge into the frame.
        val doc = if (st.objectDrawing && paintInto == null)
            objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = listOf(fill)))
        else mergeDoc(st) { MergeOps.addFill(it, fill, s.paintMode == PaintMode.BEHIND,
            0.1, mixColors) }
        return planStrokePlan(st, doc, null)
    }

    /** Замыкает первый контур пути: если концы сошлись ближе gap — весь путь,
     *  иначе петля от пересечения хвоста с началом; короткий путь или без
     *  пересечения → null. */
    private fun closeLoop(path: PathData, gap: Double): PathData? {
        // Only the first subpath counts, and it needs at least three points.
        val pts = path.flatten().firstOrNull()?.takeIf { it.size >= 3 } ?: return null
        // Путь короче трёх порогов замыкания не заливается.
        if (pts.zipWithNext().sumOf { (a, b) -> a.dist(b) } < 3 * gap) return null
        // Ends within the gap close the whole path as it is.
        if (pts.first().dist(pts.last()) <= gap) return PathData.polyline(pts, closed = true)
        val n = pts.size
        // For 20 points head is 5, so j runs from 18 down to 15 and k from 0 to 4; k stays below
        // j-1, so the two segments never share a point.
        val head = max(3, n / 4)
        // Хвостовые сегменты (от конца) проверяются против начальных.
        for (j in n - 2 downTo max(1, n - head)) {
            for (k in 0 until min(head, j - 1)) {
                val cross = segPoint(pts[k], pts[k + 1], pts[j], pts[j + 1])
                if (cross != null)
                    // The loop runs from the crossing through points k+1 to j and back to the
                    // crossing, dropping the points before and after it.
                    return PathData.polyline(listOf(cross) + pts.subList(k + 1, j + 1) + cross, closed = true)
            }
        }
        return null
    }

    /** Точка пересечения двух отрезков (параметр вдоль обоих ∈ [0,1]).
     *  Параллельные и коллинеарные — null. */
    private fun segPoint(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Vec2? {
        val r = b.minus(a); val s = d.minus(c)
        // den is the cross product of the two directions; near zero means the segments are
        // parallel.
        val den = r.x * s.y - r.y * s.x
        if (abs(den) < 1e-12) return null
        // For a=(0,0), b=(2,0), c=(1,-1), d=(1,1): den=4, t=0.5, u=0.5, and the crossing is (1,0).
        val t = ((c.x - a.x) * s.y - (c.y - a.y) * s.x) / den
        val u = ((c.x - a.x) * r.y - (c.y - a.y) * r.x) / den
        val inR = t in 0.0..1.0
        val inS = u in 0.0..1.0
        return if (inR && inS) Vec2(a.x + r.x * t, a.y + r.y * t) else null
    }

    fun commitShape(a: Vec2, b: Vec2, ellipse: Boolean) {
        // Plans against the held state and applies the result at once.
        applyDraw(planShape(a, b, ellipse, state))
    }

    /** Границы фигуры по перетяжке. equal — форсировать квадрат, soft — мягкое
     *  подкатывание к квадрату при разнице сторон до 6%. center — перетяжка
     *  от центра к углу, противоположный угол отражается от центра. */
    fun shapeBox(a: Vec2, b: Vec2, equal: Boolean, center: Boolean, soft: Boolean): Pair<Vec2, Vec2> {
        var dx = b.x - a.x
        var dy = b.y - a.y
        val adx = abs(dx)
        val ady = abs(dy)
        // For a=(0,0), b=(100,-97) with soft on, the sides differ by 3%, so dx=100 and dy=-100;
        // with center on, the box runs from (-100,100) to (100,-100).
        if (equal || (soft && isSoftSquare(adx, ady))) {
            val s = max(adx, ady)
            dx = if (dx < 0) -s else s
            dy = if (dy < 0) -s else s
        }
        return if (center) Vec2(a.x - dx, a.y - dy) to Vec2(a.x + dx, a.y + dy)
        else a to Vec2(a.x + dx, a.y + dy)
    }

    /** Стороны почти равны (разница меньше 6% от большей), но не равны точно. */
    fun isSoftSquare(w: Double, h: Double): Boolean {
        val m = max(w, h)
        // m > 1e-9 rules out a zero-size drag, and w != h leaves out exact squares, so only
        // near-misses count.
        return m > 1e-9 && abs(w - h) / m < 0.06 && w != h
    }

    /**
     * Pairs the new document and message with the state's document, layer id and frame.
     */
    private fun planShapePlan(st: EditorState, doc: Document?, err: String? = null): DrawPlan =
        DrawPlan(st.doc, st.layerId, st.frame, doc, err)
}
