/*
 * Manages point editing, stroke-width editing and symbol entry for a document editor, with all
 * changes made by replacing the single `state` through `set`, `edit` or `editLayer`. Point
 * commands locate the active shape through `pointCurve`, convert world input into the shape's
 * local space, and record the resulting vertex positions in `pointKeep`. Width commands first
 * locate a stroke with `widthGrab`, then rebuild its profile on every finger move with
 * `applyWidth`. Symbol editing treats `editStack` as a stack: `pushLevel` saves the parent level
 * and `exitSymbol` restores it. Before a level change, floating content is settled and any pending
 * cut is dropped.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.WidthProfile
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps
import kotlin.math.max

class Editor {
    /**
     * Reset to null whenever the edit level changes, in both `pushLevel` and `exitSymbol`.
     */
    private var lastMerge: String? = null
    /**
     * Set to null without being materialized when entering or leaving a symbol.
     */
    private var pendingCut: Pair<Document, Document>? = null

    var state: EditorState
        private set

    /**
     * Vertex positions recorded after each point command: the remaining anchors after a delete, or
     * the old anchors plus the inserted point.
     */
    private var pointKeep: List<Vec2> = emptyList()

    /**
     * Добавляет вершину на контур активной фигуры в точке [p].
     * [tol] — допуск попадания. Вершина поверх уже существующей не
     * создаётся. Возвращает признак успеха.
     */
    fun addPointAt(p: Vec2, tol: Double): Boolean {
        val (shape, curve) = pointCurve() ?: return false
        // The tap is given in world coordinates, so it is mapped into the shape's local space
        // before being compared with the curve.
        val local = shape.transform.inverse().apply(p)
        // The tolerance is in world units, so it is divided by the transform's scale; for example,
        // a tol of 12 at scale 2 gives a reach of 6 local units.
        val reach = tol / scaleOf(shape.transform)
        val near = PointEdit.nearest(curve, local)
        // Taps farther than reach from the contour are rejected.
        if (near.first.dist(local) > reach) return false
        // Вершина уже стоит здесь — ничего не делаем.
        if (curve.anchors.any { it.pos.dist(near.first) < reach }) return false
        val next = PointEdit.insertVertex(shape, near.first)
        // The element is replaced only when `insertVertex` actually produced a different shape.
        if (next != shape) {
            silentElements { els -> els.map { if (it.id == shape.id) next else it } }
        }
        // The new point is appended at the end of the list, not at its position along the contour.
        val moved = curve.anchors.map { it.pos } + near.first
        pointKeep = moved
        // Новое состояние с той же целью правки точек.
        set(state.copy(pointTarget = state.pointTarget))
        return true
    }

    /**
     * Удаляет вершину [index] активной фигуры. Если удалить её нельзя,
     * показывает сообщение и возвращает false.
     */
    fun deletePoint(index: Int): Boolean {
        // `canDraw` is checked before `materializeCut`, so a refused edit leaves the pending cut
        // untouched.
        if (!canDraw()) return false
        materializeCut()
        val (shape, curve) = pointCurve() ?: return false
        val next = PointEdit.deleteAnchor(shape, curve, index)
        if (next == null) {
            set(state.copy(message = L("The end point of a line can't be deleted",
                "Крайнюю точку линии удалить нельзя")))
            return false
        }
        // An index outside the anchor range filters nothing, so every position is kept.
        val kept = curve.anchors.filterIndexed { i, _ -> i != index }.map { it.pos }
        pointKeep = kept
        val replaced = { els: List<Element> -> els.map { if (it.id == shape.id) next else it } }
        editLayer { l -> TimelineOps.editElements(l, state.frame, replaced) }
        return true
    }

    /**
     * Переключает вершину [index] контура между плавной и угловой.
     * Возвращает признак успеха.
     */
    fun togglePointCorner(index: Int): Boolean {
        if (!canDraw()) return false
        materializeCut()
        val (shape, curve) = pointCurve() ?: return false
        // A null result from `toggleCorner` returns false without showing a message; the vertex
        // positions themselves do not change.
        val next = PointEdit.toggleCorner(shape, curve, index) ?: return false
        pointKeep = curve.anchors.map { it.pos }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { if (it.id == shape.id) next else it } } }
        return true
    }

    /**
     * Ищет линию под нажатием [p] с допуском [tol], начиная с верхних
     * элементов; зона нажатия расширена на половину толщины линии.
     * Возвращает положение на профиле и ближайшую точку линии в мире.
     */
    fun widthGrab(p: Vec2, tol: Double): WidthGrab? {
        // Elements, and then their strokes, are searched from last to first, so the topmost hit
        // wins.
        for (el in currentElements().asReversed()) {
            if (el !is ShapeElement) continue
            val local = el.transform.inverse().apply(p)
            // Only LINE strokes are considered; for example, a width of 4 with a tol of 10 at
            // scale 2 accepts taps within 2 + 5 = 7 local units.
            val hit = el.strokes.asReversed().firstOrNull { st ->
                st.role == StrokeRole.LINE &&
                    st.path.distanceTo(local) <= st.width / 2 + tol / scaleOf(el.transform)
            } ?: continue
            // Only the first flattened polyline is used; a path that flattens to nothing moves the
            // search to the next element.
            val poly = hit.path.flatten().firstOrNull() ?: continue
            val s = WidthProfile.arcOf(poly, local)
            // An open curve with no anchors is built only so that `PointEdit.nearest` can find the
            // closest point on the polyline.
            val ser = PointEdit.Curve(
                PointEdit.Target(el.id, hit.id),
                poly,
                false,
                WidthProfile.length(poly),
                emptyList(),
            )
            val q = PointEdit.nearest(ser, local).first
            // The nearest point is mapped back to world space and becomes the centre used by
            // `widthApplied`.
            return WidthGrab(el.id, hit.id, s, el.transform.apply(q))
        }
        return null
    }

    /**
     * Возвращает [els], где у линии из [g] толщина задана расстоянием
     * пальца [finger] от точки захвата.
     */
    fun widthApplied(els: List<Element>, g: WidthGrab, finger: Vec2): List<Element> =
        els.map { el ->
            if (el.id != g.elementId || el !is ShapeElement) return@map el
            val sc = scaleOf(el.transform)
            // The finger distance is measured in world units and divided by the scale; for
            // example, a distance of 30 at scale 1.5 gives 2·30/1.5 = 40, clamped to the range
            // 0.2–400.
            val factor = (2 * finger.dist(g.center) / sc).coerceIn(0.2, 400.0)
            el.copy(strokes = el.strokes.map { st ->
                if (st.id != g.strokeId) st else
                    WidthProfile.applyAt(st, g.s, factor,
                        max(16.0, max(st.width * 3, 3 * factor)))
            })
        }

    /** Применяет [widthApplied] к элементам текущего кадра слоя. */
    fun applyWidth(g: WidthGrab, finger: Vec2) {
        if (!canDraw()) return
        materializeCut()
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> widthApplied(els, g, finger) } }
    }

    /**
     * Сбрасывает профили ширины у линий выделенных фигур и выбранных частей:
     * линия получает равную толщину, равную средней толщине профиля.
     */
    fun resetWidthProfile() = edit { d ->
        DocumentOps.updateLayer(d, state.sceneId, state.layerId) { ly ->
            TimelineOps.editElements(ly, state.frame) { els ->
                val refs = els.filter { it.id in state.selection }.filterIsInstance<ShapeElement>()
                    .flatMap { sh -> sh.strokes.map { PartRef(sh.id, strokeId = it.id) } }
                Parts.mapParts(els, state.parts + refs,
                    { _, f -> f }, { _, s ->
                        val p = s.profile
                        // A stroke without a profile is returned as is; otherwise its width
                        // becomes the mean of the profile widths.
                        if (p == null) s else s.copy(width = p.sumOf { it.width } / p.size, profile = null)
                    })
            }
        }
    }

    /**
     * Открывает для редактирования символ инстанса [instanceId] на текущем
     * кадре. Возвращает true, если вход удался.
     */
    fun enterSymbol(instanceId: String): Boolean {
        settleFloating(); pendingCut = null
        // An id that is missing or that does not belong to an instance returns false.
        val el = currentElements().firstOrNull { it.id == instanceId } as? InstanceElement
            ?: return false
        val symbol = state.doc.library.symbol(el.symbolId) ?: return false
        // Не входим в символ, который уже открыт.
        if (symbol.id == state.sceneId || state.editStack.any { it.sceneId == symbol.id }) return false
        // The start of the keyframe covering the current frame, together with the current frame,
        // determines the frame to open inside the symbol.
        val entryTime = TimelineOps.keyframeAt(state.layer, state.frame) ?: return false
        val inner = FrameEvaluator.symbolFrame(el, entryTime.start, state.frame, symbol)
        // Матрицу инстанса берём из вычисленного кадра, а если его там нет —
        // из самого элемента.
        val matrix = state.editMatrix.times(
            FrameEvaluator.elementsAt(state.layer, state.frame, state.doc.library)
                .firstOrNull { it.element.id == instanceId }?.element?.transform
                ?: el.transform)
        return pushLevel(symbol, inner, matrix, isolated = false)
    }

    /** Открывает символ [symbolId] из библиотеки для изолированного редактирования. */
    fun editSymbol(symbolId: String): Boolean {
        settleFloating(); pendingCut = null
        val symbol = state.doc.library.symbol(symbolId) ?: return false
        if (symbol.id == state.sceneId || state.editStack.any { it.sceneId == symbol.id }) return false
        // Any open symbol levels are closed back to the scene first, so the isolated symbol
        // becomes the only level on the stack.
        if (state.editingSymbol) exitSymbol(all = true)
        // Символ ставится в центр документа.
        val center = Affine.translate(state.doc.width / 2.0, state.doc.height / 2.0)
        return pushLevel(symbol, frame = 0, matrix = center, isolated = true)
    }

    /** Запоминает текущий уровень в стеке и переходит в символ [sym]. */
    private fun pushLevel(
        sym: Symbol, frame: Int, matrix: Affine, isolated: Boolean,
    ): Boolean {
        // Рабочим слоем становится первый слой, не являющийся папкой,
        // иначе просто первый.
        val judge = sym.layers.firstOrNull { it.type != LayerType.FOLDER }?.id
            ?: sym.layers.firstOrNull()?.id ?: return false
        lastMerge = null
        // Saves the parent's scene, layer, frame, matrix and isolation flag so that `exitSymbol`
        // can restore them.
        val level = EditLevel(
            state.sceneId, state.layerId, state.frame, state.editMatrix, state.isolated
        )
        set(state.copy(
            sceneId = sym.id, layerId = judge,
            frame = frame.coerceAtLeast(0),
            selection = emptySet(), parts = emptySet(),
            partStroke = null, insertHolding = false,
            editStack = state.editStack + level,
            editMatrix = matrix, isolated = isolated,
            pointTarget = null,
        ))
        return true
    }

    /** Выходит из редактируемого уровня (или сразу из всех, если all) назад в его родителя.
     *  Ничего не делает, если редактируется сцена. */
    fun exitSymbol(all: Boolean = false) {
        if (!state.editingSymbol) return
        settleFloating(); pendingCut = null; lastMerge = null
        val stack = state.editStack
        // With all set, the first saved level is restored and the stack is emptied; otherwise only
        // the last level is popped.
        val target = if (all) stack.first() else stack.last()
        val rest = if (all) emptyList() else state.editStack.dropLast(1)
        set(state.copy(
            sceneId = target.sceneId, layerId = target.layerId, frame = target.frame,
            editMatrix = target.matrix, isolated = target.isolated,
            editStack = rest,
            selection = emptySet(), parts = emptySet(),
            partStroke = null,
            pointTarget = null,
        ))
        // Рисование частиц, начатое глубже нового уровня, прерывается.
        if (state.particleDrawing?.let { state.editStack.size < it.depth } == true) {
            set(state.copy(particleDrawing = null))
        }
    }

}
