/*
 * The Editor keeps one EditorState, replaces it through set, and sends document changes through
 * edit as a function from Document to Document. The code here labels frames, turns a folder of
 * layers into a graphic symbol, inserts, removes and clears frames on a set of layers, and reads
 * and writes the pivot of one selected element. A frame edit picks its range with rFrom and rTo,
 * gets its layers from frameTargets, and then frameEdit applies the per-layer operation and can
 * move labels through shiftLabels. Every step reads the current scene, layer, frame, range and
 * selection from the shared state.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps

// This excerpt shows one part of the Editor class: frame-label and layer helpers,
// folder-to-symbol conversion, and frame, pivot and keyframe edits.
// Members used here but declared in other parts of the class:
//   private fun set(s0: EditorState)
//   fun edit(s: String?, function: (Document) -> Document)
//   fun editLayer(s: String?, f: (Layer) -> Layer)
//   fun shownOn(s: String?, document: Document?): List<Element>
//   private fun canDraw(): Boolean
//   fun currentElements(): List<Element>
//   class Companion
class Editor(project: Project? = null) {
    /**
     * Starts from the given project, or from sample() when none is passed.
     */
    private var state = EditorState(doc = project ?: sample())

    /** Ставит метку [name] на кадр [frame] текущей сцены вместо прежних меток этого кадра;
     *  при null метки кадра только снимаются. */
    private fun setLabelDocument(d: Document, name: String?, frame: Int): Document {
        // Only the scene whose id is state.sceneId is rebuilt, and the other scenes are returned
        // as they were.
        val scenes = d.scenes.map { sc ->
            if (sc.id != state.sceneId) {
                return@map sc
            }
            // All labels on the frame are dropped first, so the frame ends with at most one label
            // from this call. Example: labels on 3 and 7, then "a" set on 7, give the label on 3
            // and "a" on 7.
            val kept = sc.labels.filter { lb -> lb.frame != frame }
            val added = name?.let { n ->
                // Метка привязывается к текущему слою, если это не папка.
                val layerId = state.layerId.takeIf { state.layer.type != LayerType.FOLDER }
                FrameLabel(frame, n, layerId)
            }
            // The new label is appended at the end, so sorting restores frame order.
            sc.copy(labels = (kept + listOfNotNull(added)).sortedBy { it.frame })
        }
        return d.copy(scenes = scenes)
    }

    /** Папку (все её вложенные слои) — в графический символ. Слой с экземпляром
     *  символа встаёт на место папки, сама папка и её слои убираются из сцены. */
    fun folderToSymbol(folderId: String, name: String) {
        val scene = state.scene
        val folder = scene.layers.find { it.id == folderId && it.type == LayerType.FOLDER }
            ?: return
        val inside = LayerTree.descendants(scene.layers, folderId)
        // Only non-folder layers count, so a folder that holds only empty subfolders is treated as
        // empty.
        if (inside.none { it.type != LayerType.FOLDER }) {
            set(state.copy(message = L("The folder is empty", "Папка пустая")))
            return
        }
        // A camera anywhere in the subtree stops the conversion, not just one that is a direct
        // child.
        if (inside.any { it.type == LayerType.CAMERA }) {
            set(state.copy(
                message = L(
                    "A camera can't be put into a symbol",
                    "Камеру нельзя положить в символ",
                ),
            ))
            return
        }
        // Deeper layers keep their parent ids, which point to layers that are also moved, so the
        // nesting survives inside the symbol.
        val newLayers = inside.map { l ->
            // Прямые дети папки становятся корневыми слоями символа.
            if (l.parent == folderId) {
                l.copy(parent = null)
            } else {
                l
            }
        }
        val symbolId = Ids.next("sy")
        val symbol = Symbol(
            id = symbolId,
            name = name.ifBlank { folder.name },
            type = SymbolType.GRAPHIC,
            layers = newLayers,
        )
        // The id is kept so that this layer becomes the current layer after the edit.
        val insertedId = Ids.next("ly")
        // Слой-экземпляр берёт имя, родителя и цвет папки.
        val instance = Layer(
            id = insertedId,
            name = folder.name,
            parent = folder.parent,
            color = folder.color,
            keyframes = listOf(
                Keyframe(0, symbol.length, listOf(InstanceElement(Ids.next("el"), symbolId = symbolId))),
            ),
        )
        // The folder itself is removed as well as every descendant.
        val removedIds = inside.map { it.id }.toSet() + folderId
        // Adding the symbol to the library and replacing the layers happen in one edit.
        edit { project ->
            DocumentOps.updateScene(
                project.copy(library = project.library.copy(symbols = project.library.symbols + symbol)),
                state.sceneId,
            ) { sc ->
                val idx = sc.layers.indexOfFirst { it.id == folderId }
                // The folder's index is taken before filtering. Example: [A, F, c1, c2, B] with F
                // at 1 leaves [A, B], and the instance goes in at 1, giving [A, inst, B].
                val kept = sc.layers.filter { it.id !in removedIds }.toMutableList()
                // coerceIn keeps the index valid if the index is -1 or past the shortened list.
                kept.add(idx.coerceIn(0, kept.size), instance)
                sc.copy(layers = kept)
            }
        }
        set(state.copy(layerId = insertedId, selection = emptySet(), parts = emptySet(), marquee = null))
    }

    private fun frameLayers(): List<Layer> {
        return state.scene.layers.filter { it.type != LayerType.FOLDER && it.type != LayerType.CAMERA }
    }

    /** Разворачивает выбор папок во все не-папочные слои их поддеревьев. */
    private fun expand(ids: Collection<String>): Set<String> {
        val layers = state.scene.layers
        val out = mutableSetOf<String>()
        for (id in ids) {
            // Ids that are not in the scene are skipped.
            val layer = layers.find { it.id == id } ?: continue
            if (layer.type == LayerType.FOLDER) {
                // Nested folders add only their non-folder layers, so folder ids never appear in
                // the result. Example: folder F with c1 and subfolder G holding g1 gives {c1, g1}.
                LayerTree.descendants(layers, id).filter { it.type != LayerType.FOLDER }
                    .forEach { out.add(it.id) }
            } else {
                out.add(id)
            }
        }
        return out
    }

    /** Открытые для переноса кадров: разворот выбора и фильтр заблокированных слоёв. */
    fun frameTargets(): List<Layer> {
        // Without a range, only the current layer is a target.
        val ids = expand(state.range?.layerIds ?: setOf(state.layerId))
        // The result follows scene order, not selection order.
        return state.scene.layers.filter { it.id in ids && !it.locked }
    }

    /**
     * Правит кадры целевых слоёв через [f]; если задан [labels], метки текущей сцены
     * сдвигаются вместе с кадрами (см. [shiftLabels]).
     */
    private fun frameEdit(labels: ((FrameLabel) -> FrameLabel)? = null, f: (Layer) -> Layer) {
        val targets = frameTargets()
        if (targets.isEmpty()) {
            // The expansion is repeated to tell two cases apart: layers existed but all were
            // locked, or the folder had no layers with frames.
            val hadLayers = expand(state.range?.layerIds ?: setOf(state.layerId)).isNotEmpty()
            val reason = if (hadLayers) MSG_LOCKED else L("The folder has no layers", "В папке нет слоёв")
            set(state.copy(message = reason))
            return
        }
        edit { d ->
            var cur = d
            // Each target is applied to the document produced by the previous one.
            for (layer in targets) {
                cur = DocumentOps.updateLayer(cur, state.sceneId, layer.id, f)
            }
            if (labels == null) cur else shiftLabels(cur, targets.map { it.id }.toSet(), labels)
        }
    }

    /** Двигает метки текущей сцены: метки слоя — когда их слой в [layerIds]; метки без
     *  слоя — лишь когда в [layerIds] попали все слои сцены с кадрами. */
    private fun shiftLabels(d: Document, layerIds: Set<String>, f: (FrameLabel) -> FrameLabel): Document {
        val scene = d.scenes.find { it.id == state.sceneId }
        if (scene == null || scene.labels.isEmpty()) return d
        // Слои с кадрами, кроме папок, камер и звука.
        val sceneLayers = scene.layers.filter {
            it.type != LayerType.FOLDER && it.type != LayerType.CAMERA &&
                it.type != LayerType.AUDIO && it.keyframes.isNotEmpty()
        }
        // all() on an empty list is true, so a scene with no such layers always moves its
        // unattached labels.
        val wholeScene = sceneLayers.all { it.id in layerIds }
        val labels = scene.labels.mapNotNull { lb ->
            if (when {
                    lb.layerId != null -> lb.layerId in layerIds
                    else -> wholeScene
                }
            ) f(lb) else lb
        }.sortedBy { it.frame }
        return d.copy(scenes = d.scenes.map { if (it.id == scene.id) it.copy(labels = labels) else it })
    }

    fun setContinueTween(v: Boolean) = set(state.copy(continueTween = v))

    /** Точка привязки единственной выделенной фигуры: [p] задан в координатах сцены и
     *  сохраняется в её локальных координатах. Ничего не делает, пока в others есть выделение. */
    fun setPivot(p: Vec2?) {
        // Both the setter and the getter step back while anything is selected in others.
        if (state.others.values.any { it.isNotEmpty() }) return
        // With zero or several selected ids there is no single element, so nothing changes.
        val id = state.selection.singleOrNull() ?: return
        if (!canDraw()) return
        // The scene point is mapped through the inverse of the element's transform into its local
        // space. A null p reaches withPivot as null.
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                els.map { e -> if (e.id == id) e.withPivot(p?.let { e.transform.inverse().apply(it) }) else e }
            }
        }
    }

    /** Точка привязки единственной выделенной фигуры в координатах сцены; иначе null. */
    fun pivotOfSelection(): Vec2? {
        if (state.parts.isNotEmpty() || state.others.values.any { it.isNotEmpty() }) return null
        val id = state.selection.singleOrNull() ?: return null
        // Elements from shownOn are searched first, then currentElements.
        val e = shownOn().firstOrNull { it.id == id } ?: currentElements().firstOrNull { it.id == id }
            ?: return null
        // pivotOf gives a local point, and the element transform maps it back to the scene, the
        // reverse of setPivot.
        return e.transform.apply(FrameEvaluator.pivotOf(e, state.doc.library))
    }

    /** Границы диапазона кадров; без диапазона — текущий кадр. */
    private val rFrom get() = state.range?.from ?: state.frame
    /**
     * toInclusive is inclusive, so a range holds rTo - rFrom + 1 frames.
     */
    private val rTo get() = state.range?.toInclusive ?: state.frame

    fun insertFrame() {
        val from = rFrom
        // Example: range 4..6 gives n = 3. A label on 4 stays, and a label on 5 moves to 8.
        val n = rTo - from + 1
        // Метка на левой границе остаётся на месте.
        frameEdit(labels = { lb -> if (lb.frame > from) lb.copy(frame = lb.frame + n) else lb }) {
            TimelineOps.insertFrames(it, from, n)
        }
    }
    fun removeFrame() {
        val from = rFrom
        // Example: range 4..6 gives toEx = 7. A label on 9 moves to 6, a label on 5 moves to 4,
        // and a label on 4 stays.
        val toEx = rTo + 1
        // Метка внутри удалённого участка схлопывается к его левой границе.
        frameEdit(labels = { lb ->
            when {
                lb.frame >= toEx -> lb.copy(frame = lb.frame - (toEx - from))
                lb.frame > from -> lb.copy(frame = from)
                else -> lb
            }
        }) { TimelineOps.removeFrames(it, from, toEx) }
    }
    fun clearKeyframe() {
        val from = rFrom
        val to = rTo
        // No label function is passed, so clearing keyframes never moves labels.
        frameEdit { TimelineOps.clearKeyframes(it, from, to) }
    }

}
