/*
 * Places a library sprite's layers into the current scene and makes particle sprite symbols,
 * either from the current selection or as an empty symbol to draw into. Document changes go
 * through edit, which takes a lambda from the current document to a new one, while state supplies
 * the scene, layer, frame, selection and particle settings. placeSpriteLayers merges the incoming
 * symbols and media, copies the root symbol's layers with fresh ids shifted to the current frame,
 * and inserts them under a new folder layer. The particle paths build a graphic symbol in a
 * "Particles" folder and add it to the library, then hand it to the selected emitter's part or to
 * the current particle settings.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LibFolder
import app.dalririx.core.model.Library
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {
    /**
     * Only ever cleared here, when particle drawing starts.
     */
    private var pendingCut: Pair<Document, Document>? = null
    private var state: EditorState

// ── Вставка спрайта ───────────────────────────────────────────────────────
    /**
     * Раскладывает слои корневого символа в текущую сцену: над текущим слоем
     * встаёт новая папка-слой, под ней — копии слоёв символа с ключами,
     * сдвинутыми на текущий кадр. Папка становится текущим слоем.
     * Возвращает медиа, добавленные при переносе.
     */
    fun placeSpriteLayers(
        name: String,
        rootId: String,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        policy: Editor.RepeatPolicy = RepeatPolicy.REUSE,
        folder: String? = null,
    ): List<Pair<MediaItem, String>> {
        // Scene, layer and frame are read before the edit, so the lambda and the later state
        // update use the values from the moment of the call.
        val sceneId = state.sceneId
        val layerId = state.layerId
        val frame = state.frame
        var newMediaResult: List<Pair<MediaItem, String>> = emptyList()
        // Stays null when the root symbol is missing after the merge, so the current layer is left
        // as it was.
        var layerRef = null as String?
        edit { d0 ->
            val merged = mergeInto(d0, symbols, media, policy, folder, setOf(rootId))
            newMediaResult = merged.newMedia
            // The root is looked up by its incoming id in remapped; if it is absent, the edit
            // returns the document unchanged.
            val symbol = merged.remapped[rootId] ?: return@edit d0
            val layer = d0.scene(sceneId).layers.firstOrNull { it?.id == layerId }
            // The folder takes the current layer's parent, so it sits at the same nesting level;
            // if the current layer is not found, the parent is null.
            val layer1 = Layer(
                Ids.next("ly"),
                name,
                LayerType.FOLDER,
                layer?.parent,
            )
            layerRef = layer1.id
            val layers = symbol.layers
            // All old-to-new ids are assigned in a first pass, so parent, mask and guide
            // references can resolve even when they point to a layer that comes later in the list.
            val map = LinkedHashMap<String, String>()
            for (layer2 in layers) {
                val str = layer2.id
                val nextId = Ids.next("ly")
                map.put(str, nextId)
            }
            val collection: ArrayList<Layer> = ArrayList<Layer>()
            for (layer2 in layers) {
                val collection1: ArrayList<Keyframe> = ArrayList<Keyframe>()
                for (keyframe in layer2.keyframes) {
                    // Keys keep their spacing but move by the current frame: a key at start 3
                    // placed on frame 10 starts at 13.
                    val i1 = keyframe.start + frame
                    val collection2: ArrayList<Element> = ArrayList<Element>()
                    for (element in keyframe.elements) {
                        collection2.add(DocumentOps.reId(element))
                    }
                    collection1.add(
                        keyframe.copy(
                            start = i1,
                            elements = collection2,
                        ),
                    )
                }
                var list2: List<Keyframe> = collection1
                val value = map.getValue(layer2.id)
                val parent = layer2.parent
                val s5: String
                // Top-level layers go under the new folder, and a parent that is not among the
                // symbol's layers also falls back to the folder.
                if (parent == null) {
                    s5 = layer1.id
                } else {
                    s5 = map.get(parent) ?: layer1.id
                }
                val maskedBy = layer2.maskedBy
                val s6: String?
                if (maskedBy != null) {
                    // A mask or guide reference to a layer outside the symbol becomes null instead
                    // of keeping the stale id.
                    s6 = map.get(maskedBy)
                } else {
                    s6 = null
                }
                val guidedBy = layer2.guidedBy
                val s7: String?
                if (guidedBy != null) {
                    s7 = map.get(guidedBy)
                } else {
                    s7 = null
                }
                // Пустой ключ с 0 держит содержимое слоя начиная с текущего кадра.
                if (frame > 0 && !list2.isEmpty()) {
                    list2 =
                        listOf(
                            Keyframe(
                                0,
                                frame,
                            ),
                        ) + list2
                }
                collection.add(
                    layer2.copy(
                        id = value,
                        parent = s5,
                        maskedBy = s6,
                        guidedBy = s7,
                        keyframes = list2,
                    ),
                )
            }
            val list2: List<Layer> = collection
            DocumentOps.updateScene(
                merged.doc,
                sceneId,
            ) { sc ->
                var i2 = sc.layers.indexOfFirst { it?.id == layerId }
                val coerceAtLeast1 = i2.coerceAtLeast(0)
                val list4 = sc.layers.toMutableList()
                // The folder comes first, followed by its children, all placed at the current
                // layer's former index, which pushes that layer after them.
                list4.addAll(coerceAtLeast1, listOf(layer1) + list2)
                sc.copy(layers = list4)
            }
        }
        val element = layerRef
        // Runs after the edit, so the new folder becomes the current layer only when the placement
        // actually happened.
        if (element != null) {
            set(state.copy(layerId = element))
        }
        // Set inside the edit right after the merge, so it holds the new media even when the root
        // symbol was not found.
        return newMediaResult
    }

    /** Выделение как плоский список: основные элементы и их части. */
    private fun selectedAsElements(): List<Element> {
        val clipboard = copySelection() ?: return emptyList()
        return clipboard.main + clipboard.parts
    }

    /**
     * Спрайт частицы из выделения: выделенные рисунки (без эмиттеров)
     * выставляются центром в ноль и кладутся в новый символ в папке
     * «Частицы». Возвращает id символа или null, если сделать его не из чего.
     */
    fun particleSpriteFromSelection(): String? {
        val iterable = selectedAsElements()
        // Emitters are dropped, so a selection made only of emitters counts as empty and shows the
        // message.
        val list = iterable.filter { it !is ParticleElement }
        if (list.isEmpty()) {
            set(
                state.copy(
                    message = "Select a drawing or a symbol first" L
                        "Сначала выделите рисунок или символ",
                ),
            )
            return null
        }
        val library = state.doc.library
        val rects = ArrayList<Rect>()
        // Elements without scene bounds are skipped; if none have bounds, the method returns null
        // without a message.
        for (element in list) {
            val rect = HitTest.sceneBounds(element, library)
            if (rect != null) {
                rects.add(rect)
            }
        }
        if (rects.isEmpty()) {
            return null
        }
        var o: Rect = rects.get(0)
        for (rect in rects.drop(1)) {
            o = o.union(rect)
        }
        val rect = o
        // Centre of the union: left 10 and right 30 give 20; top 0 and bottom 40 give 20.
        val d = rect.left + rect.right
        val d1 = 2.0
        val d2 = d / d1
        val d3 = (rect.top + rect.bottom) / d1
        val list2 =
            list.map { element ->
                element.withTransform(Affine.translate(-d2, -d3).times(element.transform))
            }
        val s = "Particles" L "Частицы"
        // The folder is reused by name; otherwise a new one is made, and it enters the library
        // only inside the edit below.
        var folder =
            library.folders.firstOrNull { it?.name == s }
                ?: LibFolder(Ids.next("fold"), s)
        // With two symbols already in the folder, the new one is named Particle 3.
        val i = library.symbols.count { it.folder == folder.id }
        val i1 = i + 1
        val symbol =
            Symbol(
                Ids.next("sym"),
                "Particle $i1" L "Частица $i1",
                SymbolType.GRAPHIC,
                listOf(
                    Layer(
                        Ids.next("layer"),
                        "Layer 1" L "Слой 1",
                        keyframes = listOf(
                            Keyframe(
                                0,
                                1,
                                list2,
                            ),
                        ),
                    ),
                ),
                folder.id,
            )
        val folder1 = folder
        edit { d4 ->
            val library1 = d4.library
            val list3 = d4.library.symbols + symbol
            val folders1 =
                if (d4.library.folders.any { it?.id == folder1.id }) {
                    d4.library.folders
                } else {
                    d4.library.folders + folder1
                }
            d4.copy(
                library = library1.copy(symbols = list3, folders = folders1),
            )
        }
        // The sprite goes into the current particle settings only when no emitter is selected;
        // with one selected, this path leaves it untouched.
        spriteOutsideDoc(symbol.id)
        return symbol.id
    }

    /**
     * Папка под рисунки частиц. Ищется по имени: папку можно переименовать
     * вручную, и тогда следующий спрайт заведёт новую.
     */
    private fun particleFolder(lib: Library): LibFolder {
        val s = "Particles" L "Частицы"
        return lib.folders.firstOrNull { it?.name == s }
            ?: LibFolder(Ids.next("fold"), s)
    }

    /** Добавляет символ в библиотеку, а папку — если её там ещё нет. */
    private fun withParticleSymbol(
        d: Document,
        sym: Symbol,
        folder: LibFolder,
    ): Document {
        val library = d.library
        // Same library update as in particleSpriteFromSelection: the symbol is always appended,
        // while the folder is added only if its id is new.
        val list = d.library.symbols + sym
        val folders1 =
            if (d.library.folders.any { it?.id == folder.id }) {
                d.library.folders
            } else {
                d.library.folders + folder
            }
        return d.copy(
            library = library.copy(symbols = list, folders = folders1),
        )
    }

    /** Графический символ частицы в папке с одним слоем из данных ключей; без имени — «Частица N». */
    private fun particleSymbol(
        lib: Library,
        folder: LibFolder,
        keys: List<Keyframe>,
        name: String? = null,
    ): Symbol {
        // Numbering counts the symbols already in the folder, so the first one is N = 1.
        var i = lib.symbols.count { it.folder == folder.id }
        val i1 = i + 1
        return Symbol(
            Ids.next("sym"),
            name ?: "Particle $i1" L "Частица $i1",
            SymbolType.GRAPHIC,
            listOf(
                Layer(
                    Ids.next("layer"),
                    "Layer 1" L "Слой 1",
                    keyframes = keys,
                ),
            ),
            folder.id,
        )
    }

    /** Ставит спрайт выбранной части выделенного эмиттера на текущем кадре. */
    private fun spriteInDoc(
        d: Document,
        symId: String,
    ): Document {
        // With no selected emitter, the document is returned as it was.
        val emitter = selectedEmitter ?: return d
        val editor = this
        // The part index is clamped to the emitter's parts: with particlePart 5 and three parts,
        // part 2 is used.
        val coerceIn = state.particlePart.coerceIn(0, emitter.parts.size - 1)
        // Only the element at the current frame of the current layer whose id matches the emitter
        // is rewritten; all other elements pass through unchanged.
        return DocumentOps.updateLayer(d, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(
                l,
                editor.state.frame,
            ) { els ->
                els.map { element2 ->
                    if (element2 is ParticleElement &&
                        element2.id == emitter.id
                    ) {
                        element2.withPartSettings(
                            coerceIn,
                            element2.partSettings(coerceIn).copy(
                                look = ParticleLook.SPRITE,
                                spriteId = symId,
                            ),
                        ).copy(presetModified = element2.preset != null)
                    } else {
                        element2
                    }
                }
            }
        }
    }

    /** Без выделенного эмиттера спрайт ставится в текущие настройки частиц. */
    private fun spriteOutsideDoc(symId: String) {
        val emitter = selectedEmitter
        if (emitter == null) {
            setParticles(
                { it ->
                    it.copy(
                        look = ParticleLook.SPRITE,
                        spriteId = symId,
                    )
                },
            )
        }
    }

    /**
     * Заводит пустой символ частицы, назначает его спрайтом и начинает
     * рисовать его через [startParticleDrawing]. Возвращает id символа или null.
     */
    fun drawParticle(fromConstructor: Boolean = false): String? {
        // When the feature is not allowed, the method returns before anything is changed.
        if (!ProLimits.allow(ProFeature.PARTICLE_DRAWING, false)) return null
        settleFloating()
        // Floating content is settled and pendingCut cleared before the library is changed.
        pendingCut = null
        val library = state.doc.library
        val folder = particleFolder(library)
        // The symbol starts with one empty key, ready to be drawn into.
        val symbol = particleSymbol(
            library, folder, listOf(Keyframe(0, 1)),
        )
        // The emitter and part are captured before the edit, so startParticleDrawing gets the same
        // target the sprite was assigned to; the constructor path passes no emitter.
        val element: ParticleElement? = if (fromConstructor) null else selectedEmitter
        val particlePart = state.particlePart
        val editor = this
        edit { d ->
            val document = editor.withParticleSymbol(d, symbol, folder)
            if (fromConstructor) {
                document
            } else {
                // Outside the constructor, the symbol becomes the sprite of the selected emitter's
                // part in the same edit that adds it to the library.
                editor.spriteInDoc(document, symbol.id)
            }
        }
        if (!fromConstructor) spriteOutsideDoc(symbol.id)
        // The symbol stays in the library even when drawing fails to start and null is returned.
        return if (startParticleDrawing(symbol.id, element?.id, particlePart, fromConstructor)) {
            symbol.id
        } else {
            null
        }
    }

    /**
     * Passed through to mergeInto; placeSpriteLayers defaults to REUSE.
     */
    enum class RepeatPolicy {
        REUSE,

        COPY,
    }
}
