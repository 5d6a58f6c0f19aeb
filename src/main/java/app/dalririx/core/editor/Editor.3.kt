/*
 * Holds the editor's current state and turns UI actions (paint settings, onion skin, playback,
 * scene, layer and frame navigation, selection) into new copies of that state passed to set, and
 * answers queries about what is shown and hit at the playhead. Each setter builds a changed copy
 * of state, and navigation settles any floating selection before moving. Queries split into two
 * views of a layer: the keyframe's stored elements (elementsOn, atFor) and the evaluated elements
 * at the playhead (shownOn). Hit-testing combines both, so edits start from stored values.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {
    /**
     * Merge key, reset to null by layer selection and by every goTo.
     */
    private var lastMerge: String? = null
    /**
     * Must be assigned before any method runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: EditorState

    /**
     * Stops are kept in ascending t order (0.8, 0.2 becomes 0.2, 0.8; equal t keep their order),
     * and an empty list falls back to Gradient.DEFAULT_STOPS, so a stored ramp always has stops.
     */
    fun setGradientStops(s: List<GradientStop>) = set(
        state.copy(gradientStops = s.sortedWith(compareBy { it.t }).ifEmpty { Gradient.DEFAULT_STOPS }))
    fun setStrokeNone(on: Boolean) = set(state.copy(strokeNone = on))
    /** The gradient a shape painted now carries: the panel ramp, fitted over the given
        bounds (the unit rect when null) — or null when the paint mode is not a gradient. */
    fun paintGradient(r: Rect?, st: EditorState = state): Gradient? {
        // Only the two gradient paint modes produce a gradient; every other mode returns null
        // here.
        val kind = when (st.fillPaint) {
            FillPaint.LINEAR -> GradientKind.LINEAR
            FillPaint.RADIAL -> GradientKind.RADIAL
            else -> return null
        }
        // With null bounds the ramp is fitted over the unit rect from (0,0) to (1,1).
        return Gradient(kind, st.gradientStops).fittedTo(r ?: Rect(0.0, 0.0, 1.0, 1.0))
    }

    /** The fill a path painted in [st]'s paint mode gets; its color is the gradient's first
        stop, else the fill color. null = paint mode NONE. */
    fun paintFill(
        st: EditorState,
        path: PathData,
        opacity: Double = 1.0,
        blend: BlendMode = BlendMode.NORMAL,
        clipTo: String? = null,
    ): Fill? {
        // NONE exits before any gradient is built; other non-gradient modes go on and get a solid
        // fill with a null gradient.
        if (st.fillPaint == FillPaint.NONE) return null
        val grad = paintGradient(path.bounds(), st)
        // Every call takes a fresh id from Ids. With sorted panel stops, the first stop is the one
        // with the lowest t.
        return Fill(id = Ids.next("fl"), color = grad?.stops?.firstOrNull()?.color ?: st.fillColor,
            path = path, opacity = opacity, blend = blend, clipTo = clipTo, gradient = grad)
    }
    fun setStrokeColor(c: Int) = set(state.copy(color = c))
  fun setOnion(on: Boolean) = set(state.copy(onion = on))
  /**
   * The document change runs first, under the given merge key; onion display is then switched on,
   * only when it is off, so adjusting the settings also shows the result.
   */
  fun setOnionSettings(merge: String = "onion", f: (Document) -> Document) {
        edit(merge) { f(it) }
        if (!state.onion) set(state.copy(onion = true))
    }
    fun setPlaying(p: Boolean) = set(state.copy(playing = p))
    /**
     * Skips set when the value is unchanged.
     */
    fun setSnap(on: Boolean) { if (state.snap != on) set(state.copy(snap = on)) }

    // --- navigation ---
    fun selectLayer(id: String) { settleFloating(); lastMerge = null
        set(state.copy(layerId = id, selection = emptySet(), parts = emptySet())) }
    /**
     * Symbol editing is left before the target scene's layers are read; layers.first() throws when
     * that scene has no layers.
     */
    fun selectScene(id: String) {
        settleFloating()
        if (state.editingSymbol) exitSymbol(all = true)
        val first = state.doc.scene(id).layers.first().id
        set(state.copy(sceneId = id, layerId = first, frame = 0, selection = emptySet()))
    }
    fun goTo(frame: Int) {
        // A call for the current frame keeps the floating selection and the existing selection.
        if (frame != state.frame) settleFloating()  // park a lifted selection before the playhead changes
        lastMerge = null
        // Selection and parts are frame-local: leaving the frame clears them.
        val settled = if (frame == state.frame) state.selection else emptySet()
        // The frame is clamped to 0 or above below, so negative requests land on frame 0.
        val settledParts = if (frame == state.frame) state.parts else emptySet()
        set(state.copy(frame = frame.coerceAtLeast(0), selection = settled, parts = settledParts))
    }
    fun setRange(r: FrameRange?) {
        set(state.copy(range = r))
    }
    fun select(ids: Set<String>) { settleFloating(); set(state.copy(selection = ids, parts = emptySet())) }
    /**
     * Besides clearing both selections, this also turns light picking off.
     */
    fun clearSelection() { settleFloating(); set(state.copy(selection = emptySet(), parts = emptySet(), lightPick = LightPick.OFF)) }

    /** Whether anything is selected — on the active layer, a part of a path, or on another layer. */
    val hasSelection: Boolean get() = state.selection.isNotEmpty() || state.parts.isNotEmpty() || state.others.values.any { it.isNotEmpty() }

    /** Layers of the current scene whose elements can be selected: not folder, camera or audio
     *  layers, not locked, and visible together with their parents (followed up to 32 levels). */
    fun selectableLayers(): List<Layer> {
        // A layer is selectable only if it is not a folder, camera or audio layer, is unlocked,
        // and passes the visibility walk.
        val layers = state.scene.layers
        return layers.filter {
            it.type != LayerType.FOLDER && it.type != LayerType.CAMERA &&
                it.type != LayerType.AUDIO && !it.locked && layersShown(layers, it)
        }
    }

    /**
     * Walks from the layer up through its parents: any hidden layer on the way returns false. A
     * parent id matching no layer ends the walk as shown, and after 32 steps (deep or circular
     * chains) the layer also counts as shown.
     */
    private fun layersShown(layers: List<Layer>, layer: Layer?): Boolean {
        var current = layer
        repeat(32) {
            current ?: return true
            if (!current.visible) return false
            current = current.parent?.let { parentId -> layers.firstOrNull { it.id == parentId } }
        }
        return true
    }

    /** Elements at the playhead on any layer of the current scene, not just the active one. */
    private fun elementsOn(layerId: String): List<Element> =
        state.scene.layers.firstOrNull { it.id == layerId }
            ?.let { l -> TimelineOps.keyframeAt(l, state.frame)?.elements } ?: emptyList()

    /** Number of layers carrying a selection: the active one plus the other layers. */
    fun selectedLayerCount(): Int =
        (if (state.selection.isNotEmpty() || state.parts.isNotEmpty()) 1 else 0) +
            state.others.values.count { it.isNotEmpty() }

    /** Selected elements on the other layers, keyed by layer id; layers with none are left out. */
    fun otherSelection(): Map<String, List<Element>> = state.others.mapNotNull { (id, sel) ->
        val els = elementsOn(id).filter { it.id in sel }
        // Ids no longer present on the layer's keyframe are dropped, and a layer left with none is
        // omitted.
        if (els.isEmpty()) null else id to els
    }.toMap()

    /** Apply an edit transform to the selected objects on every OTHER layer. */
    private fun applyOthers(d: Document, f: (List<Element>, Set<String>) -> List<Element>): Document {
        // The layer is looked up in the incoming document, while updates accumulate in out. Empty
        // selections, missing or locked layers, and layers without a keyframe at the playhead are
        // skipped.
        var out = d
        for ((id, sel) in state.others) {
            if (sel.isEmpty()) continue
            val l = d.scene(state.sceneId).layers.firstOrNull { it.id == id } ?: continue
            if (l.locked || TimelineOps.keyframeAt(l, state.frame) == null) continue
            out = DocumentOps.updateLayer(out, state.sceneId, id) { ly ->
                TimelineOps.editElements(ly, state.frame) { els -> f(els, sel) }
            }
        }
        return out
    }

    // --- queries ---
    fun atFor(layerId: String = state.layerId, doc: Document = state.doc) =
        doc.scene(state.sceneId).layers.firstOrNull { it.id == layerId }?.let { l ->
            TimelineOps.keyframeAt(l, state.frame)?.let { HitTest.At(it.start, state.frame) }
        }
    /**
     * Unlike elementsOn, this returns the evaluated elements at the playhead, resolved through the
     * document's library, so instances show their rendered values.
     */
    fun shownOn(layerId: String = state.layerId, doc: Document = state.doc): List<Element> =
        doc.scene(state.sceneId).layers.firstOrNull { it.id == layerId }
            ?.let { FrameEvaluator.elementsAt(it, state.frame, doc.library).map { s -> s.element } }
            ?: emptyList()

    /** Scene bounds of [e] as shown at the playhead, falling back to [e] itself when it is not shown. */
    fun boundsOf(e: Element, layerId: String = state.layerId, doc: Document = state.doc): Rect =
        HitTest.sceneBounds(shownOn(layerId, doc).firstOrNull { it.id == e.id } ?: e, doc.library, atFor(layerId, doc))

    /**
     * The instance swap happens only when the hit is on an instance and the stored element with
     * that id is an InstanceElement; particlesHit is tried only when HitTest.top finds nothing.
     */
    fun hitTop(p: Vec2, tol: Double, layerId: String = state.layerId): HitTest.Hit? =
        HitTest.top(shownOn(layerId), p, state.doc.library, tol, atFor(layerId))?.let { h ->
        // A picked instance carries its rendered value at the playhead; swap in the
        // document's own element so edits start from the stored value.
        val docEl = elementsOn(layerId).firstOrNull { it.id == h.element.id }
        if (h is HitTest.Hit.OnInstance && docEl is InstanceElement)
            HitTest.Hit.OnInstance(docEl) else h
    } ?: particlesHit(p, tol, layerId)
}
