/*
 * Implements the editor's clipboard work for elements and frame ranges. In-place paste builds a
 * function over a Document. It adds the clipboard's symbols and media whose ids the library lacks,
 * re-ids every pasted element, groups the elements by target layer and appends them at the current
 * frame. It merges object parts into a merge-mode shape. The caller's sets and map collect the new
 * ids. Frame copy cuts rows for the chosen layers over the selected range, then gathers the
 * symbols and media those rows reference. All methods read `state`, so it must be assigned before
 * any call.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.transformedBy
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps

class Editor {
    /**
     * Reading this lateinit property before assignment throws
     * UninitializedPropertyAccessException, and every method below reads it.
     */
    private lateinit var state: EditorState

    companion object {
        /**
         * This is a getter, so `L` is called on every read rather than once.
         */
        val MSG_LOCKED: String
            get() = L(
                "The layer is locked: unlock it in the timeline",
                "Слой заблокирован: снимите замок в шкале времени",
            )
    }

    /** Как повторять символы при вставке кадров. */
    enum class RepeatPolicy {
        REUSE,
        COPY,
    }

    // § clipboard (элементы/кадры): copy/cut/paste кадров

    /** Тело вставки на месте: копии кладутся в текущий кадр поверх существующего содержимого. */
    private fun pasteInPlaceLambda(
        clipboard: ElementClipboard,
        set: LinkedHashSet<String>,
        map: HashMap<String, MutableSet<String>>,
        set1: LinkedHashSet<PartRef>,
    ): (Document) -> Document = { d0 ->
        val library = d0.library
        val symbols = library.symbols + clipboard.symbols.filter { s -> library.symbols.none { it.id == s.id } }
        val media = library.media + clipboard.media.filter { m -> library.media.none { it.id == m.id } }
        var d = d0.copy(library = library.copy(symbols = symbols, media = media))
        val byLayer = HashMap<String, MutableList<Element>>()
        for (e in clipboard.main) {
            // Main elements always go to the current layer, and their ids are collected in `set`.
            val ne = DocumentOps.reId(e)
            set.add(ne.id)
            pasteInPlaceInto(byLayer, state.layerId, ne)
        }
        // Элементы других слоёв остаются на своих слоях, если слой той же сцены доступен для правки.
        for ((layerId, elements) in clipboard.others) {
            // This is null when the source layer is not in the current scene.
            val lOrig = d.scene(state.sceneId).layers.find { it.id == layerId }
            // A row keeps its own layer only if all these hold. For example, a clip taken from a
            // layer that is now locked lands on the current layer instead, and its ids go to `set`
            // rather than `map`.
            val onExisting =
                clipboard.sceneId == state.sceneId && !state.editingSymbol &&
                        lOrig != null && !lOrig.locked && lOrig.visible &&
                        lOrig.type in setOf(LayerType.NORMAL, LayerType.GUIDE, LayerType.MASK) &&
                        layerId != state.layerId
            for (e in elements) {
                val ne = DocumentOps.reId(e)
                if (onExisting) {
                    // `map` holds the ids pasted onto other layers, keyed by layer id.
                    map.getOrPut(layerId) { HashSet() }.add(ne.id)
                    pasteInPlaceInto(byLayer, layerId, ne)
                }
                else { set.add(ne.id); pasteInPlaceInto(byLayer, state.layerId, ne) }
            }
        }
        for ((layerId, elements) in byLayer) d = DocumentOps.updateLayer(withKeyHere(d, layerId), state.sceneId, layerId) { layer ->
            val l = if (TimelineOps.keyframeAt(layer, state.frame) == null) TimelineOps.insertKeyframe(layer, state.frame, true) else layer
            // New elements are appended after the existing ones.
            TimelineOps.editElements(l, state.frame) { it + elements }
        }
        // parts-клип: части объекта добавляются к последней merge-фигуре кадра;
        // если merge-фигуры нет, создаётся новая фигура с identity.
        if (clipboard.parts.isNotEmpty()) {
            d = DocumentOps.updateLayer(withKeyHere(d, state.layerId), state.sceneId, state.layerId) { layer ->
                val l = if (TimelineOps.keyframeAt(layer, state.frame) == null) TimelineOps.insertKeyframe(layer, state.frame, true) else layer
                TimelineOps.editElements(l, state.frame) { els ->
                    val anchor = els.lastOrNull { it is ShapeElement && it.mode == DrawingMode.MERGE } as? ShapeElement
                    val t = anchor?.transform ?: Affine.IDENTITY
                    val inv = t.inverse()
                    val ff = mutableListOf<Fill>(); val ss = mutableListOf<StrokePath>()
                    for (p in clipboard.parts) {
                        // `inv * p.transform` moves each part into the anchor's local space, so
                        // re-applying the anchor transform keeps the part in place. Example: the
                        // anchor is shifted by (10,0) and the part sits at identity, so m shifts
                        // by (-10,0).
                        val m = inv * p.transform
                        // Fresh ids keep the new fills and strokes from clashing with the anchor's
                        // existing ones.
                        for (f in p.fills) ff.add(f.transformedBy(m).copy(id = Ids.next("f")))
                        for (s in p.strokes) ss.add(s.copy(id = Ids.next("s"), path = s.path.transformed(m)))
                    }
                    // With no anchor, t is identity, so m equals the part's own transform.
                    val tid = anchor?.id ?: Ids.next("sh")
                    // One PartRef is recorded per added fill or stroke, all under the target shape
                    // id.
                    for (f in ff) set1.add(PartRef(tid, f.id)); for (s in ss) set1.add(PartRef(tid, strokeId = s.id))
                    if (anchor != null) els.map { e -> if (e.id == anchor.id) anchor.copy(fills = anchor.fills + ff, strokes = anchor.strokes + ss) else e }
                    else els + ShapeElement(id = tid, transform = t, fills = ff, strokes = ss)
                }
            }
        }
        d
    }

    private fun pasteInPlaceInto(map: HashMap<String, MutableList<Element>>, layerId: String, element: Element): Boolean =
        map.getOrPut(layerId) { ArrayList() }.add(element)

    // Клип кадров: копирование/вырезание/вставка диапазона

    /** Копировать выделенный диапазон кадров; нечего копировать — null. */
    fun copyFrames(): FrameClipboard? {
        // The end is exclusive: rFrom 3 and rTo 5 give from 3, to 6, and a clip length of 3.
        val from = rFrom
        val to = rTo + 1
        val ids = expand(state.range?.layerIds ?: setOf(state.layerId))
        val library = state.doc.library
        val layers = frameLayers().filter { it.id in ids }.map { splitAt(it, from, library) }
        // This returns null when no frame layer matches the chosen ids.
        if (layers.isEmpty()) return null
        val rows = layers.map { TimelineOps.copyRange(it, from, to) }
        // This also returns null when every copied row is empty.
        if (rows.none { it.isNotEmpty() }) return null
        val symbols = LinkedHashMap<String, Symbol>()
        val mediaIds = LinkedHashSet<String>()
        for (row in rows) copyFramesScan(symbols, library, mediaIds, row)
        // Only media referenced by sounds or bitmaps is carried along.
        return FrameClipboard(rows, symbols.values.toList(), to - from, library.media.filter { it.id in mediaIds })
    }

    /** Собирает символы (рекурсивно) и медиа, на которые ссылаются кадры. */
    private fun copyFramesScan(
        symbols: LinkedHashMap<String, Symbol>,
        library: Library,
        mediaIds: LinkedHashSet<String>,
        keyframes: List<Keyframe>,
    ) {
        for (k in keyframes) {
            // A keyframe sound contributes its media id.
            val sound = k.sound
            if (sound != null) mediaIds.add(sound.mediaId)
            for (e in k.elements) {
                if (e is InstanceElement) {
                    // The containsKey check scans each symbol once, which also ends recursion on
                    // symbols nested in one another. Ids missing from the library are skipped.
                    if (!symbols.containsKey(e.symbolId)) {
                        val sym = library.symbol(e.symbolId)
                        if (sym != null) {
                            symbols[sym.id] = sym
                            for (l in sym.layers) copyFramesScan(symbols, library, mediaIds, l.keyframes)
                        }
                    }
                    // Instances are never checked as bitmaps.
                    continue
                }
                if (e is BitmapElement) mediaIds.add(e.mediaId)
            }
        }
    }

    /** Вырезать: копировать выделенные кадры и очистить их; нечего копировать — null. */
    fun cutFrames(): FrameClipboard? {
        // When nothing is copied, this returns before blanking, so no frames are cleared.
        val clip = copyFrames() ?: return null
        blankFrames()
        return clip
    }

    private fun pasteRows(): List<Layer> {
        val rows = frameLayers().filter { !it.locked }
        // For a folder, the start is its first non-folder descendant, or null if it has none.
        val startId = state.layer.let { layer ->
            if (layer.type == LayerType.FOLDER)
                LayerTree.descendants(state.scene.layers, layer.id).firstOrNull { it.type != LayerType.FOLDER }?.id
            else layer.id
        }
        // Audio layers count as targets only when the current layer is audio.
        val ownership = frameLayers().filter { it.type != LayerType.AUDIO || state.layer.type == LayerType.AUDIO }
        val startIdx = ownership.indexOfFirst { it.id == startId }
        // If no start is found, every unlocked non-audio frame layer is used.
        if (startIdx < 0) return rows.filter { it.type != LayerType.AUDIO }
        // Rows run from the start layer downward, and locked layers are skipped.
        return ownership.drop(startIdx).filter { !it.locked }
    }

    /** Сколько строк-слоёв не хватает для вставки клипа. */
    fun pasteShortage(clip: FrameClipboard): Int = maxOf(0, clip.layers.size - pasteRows().size)
}
