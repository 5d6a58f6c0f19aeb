/*
 * Owns the editing state and changes the document through DocumentOps and TimelineOps. Erasing
 * runs in two steps: planErase computes the result from a state snapshot without touching
 * anything, and applyErase commits it only if the document, layer and frame are still the ones the
 * plan was made against. selectAt and selectWithContourAt pick a layer, a part of a merge-mode
 * shape, or whole elements under a point. Either may rewrite the shape in place through
 * splitForPick. moveSelection translates the selection in the active and other layers and marks
 * moved parts as floating; the selection methods call settleFloating before they hit-test again.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.Eraser
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

/**
 * **Редактор** — владелец редактируемого [Document] и состояния редактора. Все операции правят
 * документ через [DocumentOps]/[TimelineOps].
 */
class Editor {
    /**
     * Set to true once parts have been moved; selection entry points call settleFloating before
     * hit-testing.
     */
    private var floating = false
    /**
     * Read by almost every method; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: EditorState

    /**
     * MSG_LOCKED is a getter, so L is called again on every read rather than once.
     */
    companion object {
        /** Текст ошибки для заблокированного слоя. */
        val MSG_LOCKED: String
            get() = L("The layer is locked: unlock it in the timeline",
                "Слой заблокирован: снимите замок в шкале времени")
    }

    /** План стирания свипом. Элементы с деформацией не стираются и остаются на своих местах;
     *  `elements == null` в плане — стирание ничего не меняет. */
    fun planErase(points: List<Vec2>, st: EditorState): ErasePlan {
        // With no keyframe at this frame the list is empty, so erasing finds nothing and the plan
        // carries null.
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        val all = kf?.elements ?: emptyList()
        // Элементы с деформацией ластик не трогает.
        val warped = all.filter { el -> warpOfEl(el) != null }
        val frozen = warped.map { it.id }.toSet()
        // Only elements without a warp reach the eraser.
        val fresh = all.filter { it.id !in frozen }
        // The eraser receives half of st.eraser.size, so a size of 20 gives 10.
        val erased = Eraser.erase(
            fresh,
            Eraser.smoothPath(points),
            st.eraser.size / 2,
            st.eraser.mode,
        )
        // Склейка резов; деформированные элементы возвращаются на свои прежние позиции.
        val healed: List<Element> = when {
            // With nothing frozen, the healed eraser output is the whole result.
            frozen.isEmpty() -> MergeOps.healChanged(fresh, erased)
            else -> {
                val m = MergeOps.healChanged(fresh, erased).toMutableList()
                // Warped elements are put back at their old indices, clamped to the current
                // length. For all = [A, W, B] and healed [A', B'], W goes back in at 1, giving
                // [A', W, B']. If healing left an empty list, W is inserted at 0.
                all.forEachIndexed { i, el -> if (el.id in frozen) m.add(i.coerceAtMost(m.size), el) }
                // When the eraser changed nothing, all is returned so that the check below yields
                // null.
                if (erased == fresh) all else m
            }
        }
        // This is a structural list comparison; an unchanged result becomes null, which applyErase
        // treats as a no-op.
        val result = if (healed == all) null else healed
        // st.doc is kept as the base, and applyErase compares it by identity.
        return ErasePlan(st.doc, st.layerId, st.frame, result)
    }

    /** Применить план стирания. false — документ, слой или кадр изменились с момента плана,
     *  либо рисовать нельзя. */
    fun applyErase(plan: ErasePlan): Boolean {
        // The check is reference identity, so any new Document instance rejects the plan, even one
        // with equal content.
        if (plan.base !== state.doc || plan.layerId != state.layerId || plan.frame != state.frame) {
            return false
        }
        // An empty plan reports success before canDraw is checked, so a no-op erase never fails on
        // a locked layer.
        val result = plan.elements ?: return true
        if (!canDraw()) return false
        // The frame's element list is replaced wholesale by the planned list.
        editLayer { TimelineOps.editElements(it, state.frame) { result } }
        return true
    }

    /** Убрать все направляющие линии в активном слое. */
    fun removeGuideLines() {
        edit { DocumentOps.removeGuideLines(it, state.sceneId, state.layerId) }
    }

    // ---- Выделение / трансформация ----

    /** Точечное выделение: сначала верхний слой под точкой, затем часть фигуры, затем элемент
     *  активного слоя и, при выборе по всем слоям, элементы других слоёв. */
    fun selectAt(p: Vec2, tol: Double = 6.0): Boolean {
        // Клик по уже выделенному сверху (без добавления) не меняет выделение.
        if (!state.select.additive && state.others.isNotEmpty()) {
            // This only applies when other layers also hold a selection; a non-additive click on
            // that selection keeps it.
            if (hitsSelectionOnTop(p, tol)) return true
        }
        // This runs before any hit test, so picking sees settled geometry.
        settleFloating()
        // 1. Верхний слой под точкой, если это не активный слой.
        topLayerAt(p, tol)?.let { layer ->
            if (layer != state.layerId) {
                // This relies on topLayerAt having found a hit in this layer; a null from hitTop
                // here would throw.
                val hit = hitTop(p, tol, layer)!!
                // In additive mode the element is toggled in that layer's others entry, and the
                // active layer stays.
                if (state.select.additive && hasSelection) {
                    // Добавление к выделению в другом слое.
                    val others = state.others[layer] ?: emptySet()
                    val id = hit.element.id
                    // Toggling: clicking an id already in the set removes it, otherwise it is
                    // added.
                    val ids = if (id in others) others - id else others + id
                    val newOthers = state.others + (layer to ids)
                    set(state.copy(others = HashMap(newOthers)))
                    return true
                }
                // Клик по другому слою делает его активным.
                set(
                    state.copy(
                        layerId = layer,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
            }
        }

        // After a layer switch above, this reads the newly active layer, and the pick continues
        // there.
        val elements = currentElements()
        // 2. Часть фигуры под точкой.
        val part = Parts.hit(elements, p, tol)
        val owner = part?.let { h ->
            elements.firstOrNull { it.id == h.ref.elementId } as? ShapeElement
        }
        // Only MERGE-mode shapes give part selection; other shapes fall through to whole-element
        // picking.
        if (part != null && owner != null && owner.mode == DrawingMode.MERGE) {
            // This may replace the owner shape in the document, splitting it at the click.
            val concrete = splitForPick(owner, part, p)
            set(state.copy(selection = emptySet(), parts = setOf(concrete)))
            return true
        }
        val topHit = hitTop(p, tol)
        val additive = state.select.additive && hasSelection
        if (topHit != null) {
            val id = topHit.element.id
            if (additive) {
                // Additive clicks toggle the id, and others are copied so the other-layer
                // selection is kept.
                val newSel = if (id in state.selection) state.selection - id else state.selection + id
                set(state.copy(selection = newSel, others = HashMap(state.others)))
            } else {
                set(state.copy(selection = setOf(id), parts = emptySet()))
            }
            return true
        }
        if (state.select.allLayers) {
            // 3. Пусто в активном — ищем элемент под точкой в остальных доступных слоях.
            for (deeper in selectableLayers()) {
                if (deeper.id == state.layerId) continue
                val hit = hitTop(p, tol, deeper.id) ?: continue
                val id = hit.element.id
                if (additive) {
                    val others = state.others[deeper.id] ?: emptySet()
                    val newOthers = state.others + (deeper.id to
                        if (id in others) others - id else others + id)
                    set(state.copy(others = HashMap(newOthers)))
                    return true
                }
                // Делаем найденный слой активным и повторяем выбор в нём.
                set(
                    state.copy(
                        layerId = deeper.id,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
                // The recursive call repeats the whole pick with the found layer now active, so
                // part and element rules apply there too.
                return selectAt(p, tol)
            }
        }
        // An additive miss leaves the existing selection untouched.
        if (additive) return false
        set(state.copy(selection = emptySet(), parts = emptySet()))
        return false
    }

    /**
     * Контурное выделение: для заливки — часть под точкой вместе с её контуром, для штриха —
     * все связанные с ним штрихи. Вне режима слияния — обычное выделение.
     */
    fun selectWithContourAt(p: Vec2, tol: Double = 6.0): Boolean {
        settleFloating()
        // Unlike selectAt, there is no additive handling here: a hit in another layer always makes
        // that layer active.
        topLayerAt(p, tol)?.let { layer ->
            if (layer != state.layerId) {
                set(
                    state.copy(
                        layerId = layer,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
            }
        }
        val elements = currentElements()
        val part = Parts.hit(elements, p, tol)
            ?: return selectAt(p, tol) // пусто — обычное выделение
        val owner = elements.firstOrNull { it.id == part.ref.elementId } as? ShapeElement
            ?: return selectAt(p, tol)
        // Non-merge shapes have no contours to expand, so they get the plain pick.
        if (owner.mode != DrawingMode.MERGE) return selectAt(p, tol)
        val concrete = splitForPick(owner, part, p)
        // The element is read again because splitForPick may have replaced it; owner can be stale.
        // If it has vanished, nothing is selected.
        val live = currentElements().firstOrNull { it.id == owner.id } as? ShapeElement
            ?: return false
        val expanded = if (part.kind == Parts.Kind.FILL) {
            // Заливка вместе с её контуром.
            Parts.withContour(currentElements(), concrete)
        } else {
            // Штрих — все связанные с ним штрихи фигуры.
            if (concrete.strokeId != null) {
                // Stroke ids produced by the split exist only in the live shape, so the search
                // runs on live.
                val region = MergeOps.connectedStrokes(live, concrete.strokeId)
                // A linked set keeps the order in which connectedStrokes returned the strokes.
                val merged = region.mapTo(linkedSetOf<PartRef>()) {
                    PartRef(live.id, strokeId = it)
                }
                merged
            } else setOf(concrete)
        }
        set(state.copy(selection = emptySet(), parts = expanded))
        return true
    }

    /** Разрезать фигуру под точкой и вернуть ссылку на получившуюся часть; если резать
     *  нечего — исходную ссылку попадания. */
    private fun splitForPick(owner: ShapeElement, part: Parts.PartHit, p: Vec2): PartRef {
        // The point is taken into shape space by the inverse transform; with translate(10, 0), p =
        // (15, 5) maps to (5, 5).
        val local = owner.transform.inverse().apply(p)
        // A stroke reference wins over a fill; a fill is split only when the hit kind is FILL, and
        // anything else returns the original reference.
        val (replaced, childId) = when {
            part.ref.strokeId != null -> MergeOps.splitStrokeAt(owner, part.ref.strokeId, local)
            part.ref.fillId != null && part.kind == Parts.Kind.FILL ->
                MergeOps.splitFillAt(owner, part.ref.fillId, local)
            else -> return part.ref
        }
        // The identity check skips the write when MergeOps returned the owner unchanged.
        if (replaced !== owner) {
            silentElements { els -> els.map { e -> if (e.id == owner.id) replaced else e } }
        }
        // The returned reference names the child produced by the split, in the same stroke or fill
        // slot as the hit.
        return if (part.ref.strokeId != null) PartRef(owner.id, strokeId = childId)
        else PartRef(owner.id, fillId = childId)
    }

    /** Документ с подменёнными элементами текущего кадра активного слоя — только для
     *  предпросмотра, состояние редактора не меняется. */
    fun previewDoc(elements: List<Element>): Document =
        DocumentOps.updateLayer(state.doc, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { elements }
        }

    /** Сдвинуть выделение на (dx, dy) с ключом правки "nudge". */
    fun nudge(dx: Double, dy: Double) = moveSelection(dx, dy, merge = "nudge")

    /** Сдвинуть выделение (в активном и других слоях) на (dx, dy). */
    fun moveSelection(dx: Double, dy: Double, merge: String? = null) {
        // A pending cut is materialized before the selection is checked and moved.
        materializeCut()
        if (!hasSelection) return
        // Выделение может быть только в других слоях — тогда активный слой не правим.
        val present = state.selection.isNotEmpty() || state.parts.isNotEmpty()
        // canDraw gates only edits to the active layer; a selection held only in other layers
        // moves regardless.
        if (present && !canDraw()) return
        val t = Affine.translate(dx, dy)
        edit(merge = merge) {
            // The document is first prepared by keyHereForSelection, and both layer edits below
            // build on that result.
            val prepared = keyHereForSelection(it)
            val prim = if (!present) prepared else DocumentOps.updateLayer(prepared,
                    state.sceneId, state.layerId) { l ->
                    TimelineOps.editElements(l, state.frame) { els ->
                        movedElements(els, dx, dy)
                    }
                }
            // In other layers, whole selected elements get t composed with their transform.
            applyOthers(prim) { els, ids ->
                els.map { e -> if (e.id in ids) e.withTransform(t * e.transform) else e }
            }
        }
        // Moved parts are flagged so the next selection settles them first.
        if (state.parts.isNotEmpty()) floating = true
    }
}
