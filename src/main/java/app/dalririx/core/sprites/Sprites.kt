/*
 * Builds new graphic symbols from a scene's layers and builds small preview documents for existing
 * symbols. fromLayers expands the selection through LayerTree, gives the lifted layers fresh ids,
 * then either shifts their keyframes or samples one frame through TimelineOps and FrameEvaluator,
 * and appends the result to the library. iconDoc measures a symbol with HitTest and wraps a fitted
 * instance, held on one frame, in a one-layer scene. Both return new documents built with copy or
 * Document.new rather than changing the one passed in.
 */
package app.dalririx.core.sprites

import app.dalririx.core.draw.HitTest
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.LoopSettings
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps
import kotlin.math.max
import kotlin.math.min

/** Sprite authoring on top of the symbol system: subsets of a scene's layers can be
 *  lifted out into new symbols, and symbols can be previewed as icons. */
object Sprites {

    /** Lift selected layers out into a new graphic symbol and return the document
     *  (with the symbol added to its library) plus the new symbol's id. `frame` null ⇒
     *  export the whole timeline, shifted so the earliest non-blank keyframe starts at 0;
     *  a number ⇒ export only what `frame` shows, as a single keyframe per layer (rig
     *  layers become normal layers and bones are dropped). A selected container carries
     *  its whole subtree; folders whose parent isn't selected, and cameras, are not
     *  exported. Null when nothing would be lifted out or nothing exported is drawn.
     *
     *  This function does not touch the scene's layer list. */
    fun fromLayers(
        doc: Document, sceneId: String, layerIds: Set<String>, name: String, frame: Int? = null,
    ): Pair<Document, String>? {
        val scene = doc.scene(sceneId)
        // expand containers to their subtree
        val pick = layerIds.toMutableSet()
        for (id in layerIds) {
            val l = scene.layers.find { it.id == id } ?: continue
            if (LayerTree.isContainer(l)) LayerTree.descendants(scene.layers, id).forEach { pick.add(it.id) }
        }
        // Only folders at the top of the picked set are dropped; nested folders stay. For example,
        // if folder F holds folder G, which holds layer A, then picking F gives pick {F, G, A}, F
        // is dropped, and G's parent becomes null at the copy below.
        val topIds = scene.layers.filter { it.id in pick && it.type == LayerType.FOLDER && (it.parent == null || it.parent !in pick) }.map { it.id }.toSet()
        val lifted = scene.layers.filter { it.id in pick && it.id !in topIds && it.type != LayerType.CAMERA }
        if (lifted.isEmpty()) return null
        // Fresh ids keep the symbol's layers apart from the scene's, and any parent, mask or guide
        // that points outside the lifted set resolves to null through this map.
        val idMap = lifted.associate { it.id to Ids.next("ly") }
        // For example, if the non-blank keyframes start at 12 and 30, then start is 12, so they
        // move to 0 and 18.
        val start = if (frame != null) 0 else lifted.flatMap { it.keyframes }.filter { !it.isBlank }.minOfOrNull { it.start } ?: 0
        val exported = lifted.map { layer ->
            val frames = when {
                // elementsAt supplies the evaluated elements at that frame, so the result is a
                // plain one-frame keyframe at 0 with no timing of its own.
                frame != null -> {
                    // single-frame export: a single anchored keyframe carrying what
                    // this layer shows at `frame`, or nothing if it shows nothing there
                    if (layer.type == LayerType.FOLDER) emptyList()
                    else TimelineOps.keyframeAt(layer, frame)?.let { listOf(
                        Keyframe(0, 1, FrameEvaluator.elementsAt(layer, frame, doc.library).map { it.element })
                    ) } ?: emptyList()
                }
                else -> layer.keyframes.filter { it.start >= start }.map { it.copy(start = it.start - start) }
            }
            layer.copy(
                id = idMap.getValue(layer.id),
                type = if (layer.type == LayerType.RIG && frame != null) LayerType.NORMAL else layer.type,
                parent = layer.parent?.let { idMap[it] },
                maskedBy = layer.maskedBy?.let { idMap[it] },
                guidedBy = layer.guidedBy?.let { idMap[it] },
                keyframes = frames,
                bones = if (frame != null) emptyList() else layer.bones,  // a pose, not a skeleton
            )
        }
        val symbol = Symbol(
            id = Ids.next("sym"), name = name, type = SymbolType.GRAPHIC, layers = exported,
        )
        // The library copy is built first, but it is only returned when something is drawn;
        // otherwise the caller gets null and the new symbol is discarded.
        val doc2 = doc.copy(library = doc.library.copy(symbols = doc.library.symbols + symbol))
        // no exported layer has a non-blank keyframe → nothing drawn
        val anyDrawn = exported.any { l -> l.keyframes.any { kf -> !kf.isBlank } }
        if (!anyDrawn) return null
        return doc2 to symbol.id
    }

    /** A square `size`×`size` doc showing an instance of `symbolId`, centred and
     *  scaled to fit, held on the first frame where the symbol draws. Derived on
     *  demand from the real model. Null if the symbol is missing or has no bounds. */
    fun iconDoc(doc: Document, symbolId: String, size: Int = ICON_SIZE): Document? {
        val symbol = doc.library.symbol(symbolId) ?: return null
        // An identity transform measures the symbol in its own coordinates, so the fit below works
        // on raw bounds.
        val probe = InstanceElement("pv_i", Affine.IDENTITY, symbolId)
        val bounds = HitTest.instanceBounds(probe, doc.library) ?: return null
        // Clamping to at least 1 keeps a zero-width or zero-height symbol from dividing by zero in
        // the scale.
        val w = max(bounds.width, 1.0)
        val h = max(bounds.height, 1.0)
        // fill 86% of the square, capped at 4x
        val s = min(size * 0.86 / max(w, h), 4.0)
        val cx = (bounds.left + bounds.right) / 2.0
        val cy = (bounds.top + bounds.bottom) / 2.0
        // show the first frame where the sprite actually draws, else frame 0
        val showFrame = (0 until symbol.length).firstOrNull { fr ->
            symbol.layers.any { it.type != LayerType.FOLDER && it.visible
                && TimelineOps.keyframeAt(it, fr) != null
                && FrameEvaluator.elementsAt(it, fr, doc.library).isNotEmpty() }
        } ?: 0
        // The translation maps the bounds centre (cx, cy) to (size/2, size/2), because s·cx +
        // size/2 − cx·s = size/2. SINGLE loop mode holds the instance on showFrame.
        val inst = InstanceElement("pv_i", Affine(s, 0.0, 0.0, s, size / 2.0 - cx * s, size / 2.0 - cy * s),
            symbolId, null, LoopSettings(LoopMode.SINGLE, showFrame))
        val scene = Scene("pv_s", "pv", listOf(
            Layer(id = "pv_l", name = "pv", keyframes = listOf(Keyframe(0, 1, listOf(inst))))
        ))
        // The source library is passed in whole, so the instance can resolve symbolId inside the
        // preview document.
        return Document.new("icon", size, size, 24).copy(background = 0, scenes = listOf(scene), library = doc.library)
    }

    /**
     * Matches the default size used by iconDoc.
     */
    const val ICON_SIZE = 192
}
