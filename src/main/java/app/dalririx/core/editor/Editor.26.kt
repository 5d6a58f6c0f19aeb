/*
 * Edits the document's frames and layers through the shared editor state: pasting clipboard
 * frames, moving a selected frame range, and adding, deleting, duplicating, reordering and
 * re-depthing layers. Each change runs inside edit, which gets the current Document and keeps what
 * the lambda returns. Afterwards, set updates the selection, current layer or message. Paste and
 * move read the frame range before editing and store a new range over the changed frames, so the
 * selection follows the data.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

// This file holds one section of the Editor class: paste, move, add, delete and
// duplicate of frames and layers, plus small layer property edits. The members
// below are declared elsewhere in the class and are used from this section:
//   private fun set(s: EditorState)
//   fun edit(s: String? = null, function: (Document) -> Document)
//   fun selectLayer(id: String)
//   fun mergeInto(document: Document, list: List<*>, list1: List<*>, policy: RepeatPolicy, s: String? = null, set: Set<*>? = null): Merged
//   private fun splitAt(l: Layer, f: Int, lib: Library): Layer
//   private fun frameLayers(): List<Layer>
//   private fun expand(ids: Collection<String>): Set<String>
//   private fun shiftLabels(d: Document, layerIds: Set<String>, f: (FrameLabel) -> FrameLabel): Document
//   private fun pasteRows(): List<Layer>
//   fun updateLayer(id: String, merge: String, f: (Layer) -> Layer)
//   companion object (Companion)
//   private class Merged
class Editor(doc: Document) {

    /**
     * Starts on the first scene, its first layer and frame 0; first() throws if the document has
     * no scene or that scene has no layer.
     */
    private var state = EditorState(doc, doc.scenes.first().id, doc.scenes.first().layers.first().id, 0)

    /**
     * Passed straight through to mergeInto when clipboard symbols are merged into the library.
     */
    enum class RepeatPolicy { REUSE, COPY }

    fun pasteFrames(clip: FrameClipboard, overwrite: Boolean, createMissing: Boolean, policy: RepeatPolicy) {
        // Pastes at the start of the selected range if there is one, else at the current frame.
        val at = state.range?.from ?: state.frame
        var targets = pasteRows()
        // Clipboard rows without a target layer: 3 rows onto 1 target gives need = 2, which
        // creates layers only when createMissing is true.
        val need = clip.layers.size - targets.size
        edit { d ->
            val merged = mergeInto(d, clip.symbols, emptyList(), policy, L("Pasted", "Вставленное"))
            // Clipboard media is appended only when no library media has the same id, so pasting
            // twice adds no duplicate entries.
            var doc = merged.doc.copy(library = merged.doc.library.copy(media = merged.doc.library.media + clip.media.filter { !merged.doc.library.media.any { m -> m.id == it.id } }))
            if (need > 0 && createMissing) {
                var after = targets.lastOrNull() ?: state.layer
                val created = mutableListOf<Layer>()
                for (i in 0 until need) {
                    // Each new layer goes directly after the previous one in the scene's list,
                    // starting after the last target, so created layers keep clipboard order.
                    val idx = doc.scene(state.sceneId).layers.indexOfFirst { it.id == after.id }
                    // The name numbers the layers present before this insert plus one; parent and
                    // mask are taken from the layer it follows.
                    val fresh = Layer(
                        id = Ids.next("ly"),
                        name = L("Layer ${doc.scene(state.sceneId).layers.size + 1}",
                            "Слой ${doc.scene(state.sceneId).layers.size + 1}"),
                        parent = after.parent,
                        maskedBy = after.maskedBy,
                    )
                    doc = DocumentOps.updateScene(doc, state.sceneId) { sc ->
                        sc.copy(layers = sc.layers.toMutableList().apply { add(idx + 1, fresh) })
                    }
                    created += fresh
                    after = fresh
                }
                targets = targets + created
            }
            clip.layers.forEachIndexed { i, src ->
                val dst = targets.getOrNull(i) ?: return@forEachIndexed
                // Every element gets a new id via reId, and instance elements point to the symbol
                // id mergeInto mapped them to, or keep their own if unmapped.
                val rows = src.map { k ->
                    k.copy(elements = k.elements.map { e ->
                        DocumentOps.reId(if (e is app.dalririx.core.model.InstanceElement) {
                            val mapped = merged.symMap[e.symbolId] ?: e.symbolId
                            e.copy(symbolId = mapped)
                        } else e)
                    })
                }
                // With overwrite the frames at the paste position are replaced; otherwise
                // pasteFrames is used and labels are shifted below.
                doc = DocumentOps.updateLayer(doc, state.sceneId, dst.id) { ly ->
                    if (overwrite) TimelineOps.overwriteFrames(ly, at, rows, clip.length)
                    else TimelineOps.pasteFrames(ly, at, rows, clip.length)
                }
            }
            if (!overwrite) {
                // Labels at or after the paste frame on pasted layers move right by the clip
                // length: at = 10, length 4 moves a label at 12 to 16 and leaves one at 8.
                val shifted = targets.take(clip.layers.size).map { it.id }.toSet()
                doc = shiftLabels(doc, shifted) { L ->
                    if (L.frame >= at) L.copy(frame = L.frame + clip.length) else L
                }
            }
            doc
        }
        val ids = targets.take(clip.layers.size).map { it.id }.toSet()
        // The range covers just the pasted frames: at 10, length 4 selects 10..13; with no target
        // layer nothing is set.
        if (ids.isNotEmpty()) set(state.copy(range = FrameRange(ids, at, at + clip.length - 1)))
    }

    /**
     * False when there is no range, a layer is locked or the move doesn't fit; zero offsets return
     * true without editing.
     */
    fun moveFrames(df: Int, dl: Int): Boolean {
        val r = state.range ?: return false
        if (df == 0 && dl == 0) return true
        val layers = frameLayers()
        val ids = expand(r.layerIds)
        val selected = layers.filter { it.id in ids }
        if (selected.isEmpty()) return false
        if (selected.any { it.locked }) { set(state.copy(message = MSG_LOCKED)); return false }
        // Each selected layer maps to the layer dl places away in frameLayers order; null means
        // the shift passes an end of the list.
        val targets = selected.map { layers.indexOf(it) + dl }.map { layers.getOrNull(it) }
        if (!targets.all { it != null } || r.from + df < 0) {
            set(state.copy(message = L("It doesn't fit there: there are no layers",
                "Туда не помещается: там нет слоёв"))); return false
        }
        if (targets.filterNotNull().any { it.locked }) { set(state.copy(message = MSG_LOCKED)); return false }
        // Range length, e.g. from 5 to 8 gives 4.
        val n = r.toInclusive - r.from + 1
        // Clips are taken from the pre-edit layers, each first passed through splitAt at r.from,
        // before anything is blanked.
        val clips = selected.map {
            TimelineOps.copyRange(splitAt(it, r.from, state.doc.library), r.from, r.toInclusive + 1)
        }
        edit { d ->
            var out = d
            // All sources are blanked before any clip is written, so overlapping source and target
            // frames don't wipe newly written ones.
            selected.forEach { out = DocumentOps.updateLayer(out, state.sceneId, it.id) { l ->
                TimelineOps.blankRange(l, r.from, r.toInclusive + 1) } }
            clips.forEachIndexed { i, clip ->
                out = DocumentOps.updateLayer(out, state.sceneId, targets[i]!!.id) { l ->
                    TimelineOps.overwriteFrames(l, r.from + df, clip, n) } }
            out
        }
        set(state.copy(
            layerId = layers.getOrNull(layers.indexOfFirst { it.id == state.layerId } + dl)?.id ?: state.layerId,
            frame = state.frame + df,
            range = FrameRange(targets.filterNotNull().map { it.id }.toSet(),
                r.from + df, r.toInclusive + df),
        ))
        // By now the current layer, frame and range have all moved by dl and df.
        return true
    }

    /** Adds a layer of the given type; a new mask starts masking the current layer at once. */
    fun addLayer(type: LayerType) {
        // Set inside the edit lambda so the new layer can be selected after the edit.
        var created: String? = null
        val above = state.layerId
        edit { doc ->
            val added = DocumentOps.addLayer(doc, state.sceneId, state.layerId, type)
            var d = added.first
            val newId = added.second
            created = newId
            val a = doc.scene(state.sceneId).layers.firstOrNull { it.id == above }
            // Only the layer that was current before the add gets the mask, and only if it is
            // unmasked and of type NORMAL or GUIDE.
            if (type == LayerType.MASK && a != null && a.maskedBy == null &&
                (a.type == LayerType.NORMAL || a.type == LayerType.GUIDE)) {
                d = DocumentOps.updateLayer(d, state.sceneId, above) { it.copy(maskedBy = newId) }
            }
            d
        }
        created?.let(::selectLayer)
    }

    /**
     * Defaults to the current layer; if that layer is gone after the edit, the scene's first layer
     * becomes current.
     */
    fun deleteLayer(id: String = state.layerId, withContent: Boolean = false) {
        edit { DocumentOps.deleteLayer(it, state.sceneId, id, withContent) }
        if (state.scene.layers.none { it.id == state.layerId }) {
            set(state.copy(layerId = state.scene.layers.first().id))
        }
    }

    fun duplicateLayer() {
        // Count the layer's sources and gate the operation.
        val elements = state.layer.keyframes.flatMap { it.elements }.distinctBy { it.id }
        val (raster, vector) = ProLimits.sourcesIn(elements)
        // Refused limits return with no edit and no message.
        if (!ProLimits.canAddSources(state.doc, state.scene, raster, vector)) return
        edit { DocumentOps.duplicateLayer(it, state.sceneId, state.layerId) }
    }

    fun setLayerDepth(id: String, value: Double) {
        if (!ProLimits.canSetDepth(state.scene, id, value)) return
        // The merge key includes the layer id, so depth edits on different layers get different
        // keys.
        updateLayer(id, merge = "depth:$id") { it.copy(depth = value) }
    }

    fun moveLayer(id: String, toIndex: Int) {
        // toIndex goes unchanged to DocumentOps.moveLayer.
        edit { DocumentOps.moveLayer(it, state.sceneId, id, toIndex) }
    }
}
