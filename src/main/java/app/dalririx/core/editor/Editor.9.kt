/*
 * Applies ink-bottle outlines and warp pins to the elements of the current layer and frame,
 * holding all editor data in one immutable EditorState snapshot. Each public edit follows the same
 * order: it settles pending cut or floating content, checks canDraw, and finds its target by hit
 * test or selection. It then rebuilds the element list and writes it back with editLayer and
 * TimelineOps.editElements at state.frame. When an edit has nothing to do, it stores a localized
 * message and returns false or null. The private warp helpers handle shape, bitmap and instance
 * elements the same way, and restPoint maps a clicked point back onto an already deformed mesh.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.WarpOps
import app.dalririx.core.i18n.L
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Pin
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import app.dalririx.core.ops.TimelineOps

class Editor(initialDoc: Document, initialScene: SceneId) {

    /**
     * Only Editor can replace the snapshot, and every edit builds a copy and passes it to set.
     */
    var state = EditorState(doc = initialDoc, sceneId = initialScene)
        private set
    /**
     * This applies the same filter as inkSelection: an unwarped shape with fills that is either
     * wholly selected or has a selected part naming one of its fills.
     */
    fun getCanInkSelection(): Boolean =
        currentElements().any { it is ShapeElement && it.warp == null && it.fills.isNotEmpty()
            && (it.id in state.selection || state.parts.any { p -> p.elementId == it.id && p.fillId != null }) }
    fun inkSelection(): Boolean {
        materializeCut()
        if (!canDraw()) return false
        var changed = false
        val els = currentElements().map { el ->
            if (el !is ShapeElement || el.warp != null) return@map el
            // A wholly selected shape passes null so that all its fills are outlined. Otherwise
            // only the fill ids of its selected parts are passed, so parts with fillIds f1 and f2
            // give {f1, f2}, and a shape with none is left as it is.
            val ids = if (el.id in state.selection) null
                      else state.parts.filter { it.elementId == el.id }.mapNotNull { it.fillId }.toSet()
                          .takeIf { it.isNotEmpty() } ?: return@map el
            // A null result from outline means nothing was added, so the element is kept unchanged
            // and does not set changed.
            InkBottle.outline(el, ids, inkStyle(), state.ink.replace)?.also { changed = true } ?: el
        }
        if (!changed)
            return set(state.copy(message = L("The selected fills already have an outline", "У выделенных заливок контур уже есть"))).let { false }
        // The closure ignores the frame's list and writes the list built above.
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els } }
        return true
    }
    fun inkAt(p: Vec2, tol: Double = 6.0): Boolean {
        materializeCut()
        settleFloating()
        if (!canDraw()) return false
        val hit = hitTop(p, tol) ?: return false
        val el = hit.element as? ShapeElement ?: return false
        if (el.warp != null) return set(state.copy(message = L("First apply the pins (Pin tool)", "Сначала примените булавки (инструмент «Булавка»)"))).let { false }
        // A stroke hit restyles that one stroke, and a fill hit outlines only that fill. Any other
        // hit, or a null result, ends with the message below.
        val target = when (hit) {
            is HitTest.Hit.OnStroke -> InkBottle.restyle(el, hit.stroke.id, inkStyle())
            is HitTest.Hit.OnFill -> InkBottle.outline(el, setOf(hit.fill.id), inkStyle(), state.ink.replace)
            else -> null
        } ?: return set(state.copy(message = L("This fill already has an outline", "У этой заливки контур уже есть"))).let { false }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { if (it.id == el.id) target else it } } }
        return true
    }
    /**
     * Returns the id of the element that received the pin, paired with the new pin id. The element
     * id differs from the hit element when selected merge parts are split into a new element.
     */
    fun addPin(p: Vec2, tol: Double = 6.0): Pair<String, String>? {
        materializeCut(); settleFloating()
        if (!canDraw()) return null
        val hit = hitTop(p, tol) ?: return null
        val target0 = hit.element
        if (target0 !is ShapeElement && target0 !is BitmapElement && target0 !is InstanceElement)
            return set(state.copy(message = L("Pins work on drawings, pictures and symbols", "Булавки ставятся на рисунок, картинку или символ"))).let { null }
        val pinId = Ids.next("pin")
        var targetId = target0.id
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                val out = ArrayList<app.dalririx.core.model.Element>()
                els.forEach { e ->
                    if (e.id != target0.id) {
                        out.add(e)
                        return@forEach
                    }
                    var first: app.dalririx.core.model.Element = e
                    // An unwarped merge shape with no selected parts becomes an object drawing as
                    // a whole.
                    if (e is ShapeElement && e.mode == DrawingMode.MERGE && e.warp == null) {
                        // Selected parts of a merge drawing are split off into an object drawing that gets the pin.
                        val mine = state.parts.filter { it.elementId == e.id }
                        if (mine.isNotEmpty()) {
                            val fids = mine.mapNotNull { it.fillId }.toSet()
                            val sids = mine.mapNotNull { it.strokeId }.toSet()
                            val kept = e.copy(fills = e.fills.filterNot { it.id in fids },
                                              strokes = e.strokes.filterNot { it.id in sids })
                            // The remainder is dropped if the split took all its fills and
                            // strokes.
                            if (kept.fills.isNotEmpty() || kept.strokes.isNotEmpty()) out.add(kept)
                            val moved = ShapeElement(Ids.next("el"), e.transform, DrawingMode.OBJECT,
                                e.fills.filter { it.id in fids }, e.strokes.filter { it.id in sids })
                            targetId = moved.id
                            first = moved
                        } else {
                            first = e.copy(mode = DrawingMode.OBJECT)
                        }
                    }
                    // The click is converted into the element's local coordinates.
                    val box = first.transform.inverse().apply(p)
                    // An existing warp is extended; otherwise a new one is created from
                    // pinSettings.
                    val w = this.warpOfEl(first) ?: Warp(stiffness = pinSettings.stiffness, bones = pinSettings.bones)
                    // When restPoint cannot build a mesh, the local point is used as the rest
                    // position.
                    val rest = restPoint(first, box) ?: box
                    out.add(withWarpEl(first, w.copy(pins = w.pins + Pin(pinId, rest, box))))
                }
                out
            }
        }
        set(state.copy(selection = emptySet(), selectedLabels = emptySet()))
        return targetId to pinId
    }
    var pinSettings: PinSettings
        get() = state.pins
        set(v) { set(state.copy(pins = v)) }

    /**
     * The ink width, cap and join are also copied into the line settings through withLine.
     */
    fun setInkSettings(v: InkSettings) {
        set(state.copy(ink = v).withLine(v.width, v.cap, v.join))
    }

    private fun warpOfEl(e: app.dalririx.core.model.Element): Warp? = when (e) {
        is ShapeElement -> e.warp; is BitmapElement -> e.warp; is InstanceElement -> e.warp; else -> null }
    /**
     * Elements of other kinds have no warp and are returned unchanged.
     */
    private fun withWarpEl(e: app.dalririx.core.model.Element, w: Warp): app.dalririx.core.model.Element = when (e) {
        is ShapeElement -> e.copy(warp = w); is BitmapElement -> e.copy(warp = w); is InstanceElement -> e.copy(warp = w); else -> e }
    private fun restPoint(e: app.dalririx.core.model.Element, local: Vec2): Vec2? {
        // Until the warp has moved, the local point already is the rest position.
        val w = warpOfEl(e)?.takeIf { it.moved } ?: return local
        val (m, pos) = meshAndPos(e, w) ?: return null
        return WarpOps.toRest(m, pos, local)
    }
    /**
     * Pairs the mesh with its solved positions under warp w. For a bitmap, the media width and
     * height are looked up by mediaId, and the result is null when no media matches.
     */
    private fun meshAndPos(e: app.dalririx.core.model.Element, w: Warp): Pair<WarpOps.Mesh, List<Vec2>>? = when (e) {
        is ShapeElement -> WarpOps.meshOf(e)?.let { it to WarpOps.solve(it, w) }
        is BitmapElement -> state.doc.library.media.firstOrNull { it.id == e.mediaId }
            ?.let { WarpOps.bitmapMesh(e.copy(warp = w), it.width, it.height) }?.let { it.first to it.second }
        is InstanceElement -> WarpOps.instanceMesh(e.copy(warp = w), state.doc.library)?.let { it.first to it.second }
        else -> null
    }
    /**
     * Each pin is paired with its position mapped out through the element transform. The list is
     * empty when the element is not shown on the current layer or has no warp.
     */
    fun pinsOf(id: String): List<Pair<Pin, Vec2>> {
        val el = shownOn(state.layerId).firstOrNull { it.id == id } ?: return emptyList()
        val w = warpOfEl(el) ?: return emptyList()
        return w.pins.map { it to el.transform.apply(it.pos) }
    }

}
