/*
 * Implements editor commands for pin-based mesh warps on the current layer and frame, for document
 * guides, for snap points of the selection, and for committing drawing-tool plans. Warp commands
 * share one path: check canDraw, then editLayer with an optional merge key, then
 * TimelineOps.editElements on state.frame, with withWarp rewriting only the target element's warp.
 * Guide and draw commands replace the document through edit. Reads go through state, shownOn and
 * currentElements.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.WarpOps
import app.dalririx.core.i18n.L
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Element
import app.dalririx.core.model.Guide
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import app.dalririx.core.ops.TimelineOps

class Editor {

    private var state: EditorState

    /** Id показанных на текущем слое элементов, у которых есть деформация. */
    fun warpedIds(): List<String> = shownOn(state.layerId).filter { warpOfEl(it) != null }.map { it.id }

    /** Ближайшая к [p] точка в пределах [tol]: пара (id элемента, id точки) либо null. */
    fun pinAt(p: Vec2, tol: Double): Pair<String, String>? {
        var best: Pair<String, String>? = null
        // The best distance starts at tol, so a pin farther than tol never qualifies. Because the
        // test is <=, the later of two equally close pins wins: with tol 5 and pins at distances 4
        // and 4, the second is returned.
        var bd = tol
        for (id in warpedIds()) for ((pin, pos) in pinsOf(id)) {
            val d = pos.dist(p)
            if (d <= bd) { bd = d; best = id to pin.id }
        }
        return best
    }

    /** Заменяет деформацию элемента [id] результатом [f] (null снимает её);
     *  элементы без деформации остаются как есть. */
    private fun withWarp(els: List<Element>, id: String, f: (Warp) -> Warp?): List<Element> =
        els.map { e ->
            if (e.id != id) return@map e
            // Only these three element types carry a warp. An element whose warp is null keeps it
            // null, because f is never called for it.
            when (e) {
                is ShapeElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                is BitmapElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                is InstanceElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                else -> e
            }
        }

    /** Копия [els] с точкой [pinId] элемента [id], подвинутой к документной [to]. */
    fun pinMoved(els: List<Element>, id: String, pinId: String, to: Vec2): List<Element> {
        // An unknown id returns the input list itself, unchanged.
        val e = els.firstOrNull { it.id == id } ?: return els
        // Converts the document point into the element's local space by inverting its transform,
        // because movePin is given local coordinates.
        val local = e.transform.inverse().apply(to)
        return withWarp(els, id) { WarpOps.movePin(it, pinId, local) }
    }

    /** Переносит точку [pinId] элемента [id] в документную [to] на текущем кадре. */
    fun movePin(id: String, pinId: String, to: Vec2, merge: String? = null) {
        if (!canDraw()) return
        // merge is passed straight to editLayer. Remove, reset and apply always pass null.
        editLayer(merge) { l ->
            TimelineOps.editElements(l, state.frame) { els -> pinMoved(els, id, pinId, to) }
        }
    }

    /** Удаляет точку; если точек не осталось, деформация снимается. */
    fun removePin(id: String, pinId: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            // An unknown pinId leaves the pins as they are. Removing the last pin returns null, so
            // the element loses its warp entirely.
            withWarp(it, id) { w -> w.copy(pins = w.pins.filter { p -> p.id != pinId }).let { nw ->
                if (nw.pins.isEmpty()) null else nw
            } }
        } }
    }

    /** Сброс: всё возвращается в покой, меш больше не гнёт. */
    fun resetWarp(id: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            // Every pin's position is set back to its rest position, while the warp itself, its
            // stiffness and its bones flag are kept.
            withWarp(it, id) { w -> w.copy(pins = w.pins.map { p -> p.copy(pos = p.rest) }) }
        } }
    }

    /**
     * Drops the element's warp regardless of how many pins it has.
     */
    fun removeWarp(id: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) { withWarp(it, id) { null } } }
    }

    /**
     * Replaces only stiffness and bones and keeps the pins. The values are not range-checked here.
     */
    fun setWarpOptions(id: String, stiffness: Double, bones: Boolean, merge: String? = null) {
        if (!canDraw()) return
        editLayer(merge) { l -> TimelineOps.editElements(l, state.frame) {
            withWarp(it, id) { w -> w.copy(stiffness = stiffness, bones = bones) }
        } }
    }

    /** Запекает деформацию фигуры [id] в саму фигуру и снимает точки. Для картинки
     *  или символа показывает сообщение и возвращает false. */
    fun applyWarp(id: String): Boolean {
        if (!canDraw()) return false
        // A missing id also fails this cast and therefore shows the same message.
        val shape = currentElements().firstOrNull { it.id == id } as? ShapeElement
        if (shape == null) {
            set(state.copy(message = L(
                "A picture or symbol keeps its pins: it can't become a drawing",
                "У картинки и символа булавки остаются: в рисунок они не превращаются",
            )))
            return false
        }
        // A shape without a warp returns false and shows no message.
        if (shape.warp == null) return false
        // The deformed geometry is computed from the currentElements snapshot before the edit, and
        // it replaces every element with this id.
        val baked = WarpOps.deformed(shape).copy(warp = null)
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            it.map { e -> if (e.id == id) baked else e }
        } }
        return true
    }

    /** Гнутые треугольники элемента [id] (в документных координатах) — оверлей сетки. */
    fun warpMesh(id: String): List<Triple<Vec2, Vec2, Vec2>> {
        val el = shownOn(state.layerId).firstOrNull { it.id == id } ?: return emptyList()
        val w = warpOfEl(el) ?: return emptyList()
        val (mesh, pos) = meshAndPos(el, w) ?: return emptyList()
        val t = el.transform
        // tris is a flat index array with three entries per triangle: triangle 2 uses entries 6, 7
        // and 8. The local positions are mapped to document space.
        return (0 until mesh.triangleCount).map { i ->
            val v = i * 3
            Triple(t.apply(pos[mesh.tris[v]]), t.apply(pos[mesh.tris[v + 1]]), t.apply(pos[mesh.tris[v + 2]]))
        }
    }

    // ── Направляющие ──────────────────────────────────────────────────────────

    /** Добавляет направляющую на документной координате [pos]. */
    fun addGuide(vertical: Boolean, pos: Double) {
        // The guide is appended, so its index equals the previous list size. Duplicates are
        // allowed.
        edit(null) { it.copy(guides = it.guides + Guide(vertical, pos)) }
    }

    /** Двигает направляющую [index] в [pos]. */
    fun moveGuide(index: Int, pos: Double, merge: String? = null) {
        // An out-of-range index is ignored. Removing a guide shifts the indices of all later
        // guides down by one.
        if (index !in state.doc.guides.indices) return
        edit(merge) { d ->
            d.copy(guides = d.guides.mapIndexed { i, g -> if (i == index) g.copy(pos = pos) else g })
        }
    }

    /** Убирает направляющую. */
    fun removeGuide(index: Int) {
        if (index !in state.doc.guides.indices) return
        edit(null) { d -> d.copy(guides = d.guides.filterIndexed { i, _ -> i != index }) }
    }

    /** Убирает все направляющие разом. */
    fun clearGuides() {
        // Skips the edit entirely when there are no guides.
        if (state.doc.guides.isNotEmpty()) edit(null) { it.copy(guides = emptyList()) }
    }

    /** Точки снапа выделения, в документных координатах: концы ломаных выделенных
     *  штрихов, а также центры и углы ограничивающих прямоугольников выделенных элементов. */
    fun selectionSnapPoints(): List<Vec2> {
        val pts = mutableListOf<Vec2>()
        val elements = currentElements()
        // state.parts selects single strokes. A polyline with fewer than two points contributes
        // nothing.
        for (p in state.parts) {
            val shape = elements.firstOrNull { it.id == p.elementId } as? ShapeElement ?: continue
            val stroke = shape.strokes.firstOrNull { it.id == p.strokeId } ?: continue
            stroke.path.flatten().forEach { poly ->
                if (poly.size >= 2) {
                    pts.add(shape.transform.apply(poly.first()))
                    pts.add(shape.transform.apply(poly.last()))
                }
            }
        }
        // An element that is both selected and has selected strokes contributes points twice. With
        // bounds from 0 to 10 across and from 0 to 4 down, the center is (5, 2), followed by the
        // corners clockwise from the top-left.
        for (el in elements) {
            if (!state.selection.contains(el.id)) continue
            val b = boundsOf(el) ?: continue
            pts.add(Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2))
            pts.addAll(listOf(
                Vec2(b.left, b.top), Vec2(b.right, b.top),
                Vec2(b.right, b.bottom), Vec2(b.left, b.bottom),
            ))
        }
        return pts
    }

    /** Коммитит результат рисовального инструмента, если документ, слой и кадр всё
     *  ещё те, на которых план строился; иначе ничего не делает и возвращает false. */
    fun applyDraw(plan: DrawPlan): Boolean {
        // The document is compared by reference with !==, so any edit that replaces the document
        // makes the plan stale even if the content is equal.
        if (plan.base !== state.doc || plan.layerId != state.layerId || plan.frame != state.frame) return false
        // The message is set before the document edit and is set even when plan.doc is null.
        plan.message?.let { set(state.copy(message = it)) }
        plan.doc?.let { doc -> edit(null) { doc } }
        return true
    }
}
