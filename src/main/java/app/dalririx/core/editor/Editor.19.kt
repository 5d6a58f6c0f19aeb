/*
 * Handles particle editing in the editor. It opens a particle sprite symbol for drawing as an
 * isolated nested level and later returns to the emitter. It also adds or removes frames of the
 * drawn symbol, reuses or creates ready-made particle shapes, and builds a path emitter from the
 * outlines of the selection. All changes go through set or edit on the EditorState held in state.
 * The particleDrawing record carries the stack depth and the previous tool, so
 * finishParticleDrawing can undo exactly what startParticleDrawing did.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.EmitPath
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {

    private var state = EditorState()

    /**
     * Reset to null whenever a particle symbol is opened for drawing.
     */
    private var pendingCut: Pair<Document, app.dalririx.core.model.Document>? = null

    // ---- Particles / emitters ----

    /** Открыть символ частицы на рисование.
     *
     *  [sym] — символ частицы; [extra] — другие символы. Те из них и [sym], которых ещё нет
     *  в библиотеке, добавляются в папку частиц. */
    fun editParticleSymbol(sym: Symbol, extra: List<Symbol>): String? {
        // When the feature is not allowed, nothing changes and null is returned.
        if (!ProLimits.allow(ProFeature.PARTICLE_DRAWING, false)) return null
        settleFloating(); pendingCut = null

        // Символы, которых ещё нет в библиотеке, кладём в папку частиц.
        val lib0 = state.doc.library
        val taken = lib0.symbols.map { it.id }.toHashSet()
        // Copies of sym are dropped from extra, sym is appended last, and anything already in the
        // library by id is skipped; e.g. extra [a, s] with sym s and a already present gives [s].
        val fresh = (extra.filterNot { it.id == sym.id } + sym).filterNot { it.id in taken }
        if (fresh.isNotEmpty()) {
            // The folder is resolved before the edit, and it is appended inside the edit only when
            // the library does not already hold its id, so no folder is duplicated.
            val folder = particleFolder(lib0)
            edit { d ->
                val lib = d.library
                val named = fresh.map { s -> s.copy(folder = folder.id) }
                d.copy(library = lib.copy(
                    symbols = lib.symbols + named,
                    folders = if (lib.folders.any { it.id == folder.id }) lib.folders
                              else lib.folders + folder))
            }
        }
        // Returns sym.id only when drawing actually started, always marked as coming from the
        // constructor.
        return if (startParticleDrawing(sym.id, null, state.particlePart, fromConstructor = true))
            sym.id else null
    }

    fun editParticleDrawing(fromConstructor: Boolean = false): Boolean {
        if (!ProLimits.allow(ProFeature.PARTICLE_DRAWING, false)) return false
        // Fails when the edited settings name no sprite symbol.
        val spriteId = editedParticleSettings.spriteSymbol ?: return false
        return startParticleDrawing(spriteId, selectedEmitter?.id,
            state.particlePart, fromConstructor)
    }

    private fun startParticleDrawing(
        symId: String, emitterId: String?, part: Int, fromConstructor: Boolean,
    ): Boolean {
        val sym = state.doc.library.symbol(symId) ?: return false
        // Символ ещё не открыт ни на одном уровне — входим в него.
        if (sym.id != state.sceneId && state.editStack.none { it.sceneId == sym.id }) {
            // The depth of the level about to be pushed is recorded so finishing knows how far to
            // pop; with an empty stack it is 1.
            val depth = state.editStack.size + 1
            // The symbol is entered at frame 0, centred on the document and isolated.
            val pushed = pushLevel(sym, 0,
                Affine.translate(state.doc.width / 2.0, state.doc.height / 2.0),
                isolated = true)
            // After a successful push, the particles tool is swapped for the brush, while prevTool
            // keeps the original so finishing can restore it.
            if (!pushed) return false
            set(state.copy(

                tool = if (state.tool == Tool.PARTICLES) Tool.BRUSH else state.tool,
                particleDrawing = ParticleDrawing(
                    symId, emitterId, part, depth = depth,
                    fromConstructor = fromConstructor, prevTool = state.tool),
            ))
            return true
        }
        // Этот символ уже открыт — сообщаем об этом.
        set(state.copy(message = L("This drawing is already open",
            "Этот рисунок уже открыт")))
        // Reached when the symbol is already the current scene or is somewhere in the edit stack.
        return false
    }

    /** Выйти из режима рисования обратно к эмиттеру. */
    fun finishParticleDrawing(): ParticleDrawing? {
        val d = state.particleDrawing ?: return null
        settleFloating()
        // Exits levels until the stack is shorter than the recorded depth; e.g. depth 2 with three
        // levels exits twice, leaving one.
        while (state.editingSymbol && state.editStack.size >= d.depth) exitSymbol()
        // Эмиттер выделяется, только если он есть среди элементов текущего кадра.
        val keep = d.emitterId?.takeIf { eid -> currentElements().any { it.id == eid } }
        set(state.copy(
            tool = d.prevTool, particlePart = d.part, particleDrawing = null,
            selection = keep?.let { setOf(it) } ?: emptySet(), hidden = emptySet(),
            particleReturn = null,
        ))
        return d
    }

    /** Символ частицы, если сейчас открыт именно он. */
    private fun getDrawnParticle(): Symbol? {
        val d = state.particleDrawing ?: return null
        // Null also when a symbol nested inside the particle symbol is the active scene.
        if (d.symbolId != state.sceneId) return null   // открыт не символ частицы
        return state.doc.library.symbol(d.symbolId)
    }

    val particleDrawingFrames: Int get() = getDrawnParticle()?.length ?: 0

    fun addParticleFrame(): Boolean {
        val s = getDrawnParticle() ?: return false
        val len = s.length
        // A drawn particle holds at most four frames.
        if (len >= 4) return false
        settleFloating()
        val layerId = state.layerId
        edit { d -> DocumentOps.updateScene(d, s.id) { sc ->
            sc.copy(layers = sc.layers.map { ly ->
                if (ly.type == app.dalririx.core.model.LayerType.FOLDER) ly
                else if (ly.id != layerId && ly.keyframes.isNotEmpty())
                    // Other non-empty layers are stretched by one frame at len - 1, while the
                    // current layer and empty layers get a blank keyframe at len; with len 2 the
                    // new frame is index 2.
                    TimelineOps.insertFrames(ly, len - 1)
                else TimelineOps.insertKeyframe(ly, len, copyFromPrevious = false)
            })
        } }
        // Moves the playhead onto the frame just created.
        goTo(len)
        return true
    }

    fun removeParticleFrame(): Boolean {
        val s = getDrawnParticle() ?: return false
        val len = s.length
        // At least one frame must remain.
        if (len <= 1) return false
        settleFloating()
        // The frame is clamped so an out-of-range playhead removes the last frame.
        val f = state.frame.coerceIn(0, len - 1)
        edit { d -> DocumentOps.updateScene(d, s.id) { sc ->
            sc.copy(layers = sc.layers.map { ly ->
                if (ly.type == app.dalririx.core.model.LayerType.FOLDER) ly
                else TimelineOps.removeFrames(ly, f, f + 1)
            })
        } }
        // Keeps the playhead in range; with len 3 and f 2 it moves to 1, with f 0 it stays at 0.
        goTo(minOf(f, len - 2))
        return true
    }

    // ---- Готовые формы частиц

    /** Взять готовую форму частицы: символ с её названием в папке частиц берётся готовый,
     *  иначе создаётся новый. Возвращает id символа. */
    fun useParticleShape(shapeId: String): String? {
        if (!particlesOk()) return null
        val shape = ParticleShapes.byId(shapeId) ?: return null
        val lib = state.doc.library
        val folder = particleFolder(lib)
        val title = shape.title
        // Matching by folder and name lets repeated calls reuse one symbol instead of creating
        // duplicates.
        val existing = lib.symbols.firstOrNull { it.folder == folder.id && it.name == title }
        val sym = existing ?: particleSymbol(lib, folder,
            listOf(Keyframe(0, 1, listOf(ParticleShapes.element(shape)))), title)
        // Only a newly created symbol is added to the document before spriteInDoc is applied.
        edit { d ->
            spriteInDoc(if (existing == null) withParticleSymbol(d, sym, folder) else d, sym.id)
        }
        spriteOutsideDoc(sym.id)
        return sym.id
    }

    /** Эмиттер, который испускает частицы по контурам выделенных элементов. */
    fun emitterFromSelectionShape(mode: EmitPathMode): String? {
        if (!particlesOk()) return null
        // Particle elements never contribute outlines.
        val els = selectedAsElements().filterNot { it is ParticleElement }
        if (els.isEmpty()) {
            set(state.copy(message = L("Select a shape or a line first",
                "Сначала выделите фигуру или линию")))
            return null
        }
        val lib = state.doc.library
        val contours = ArrayList<List<Vec2>>()
        val closed = ArrayList<Boolean>()
        for (el in els) {
            if (el is ShapeElement) {
                // Fill contours need three points and always count as closed; points are mapped
                // into scene space by the element's transform.
                for (fill in el.fills) for (pts in fill.path.flatten()) {
                    if (pts.size >= 3) {
                        contours += pts.map { el.transform.apply(it) }
                        closed += true
                    }
                }
                for (stroke in el.strokes) for (pts in stroke.path.flatten()) {
                    // Stroke contours need two points and are closed only when their endpoints lie
                    // within 1e-6.
                    if (pts.size >= 2) {
                        // Линия замкнута, если её концы совпадают.
                        val isClosed = pts.first().dist(pts.last()) < 1e-6
                        contours += pts.map { el.transform.apply(it) }
                        closed += isClosed
                    }
                }
                continue
            }
            // Прочие элементы дают прямоугольник своих границ на сцене.
            val r = HitTest.sceneBounds(el, lib)
            // Elements without bounds are skipped; the others add their rectangle corners in
            // order, always closed.
            if (r != null) {
                contours += listOf(Vec2(r.left, r.top), Vec2(r.right, r.top),
                    Vec2(r.right, r.bottom), Vec2(r.left, r.bottom))
                closed += true
            }
        }
        // With no usable outline, null is returned without a message and with the selection kept.
        if (contours.isEmpty()) return null
        val all = contours.flatten()
        // The centre of the combined bounding box; x spanning 10 to 50 gives cx 30.
        val cx = (all.minOf { it.x } + all.maxOf { it.x }) / 2.0
        val cy = (all.minOf { it.y } + all.maxOf { it.y }) / 2.0
        // Контуры переводятся в координаты относительно центра эмиттера.
        val path = EmitPath(contours.map { c -> c.map { Vec2(it.x - cx, it.y - cy) } }, closed)
        clearSelection()
        // The particle settings are overridden only around addEmitter so it picks up the path
        // shape, then restored, so later emitters keep the previous settings.
        val saved = state.particles
        set(state.copy(particles = saved.copy(
            emitShape = EmitShape.PATH, emitPath = path, emitPathMode = mode)))
        // Placing the emitter at the centre makes the centre-relative contours line up with the
        // original geometry.
        val id = addEmitter(Vec2(cx, cy))
        set(state.copy(particles = saved))
        return id
    }

}
