/*
 * Holds the editor state and implements the frame, tween and clipboard actions on it. Frame and
 * tween actions read the selected range or the keyframe under the current frame from state, then
 * run one edit that rewrites the layer. Tween changes end by posting a notice when the tween
 * cannot be built. Copy collects selected elements, fills and strokes cut from other shapes, and
 * picks on other layers, along with the library symbols and media they reference. Cut copies and
 * then deletes; paste checks limits and the rig-layer rule, writes into the document and selects
 * what it inserted.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Ease
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

/**
 * Редактор сцены. Хранит состояние [state] и реализует инструменты/операции.
 */
class Editor {

    /**
     * Set to true by pasteInPlace when the paste leaves shape parts selected.
     */
    private var floating = false

    /**
     * Replaced as a whole through copies; the private setter keeps every change inside Editor.
     */
    var state: EditorState = EditorState()
        private set

    // ─── кадры и твины ─────────────────────────────────────────────────────────

    /** Очистить выбранный диапазон кадров, предварительно разрезав слой по его границам. */
    fun blankFrames() {
        val from = rFrom
        // Converts the inclusive selection end to an exclusive bound: rFrom 3 and rTo 5 give the
        // range [3, 6).
        val end = rTo + 1
        val library = state.doc.library
        frameEdit { l ->
            val layer = splitAt(l, from, library)
            // The second split happens only when end falls inside the layer, so a range reaching
            // the layer's end is blanked without a split there.
            TimelineOps.blankRange(if (end < layer.end) splitAt(layer, end, library) else layer, from, end)
        }
    }

    fun createTween(type: TweenType) {
        // The bounds are read once, before the edit lambda runs, so the edit uses the range as it
        // stood at the call.
        val from = rFrom
        val to = rTo
        frameEdit { TimelineOps.createTween(it, from, to, type) }
        // Runs after the edit, so it checks the tween that was just created.
        reportTween()
    }

    fun removeTween() {
        val from = rFrom
        val to = rTo
        frameEdit { TimelineOps.removeTween(it, from, to) }
    }

    fun setTweenEase(ease: Ease, merge: String? = null) {
        // Does nothing when no keyframe covers the current frame or that keyframe has no tween.
        val keyframe = TimelineOps.keyframeAt(state.layer, state.frame) ?: return
        val tween = keyframe.tween ?: return
        edit(merge) {
            DocumentOps.updateLayer(it, state.sceneId, state.layerId) { l ->
                TimelineOps.setTween(l, keyframe.start, tween.copy(ease = ease))
            }
        }
    }

    /** Задать (или при `ease == null` снять) отдельную кривую для свойства твина. */
    fun setTweenPropEase(prop: TweenProp, ease: Ease?, merge: String? = null) {
        val keyframe = TimelineOps.keyframeAt(state.layer, state.frame) ?: return
        val tween = keyframe.tween ?: return
        // Map minus key drops the property's entry; map plus pair adds it or overwrites an
        // existing one.
        val propEases = if (ease == null) tween.propEases - prop else tween.propEases + (prop to ease)
        edit(merge) {
            DocumentOps.updateLayer(it, state.sceneId, state.layerId) { l ->
                TimelineOps.setTween(l, keyframe.start, tween.copy(propEases = propEases))
            }
        }
    }

    /**
     * f receives the tween as it was before the edit, and its result is stored at the keyframe's
     * start.
     */
    fun setTweenProps(merge: String? = null, f: (Tween) -> Tween) {
        val keyframe = TimelineOps.keyframeAt(state.layer, state.frame) ?: return
        val tween = keyframe.tween ?: return
        edit(merge) {
            DocumentOps.updateLayer(it, state.sceneId, state.layerId) { l ->
                TimelineOps.setTween(l, keyframe.start, f(tween))
            }
        }
        reportTween()
    }

    /** Показать сообщение, если твин в текущем кадре построить нельзя. */
    private fun reportTween() {
        val keyframe = TimelineOps.keyframeAt(state.layer, state.frame) ?: return
        // A notice is set only when a keyframe exists and the evaluator reports a problem.
        val problem = FrameEvaluator.tweenProblem(state.layer, keyframe) ?: return
        set(state.copy(notice = problem))
    }

    // ─── буфер обмена ────────────────────────────────────────────────────────

    /** Символы и медиа из библиотеки, на которые ссылаются элементы (рекурсивно через символы). */
    private fun dependencies(els: List<Element>): Pair<List<Symbol>, List<MediaItem>> {
        val library = state.doc.library
        // Ordered map: symbols come out in discovery order, each once.
        val symbols = LinkedHashMap<String, Symbol>()
        val mediaIds = LinkedHashSet<String>()

        fun walk(list: List<Element>) {
            for (element in list) {
                if (element is InstanceElement) {
                    if (!symbols.containsKey(element.symbolId)) {
                        // A symbol id not found in the library is skipped.
                        val symbol = library.symbol(element.symbolId)
                        if (symbol != null) {
                            // Recorded before its layers are walked, so a symbol that nests itself
                            // stops at the containsKey check and does not recurse forever.
                            symbols[symbol.id] = symbol
                            for (layer in symbol.layers) {
                                for (keyframe in layer.keyframes) {
                                    walk(keyframe.elements)
                                    val sound = keyframe.sound
                                    if (sound != null) mediaIds.add(sound.mediaId)
                                }
                            }
                        }
                    }
                    // Instances never reach the bitmap check.
                    continue
                }
                if (element is BitmapElement) mediaIds.add(element.mediaId)
            }
        }

        walk(els)
        // Media keep library order, and ids with no library item are dropped.
        return symbols.values.toList() to library.media.filter { it.id in mediaIds }
    }

    val canCopy: Boolean
        get() = hasSelection || state.pointTarget != null

    fun copySelection(): ElementClipboard? {
        materializeCut()
        val elements = currentElements()
        var parts: Set<PartRef> = state.parts
        val pointTarget = state.pointTarget
        // без выделения копируется часть фигуры под точкой
        if (pointTarget != null && !hasSelection) {
            // With nothing selected, the fill and stroke under the point become the only parts
            // copied.
            parts = setOf(PartRef(pointTarget.elementId, pointTarget.fillId, pointTarget.strokeId))
        }
        val main = elements.filter { it.id in state.selection }
        // от невыделенных фигур берутся только выбранные заливки и контуры
        val partial = elements.filterIsInstance<ShapeElement>().mapNotNull { shape ->
            val refs = parts.filter { it.elementId == shape.id && it.elementId !in state.selection }
            if (refs.isEmpty()) return@mapNotNull null
            val fillIds = refs.mapNotNull { it.fillId }.toSet()
            val strokeIds = refs.mapNotNull { it.strokeId }.toSet()
            // Example: a shape with fills a and b and a part ref for fill a only yields a copy
            // holding fill a and no strokes.
            val cut = shape.copy(
                fills = shape.fills.filter { it.id in fillIds },
                strokes = shape.strokes.filter { it.id in strokeIds },
            )
            // A shape whose refs match none of its fills or strokes is dropped.
            if (cut.fills.isNotEmpty() || cut.strokes.isNotEmpty()) cut else null
        }
        val others = state.others.mapNotNull { (key, value) ->
            val layer = state.scene.layers.firstOrNull { it.id == key } ?: return@mapNotNull null
            val keyframe = TimelineOps.keyframeAt(layer, state.frame) ?: return@mapNotNull null
            // Prefers the elements shownOn returns for that layer and falls back to the keyframe's
            // own elements when none match.
            val picked = shownOn(key).filter { it.id in value }
                .ifEmpty { keyframe.elements.filter { it.id in value } }
            if (picked.isNotEmpty()) key to picked else null
        }.toMap()
        // Symbols and media start empty and are filled only for a non-empty clipboard.
        val clipboard = ElementClipboard(main, partial, others, emptyList(), emptyList(), state.sceneId)
        if (clipboard.isEmpty()) return null
        // partial holds only shapes, which the walk would not collect from, so it is left out.
        val (symbols, media) = dependencies(main + others.values.flatten())
        return clipboard.copy(symbols = symbols, media = media)
    }

    fun cutSelection(): ElementClipboard? {
        val clipboard = copySelection() ?: return null
        // Turns the point target into a part selection, so the following deleteSelection sees a
        // selected part rather than a point target.
        if (!hasSelection && state.pointTarget != null) {
            val pointTarget = state.pointTarget!!
            set(state.copy(
                parts = setOf(PartRef(pointTarget.elementId, pointTarget.fillId, pointTarget.strokeId)),
                pointTarget = null,
            ))
        }
        deleteSelection()
        return clipboard
    }

    fun pasteInPlace(clip: ElementClipboard): Boolean {
        if (clip.isEmpty()) return false
        // These two run before the checks below, so they take effect even when the paste is
        // rejected.
        settleFloating()
        materializeCut()
        if (!canDraw()) return false
        // The limit is counted over main elements only.
        val (firstCount, secondCount) = ProLimits.sourcesIn(clip.main)
        if (!ProLimits.canAddSources(state.doc, state.scene, firstCount, secondCount)) return false
        // на слой рига можно вставлять только экземпляры символов
        if (state.layer.type == LayerType.RIG &&
            (clip.parts.isNotEmpty() || !clip.main.all { it is InstanceElement })
        ) {
            set(state.copy(
                notice = L(
                    "You don't draw on a rig layer: it only holds symbols with bones. Choose another layer.",
                    "\u041d\u0430 \u0441\u043b\u043e\u0435 \u0440\u0438\u0433\u0430 \u043d\u0435 \u0440\u0438\u0441\u0443\u044e\u0442: \u0437\u0434\u0435\u0441\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0441\u0438\u043c\u0432\u043e\u043b\u044b \u0441 \u043a\u043e\u0441\u0442\u044f\u043c\u0438. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0441\u043b\u043e\u0439.",
                ),
            ))
            return false
        }
        // Filled by pasteInto during the edit and then stored in state as the new selection.
        val selection = LinkedHashSet<String>()
        val parts = LinkedHashSet<PartRef>()
        val others = HashMap<String, Set<String>>()
        edit { doc -> pasteInto(clip, selection, others, parts, doc) }
        set(state.copy(selection = selection, parts = parts, others = others, pointTarget = null))
        // вставленные части фигур остаются плавающими до фиксации
        if (parts.isNotEmpty()) floating = true
        return true
    }
}
