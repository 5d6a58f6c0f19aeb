/*
 * Holds the editor's current state and the commands that turn it into new document versions.
 * Commands read `state`, build a changed `Document` through `DocumentOps` and `TimelineOps` inside
 * `edit` or `set`, and then adjust the selection or the active layer. A deferred cut is kept as a
 * pair of documents and is used only while its source is still the current document. Sound clips
 * are sized in frames from their trimmed media length, loop count and the document fps.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SoundClip
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps
import kotlin.math.ceil
import kotlin.math.min

/**
 * Состояние редактора и операции над документом.
 * Документ иммутабелен, поэтому любое изменение — это новая версия.
 */
class Editor {

    companion object {
        /**
         * A getter rather than a stored value, so the text is rebuilt through `L` on every read.
         */
        val MSG_LOCKED: String
            get() = L("The layer is locked: unlock it in the timeline", "Слой заблокирован: снимите замок в шкале времени")
    }

    /** Пара (исходный документ, документ после вырезания), ещё не применённая к состоянию. */
    private var pendingCut: Pair<Document, Document>? = null

    /** Слой, который нужно сделать активным после edit(). */
    private var pendingLayer: String? = null

    /**
     * Must be assigned before any command runs; reading a `lateinit` property before that throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var state: EditorState
        private set

    /**
     * Returns false when the id is not an IMAGE in the library. Otherwise it places the bitmap on
     * the current frame and selects it.
     */
    fun placeImage(mediaId: String): Boolean {
        val item = state.doc.library.media.firstOrNull { it.id == mediaId && it.kind == MediaKind.IMAGE }
            ?: return false
        val w = item.width.coerceAtLeast(1).toDouble()
        val h = item.height.coerceAtLeast(1).toDouble()
        // The image is scaled to fit the document but never enlarged. For example, 3840×2160 in a
        // 1920×1080 document gives sc = 0.5, while a 100×50 image keeps sc = 1.
        val sc = min(1.0, min(state.doc.width / w, state.doc.height / h))
        // Inside a symbol the scaled image is centred on the origin, for example (-50, -25) for
        // 100×50. On the stage it is centred on the canvas, for example (910, 515) for 100×50 in
        // 1920×1080.
        val shift = if (state.editingSymbol) Affine.translate(-w * sc / 2, -h * sc / 2) else
            Affine.translate((state.doc.width - w * sc) / 2, (state.doc.height - h * sc) / 2)
        val el = BitmapElement(Ids.next("el"), shift.times(Affine.scale(sc, sc)), mediaId)
        val ly = state.layer
        // Hidden, locked, or non NORMAL/MASK/GUIDE layers get a new NORMAL layer first. The `edit`
        // below reads `state.layerId` after this call.
        if (!ly.visible || ly.locked || (ly.type != LayerType.NORMAL && ly.type != LayerType.MASK &&
                ly.type != LayerType.GUIDE)) addLayer(LayerType.NORMAL)
        edit { DocumentOps.updateLayer(withKeyHere(it, state.layerId), state.sceneId, state.layerId) { l ->
            if (TimelineOps.keyframeAt(l, state.frame) == null) {
                TimelineOps.editElements(TimelineOps.insertKeyframe(l, state.frame, true), state.frame) { e -> e + el }
            } else TimelineOps.editElements(l, state.frame) { e -> e + el }
        } }
        set(state.copy(selection = setOf(el.id), parts = emptySet()))
        return true
    }

    /** Заменяет медиа-элемент библиотеки с данным [id] на результат [f]. */
    fun updateMedia(id: String, f: (MediaItem) -> MediaItem) {
        set(state.copy(doc = state.doc.copy(
            library = state.doc.library.copy(media = state.doc.library.media.map { if (it.id == id) f(it) else it })
        )))
    }

    /** Длительность звука в кадрах: трим-область × повторы, переведённая в
     *  кадры по fps, минус skipFrames (не меньше одного кадра). */
    fun soundFrames(s: SoundClip, durationMs: Long): Int {
        // A missing trim end falls back to the full media length. The span is at least 1 ms, so a
        // zero or negative trim still yields a frame.
        val span = ((s.trimEndMs?.toLong() ?: durationMs) - s.trimStartMs).coerceAtLeast(1)
        val raw = ceil(span * s.loops.coerceAtLeast(1) * state.doc.fps / 1000.0).toInt()
        // Example: 2500 ms media trimmed from 500 ms at 24 fps gives 2000 ms, which is 48 frames.
        // A `skipFrames` of 60 would clamp the result to 1.
        return maxOf(1, raw - s.skipFrames)
    }

    /**
     * Добавляет звук: новый аудио-слой на месте текущего с клипом на текущем
     * кадре (перед ним — пустой кадр). Медиа добавляется в библиотеку, если
     * его там ещё нет; новый слой становится активным.
     */
    fun addSound(item: MediaItem) {
        val frame = state.frame
        val clip = SoundClip(item.id)
        val frames = soundFrames(clip, item.durationMs)
        edit {
            // The media is appended only if no library item already has this id, so repeated calls
            // never duplicate it.
            val doc = if (it.library.media.none { m -> m.id == item.id })
                it.copy(library = it.library.copy(media = it.library.media + item)) else it
            val adjacent = doc.scene(state.sceneId).layers
                .firstOrNull { layer -> layer.id == state.layerId }
            val keyframes = buildList {
                // For frame 12 this adds a 12-frame filler keyframe at 0, so the clip starts
                // exactly at the playhead.
                if (frame > 0) add(Keyframe(0, frame))
                add(Keyframe(frame, frames, sound = clip))
            }
            val layer = Layer(
                Ids.next("ly"), item.name.ifEmpty { L("Sound", "Звук") }.substringBeforeLast('.'),
                LayerType.AUDIO, adjacent?.parent, 0xFF52D6C6.toInt(), keyframes = keyframes
            )
            // Recorded inside the `edit` lambda and read after `edit` returns, which switches the
            // active layer to the new one.
            pendingLayer = layer.id
            DocumentOps.updateScene(doc, state.sceneId) { s ->
                val at = s.layers.indexOfFirst { l -> l.id == state.layerId }.coerceAtLeast(0)
                s.copy(layers = s.layers.toMutableList().apply { add(at, layer) })
            }
        }
        pendingLayer?.let { pendingLayer = null; set(state.copy(layerId = it)) }
    }

    /** Кадр текущего слоя на текущей позиции, если в нём есть звук. */
    fun soundKey(): Keyframe? = TimelineOps.keyframeAt(state.layer, state.frame)?.takeIf { it.sound != null }

    /** Изменение параметров звука активного кадра. [merge] — ключ слияния
     *  шагов истории. При [fit] длина кадра пересчитывается по длительности
     *  звука, но не дальше начала следующего кадра. */
    fun setSound(merge: String? = null, fit: Boolean = false, f: (SoundClip) -> SoundClip) {
        val k = soundKey() ?: return
        // `soundKey` returns only keyframes whose sound is non-null, so the assertion holds here.
        val s = f(k.sound!!)
        // A missing media item gives 0, which turns off `fit` below.
        val dur = state.doc.library.media.firstOrNull { it.id == s.mediaId }?.durationMs ?: 0L
        edit(merge) { d -> DocumentOps.updateLayer(d, state.sceneId, state.layerId) { l ->
            val keyframes = l.keyframes.map { kf -> if (kf.start == k.start) kf.copy(sound = s) else kf }
            l.copy(keyframes = if (fit && dur > 0) {
                val length = soundFrames(s, dur)
                val next = keyframes.firstOrNull { kf -> kf.start > k.start }
                // Example: a clip at 10 with the next keyframe at 30 gives a gap of 20, so a
                // 48-frame sound gets duration 20. With no later keyframe the length is not
                // capped.
                val gap = if (next != null) next.start - k.start else Int.MAX_VALUE
                keyframes.map { kf -> if (kf.start == k.start) kf.copy(duration = minOf(length, gap)) else kf }
            } else keyframes)
        } }
    }

    /** Можно ли рисовать на текущем слое; если нельзя — показывает сообщение. */
    private fun canDraw(): Boolean {
        val layer = state.layer
        val allowed = layer.visible && !layer.locked &&
            layer.type != LayerType.FOLDER && layer.type != LayerType.CAMERA &&
            layer.type != LayerType.AUDIO
        // A locked layer gets `MSG_LOCKED`; every other refusal gets the generic text.
        if (!allowed) set(state.copy(message = if (layer.locked) MSG_LOCKED else L("You can't draw on this layer", "На этом слое нельзя рисовать")))
        return allowed
    }

    fun currentElements(): List<Element> {
        // Prefers the pending cut document, so the elements shown already reflect an unapplied
        // cut.
        val layer = (cutDoc() ?: state.doc).scene(state.sceneId).layers.firstOrNull { it.id == state.layerId }
            ?: return emptyList()
        return TimelineOps.keyframeAt(layer, state.frame)?.elements ?: emptyList()
    }

    /** Документ после отложенного вырезания, если он построен от текущего документа. */
    fun cutDoc(): Document? = pendingCut?.takeIf { it.first === state.doc }?.second

    /** Применяет отложенное вырезание к состоянию, если документ с тех пор не менялся. */
    private fun materializeCut() {
        // The pending cut is cleared in every case. It is applied only when the current document
        // is the very instance the cut was built from (identity, not equality).
        val cut = pendingCut ?: return
        pendingCut = null
        if (cut.first === state.doc) set(state.copy(doc = cut.second, dirty = true))
    }

    /** Причина, по которой на слое нельзя рисовать, или null, если можно. */
    private fun canDrawOn(st: EditorState): String? {
        val layer = st.layer
        // Only an unlocked rig layer gets this message; a locked one falls through to
        // `MSG_LOCKED`.
        if (layer.type == LayerType.RIG && !layer.locked) {
            return L("You don't draw on a rig layer: it only holds symbols with bones. Choose another layer.",
                "На слое рига не рисуют: здесь только символы с костями. Выберите другой слой.")
        }
        if (layer.visible && !layer.locked && layer.type != LayerType.FOLDER &&
            layer.type != LayerType.CAMERA && layer.type != LayerType.AUDIO) return null
        if (layer.locked) return MSG_LOCKED
        return L("You can't draw on this layer", "На этом слое нельзя рисовать")
    }

    /**
     * Applies `f` to the elements of the keyframe at `st.frame` on `st.layerId` and returns the
     * new document without touching `state`.
     */
    private fun withElements(st: EditorState, f: (List<Element>) -> List<Element>): Document =
        DocumentOps.updateLayer(st.doc, st.sceneId, st.layerId) { l -> TimelineOps.editElements(l, st.frame, f) }

    /** Применяет [f] к последнему MERGE-контуру без трансформации; если его
     *  нет — к новому пустому контуру, который добавляется в конец. */
    private fun mergeDoc(st: EditorState, f: (ShapeElement) -> MergeOps.Out): Document = withElements(st) { els ->
        val i = els.indexOfLast { it is ShapeElement && it.mode == DrawingMode.MERGE && it.transform == Affine.IDENTITY }
        // Only the last MERGE shape with an identity transform is merged into. Transformed ones
        // are skipped, which then leads to a fresh empty shape being appended.
        if (i >= 0) {
            val list = els.toMutableList()
            list[i] = f(els[i] as ShapeElement).shape
            list
        } else els + f(ShapeElement(Ids.next("sh"))).shape
    }

    /**
     * Appends the object shape after all existing elements of the frame, putting it on top in list
     * order.
     */
    private fun objectDoc(st: EditorState, e: ShapeElement): Document = withElements(st) { it + e }

    /**
     * True only when no parts are selected and at least one selected element on the frame is an
     * OBJECT-mode shape, pending cut included.
     */
    val canMergeIntoDrawing: Boolean get() = state.parts.isEmpty() &&
        currentElements().any { it.id in state.selection && it is ShapeElement && it.mode == DrawingMode.OBJECT }

}
