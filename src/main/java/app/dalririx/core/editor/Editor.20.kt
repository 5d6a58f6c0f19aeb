/*
 * Runs rectangle and lasso selection over the elements of the current layer and frame, and changes
 * the stroke properties of what is selected. Whole elements are picked by their bounding boxes.
 * MERGE-mode shapes are instead cut by the lasso, so only the enclosed fills and strokes become
 * part references. Each result is stored by passing a copy of state to set, and selectionBounds,
 * selectedStrokes and selectedFills read those ids and parts back. A lasso that cuts shapes on a
 * keyframe keeps the document from before and after the cut in pendingCut, and setStrokeProps
 * calls materializeCut before it edits anything.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.Planar
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Fill
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {

    companion object {
        /**
         * The custom getter builds the message again on every read instead of storing one value.
         */
        val MSG_LOCKED get() = L("The layer is locked: unlock it in the timeline", "Слой заблокирован: снимите замок в шкале времени")
    }

    /**
     * Holds the document from before and after a lasso cut on a keyframe, or null when no cut is
     * waiting. Only selectPolygon writes it, and each new lasso first resets it.
     */
    private var pendingCut: Pair<Document, Document>? = null

    /**
     * Every method reads this, so it must be assigned before any of them runs, because reading a
     * lateinit property too early throws.
     */
    private lateinit var state: EditorState

    /**
     * A null argument keeps each stroke's current value, so a caller can change the width alone.
     */
    fun setStrokeProps(width: Double?, cap: LineCap?, join: LineJoin?, merge: String?, scale: StrokeScale? = null, style: LineStyleSettings? = null) {
        materializeCut()
        // materializeCut runs even when nothing gets edited, because it comes before the selection
        // and canDraw check.
        if (!hasSelection || !canDraw()) return
        edit(merge) { d ->
            DocumentOps.updateLayer(d, state.sceneId, state.layerId) { layer ->
                TimelineOps.editElements(layer, state.frame) { els ->
                    val picked = els.filter { it.id in state.selection }
                    // Every stroke of a wholly selected shape becomes a part reference, so whole
                    // shapes and lasso parts go through the same mapParts call.
                    val refs = picked.filterIsInstance<ShapeElement>().flatMap { e ->
                        e.strokes.map { s -> PartRef(e.id, strokeId = s.id) }
                    }
                    // The fill mapper returns each fill unchanged, and only strokes are rewritten.
                    // For example, width = 3.0 with cap = null sets width 3.0 and keeps each
                    // stroke's cap.
                    Parts.mapParts(els, state.parts + refs,  { _, f -> f }, { _, st ->
                        val u = st.copy(
                            width = width ?: st.width,
                            cap = cap ?: st.cap,
                            join = join ?: st.join,
                            scale = scale ?: st.scale,
                        )
                        if (style != null) u.styled(style) else u
                    })
                }
            }
        }
    }

    fun selectedStrokes(): List<StrokePath> = buildList {
        for (e in currentElements().filterIsInstance<ShapeElement>())
            // A stroke counts when its shape is selected whole, or when one part reference names
            // both that shape and that stroke id.
            for (s in e.strokes) if (e.id in state.selection || state.parts.any { it.elementId == e.id && it.strokeId == s.id }) add(s)
    }

    /** Заливки выделенных фигур и выделенных частей. */
    fun selectedFills(): List<Fill> = buildList {
        for (e in currentElements().filterIsInstance<ShapeElement>())
            for (f in e.fills) if (e.id in state.selection || state.parts.any { it.elementId == e.id && it.fillId == f.id }) add(f)
    }

    /** Прямоугольник из двух углов — поверх полигонной выделялки. */
    fun selectRect(a: Vec2, b: Vec2) {
        // Corners are sorted so any drag direction works: a=(10,5) and b=(2,8) give left 2, top 5,
        // right 10, bottom 8.
        val r = Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
        selectPolygon(listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)))
    }

    /**
     * Лассо попутно режет пересечённые MERGE-фигуры на части; остальные объекты
     * выделяются по своему габариту.
     */
    fun selectPolygon(poly: List<Vec2>) {
        settleFloating()
        pendingCut = null
        // Fewer than three points cannot enclose anything, so the selection is cleared. This check
        // also keeps the !! on the next line from failing on an empty list.
        if (poly.size < 3) { set(state.copy(selection = emptySet(), parts = emptySet())); return }
        val polyBox = Rect.of(poly)!!
        val ids = HashSet<String>()
        val parts = HashSet<PartRef>()
        val doc = currentElements()
        val updated = HashMap<String, ShapeElement>()
        for (el in doc) {
            if (el is ShapeElement && el.mode == DrawingMode.MERGE) {
                // Режем в системе фигуры: полигон в ней — обратным трансформом точек.
                val toLocal = el.transform.inverse()
                // The polygon is mapped into the shape's local space with the inverse transform,
                // so the cut works on untransformed paths.
                val localPoly = poly.map { toLocal.apply(it) }
                val r = MergeOps.cutByPolygon(el, localPoly)
                if (r.shape != el) updated[el.id] = r.shape
                r.fillIds.forEach { parts += PartRef(el.id, fillId = it) }
                r.strokeIds.forEach { parts += PartRef(el.id, strokeId = it) }
                // MERGE shapes on the current layer never go into ids; they are selected only as
                // parts.
                continue
            }
            // Цельные объекты проверяем по габариту.
            val bb = boundsOf(el) ?: continue
            // With byContact, any overlap selects the element. Without it, all four corners of its
            // bounding box must lie inside the polygon.
            val hit = if (state.select.byContact) touches(polyBox, poly, bb) else boxCorners(bb).all { Planar.insidePoly(poly, it.x, it.y) }
            if (hit) ids += el.id
        }
        val byLayer = HashMap<String, Set<String>>()
        val curLayer = state.layer
        val curEditable = curLayer.visible && !curLayer.locked
        if (state.select.allLayers) for (layer in selectableLayers()) {
            // The current layer is skipped only when it is visible and unlocked, because its hits
            // are already in ids. A locked or hidden current layer is still scanned here.
            if (layer.id == state.layerId && curEditable) continue
            val hit = HashSet<String>()
            for (el in elementsOn(layer.id)) {
                if (el is ShapeElement && el.mode == DrawingMode.MERGE) {
                    val toLocal = el.transform.inverse()
                    val r = MergeOps.cutByPolygon(el, poly.map { toLocal.apply(it) })
                    // On other layers the cut shape is thrown away, and the whole shape is
                    // selected if the cut found any fill or stroke.
                    if (r.fillIds.isNotEmpty() || r.strokeIds.isNotEmpty()) hit += el.id   // части — по реальному попаданию
                    continue
                }
                val bb = boundsOf(el, layer.id) ?: continue
                val hitLayer = if (state.select.byContact) touches(polyBox, poly, bb)
                    else boxCorners(bb).all { Planar.insidePoly(poly, it.x, it.y) }
                if (hitLayer) hit += el.id
            }
            if (hit.isNotEmpty()) byLayer[layer.id] = hit
        }
        // This drops any hits scanned on a non-editable current layer.
        byLayer.remove(state.layerId)
        // Лассо пустое в текущем слое — переходим на первый слой сцены, где что-то выделено.
        if (ids.isEmpty() && parts.isEmpty() && byLayer.isNotEmpty()) {
            // The first layer in the scene's order that has hits becomes current, and the other
            // layers stay in layerSelection.
            val topId = state.scene.layers.first { it.id in byLayer }.id
            set(state.copy(layerId = topId, selection = byLayer.remove(topId)!!, parts = emptySet(), layerSelection = byLayer))
            return
        }
        // Фигуры разрезаны на ключевом кадре — запоминаем документ до и после разреза.
        if (updated.isNotEmpty() && TimelineOps.keyframeAt(state.layer, state.frame) != null) {
            val doc2 = DocumentOps.updateLayer(state.doc, state.sceneId, state.layerId) { layer ->
                TimelineOps.editElements(layer, state.frame) { it.map { o -> updated[o.id] ?: o } }
            }
            // Only the pair of documents is kept here. The set below changes only the selection,
            // not state.doc.
            pendingCut = state.doc to doc2
        }
        set(state.copy(selection = ids, parts = parts, layerSelection = byLayer))
    }

    private fun boxCorners(bb: Rect) = listOf(
        Vec2(bb.left, bb.top), Vec2(bb.right, bb.top),
        Vec2(bb.right, bb.bottom), Vec2(bb.left, bb.bottom))

    private fun touches(polyBox: Rect, poly: List<Vec2>, bb: Rect): Boolean {
        // The cheap box test comes first, then corners inside the polygon, then polygon points
        // inside the box. The edge check catches a polygon that crosses the box with no vertex
        // inside either shape.
        if (!bb.intersects(polyBox)) return false
        fun inPoly(x: Double, y: Double) = Planar.insidePoly(poly, x, y)
        if (boxCorners(bb).any { inPoly(it.x, it.y) }) return true
        if (poly.any { bb.contains(it) }) return true
        val box = boxCorners(bb)
        for (i in poly.indices) for (k in box.indices) {
            // The modulo joins the last vertex back to the first, so both outlines are closed.
            if (segX(poly[i], poly[(i + 1) % poly.size], box[k], box[(k + 1) % box.size])) return true   // рёбра пересеклись
        }
        return false
    }

    /** Пересекаются ли отрезки ab и cd. */
    private fun segX(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Boolean {
        fun cr(o: Vec2, p: Vec2, q: Vec2) = (p.x - o.x) * (q.y - o.y) - (p.y - o.y) * (q.x - o.x)
        val d1 = cr(c, d, a)
        val d2 = cr(c, d, b)
        val d3 = cr(a, b, c)
        val d4 = cr(a, b, d)
        // The signs must be strictly opposite, so touching or collinear segments return false. For
        // a=(0,0), b=(2,2), c=(0,2), d=(2,0), the values d1..d4 are -4, 4, 4, -4, so the result is
        // true.
        return (d1 > 0.0) != (d2 > 0.0) && (d3 > 0.0) != (d4 > 0.0)
    }

    /** Габариты выделения в мировых координатах. */
    fun selectionBounds(): Rect? {
        var r: Rect? = null
        val doc = currentElements()
        for (el in doc) if (el.id in state.selection) r = r.merged(boundsOf(el))
        // Частичные фигуры: габарит вырезанных кусков, не всей фигуры.
        for (el in doc.filterIsInstance<ShapeElement>()) {
            val wanted = state.parts.filter { it.elementId == el.id }
            if (wanted.isEmpty()) continue
            for (f in el.fills) if (wanted.any { it.fillId == f.id })
                // The fill path is moved into world space before taking its bounds, matching
                // boundsOf for whole elements.
                r = r.merged(f.path.transformed(el.transform).bounds())
            for (s in el.strokes) if (wanted.any { it.strokeId == s.id })
                // The box grows by half the stroke width, because a stroke spreads that far on
                // each side of its path.
                r = r.merged(s.path.transformed(el.transform).bounds()?.inflate(s.width / 2))
        }
        for ((layerId, els) in otherSelection()) {   // выделение на других слоях входит в тот же габарит
            for (el in els) r = r.merged(boundsOf(el, layerId))
        }
        return r
    }

    /**
     * This union tolerates null on either side. If union itself returns null, the other rectangle
     * is kept.
     */
    private fun Rect?.merged(other: Rect?): Rect? = when {
        other == null -> this
        this == null -> other
        else -> this.union(other) ?: other
    }

}
