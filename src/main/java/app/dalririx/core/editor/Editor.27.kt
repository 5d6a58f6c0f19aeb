/*
 * Applies layer edits to the current scene of the editor state: reordering, masking, nesting, type
 * changes, moving selected elements between layers, bulk and solo visibility or lock toggles, and
 * frame-rate changes. Most methods pass edit a function from the old document to a new one, built
 * with DocumentOps and LayerTree. Refused actions call set with only a toast hint and leave the
 * document alone. toggleLayerOpen writes the new document through set rather than edit.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.LayerTree.Place
import app.dalririx.core.ops.TimelineOps

/** Editing operations on the current document and editor state. */
class Editor {
    /**
     * lateinit, so calling any method before state is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: EditorState

    fun stepLayer(id: String, up: Boolean) {
        edit { DocumentOps.stepLayer(it, state.sceneId, id, up) }
    }

    /** Reorder `id` relative to `targetId`. Returns `false` when the move was
     *  refused; the hint carries the reason. */
    fun moveLayerTo(id: String, targetId: String, place: Place): Boolean {
        // canMove returns a hint only when the move is refused; the hint becomes the toast and the
        // document stays untouched.
        LayerTree.canMove(state.scene.layers, id, targetId, place)?.let {
            set(state.copy(toast = it))
            return false
        }
        edit { DocumentOps.moveLayerTree(it, state.sceneId, id, targetId, place) }
        return true
    }

    fun toggleLayerOpen(id: String) {
        val doc =
            DocumentOps.updateLayer(state.doc, state.sceneId, id) { it.copy(open = !it.open) }
        set(state.copy(doc = doc))
    }

    /** Make `ids` the layers masked by `maskId`: layers that are no longer in
     *  `ids` leave the mask, the new ones join the end of the mask's chain. */
    fun setMaskedLayers(maskId: String, ids: Set<String>) {
        edit { d ->
            var layers = d.scene(state.sceneId).layers
            // First release layers masked by `maskId` that are not in `ids`.
            for (l in layers.filter { it.maskedBy == maskId && it.id !in ids }) {
                // Released layers are placed right before the mask, so they leave its chain.
                layers = LayerTree.move(layers, l.id, maskId, Place.BEFORE)
            }
            // Then anchor the rest in a chain under the mask, always against
            // the current chain.
            for (id in layers.map { it.id }.filter { it in ids }) {
                val layer = layers.first { it.id == id }
                // Layers already masked by maskId keep their place.
                if (layer.maskedBy != maskId) {
                    val chain = layers.filter { it.maskedBy == maskId }
                    layers =
                        if (chain.isEmpty()) LayerTree.move(layers, id, maskId, Place.INSIDE)
                        else LayerTree.move(layers, id, chain.last().id, Place.AFTER)
                }
            }
            DocumentOps.updateScene(d, state.sceneId) { it.copy(layers = layers) }
        }
    }

    /** Put (`maskId = null`: clear) a single layer's mask explicitly. */
    fun setLayerMask(id: String, maskId: String?) {
        val layers = state.scene.layers
        val layer = layers.find { it.id == id } ?: return
        if (maskId == null) {
            // Clearing the mask puts the layer right after its mask through moveLayerTo, so a
            // refusal still shows a hint. An unmasked layer is left as is.
            if (layer.maskedBy != null) moveLayerTo(id, layer.maskedBy!!, Place.AFTER)
            return
        }
        if (layer.maskedBy == maskId) return
        // Join the mask's chain after its last member, or go inside the mask
        // when it has none.
        val chain = layers.filter { it.maskedBy == maskId && it.id != id }
        if (chain.isEmpty()) moveLayerTo(id, maskId, Place.INSIDE)
        else moveLayerTo(id, chain.last().id, Place.AFTER)
    }

    /** Move the layer one level out: it lands right after its tree parent. */
    fun layerOut(id: String) {
        val layer = state.scene.layers.find { it.id == id } ?: return
        // A layer without a tree parent stays where it is.
        LayerTree.treeParent(layer)?.let { moveLayerTo(id, it, Place.AFTER) }
    }

    /** Switch a layer's type, then normalize the layer tree. */
    fun setLayerType(id: String, type: LayerType) {
        edit { d ->
            DocumentOps.updateScene(d, state.sceneId) { s ->
                val morphed = s.layers.map { if (it.id == id) it.copy(type = type) else it }
                // Normalize receives the whole list after the type swap, so the change and the
                // tree fix happen in one edit.
                s.copy(layers = LayerTree.normalize(morphed))
            }
        }
    }

    /** Move the selected elements of the current frame into layer `targetId`. */
    fun moveSelectionToLayer(targetId: String) {
        // Floating content is settled before the selection is read.
        settleFloating()
        // A selection made only of parts can't be moved.
        if (state.parts.isNotEmpty() && state.selection.isEmpty()) {
            set(state.copy(toast = L(
                "Select the whole object (the “Selection” tool)",
                "Выделите объект целиком (инструмент «Выделение»)",
            )))
            return
        }
        val ids = state.selection
        // Does nothing when nothing is selected or the target is the current layer.
        if (ids.isEmpty() || targetId == state.layerId) return
        val dst = state.scene.layers.firstOrNull { it.id == targetId } ?: return
        // Locked, folder, camera and audio layers can't take objects.
        if (dst.locked || dst.type == LayerType.FOLDER || dst.type == LayerType.CAMERA || dst.type == LayerType.AUDIO) {
            set(state.copy(toast = if (dst.locked) MSG_LOCKED else L(
                "Objects can't be moved to this layer",
                "На этот слой нельзя перенести объекты",
            )))
            return
        }
        // Selected ids missing from the current frame are ignored; if none remain, nothing
        // changes.
        val moved = currentElements().filter { it.id in ids }
        if (moved.isEmpty()) return
        // Removal from the source and appending to the target happen in one edit on the same
        // frame. Moved elements land at the end of the target's list.
        edit { d ->
            val doc = DocumentOps.updateLayer(d, state.sceneId, state.layerId) { l ->
                TimelineOps.editElements(l, state.frame) { els -> els.filter { it.id !in ids } }
            }
            DocumentOps.updateLayer(doc, state.sceneId, targetId) { l ->
                TimelineOps.editElements(l, state.frame) { els -> els + moved }
            }
        }
        // Switch to the target layer with the moved elements selected.
        set(state.copy(layerId = targetId, selection = moved.map { m -> m.id }.toSet(), parts = emptySet()))
    }

    /**
     * merge is passed unchanged to edit.
     */
    fun updateLayer(id: String, merge: String? = null, f: (Layer) -> Layer) =
        edit(merge) { DocumentOps.updateLayer(it, state.sceneId, id, f) }

    fun toggleAllVisible() {
        val existing = state.scene.layers
        // If any layer is hidden, all are shown; only when every layer is visible are all hidden.
        val showAll = existing.any { !it.visible }
        edit { d ->
            DocumentOps.updateScene(d, state.sceneId) { s ->
                s.copy(layers = s.layers.map { it.copy(visible = showAll) })
            }
        }
    }

    fun toggleAllLocked() {
        val existing = state.scene.layers
        // If any layer is unlocked, all get locked; only when every layer is locked are all
        // unlocked.
        val lockAll = existing.any { !it.locked }
        edit { d ->
            DocumentOps.updateScene(d, state.sceneId) { s ->
                s.copy(layers = s.layers.map { it.copy(locked = lockAll) })
            }
        }
    }

    /** The layer plus its parents as an id set — depth bounded and cycle-safe. */
    private fun withParents(layers: List<Layer>, id: String?): Set<String> {
        val chain = HashSet<String>()
        var cur: String? = id
        var steps = 0
        // At most 64 ids are collected, so very deep chains are cut off.
        while (cur != null && steps++ < 64) {
            // add returns false on a repeated id, which ends the walk.
            if (!chain.add(cur)) break // cycle guard
            cur = layers.find { it.id == cur }?.parent
        }
        return chain
    }

    /** Hide all but this one and its parents; if that's already the case,
     *  show all. */
    fun soloVisible(id: String) {
        val layers = state.scene.layers
        val chain = withParents(layers, id)
        // True only when exactly the chain layers are visible. Example: chain {A, P}, A and P
        // visible, C hidden gives true, so every layer is shown.
        val alreadySolo = layers.all { (it.id in chain) == it.visible }
        edit { d ->
            DocumentOps.updateScene(d, state.sceneId) { s ->
                s.copy(layers = s.layers.map { it.copy(visible = alreadySolo || it.id in chain) })
            }
        }
    }

    /** Lock all but this one and its parents; if that's already the case,
     *  unlock all. */
    fun soloUnlocked(id: String) {
        val layers = state.scene.layers
        val chain = withParents(layers, id)
        // True only when exactly the chain layers are unlocked. In that case everything is
        // unlocked; otherwise every layer outside the chain is locked.
        val alreadySolo = layers.all { (it.id in chain) == !it.locked }
        edit { d ->
            DocumentOps.updateScene(d, state.sceneId) { s ->
                s.copy(layers = s.layers.map { it.copy(locked = if (alreadySolo) false else it.id !in chain) })
            }
        }
    }

    /**
     * Whether frame counts are rescaled to keep the duration is decided by DocumentOps.setFps from
     * keepDuration.
     */
    fun setFps(fps: Int, keepDuration: Boolean) =
        edit { DocumentOps.setFps(it, fps, keepDuration) }
}
