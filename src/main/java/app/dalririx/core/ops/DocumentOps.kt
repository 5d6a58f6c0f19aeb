/*
 * Pure functions that take a Document and return an edited copy, covering scene and layer edits,
 * stage resizing, frame-rate conversion, symbol creation and duplication, and guide-stroke
 * cleanup. updateScene is the hub: most layer edits go through it, so the same calls also edit a
 * library symbol's layers when given a symbol id. Ids.next supplies every fresh id for layers,
 * elements, fills, strokes and symbols. Inputs are never mutated, and each mutable list is a local
 * copy built before being stored.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.transformedBy

/** Pure document edits. */
object DocumentOps {

    /** Update the scene with this id. If no scene has this id, edit the layers of the
     *  library symbol with that id instead. */
    fun updateScene(doc: Document, sceneId: String, f: (Scene) -> Scene): Document {
        // Scenes win over symbols: if a scene and a symbol share an id, only the scene is edited.
        if (doc.scenes.any { it.id == sceneId })
            return doc.copy(scenes = doc.scenes.map { if (it.id == sceneId) f(it) else it })
        // An id matching neither a scene nor a symbol returns the document unchanged.
        val sym = doc.library.symbol(sceneId) ?: return doc
        // The symbol is wrapped in a temporary Scene, and only the layers of f's result are
        // written back, so any other scene field f changes is dropped.
        val scene = f(Scene(sym.id, sym.name, sym.layers))
        return doc.copy(library = doc.library.copy(symbols =
            doc.library.symbols.map { if (it.id == sceneId) it.copy(layers = scene.layers) else it }))
    }

    /** Resize the stage; optionally scale and center all content to fit the new size. */
    fun resizeStage(doc: Document, w: Int, h: Int, scaleContent: Boolean): Document {
        // Each side is clamped to 16..8192 before anything else, so the scale below uses the
        // clamped size.
        val nw = w.coerceIn(16, 8192); val nh = h.coerceIn(16, 8192)
        if (!scaleContent) return doc.copy(width = nw, height = nh)
        // The smaller ratio keeps all content inside the new stage. Example: 800x600 to 1600x900
        // gives k = min(2.0, 1.5) = 1.5, so the content becomes 1200x900.
        val k = minOf(nw.toDouble() / doc.width, nh.toDouble() / doc.height)
        // The leftover space is split evenly. In the example above, tx = (1600 - 1200) / 2 = 200
        // and ty = 0.
        val tx = (nw - doc.width * k) / 2.0; val ty = (nh - doc.height * k) / 2.0
        val m = Affine.translate(tx, ty) * Affine.scale(k)
        return doc.copy(width = nw, height = nh, scenes = doc.scenes.map { sc ->
            sc.copy(layers = sc.layers.map { ly ->
                ly.copy(
                    // Scene-attached layers scale their content by the stage factor.
                    // Camera-attached layers keep their elements as they are, but the
                    // camera keyframes are still moved with the stage.
                    keyframes = ly.keyframes.map { kf ->
                        kf.copy(
                            elements = if (ly.attachToCamera) kf.elements else kf.elements.map { el -> scaledElement(el, m, k) },
                            camera = kf.camera?.let {
                                // Camera centres are mapped by m even on camera-attached layers,
                                // so the framing follows the moved content.
                                val c = m.apply(Vec2(it.cx, it.cy))
                                it.copy(cx = c.x, cy = c.y)
                            },
                            shake = kf.shake?.let { sk -> sk.copy(amplitude = sk.amplitude * k) },
                        )
                    }
                )
            })
        })
    }

    /** Apply the stage-resize transform to an element. Untransformed shapes get their
     *  fills and stroke paths transformed directly and their stroke widths scaled by k;
     *  every other element folds the transform into its own. */
    private fun scaledElement(e: Element, m: Affine, k: Double): Element = when {
        // Only shapes whose transform equals IDENTITY have their geometry baked in, so their
        // transform stays identity afterwards.
        e is ShapeElement && e.transform == Affine.IDENTITY -> {
            // Stroke widths below use the scalar k because m alone would not change a width value.
            val fills = e.fills.map { it.transformedBy(m) }
            val strokes = e.strokes.map { s ->
                s.copy(
                    path = s.path.transformed(m),
                    // Constant-width strokes: rescale with the stage so they stay proportional.
                    width = s.width * k,
                    // Variable-width profiles: scale the widths only, never reposition them.
                    profile = s.profile?.map { it.copy(width = it.width * k) },
                )
            }
            // The pivot and warp pins live in the same local space as the paths, so they move
            // with them; the other shape fields are copied unchanged.
            e.copy(fills = fills, strokes = strokes, pivot = e.pivot?.let { m.apply(it) },
                warp = e.warp?.let { w -> w.copy(pins = w.pins.map { it.copy(rest = m.apply(it.rest), pos = m.apply(it.pos)) }) })
        }
        // Instance / bitmap / text / particles / light / transformed shape — fold the
        // stage transform into their affine.
        else -> e.withTransform(m * e.transform)
    }

    /** Update one layer in a scene. */
    fun updateLayer(doc: Document, sceneId: String, layerId: String, f: (Layer) -> Layer) =
        updateScene(doc, sceneId) { s -> s.copy(layers = s.layers.map { if (it.id == layerId) f(it) else it }) }

    /** New layer above `aboveId` (or at top). Returns updated doc + new layer id. */
    fun addLayer(doc: Document, sceneId: String, aboveId: String?, type: LayerType, name: String? = null): Pair<Document, String> {
        // addLayer reads the layer list once from here, and that list is the one the new layer is
        // inserted into below.
        val scene = doc.scene(sceneId)
        val id = Ids.next("ly")
        // A null or unknown aboveId gives index 0. Inserting at idx puts the new layer before the
        // selected row in list order.
        val idx = scene.layers.indexOfFirst { it.id == aboveId }.let { if (it < 0) 0 else it }
        // A new drawing or guide layer joins the mask of the selected layer. Any other
        // type is placed at the mask layer's position so it stays outside that mask.
        val selected = scene.layers.getOrNull(idx)
        // Only NORMAL and GUIDE layers inherit the selected layer's mask.
        val carryMask = if ((type == LayerType.NORMAL || type == LayerType.GUIDE) && selected != null) selected.maskedBy else null
        // When the selected layer is masked but the new type does not inherit the mask, the layer
        // goes in at the mask layer's own index. If that mask layer is missing, coerceAtLeast
        // sends it to index 0.
        val at = if (selected?.maskedBy != null && carryMask == null)
            scene.layers.indexOfFirst { it.id == selected.maskedBy }.coerceAtLeast(0) else idx
        val label = name ?: when (type) {
            LayerType.FOLDER -> app.dalririx.core.i18n.L("Folder", "Папка")
            LayerType.MASK -> app.dalririx.core.i18n.L("Mask", "Маска")
            LayerType.GUIDE -> app.dalririx.core.i18n.L("Guide", "Направляющая")
            LayerType.CAMERA -> app.dalririx.core.i18n.L("Camera", "Камера")
            LayerType.AUDIO -> app.dalririx.core.i18n.L("Sound", "Звук")
            else -> app.dalririx.core.i18n.L("Layer", "Слой")
        }
        // Numbering counts existing layers of the same type. With two guide layers present the new
        // one is "Guide 3", and names can repeat after deletions.
        val n = scene.layers.count { it.type == type } + 1
        // The default keyframe spans the whole scene length.
        val end = scene.length
        // Parent is copied from the selected layer so the new layer lands in the same folder.
        // Colour cycles through layerColors by the current layer count.
        val layer = Layer(id, "$label $n", type, parent = selected?.parent, color = layerColors[scene.layers.size % layerColors.size], maskedBy = carryMask,
            keyframes = when (type) {
                // Folders hold no keyframes.
                LayerType.FOLDER -> emptyList()
                // The camera starts centred on the stage.
                LayerType.CAMERA -> listOf(Keyframe(0, end, camera = CameraState(doc.width / 2.0, doc.height / 2.0)))
                else -> listOf(Keyframe(0, end))
            })
        // The check runs after the layer is built. If a camera layer already exists, the document
        // comes back unchanged together with that layer's id.
        if (type == LayerType.CAMERA) {
            // only one camera layer per scene: hand back the existing one
            val existingCam = scene.layers.firstOrNull { it.type == LayerType.CAMERA }
            if (existingCam != null) return doc to existingCam.id
        }
        val updated = scene.layers.toMutableList().apply { add(at, layer) }
        // The whole list is replaced with the copy built from the scene read at the top.
        return updateScene(doc, sceneId) { it.copy(layers = updated) } to id
    }

    /** Delete a layer through `LayerTree.delete`, passing `withContent` on.
     *  Never deletes the last layer of the scene. */
    fun deleteLayer(doc: Document, sceneId: String, layerId: String, withContent: Boolean = false): Document =
        updateScene(doc, sceneId) { if (it.layers.size <= 1) it
            else it.copy(layers = LayerTree.delete(it.layers, layerId, withContent)) }

    /** Re-parent/re-order a layer (drag onto another row). */
    fun moveLayerTree(doc: Document, sceneId: String, layerId: String, targetId: String,
        place: LayerTree.Place): Document =
        updateScene(doc, sceneId) { it.copy(layers = LayerTree.move(it.layers, layerId, targetId, place)) }

    /** One visible-order step of a layer. */
    fun stepLayer(doc: Document, sceneId: String, layerId: String, up: Boolean): Document =
        updateScene(doc, sceneId) { it.copy(layers = LayerTree.step(it.layers, layerId, up)) }

    /**
     * Duplicates a layer in place. The copy keeps type, parent, mask and timing, and an unknown
     * layerId leaves the scene unchanged.
     */
    fun duplicateLayer(doc: Document, sceneId: String, layerId: String): Document =
        updateScene(doc, sceneId) { s ->
            val idx = s.layers.indexOfFirst { it.id == layerId }; if (idx < 0) return@updateScene s
            // Only the layer's own id and its element ids are renewed. Other ids held inside
            // keyframes are copied as they are.
            val src = s.layers[idx]
            // Fresh element ids too, so the copy shares no ids with the source.
            val copy = src.copy(id = Ids.next("ly"),
                name = src.name + app.dalririx.core.i18n.L(" copy", " копия"),
                keyframes = src.keyframes.map { k -> k.copy(elements = k.elements.map { reId(it) }) })
            // Inserting at idx puts the copy before the source in list order.
            s.copy(layers = s.layers.toMutableList().apply { add(idx, copy) })
        }

    /** Duplicate a symbol in the library with fresh element ids. A trailing copy
     *  suffix on the source name is stripped before the new one is added, and a
     *  name collision gets a number ("X copy 2", "X copy 3"…). */
    fun duplicateSymbol(doc: Document, symbolId: String): Pair<Document, String?> {
        // An unknown symbol id yields the unchanged document and a null id.
        val src = doc.library.symbol(symbolId) ?: return doc to null
        // The regex strips one trailing copy suffix with an optional number in either language, so
        // "Ball copy 2" becomes "Ball".
        val base = src.name.replace(Regex("( копия| copy)( \\d+)?$"), "")
        val taken = doc.library.symbols.map { it.name }.toSet()
        // first free of: "X copy", "X copy 2", "X copy 3", …
        val copyWord = app.dalririx.core.i18n.L(" copy", " копия")
        var name = base + copyWord
        // The post-increment means the first numbered candidate is "X copy 2", then 3, and so on
        // until a name is free.
        var i = 2; while (name in taken) name = base + copyWord + " " + i++
        val dup = src.copy(id = Ids.next("sym"), name = name,
            layers = src.layers.map { ly -> ly.copy(keyframes = ly.keyframes.map { kf -> kf.copy(elements = kf.elements.map { e -> reId(e) }) }) })
        // The duplicate is appended at the end of the library, and its new id is returned.
        return doc.copy(library = doc.library.copy(symbols = doc.library.symbols + dup)) to dup.id
    }

    /**
     * toIndex counts positions in the list after the layer has been removed. It is clamped, so
     * with three layers a toIndex of 5 becomes 2, the last slot. An unknown layerId leaves the
     * scene unchanged.
     */
    fun moveLayer(doc: Document, sceneId: String, layerId: String, toIndex: Int): Document =
        updateScene(doc, sceneId) { s ->
            val item = s.layers.firstOrNull { it.id == layerId } ?: return@updateScene s
            val mut = s.layers.filter { it.id != layerId }.toMutableList()
            mut.add(toIndex.coerceIn(0, mut.size), item); s.copy(layers = mut)
        }

    /** Give an element (and a shape's fills and strokes) fresh ids. */
    fun reId(e: Element): Element = when (e) {
        is ShapeElement -> e.copy(id = Ids.next("el"),
            fills = e.fills.map { it.copy(id = Ids.next("f")) },
            strokes = e.strokes.map { it.copy(id = Ids.next("s")) })
        is InstanceElement -> e.copy(id = Ids.next("el"))
        is BitmapElement -> e.copy(id = Ids.next("el"))
        is TextElement -> e.copy(id = Ids.next("el"))
        is ParticleElement -> e.copy(id = Ids.next("el"))
        is LightElement -> e.copy(id = Ids.next("el"))
    }

    /** Change the playback rate. `keepDuration` rescales every keyframe (start AND
     *  length) and every frame label so on-screen durations survive the conversion,
     *  rounded to whole frames. */
    fun setFps(doc: Document, fps: Int, keepDuration: Boolean): Document {
        // fps is clamped to 1..120. Without keepDuration only the rate changes, so frame numbers
        // stay and playback time changes.
        val f = fps.coerceIn(1, 120)
        if (!keepDuration || f == doc.fps) return doc.copy(fps = f)
        // Worked example, 24 to 30 fps: k = 1.25. Keys at 0, 10 and 20 with layer end 30 start at
        // 0, 12 and 25. Their lengths become 12, 13 and round(37.5) - 25 = 13.
        val k = f.toDouble() / doc.fps
        fun rescale(layers: List<Layer>): List<Layer> = layers.map { ly ->
            val starts = ly.keyframes.map { kotlin.math.floor(it.start * k).toInt() }
            ly.copy(keyframes = ly.keyframes.mapIndexed { i, kf ->
                // Next boundary = the first later rescaled start, so adjacent keys neither
                // overlap nor leave gaps; the last key ends at the rescaled layer end.
                val e = starts.drop(i + 1).firstOrNull { it > starts[i] } ?: Math.round(ly.end * k).toInt()
                // The length is at least 1. When slowing down, several keys can floor to the same
                // start. With 30 to 10 fps, keys at 0, 1 and 2 all start at 0, distinctBy keeps
                // only the first, and the content of the dropped keys is lost.
                kf.copy(start = starts[i], duration = maxOf(1, e - starts[i]))
            }.distinctBy { it.start })   // never two keys on one frame
        }
        // Library symbols are rescaled the same way as scenes. Labels only have their frame
        // rounded.
        return doc.copy(fps = f,
            scenes = doc.scenes.map { sc -> sc.copy(layers = rescale(sc.layers),
                labels = sc.labels.map { it.copy(frame = Math.round(it.frame * k).toInt()) }) },
            library = doc.library.copy(symbols = doc.library.symbols.map { it.copy(layers = rescale(it.layers)) }))
    }

    /** Move the `elementIds` elements of the layer's keyframe at `frame` into a NEW
     *  symbol and put one instance of it where the first of them was. The keyframe's
     *  other elements stay as-is. */
    fun convertToSymbol(doc: Document, sceneId: String, layerId: String, frame: Int,
        elementIds: Set<String>, name: String, type: app.dalririx.core.model.SymbolType): Document {
        // first throws NoSuchElementException if no layer in the scene has layerId.
        val layer = doc.scene(sceneId).layers.first { it.id == layerId }
        // If no keyframe is returned for this frame, nothing changes.
        val kf = TimelineOps.keyframeAt(layer, frame) ?: return doc
        val els = kf.elements.filter { it.id in elementIds }
        // If none of the ids are in the keyframe, no symbol is created.
        if (els.isEmpty()) return doc
        val symId = Ids.next("sym")
        // The new symbol has one layer with one keyframe of length 1, holding the moved elements
        // unchanged and in their original order.
        val sym = Symbol(symId, name, type, listOf(Layer(Ids.next("ly"),
            app.dalririx.core.i18n.L("Layer 1", "Слой 1"), keyframes = listOf(Keyframe(0, 1, els)))))
        // The instance loops its symbol.
        val instance = InstanceElement(Ids.next("el"), symbolId = symId, loop = app.dalririx.core.model.LoopSettings(LoopMode.LOOP))
        val out = updateLayer(doc, sceneId, layerId) { ly ->
            ly.copy(keyframes = ly.keyframes.map { k ->
                if (k !== kf) k else {
                    // Example: elements [a, B, c, D] with B and D selected give at = 1. Filtering
                    // leaves [a, c], and inserting gives [a, instance, c].
                    val at = k.elements.indexOfFirst { it.id in elementIds }
                    k.copy(elements = k.elements.filter { it.id !in elementIds }
                        .toMutableList().apply { add(at.coerceIn(0, size), instance) })
                }
            })
        }
        // The symbol is added only after the layer edit succeeds, and it is appended at the end of
        // the library.
        return out.copy(library = out.library.copy(
            symbols = out.library.symbols + sym))
    }

    /** Strip every stroke with `role == GUIDE` from all shape elements in the
     *  layer (across all key frames). Shapes that become empty get deleted. */
    fun removeGuideLines(doc: Document, sceneId: String, layerId: String): Document =
        updateLayer(doc, sceneId, layerId) { ly ->
            ly.copy(keyframes = ly.keyframes.map { kf ->
                val updatedAll = kf.elements.map { el ->
                    if (el is ShapeElement) {
                        // Only strokes with role GUIDE are removed, and fills are kept.
                        val s = el.strokes.filterNot { it.role == StrokeRole.GUIDE }
                        el.copy(strokes = s)
                    } else el
                }.filter { el -> el !is ShapeElement || el.fills.isNotEmpty() || el.strokes.isNotEmpty() }
                // The filter above also deletes shapes that were already empty, not only those
                // emptied here. Non-shape elements always stay.
                kf.copy(elements = updatedAll)
            })
        }

    /**
     * These hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long, hence toInt().
     * addLayer picks from this list by layer count modulo its size.
     */
    private val layerColors = listOf(0xFF5B9BFF.toInt(), 0xFF3FBF8A.toInt(), 0xFFF5B547.toInt(),
        0xFF8B7CF6.toInt(), 0xFFFF6A3D.toInt(), 0xFF4FA3E0.toInt())
}
