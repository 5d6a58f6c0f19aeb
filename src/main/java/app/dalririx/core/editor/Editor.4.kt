/*
 * Answers pointer questions for the canvas: which particle or layer lies under a point, and
 * whether the current selection sits on top there. It also changes the selection across layers,
 * builds preview documents for moves and transforms, steps the playback frame and adds images. The
 * selection is split into three parts: the active layer's `selection` and `parts`, and a per-layer
 * `others` map. Every method reads `state` and replaces it through `set` with a copy, so `state`
 * must be assigned before the first call.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.RenderPlan
import kotlin.math.abs
import kotlin.math.sqrt

class Editor {
    companion object {
        /**
         * Declared as a getter, so `L` is called with the English and Russian texts on every read
         * rather than once.
         */
        val MSG_LOCKED: String
            get() = L(
                "The layer is locked: unlock it in the timeline",
                "Слой заблокирован: снимите замок в шкале времени"
            )
    }


    private lateinit var state: EditorState


    /**
     * Cleared whenever a select-all or a layer selection replaces the current selection.
     */
    private var pendingCut: Pair<Document, Document>? = null

    /** Самая верхняя частица-элемент слоя `layerId` в точке `p`.
     *  `null`, если под точкой нет ни одной частицы. */
    fun particlesHit(p: Vec2, tol: Double, layerId: String): HitTest.Hit? {
        val layer = state.scene.layers.firstOrNull { it.id == layerId } ?: return null
        val k = TimelineOps.keyframeAt(layer, state.frame) ?: return null
        // Shown elements are walked in reverse so the topmost particle element is tested first and
        // wins.
        for (pe in shownOn(layerId).reversed().filterIsInstance<ParticleElement>()) {
            // The hit reports the element as stored in the keyframe, not the displayed copy; shown
            // elements missing from the keyframe are skipped.
            val stored = k.elements.firstOrNull { it.id == pe.id } as? ParticleElement ?: continue
            val chain = RenderPlan.particleChain(layer, k, pe.id)
            // Raised to at least 1 so a zero document fps never reaches the simulation.
            val fps = state.doc.fps.coerceAtLeast(1)
            val tracks = if (chain.size > 1) RenderPlan.particleTracks(chain, pe, fps) else null
            // Time is measured from the start of the particle chain, not from the scene start.
            for (group in ParticleSim.effectAt(pe, state.frame - chain.first().start, fps, tracks)) {
                for (s in group) {
                    if (s.alpha < 0.05) continue
                    // World-space particles are tested as they are; the others are first mapped
                    // through the element transform.
                    val w = if (s.world) Vec2(s.x, s.y) else pe.transform.apply(Vec2(s.x, s.y))
                    // The radius is scaled by the square root of the absolute determinant. A
                    // uniform scale of 3 gives a determinant of 9 and a radius of 3·size, while
                    // scales of 2 and 0.5 give 1 and leave the size unchanged.
                    if (w.dist(p) <= s.size * sqrt(abs(pe.transform.a * pe.transform.d - pe.transform.b * pe.transform.c)) + tol)
                        return HitTest.Hit.OnParticles(stored)
                }
            }
        }
        return null
    }

    /** Верхний выбираемый слой, которому принадлежит шейп под точкой. */
    fun topLayerAt(p: Vec2, tol: Double): String? {
        // With `allLayers` off, only the active layer can be hit. Otherwise the first matching
        // layer in `selectableLayers` order wins.
        val pool = selectableLayers().let { if (state.select.allLayers) it else it.filter { l -> l.id == state.layerId } }
        return pool.firstOrNull { l -> hitTop(p, tol, l.id) != null }?.id
    }

    /** Позиция (слой, шейп) в общем порядке отрисовки. */
    private fun zOf(layerId: String, id: String): Pair<Int, Int> {
        val li = state.scene.layers.indexOfFirst { it.id == layerId }
        val ei = elementsOn(layerId).indexOfFirst { it.id == id }
        // The element index is negated so that a later (higher-drawn) element compares smaller,
        // just as a smaller layer index does.
        return li to -ei
    }

    /**
     * For example, (0,-3) is higher than or level with (0,-1): on the same layer, element 3 is
     * drawn over element 1.
     */
    private fun higherOrSame(a: Pair<Int, Int>, b: Pair<Int, Int>): Boolean =
        a.first < b.first || (a.first == b.first && a.second <= b.second)

    /** Выбранный шейп в `p` лежит не ниже верхнего шейпа под точкой. */
    fun hitsSelectionOnTop(p: Vec2, tol: Double): Boolean {
        if (!hitsSelection(p, tol)) return false
        // If nothing unselected is found under the point, the selection counts as on top.
        val top = topLayerAt(p, tol) ?: return true
        val hit = hitTop(p, tol, top) ?: return true
        val topZ = zOf(top, hit.element.id)
        val hits = ArrayList<Pair<String, String>>()
        val live = currentElements()
        for (e in live.filter { it.id in state.selection && boundsOf(it)?.inflate(tol)?.contains(p) == true })
            hits.add(state.layerId to e.id)
        // A selected part counts as a hit on the element that owns it.
        val part = Parts.hit(live, p, tol)
        if (part != null && part.ref in state.parts) hits.add(state.layerId to part.ref.elementId)
        for ((layerId, contents) in otherSelection()) {
            for (e in contents.filter { boundsOf(it, layerId)?.inflate(tol)?.contains(p) == true })
                hits.add(layerId to e.id)
        }
        // True if any selected candidate under the point is drawn at or above the topmost hit
        // shape.
        return hits.any { (layerId, id) -> higherOrSame(zOf(layerId, id), topZ) }
    }

    /** Точка попадает в выбранную часть, в рамку выбранного шейпа активного слоя
     *  или в рамку выбранного шейпа на другом слое. */
    fun hitsSelection(p: Vec2, tol: Double): Boolean {
        val live = currentElements()
        val hit = Parts.hit(live, p, tol)
        if (hit != null && hit.ref in state.parts) return true
        if (live.any { it.id in state.selection && boundsOf(it)?.inflate(tol)?.contains(p) == true }) return true
        return otherSelection().any { (layerId, contents) ->
            contents.any { boundsOf(it, layerId)?.inflate(tol)?.contains(p) == true }
        }
    }

    /** Выбирает всё на выбираемых слоях текущего кадра: активный слой (если на нём
     *  что-то есть) получает `selection`, остальные слои — `others`. */
    fun selectAllUnlocked() {
        // Floating content is settled and any pending cut is dropped before the selection is
        // replaced.
        settleFloating()
        pendingCut = null
        val everything = selectableLayers()
            .associate { l -> l.id to elementsOn(l.id).map { it.id }.toSet() }
            .filterValues { it.isNotEmpty() }
        if (everything.isEmpty())
            return set(state.copy(
                selection = emptySet(),
                parts = emptySet(),
                others = emptyMap(),
                message = L(
                    "There's nothing on unlocked layers in this frame",
                    "В этом кадре на разблокированных слоях ничего нет",
                ),
            ))
        // The active layer is kept if it has content. Otherwise the first layer in
        // `selectableLayers` order becomes active, because `associate` keeps insertion order.
        val layerId = if (everything.containsKey(state.layerId)) state.layerId else everything.keys.first()
        set(
            state.copy(
                layerId = layerId,
                selection = everything[layerId]!!,
                parts = emptySet(),
                others = HashMap(everything - layerId),
            )
        )
    }

    /** Выбирает всё содержимое слоя `layerId` в текущем кадре; с `add` добавляет его к имеющемуся выбору. */
    fun selectLayerContents(layerId: String, add: Boolean) {
        settleFloating()
        pendingCut = null
        val layer = state.scene.layers.firstOrNull { it.id == layerId } ?: return
        // A locked layer leaves the selection untouched and only sets the message.
        if (layer.locked) return set(state.copy(message = MSG_LOCKED))
        val ids = elementsOn(layerId).map { it.id }.toSet()
        // Adding only applies when something is already selected; otherwise the layer's contents
        // replace the whole selection and the layer becomes active.
        if (add && hasSelection) {
            if (layerId == state.layerId) {
                set(state.copy(selection = state.selection + ids, others = HashMap(state.others)))
            } else {
                // Ids are merged into that layer's existing entry in `others`.
                val prev = state.others[layerId]
                set(state.copy(others = HashMap(state.others + (layerId to ((prev ?: emptySet()) + ids)))))
            }
        } else {
            set(state.copy(layerId = layerId, selection = ids, parts = emptySet(), others = emptyMap()))
        }
    }

    /** Документ со сдвинутым выбором активного слоя. Выбранное на других слоях
     *  сдвигается на ту же дельту. */
    fun previewMove(dx: Double, dy: Double): Document {
        val t = Affine.translate(dx, dy)
        var d = DocumentOps.updateLayer(keyHereForSelection(state.doc), state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { els -> movedElements(els, dx, dy) }
        }
        // `t * transform` applies the translation after the element's own transform, so dx = 5
        // moves a shape at world x 10 to x 15. The result is only returned and never passed to
        // `set`.
        d = applyOthers(d) { els, sel -> els.map { if (it.id in sel) it.withTransform(t * it.transform) else it } }
        return d
    }

    /**
     * Документ с выбором активного слоя (после выреза, если он есть), преобразованным матрицей `m`.
     * Выбранное на других слоях преобразуется той же матрицей.
     */
    fun previewTransform(m: Affine): Document {
        // Без выбора на активном слое его содержимое не меняется.
        val d0 = if (state.selection.isEmpty() && state.parts.isEmpty()) state.doc
            else DocumentOps.updateLayer(keyHereForSelection(cutDoc() ?: state.doc), state.sceneId, state.layerId) { l ->
                TimelineOps.editElements(l, state.frame) { els -> transformedElements(els, m) }
            }
        // As with moves, `m` is applied after each element's own transform.
        val d = applyOthers(d0) { els, sel -> els.map { if (it.id in sel) it.withTransform(m * it.transform) else it } }
        return d
    }

    /**
     * Wraps to frame 0 after the last frame; for example, frame 23 of a 24-frame scene goes to 0.
     */
    fun tick() { val s = state; set(state.copy(frame = (s.frame + 1) % s.scene.length)) }

    fun playTo(frame: Int) {
        if (frame != state.frame) {
            val s = state
            set(
                state.copy(
                    frame = frame.coerceIn(0, maxOf(0, s.scene.length - 1)),
                )
            )
        }
    }

    fun addImage(item: MediaItem): Boolean {
        // Уже лежащее в библиотеке изображение только ставится на холст.
        val existing = state.doc.library.media.any { it.id == item.id }
        // Media is added to the library only when its id is new, so adding the same image twice
        // never duplicates it. Both paths return the result of `placeImage`.
        if (existing) return placeImage(item.id)
        edit { d -> d.copy(library = d.library.copy(media = d.library.media + item)) }
        return placeImage(item.id)
    }


}
