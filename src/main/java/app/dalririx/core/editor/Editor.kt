/*
 * Manages point editing, stroke-width editing and symbol entry for a document editor, with all
 * changes made by replacing the single `state` through `set`, `edit` or `editLayer`. Point
 * commands locate the active shape through `pointCurve`, convert world input into the shape's
 * local space, and record the resulting vertex positions in `pointKeep`. Width commands first
 * locate a stroke with `widthGrab`, then rebuild its profile on every finger move with
 * `applyWidth`. Symbol editing treats `editStack` as a stack: `pushLevel` saves the parent level
 * and `exitSymbol` restores it. Before a level change, floating content is settled and any pending
 * cut is dropped.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.Barrier
import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.draw.Eraser
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.GapSize
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.PolyClip
import app.dalririx.core.draw.RegionFill
import app.dalririx.core.draw.StampPart
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.draw.WarpOps
import app.dalririx.core.draw.WidthProfile
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.eval.Rig
import app.dalririx.core.history.History
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Bone
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Ease
import app.dalririx.core.model.Element
import app.dalririx.core.model.EmitPath
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.Fill
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Guide
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LibFolder
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightPresets
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.PaintMode
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Pin
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import app.dalririx.core.model.transformedBy
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.LayerTree.Place
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * **Редактор** — владелец редактируемого [Document] и состояния редактора. Все операции правят
 * документ через [DocumentOps]/[TimelineOps].
 * Документ иммутабелен, поэтому любое изменение — это новая версия.
 *
 * Methods that take an st parameter work on that snapshot, which defaults to the editor's current
 * state. Updates are written back as state.copy values through set and edit.
 */
class Editor(doc: Document) {
    /**
     * Reset to null whenever the edit level changes, in both `pushLevel` and `exitSymbol`.
     */
    private var lastMerge: String? = null
    /**
     * Set to null without being materialized when entering or leaving a symbol.
     */
    private var pendingCut: Pair<Document, Document>? = null

    var state: EditorState = EditorState(doc, doc.scenes.first().id, doc.scenes.first().layers.first().id, 0)
        private set

    /**
     * Vertex positions recorded after each point command: the remaining anchors after a delete, or
     * the old anchors plus the inserted point.
     */
    private var pointKeep: List<Vec2> = emptyList()

    /** Undo steps: whole-document snapshots taken before each [edit]. */
    private val history = History()

    /** Replaces the state as a whole; records no undo step. */
    private fun set(s: EditorState) { state = s }

    /**
     * Applies [f] to the document as one undo step and marks the document dirty. A non-null
     * [merge] key equal to the previous edit's folds this edit into that step (a drag, a nudge run).
     */
    fun edit(merge: String? = null, f: (Document) -> Document) {
        val before = state.doc
        val after = f(before)
        if (merge == null || merge != lastMerge) history.push(before)
        lastMerge = merge
        set(state.copy(doc = after, dirty = true, canUndo = history.canUndo, canRedo = history.canRedo))
    }

    fun undo() = step { history.undo(it) }

    fun redo() = step { history.redo(it) }

    /** Swaps in the document [f] returns for the current one; selections are dropped, since their ids may be gone. */
    private fun step(f: (Document) -> Document?) {
        settleFloating(); pendingCut = null; lastMerge = null
        val d = f(state.doc) ?: return
        val s = state.copy(doc = d, selection = emptySet(), parts = emptySet(), others = emptyMap(), pointTarget = null,
            dirty = true, canUndo = history.canUndo, canRedo = history.canRedo)
        // The scene and layer fall back to the first ones when the restored document lacks them.
        set(s.copy(sceneId = s.scene.id).let { it.copy(layerId = it.layer.id) })
    }

    /** Edits the current layer as one undo step. */
    fun editLayer(merge: String? = null, f: (Layer) -> Layer) = updateLayer(state.layerId, merge, f)

    /** Edits the current frame's elements as one undo step, keying the layer at the frame first. */
    private fun editElementsHere(merge: String? = null, f: (List<Element>) -> List<Element>) = edit(merge) { d ->
        DocumentOps.updateLayer(withKeyHere(d, state.layerId), state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame, f)
        }
    }

    /** Rewrites the current frame's elements without an undo step (splits that change no look). */
    private fun silentElements(f: (List<Element>) -> List<Element>) = set(state.copy(doc = withElements(state, f)))

    /** Re-merges moved path parts into their MERGE shapes; the settled pieces stay selected. */
    private fun settleFloating() {
        if (!floating) return
        floating = false
        val parts = state.parts
        val settled = LinkedHashSet<PartRef>()
        val shapes = HashSet<String>()
        val doc = withElements(state) { els ->
            els.map { e ->
                val mine = parts.filter { it.elementId == e.id }
                if (e !is ShapeElement || e.mode != DrawingMode.MERGE || mine.isEmpty()) return@map e
                val out = MergeOps.settle(e, mine.mapNotNull { it.fillId }.toSet(), mine.mapNotNull { it.strokeId }.toSet())
                shapes += e.id
                out.fillIds.mapTo(settled) { PartRef(e.id, it) }
                out.strokeIds.mapTo(settled) { PartRef(e.id, strokeId = it) }
                out.shape
            }
        }
        set(state.copy(doc = doc, dirty = true, parts = parts.filter { it.elementId !in shapes }.toSet() + settled))
    }

    /** Uniform scale of [m]: the square root of its area factor. */
    private fun scaleOf(m: Affine): Double = LightHandles.scaleOf(m)

    /** The shape and local curve that point editing works on ([EditorState.pointTarget]). */
    private fun pointCurve(): Pair<ShapeElement, PointEdit.Curve>? {
        val t = state.pointTarget ?: return null
        val shape = currentElements().firstOrNull { it.id == t.elementId } as? ShapeElement ?: return null
        return PointEdit.curve(shape, t)?.let { shape to it }
    }

    /**
     * Добавляет вершину на контур активной фигуры в точке [p].
     * [tol] — допуск попадания. Вершина поверх уже существующей не
     * создаётся. Возвращает признак успеха.
     */
    fun addPointAt(p: Vec2, tol: Double): Boolean {
        if (!canDraw()) return false
        materializeCut()
        val (shape, curve) = pointCurve() ?: return false
        // The tap is given in world coordinates, so it is mapped into the shape's local space
        // before being compared with the curve.
        val local = shape.transform.inverse().apply(p)
        // The tolerance is in world units, so it is divided by the transform's scale; for example,
        // a tol of 12 at scale 2 gives a reach of 6 local units.
        val reach = tol / scaleOf(shape.transform)
        val near = PointEdit.nearest(curve, local)
        // Taps farther than reach from the contour are rejected.
        if (near.first.dist(local) > reach) return false
        // Вершина уже стоит здесь — ничего не делаем.
        if (curve.anchors.any { it.pos.dist(near.first) < reach }) return false
        val next = PointEdit.insertVertex(shape, near.first)
        // The element is replaced only when `insertVertex` actually produced a different shape.
        if (next != shape) {
            silentElements { els -> els.map { if (it.id == shape.id) next else it } }
        }
        // The new point is appended at the end of the list, not at its position along the contour.
        pointKeep = curve.anchors.map { it.pos } + near.first
        // Новое состояние с той же целью правки точек.
        set(state.copy(pointTarget = state.pointTarget))
        return true
    }

    /**
     * Удаляет вершину [index] активной фигуры. Если удалить её нельзя,
     * показывает сообщение и возвращает false.
     */
    fun deletePoint(index: Int): Boolean {
        // `canDraw` is checked before `materializeCut`, so a refused edit leaves the pending cut
        // untouched.
        if (!canDraw()) return false
        materializeCut()
        val (shape, curve) = pointCurve() ?: return false
        val next = PointEdit.deleteAnchor(shape, curve, index)
        if (next == null) {
            set(state.copy(message = L("The end point of a line can't be deleted",
                "Крайнюю точку линии удалить нельзя")))
            return false
        }
        // An index outside the anchor range filters nothing, so every position is kept.
        pointKeep = curve.anchors.filterIndexed { i, _ -> i != index }.map { it.pos }
        val replaced = { els: List<Element> -> els.map { if (it.id == shape.id) next else it } }
        editLayer { l -> TimelineOps.editElements(l, state.frame, replaced) }
        return true
    }

    /**
     * Переключает вершину [index] контура между плавной и угловой.
     * Возвращает признак успеха.
     */
    fun togglePointCorner(index: Int): Boolean {
        if (!canDraw()) return false
        materializeCut()
        val (shape, curve) = pointCurve() ?: return false
        // A null result from `toggleCorner` returns false without showing a message; the vertex
        // positions themselves do not change.
        val next = PointEdit.toggleCorner(shape, curve, index) ?: return false
        pointKeep = curve.anchors.map { it.pos }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { if (it.id == shape.id) next else it } } }
        return true
    }

    /**
     * Ищет линию под нажатием [p] с допуском [tol], начиная с верхних
     * элементов; зона нажатия расширена на половину толщины линии.
     * Возвращает положение на профиле и ближайшую точку линии в мире.
     */
    fun widthGrab(p: Vec2, tol: Double): WidthGrab? {
        // Elements, and then their strokes, are searched from last to first, so the topmost hit
        // wins.
        for (el in currentElements().asReversed()) {
            if (el !is ShapeElement) continue
            val local = el.transform.inverse().apply(p)
            // Only LINE strokes are considered; for example, a width of 4 with a tol of 10 at
            // scale 2 accepts taps within 2 + 5 = 7 local units.
            val hit = el.strokes.asReversed().firstOrNull { st ->
                st.role == StrokeRole.LINE &&
                    st.path.distanceTo(local) <= st.width / 2 + tol / scaleOf(el.transform)
            } ?: continue
            // Only the first flattened polyline is used; a path that flattens to nothing moves the
            // search to the next element.
            val poly = hit.path.flatten().firstOrNull() ?: continue
            val s = WidthProfile.arcOf(poly, local)
            // An open curve with no anchors is built only so that `PointEdit.nearest` can find the
            // closest point on the polyline.
            val probe = PointEdit.Curve(
                PointEdit.Target(el.id, strokeId = hit.id),
                poly,
                false,
                WidthProfile.length(poly),
                emptyList(),
            )
            val q = PointEdit.nearest(probe, local).first
            // The nearest point is mapped back to world space and becomes the centre used by
            // `widthApplied`.
            return WidthGrab(el.id, hit.id, s, el.transform.apply(q))
        }
        return null
    }

    /**
     * Возвращает [els], где у линии из [g] толщина задана расстоянием
     * пальца [finger] от точки захвата.
     */
    fun widthApplied(els: List<Element>, g: WidthGrab, finger: Vec2): List<Element> =
        els.map { el ->
            if (el.id != g.elementId || el !is ShapeElement) return@map el
            val sc = scaleOf(el.transform)
            // The finger distance is measured in world units and divided by the scale; for
            // example, a distance of 30 at scale 1.5 gives 2·30/1.5 = 40, clamped to the range
            // 0.2–400.
            val factor = (2 * finger.dist(g.center) / sc).coerceIn(0.2, 400.0)
            el.copy(strokes = el.strokes.map { st ->
                if (st.id != g.strokeId) st else
                    WidthProfile.applyAt(st, g.s, factor,
                        max(16.0, max(st.width * 3, 3 * factor)))
            })
        }

    /** Применяет [widthApplied] к элементам текущего кадра слоя. */
    fun applyWidth(g: WidthGrab, finger: Vec2) {
        if (!canDraw()) return
        materializeCut()
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> widthApplied(els, g, finger) } }
    }

    /**
     * Сбрасывает профили ширины у линий выделенных фигур и выбранных частей:
     * линия получает равную толщину, равную средней толщине профиля.
     */
    fun resetWidthProfile() = edit { d ->
        DocumentOps.updateLayer(d, state.sceneId, state.layerId) { ly ->
            TimelineOps.editElements(ly, state.frame) { els ->
                val refs = els.filter { it.id in state.selection }.filterIsInstance<ShapeElement>()
                    .flatMap { sh -> sh.strokes.map { PartRef(sh.id, strokeId = it.id) } }
                Parts.mapParts(els, state.parts + refs,
                    { _, f -> f }, { _, s ->
                        val p = s.profile
                        // A stroke without a profile is returned as is; otherwise its width
                        // becomes the mean of the profile widths.
                        if (p == null) s else s.copy(width = p.sumOf { it.width } / p.size, profile = null)
                    })
            }
        }
    }

    /**
     * Открывает для редактирования символ инстанса [instanceId] на текущем
     * кадре. Возвращает true, если вход удался.
     */
    fun enterSymbol(instanceId: String): Boolean {
        settleFloating(); pendingCut = null
        // An id that is missing or that does not belong to an instance returns false.
        val el = currentElements().firstOrNull { it.id == instanceId } as? InstanceElement
            ?: return false
        val symbol = state.doc.library.symbol(el.symbolId) ?: return false
        // Не входим в символ, который уже открыт.
        if (symbol.id == state.sceneId || state.editStack.any { it.sceneId == symbol.id }) return false
        // The start of the keyframe covering the current frame, together with the current frame,
        // determines the frame to open inside the symbol.
        val key = TimelineOps.keyframeAt(state.layer, state.frame) ?: return false
        val inner = FrameEvaluator.symbolFrame(el, key.start, state.frame, symbol)
        // Матрицу инстанса берём из вычисленного кадра, а если его там нет —
        // из самого элемента.
        val matrix = state.editMatrix.times(
            FrameEvaluator.elementsAt(state.layer, state.frame, state.doc.library)
                .firstOrNull { it.element.id == instanceId }?.element?.transform
                ?: el.transform)
        return pushLevel(symbol, inner, matrix, isolated = false)
    }

    /** Открывает символ [symbolId] из библиотеки для изолированного редактирования. */
    fun editSymbol(symbolId: String): Boolean {
        settleFloating(); pendingCut = null
        val symbol = state.doc.library.symbol(symbolId) ?: return false
        if (symbol.id == state.sceneId || state.editStack.any { it.sceneId == symbol.id }) return false
        // Any open symbol levels are closed back to the scene first, so the isolated symbol
        // becomes the only level on the stack.
        if (state.editingSymbol) exitSymbol(all = true)
        // Символ ставится в центр документа.
        val center = Affine.translate(state.doc.width / 2.0, state.doc.height / 2.0)
        return pushLevel(symbol, frame = 0, matrix = center, isolated = true)
    }

    /** Запоминает текущий уровень в стеке и переходит в символ [sym]. */
    private fun pushLevel(
        sym: Symbol, frame: Int, matrix: Affine, isolated: Boolean,
    ): Boolean {
        // Рабочим слоем становится первый слой, не являющийся папкой,
        // иначе просто первый.
        val workLayerId = sym.layers.firstOrNull { it.type != LayerType.FOLDER }?.id
            ?: sym.layers.firstOrNull()?.id ?: return false
        lastMerge = null
        // Saves the parent's scene, layer, frame, matrix and isolation flag so that `exitSymbol`
        // can restore them.
        val level = EditLevel(
            state.sceneId, state.layerId, state.frame, state.editMatrix, state.isolated
        )
        set(state.copy(
            sceneId = sym.id, layerId = workLayerId,
            frame = frame.coerceAtLeast(0),
            selection = emptySet(), parts = emptySet(),
            editStack = state.editStack + level,
            editMatrix = matrix, isolated = isolated,
            pointTarget = null,
        ))
        return true
    }

    /** Выходит из редактируемого уровня (или сразу из всех, если all) назад в его родителя.
     *  Ничего не делает, если редактируется сцена. */
    fun exitSymbol(all: Boolean = false) {
        if (!state.editingSymbol) return
        settleFloating(); pendingCut = null; lastMerge = null
        val stack = state.editStack
        // With all set, the first saved level is restored and the stack is emptied; otherwise only
        // the last level is popped.
        val target = if (all) stack.first() else stack.last()
        val rest = if (all) emptyList() else state.editStack.dropLast(1)
        set(state.copy(
            sceneId = target.sceneId, layerId = target.layerId, frame = target.frame,
            editMatrix = target.matrix, isolated = target.isolated,
            editStack = rest,
            selection = emptySet(), parts = emptySet(),
            pointTarget = null,
        ))
        // Рисование частиц, начатое глубже нового уровня, прерывается.
        if (state.particleDrawing?.let { state.editStack.size < it.depth } == true) {
            set(state.copy(particleDrawing = null))
        }
    }

    /*
     * Editor keeps one EditorState value, replaces it as a whole through set, and makes document
     * changes through edit lambdas that map the old Document to a new one. The symbol methods copy
     * library symbols and repoint the selected instances on the current scene, layer and frame. The
     * tool and settings setters copy the state. withLine keeps width, cap and join the same across the
     * line, ink, shape and pencil settings. Switching to a tool outside the selection group settles
     * floating content and clears the selection, light pick, point target and kept points.
     */
    fun duplicateSymbol(symbolId: String): String? {
        // Stays null unless the edit lambda runs and DocumentOps reports a new id.
        var created: String? = null
        edit { d ->
            val (newDoc, newId) = DocumentOps.duplicateSymbol(d, symbolId)
            created = newId
            newDoc
        }
        return created
    }

    val canDuplicateSymbols: Boolean
        get() = currentElements().any { it is InstanceElement && it.id in state.selection }

    fun duplicateSelectedSymbols(): Boolean {
        val sel = state.selection
        val picked = currentElements()
            .filterIsInstance<InstanceElement>()
            .filter { it.id in sel }
        if (picked.isEmpty()) {
            set(state.copy(message = L("Select a symbol first",
                "Сначала выделите символ")))
            return false
        }
        // Read before edit so the layer update goes to the scene, layer and frame that were
        // current when the selection was taken.
        val sceneId = state.sceneId
        val layerId = state.layerId
        val frame = state.frame
        edit {
            val res = HashMap<String, String>()
            var d = it
            // distinct gives one copy per source symbol. For example, three selected instances of
            // A and one of B make two copies, and all three A instances point to the same new A.
            for (old in picked.map { p -> p.symbolId }.distinct()) {
                val (nd, fresh) = DocumentOps.duplicateSymbol(d, old)
                // If no new id comes back, the document stays as it was for that symbol, and its
                // instances keep the old symbolId through the fallback below.
                if (fresh != null) {
                    res[old] = fresh
                    d = nd
                }
            }
            DocumentOps.updateLayer(d, sceneId, layerId) { l ->
                TimelineOps.editElements(l, frame) { list ->
                    list.map { e ->
                        if (e is InstanceElement && e.id in sel)
                            // Only selected instances are repointed, so unselected instances of
                            // the same symbol still use the original.
                            e.copy(symbolId = res[e.symbolId] ?: e.symbolId)
                        else e
                    }
                }
            }
        }
        set(state.copy(message = L(
            "The symbol was copied: changes to the copy do not affect the original",
            "Копия символа сделана: правки копии не меняют оригинал")))
        return true
    }

    fun setSymbolType(symbolId: String, type: SymbolType) {
        edit { d ->
            d.copy(library = d.library.copy(symbols = d.library.symbols.map {
                if (it.id == symbolId) it.copy(type = type) else it
            }))
        }
    }

    fun breadcrumbs(): List<String> {
        val doc = state.doc
        // The current scene comes last, after the edit stack entries. Each id is looked up first
        // as a scene, then as a library symbol, and otherwise shows as "?".
        return (state.editStack.map { it.sceneId } + state.sceneId).map { sid ->
            doc.scenes.firstOrNull { it.id == sid }?.name
                ?: doc.library.symbol(sid)?.name ?: "?"
        }
    }

    fun markSaved() { set(state.copy(dirty = false)) }
    fun clearMessage() { set(state.copy(message = null)) }

    fun showMessage(text: String) { set(state.copy(message = text)) }

    fun canEdit(): Boolean = canDraw()

    // ===== tools and settings =====

    fun setTool(t: Tool) {
        val sel = setOf(Tool.SELECT, Tool.LASSO, Tool.TRANSFORM)
        // Moving between select, lasso and transform changes only the tool and keeps the selection.
        if (state.tool in sel && t in sel) {
            set(state.copy(tool = t))
            return
        }
        settleFloating()
        pointKeep = emptyList()
        set(state.copy(tool = t, lightPick = LightPick.OFF, selection = emptySet(), pointTarget = null))
    }

    fun setObjectDrawing(v: Boolean) = set(state.copy(objectDrawing = v))
    fun setLassoMode(v: LassoMode) = set(state.copy(lasso = v))

    val lineWidth: Double get() = state.line.width

    /**
     * A null argument keeps the base value. The width then goes to line.width, ink.width,
     * shape.strokeWidth and pencil.size, so a shape stroke of 3 also sets the pencil size to 3.
     */
    private fun withLine(base: EditorState, width: Double? = null, cap: LineCap? = null, join: LineJoin? = null): EditorState {
        val w = width ?: base.line.width
        val c = cap ?: base.lineCap
        val j = join ?: base.lineJoin
        return base.copy(
            line = base.line.copy(width = w),
            lineCap = c, lineJoin = j,
            ink = base.ink.copy(width = w, cap = c, join = j),
            shape = base.shape.copy(strokeWidth = w),
            pencil = base.pencil.copy(size = w),
        )
    }

    fun setLineProps(width: Double? = null, cap: LineCap? = null, join: LineJoin? = null) =
        set(withLine(state, width, cap, join))

    /**
     * The line settings are replaced first, and then withLine spreads their width to the other
     * tools.
     */
    fun setLineSettings(v: LineSettings) = set(withLine(state.copy(line = v), v.width))
    fun setTransformSettings(v: TransformSettings) = set(state.copy(transform = v))

    /**
     * The kind is forced to FILL_BRUSH whatever the caller passed.
     */
    fun setBrush(b: BrushSettings) = set(state.copy(brush = b.copy(kind = BrushKind.FILL_BRUSH)))
    /**
     * The kind is forced to LINE, and the pencil size becomes the shared line width.
     */
    fun setPencil(b: BrushSettings) = set(withLine(state.copy(pencil = b.copy(kind = BrushKind.LINE)), b.size))
    /**
     * Only the alpha of the current fill colour changes.
     */
    fun setFillAlpha(a: Double) = set(state.copy(fillColor = Colors.withAlpha(state.fillColor, a)))
    fun setFillGap(g: GapSize) = set(state.copy(fillGap = g))
    fun setFillStrokes(on: Boolean) = set(state.copy(fillStrokes = on))
    fun setFillAllLayers(v: Boolean) = set(state.copy(fillAllLayers = v))

    fun setShapeSettings(v: ShapeSettings) = set(withLine(state.copy(shape = v), v.strokeWidth))
    fun setEraser(v: EraserSettings) = set(state.copy(eraser = v))
    fun setSelectSettings(v: SelectSettings) = set(state.copy(select = v))

    fun setFillColor(c: Int) = set(state.copy(fillColor = c))
    fun setFillPaint(p: FillPaint) = set(state.copy(fillPaint = p))

    /*
     * Holds the editor's current state and turns UI actions (paint settings, onion skin, playback,
     * scene, layer and frame navigation, selection) into new copies of that state passed to set, and
     * answers queries about what is shown and hit at the playhead. Each setter builds a changed copy
     * of state, and navigation settles any floating selection before moving. Queries split into two
     * views of a layer: the keyframe's stored elements (elementsOn, atFor) and the evaluated elements
     * at the playhead (shownOn). Hit-testing combines both, so edits start from stored values.
     */
    /**
     * Stops are kept in ascending pos order (0.8, 0.2 becomes 0.2, 0.8; equal pos keep their order),
     * and an empty list falls back to Gradient.DEFAULT_STOPS, so a stored ramp always has stops.
     */
    fun setGradientStops(s: List<GradientStop>) = set(
        state.copy(gradientStops = s.sortedWith(EditorSetGradientStopsComparator()).ifEmpty { Gradient.DEFAULT_STOPS }))
    fun setStrokeNone(on: Boolean) = set(state.copy(strokeNone = on))
    /** The gradient a shape painted now carries: the panel ramp, fitted over the given
        bounds (the unit rect when null) — or null when the paint mode is not a gradient. */
    fun paintGradient(r: Rect?, st: EditorState = state): Gradient? {
        // Only the two gradient paint modes produce a gradient; every other mode returns null
        // here.
        val kind = when (st.fillPaint) {
            FillPaint.LINEAR -> GradientKind.LINEAR
            FillPaint.RADIAL -> GradientKind.RADIAL
            else -> return null
        }
        // With null bounds the ramp is fitted over the unit rect from (0,0) to (1,1).
        return Gradient(kind, st.gradientStops).fittedTo(r ?: Rect(0.0, 0.0, 1.0, 1.0))
    }

    /** The fill a path painted in [st]'s paint mode gets; its color is the gradient's first
        stop, else the fill color. null = paint mode NONE. */
    fun paintFill(
        st: EditorState,
        path: PathData,
        opacity: Double = 1.0,
        blend: BlendMode = BlendMode.NORMAL,
        clipTo: String? = null,
    ): Fill? {
        // NONE exits before any gradient is built; other non-gradient modes go on and get a solid
        // fill with a null gradient.
        if (st.fillPaint == FillPaint.NONE) return null
        val grad = paintGradient(path.bounds(), st)
        // Every call takes a fresh id from Ids. With sorted panel stops, the first stop is the one
        // with the lowest pos.
        return Fill(id = Ids.next("fl"), color = grad?.stops?.firstOrNull()?.color ?: st.fillColor,
            path = path, opacity = opacity, blend = blend, clipTo = clipTo, gradient = grad)
    }
    fun setStrokeColor(c: Int) = set(state.copy(strokeColor = c))
  fun setOnion(on: Boolean) = set(state.copy(onion = on))
  /**
   * The document change runs first, under the given merge key; onion display is then switched on,
   * only when it is off, so adjusting the settings also shows the result.
   */
  fun setOnionSettings(merge: String = "onion", f: (Document) -> Document) {
        edit(merge) { f(it) }
        if (!state.onion) set(state.copy(onion = true))
    }
    fun setPlaying(p: Boolean) = set(state.copy(playing = p))
    /**
     * Skips set when the value is unchanged.
     */
    fun setSnap(on: Boolean) { if (state.snap != on) set(state.copy(snap = on)) }

    // --- navigation ---
    fun selectLayer(id: String) { settleFloating(); lastMerge = null
        set(state.copy(layerId = id, selection = emptySet(), parts = emptySet())) }
    /**
     * Symbol editing is left before the target scene's layers are read; layers.first() throws when
     * that scene has no layers.
     */
    fun selectScene(id: String) {
        settleFloating()
        if (state.editingSymbol) exitSymbol(all = true)
        val first = state.doc.scene(id).layers.first().id
        set(state.copy(sceneId = id, layerId = first, frame = 0, selection = emptySet()))
    }
    fun goTo(frame: Int) {
        // A call for the current frame keeps the floating selection and the existing selection.
        if (frame != state.frame) settleFloating()  // park a lifted selection before the playhead changes
        lastMerge = null
        // Selection and parts are frame-local: leaving the frame clears them.
        val settled = if (frame == state.frame) state.selection else emptySet()
        // The frame is clamped to 0 or above below, so negative requests land on frame 0.
        val settledParts = if (frame == state.frame) state.parts else emptySet()
        set(state.copy(frame = frame.coerceAtLeast(0), selection = settled, parts = settledParts))
    }
    fun setRange(r: FrameRange?) {
        set(state.copy(range = r))
    }
    fun select(ids: Set<String>) { settleFloating(); set(state.copy(selection = ids, parts = emptySet())) }
    /**
     * Besides clearing both selections, this also turns light picking off.
     */
    fun clearSelection() { settleFloating(); set(state.copy(selection = emptySet(), parts = emptySet(), others = emptyMap(), lightPick = LightPick.OFF)) }

    /** Whether anything is selected — on the active layer, a part of a path, or on another layer. */
    val hasSelection: Boolean get() = state.selection.isNotEmpty() || state.parts.isNotEmpty() || state.others.values.any { it.isNotEmpty() }

    /** Layers of the current scene whose elements can be selected: not folder, camera or audio
     *  layers, not locked, and visible together with their parents (followed up to 32 levels). */
    fun selectableLayers(): List<Layer> {
        // A layer is selectable only if it is not a folder, camera or audio layer, is unlocked,
        // and passes the visibility walk.
        val layers = state.scene.layers
        return layers.filter {
            it.type != LayerType.FOLDER && it.type != LayerType.CAMERA &&
                it.type != LayerType.AUDIO && !it.locked && layersShown(layers, it)
        }
    }

    /**
     * Walks from the layer up through its parents: any hidden layer on the way returns false. A
     * parent id matching no layer ends the walk as shown, and after 32 steps (deep or circular
     * chains) the layer also counts as shown.
     */
    private fun layersShown(layers: List<Layer>, layer: Layer?): Boolean {
        var current = layer
        repeat(32) {
            current ?: return true
            if (!current.visible) return false
            current = current.parent?.let { parentId -> layers.firstOrNull { it.id == parentId } }
        }
        return true
    }

    /** Elements at the playhead on any layer of the current scene, not just the active one. */
    private fun elementsOn(layerId: String): List<Element> =
        state.scene.layers.firstOrNull { it.id == layerId }
            ?.let { l -> TimelineOps.keyframeAt(l, state.frame)?.elements } ?: emptyList()

    /** Number of layers carrying a selection: the active one plus the other layers. */
    fun selectedLayerCount(): Int =
        (if (state.selection.isNotEmpty() || state.parts.isNotEmpty()) 1 else 0) +
            state.others.values.count { it.isNotEmpty() }

    /** Selected elements on the other layers, keyed by layer id; layers with none are left out. */
    fun otherSelection(): Map<String, List<Element>> = state.others.mapNotNull { (id, sel) ->
        val els = elementsOn(id).filter { it.id in sel }
        // Ids no longer present on the layer's keyframe are dropped, and a layer left with none is
        // omitted.
        if (els.isEmpty()) null else id to els
    }.toMap()

    /** Apply an edit transform to the selected objects on every OTHER layer. */
    private fun applyOthers(d: Document, f: (List<Element>, Set<String>) -> List<Element>): Document {
        // The layer is looked up in the incoming document, while updates accumulate in out. Empty
        // selections, missing or locked layers, and layers without a keyframe at the playhead are
        // skipped.
        var out = d
        for ((id, sel) in state.others) {
            if (sel.isEmpty()) continue
            val l = d.scene(state.sceneId).layers.firstOrNull { it.id == id } ?: continue
            if (l.locked || TimelineOps.keyframeAt(l, state.frame) == null) continue
            out = DocumentOps.updateLayer(out, state.sceneId, id) { ly ->
                TimelineOps.editElements(ly, state.frame) { els -> f(els, sel) }
            }
        }
        return out
    }

    // --- queries ---
    fun atFor(layerId: String = state.layerId, doc: Document = state.doc) =
        doc.scene(state.sceneId).layers.firstOrNull { it.id == layerId }?.let { l ->
            TimelineOps.keyframeAt(l, state.frame)?.let { HitTest.At(it.start, state.frame) }
        }
    /**
     * Unlike elementsOn, this returns the evaluated elements at the playhead, resolved through the
     * document's library, so instances show their rendered values.
     */
    fun shownOn(layerId: String = state.layerId, doc: Document = state.doc): List<Element> =
        doc.scene(state.sceneId).layers.firstOrNull { it.id == layerId }
            ?.let { FrameEvaluator.elementsAt(it, state.frame, doc.library).map { s -> s.element } }
            ?: emptyList()

    /** Scene bounds of [e] as shown at the playhead, falling back to [e] itself when it is not shown. */
    fun boundsOf(e: Element, layerId: String = state.layerId, doc: Document = state.doc): Rect? =
        HitTest.sceneBounds(shownOn(layerId, doc).firstOrNull { it.id == e.id } ?: e, doc.library, atFor(layerId, doc))

    /**
     * The instance swap happens only when the hit is on an instance and the stored element with
     * that id is an InstanceElement; particlesHit is tried only when HitTest.top finds nothing.
     */
    fun hitTop(p: Vec2, tol: Double, layerId: String = state.layerId): HitTest.Hit? =
        HitTest.top(shownOn(layerId), p, state.doc.library, tol, atFor(layerId))?.let { h ->
        // A picked instance carries its rendered value at the playhead; swap in the
        // document's own element so edits start from the stored value.
        val docEl = elementsOn(layerId).firstOrNull { it.id == h.element.id }
        if (h is HitTest.Hit.OnInstance && docEl is InstanceElement)
            HitTest.Hit.OnInstance(docEl) else h
    } ?: particlesHit(p, tol, layerId)

    /*
     * Answers pointer questions for the canvas: which particle or layer lies under a point, and
     * whether the current selection sits on top there. It also changes the selection across layers,
     * builds preview documents for moves and transforms, steps the playback frame and adds images. The
     * selection is split into three parts: the active layer's `selection` and `parts`, and a per-layer
     * `others` map. Every method reads `state` and replaces it through `set` with a copy, so `state`
     * must be assigned before the first call.
     */
    companion object {
        /**
         * Declared as a getter, so `L` is called with the English and Russian texts on every read
         * rather than once.
         */
        val MSG_LOCKED: String
            get() = L(
                "The layer is locked: unlock it in the timeline",
                "Слой заблокирован: снимите замок в шкале времени"
            )
    }



    /** Самая верхняя частица-элемент слоя `layerId` в точке `p`.
     *  `null`, если под точкой нет ни одной частицы. */
    fun particlesHit(p: Vec2, tol: Double, layerId: String): HitTest.Hit? {
        val layer = state.scene.layers.firstOrNull { it.id == layerId } ?: return null
        val k = TimelineOps.keyframeAt(layer, state.frame) ?: return null
        // Shown elements are walked in reverse so the topmost particle element is tested first and
        // wins.
        for (pe in shownOn(layerId).reversed().filterIsInstance<ParticleElement>()) {
            // The hit reports the element as stored in the keyframe, not the displayed copy; shown
            // elements missing from the keyframe are skipped.
            val stored = k.elements.firstOrNull { it.id == pe.id } as? ParticleElement ?: continue
            val chain = RenderPlan.particleChain(layer, k, pe.id)
            // Raised to at least 1 so a zero document fps never reaches the simulation.
            val fps = state.doc.fps.coerceAtLeast(1)
            val tracks = if (chain.size > 1) RenderPlan.particleTracks(chain, pe, fps) else null
            // Time is measured from the start of the particle chain, not from the scene start.
            for (group in ParticleSim.effectAt(pe, state.frame - chain.first().start, fps, tracks)) {
                for (s in group) {
                    if (s.alpha < 0.05) continue
                    // World-space particles are tested as they are; the others are first mapped
                    // through the element transform.
                    val w = if (s.world) Vec2(s.x, s.y) else pe.transform.apply(Vec2(s.x, s.y))
                    // The radius is scaled by the square root of the absolute determinant. A
                    // uniform scale of 3 gives a determinant of 9 and a radius of 3·size, while
                    // scales of 2 and 0.5 give 1 and leave the size unchanged.
                    if (w.dist(p) <= s.size * sqrt(abs(pe.transform.a * pe.transform.d - pe.transform.b * pe.transform.c)) + tol)
                        return HitTest.Hit.OnParticles(stored)
                }
            }
        }
        return null
    }

    /** Верхний выбираемый слой, которому принадлежит шейп под точкой. */
    fun topLayerAt(p: Vec2, tol: Double): String? {
        // With `allLayers` off, only the active layer can be hit. Otherwise the first matching
        // layer in `selectableLayers` order wins.
        val pool = selectableLayers().let { if (state.select.allLayers) it else it.filter { l -> l.id == state.layerId } }
        return pool.firstOrNull { l -> hitTop(p, tol, l.id) != null }?.id
    }

    /** Позиция (слой, шейп) в общем порядке отрисовки. */
    private fun zOf(layerId: String, id: String): Pair<Int, Int> {
        val li = state.scene.layers.indexOfFirst { it.id == layerId }
        val ei = elementsOn(layerId).indexOfFirst { it.id == id }
        // The element index is negated so that a later (higher-drawn) element compares smaller,
        // just as a smaller layer index does.
        return li to -ei
    }

    /**
     * For example, (0,-3) is higher than or level with (0,-1): on the same layer, element 3 is
     * drawn over element 1.
     */
    private fun higherOrSame(a: Pair<Int, Int>, b: Pair<Int, Int>): Boolean =
        a.first < b.first || (a.first == b.first && a.second <= b.second)

    /** Выбранный шейп в `p` лежит не ниже верхнего шейпа под точкой. */
    fun hitsSelectionOnTop(p: Vec2, tol: Double): Boolean {
        if (!hitsSelection(p, tol)) return false
        // If nothing unselected is found under the point, the selection counts as on top.
        val top = topLayerAt(p, tol) ?: return true
        val hit = hitTop(p, tol, top) ?: return true
        val topZ = zOf(top, hit.element.id)
        val hits = ArrayList<Pair<String, String>>()
        val live = currentElements()
        for (e in live.filter { it.id in state.selection && boundsOf(it)?.inflate(tol)?.contains(p) == true })
            hits.add(state.layerId to e.id)
        // A selected part counts as a hit on the element that owns it.
        val part = Parts.hit(live, p, tol)
        if (part != null && part.ref in state.parts) hits.add(state.layerId to part.ref.elementId)
        for ((layerId, contents) in otherSelection()) {
            for (e in contents.filter { boundsOf(it, layerId)?.inflate(tol)?.contains(p) == true })
                hits.add(layerId to e.id)
        }
        // True if any selected candidate under the point is drawn at or above the topmost hit
        // shape.
        return hits.any { (layerId, id) -> higherOrSame(zOf(layerId, id), topZ) }
    }

    /** Точка попадает в выбранную часть, в рамку выбранного шейпа активного слоя
     *  или в рамку выбранного шейпа на другом слое. */
    fun hitsSelection(p: Vec2, tol: Double): Boolean {
        val live = currentElements()
        val hit = Parts.hit(live, p, tol)
        if (hit != null && hit.ref in state.parts) return true
        if (live.any { it.id in state.selection && boundsOf(it)?.inflate(tol)?.contains(p) == true }) return true
        return otherSelection().any { (layerId, contents) ->
            contents.any { boundsOf(it, layerId)?.inflate(tol)?.contains(p) == true }
        }
    }

    /** Выбирает всё на выбираемых слоях текущего кадра: активный слой (если на нём
     *  что-то есть) получает `selection`, остальные слои — `others`. */
    fun selectAllUnlocked() {
        // Floating content is settled and any pending cut is dropped before the selection is
        // replaced.
        settleFloating()
        pendingCut = null
        val everything = selectableLayers()
            .associate { l -> l.id to elementsOn(l.id).map { it.id }.toSet() }
            .filterValues { it.isNotEmpty() }
        if (everything.isEmpty())
            return set(state.copy(
                selection = emptySet(),
                parts = emptySet(),
                others = emptyMap(),
                message = L(
                    "There's nothing on unlocked layers in this frame",
                    "В этом кадре на разблокированных слоях ничего нет",
                ),
            ))
        // The active layer is kept if it has content. Otherwise the first layer in
        // `selectableLayers` order becomes active, because `associate` keeps insertion order.
        val layerId = if (everything.containsKey(state.layerId)) state.layerId else everything.keys.first()
        set(
            state.copy(
                layerId = layerId,
                selection = everything[layerId]!!,
                parts = emptySet(),
                others = HashMap(everything - layerId),
            )
        )
    }

    /** Выбирает всё содержимое слоя `layerId` в текущем кадре; с `add` добавляет его к имеющемуся выбору. */
    fun selectLayerContents(layerId: String, add: Boolean) {
        settleFloating()
        pendingCut = null
        val layer = state.scene.layers.firstOrNull { it.id == layerId } ?: return
        // A locked layer leaves the selection untouched and only sets the message.
        if (layer.locked) return set(state.copy(message = MSG_LOCKED))
        val ids = elementsOn(layerId).map { it.id }.toSet()
        // Adding only applies when something is already selected; otherwise the layer's contents
        // replace the whole selection and the layer becomes active.
        if (add && hasSelection) {
            if (layerId == state.layerId) {
                set(state.copy(selection = state.selection + ids, others = HashMap(state.others)))
            } else {
                // Ids are merged into that layer's existing entry in `others`.
                val prev = state.others[layerId]
                set(state.copy(others = HashMap(state.others + (layerId to ((prev ?: emptySet()) + ids)))))
            }
        } else {
            set(state.copy(layerId = layerId, selection = ids, parts = emptySet(), others = emptyMap()))
        }
    }

    /**
     * [d] with a keyframe starting at the current frame on layer [layerId], splitting the span that
     * covers it (see [splitAt]); a blank frame is left for the caller to key.
     */
    fun withKeyHere(d: Document, layerId: String): Document =
        DocumentOps.updateLayer(d, state.sceneId, layerId) { l ->
            val keyed = splitAt(l, state.frame, d.library)
            // Without continueTween the new key starts untweened.
            if (state.continueTween || keyed === l) keyed
            else keyed.copy(keyframes = keyed.keyframes.map { if (it.start == state.frame) it.copy(tween = null) else it })
        }

    /** [d] keyed at the current frame on every layer holding a selection: the active one and the others. */
    private fun keyHereForSelection(d: Document): Document {
        var out = if (state.selection.isEmpty() && state.parts.isEmpty()) d else withKeyHere(d, state.layerId)
        for ((id, sel) in state.others) if (sel.isNotEmpty()) out = withKeyHere(out, id)
        return out
    }

    /** Документ со сдвинутым выбором активного слоя. Выбранное на других слоях
     *  сдвигается на ту же дельту. */
    fun previewMove(dx: Double, dy: Double): Document {
        val t = Affine.translate(dx, dy)
        val d = DocumentOps.updateLayer(keyHereForSelection(cutDoc() ?: state.doc), state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { els -> movedElements(els, dx, dy) }
        }
        // `t * transform` applies the translation after the element's own transform, so dx = 5
        // moves a shape at world x 10 to x 15. The result is only returned and never passed to
        // `set`.
        return applyOthers(d) { els, sel -> els.map { if (it.id in sel) it.withTransform(t * it.transform) else it } }
    }

    /**
     * Документ с выбором активного слоя (после выреза, если он есть), преобразованным матрицей `m`.
     * Выбранное на других слоях преобразуется той же матрицей.
     */
    fun previewTransform(m: Affine): Document {
        // Без выбора на активном слое его содержимое не меняется.
        val d0 = if (state.selection.isEmpty() && state.parts.isEmpty()) state.doc
            else DocumentOps.updateLayer(keyHereForSelection(cutDoc() ?: state.doc), state.sceneId, state.layerId) { l ->
                TimelineOps.editElements(l, state.frame) { els -> transformedElements(els, m) }
            }
        // As with moves, `m` is applied after each element's own transform.
        return applyOthers(d0) { els, sel -> els.map { if (it.id in sel) it.withTransform(m * it.transform) else it } }
    }

    /**
     * Wraps to frame 0 after the last frame; for example, frame 23 of a 24-frame scene goes to 0.
     */
    fun tick() { val s = state; set(state.copy(frame = (s.frame + 1) % s.scene.length)) }

    fun playTo(frame: Int) {
        if (frame != state.frame) {
            val s = state
            set(
                state.copy(
                    frame = frame.coerceIn(0, maxOf(0, s.scene.length - 1)),
                )
            )
        }
    }

    fun addImage(item: MediaItem): Boolean {
        // Уже лежащее в библиотеке изображение только ставится на холст.
        val existing = state.doc.library.media.any { it.id == item.id }
        // Media is added to the library only when its id is new, so adding the same image twice
        // never duplicates it. Both paths return the result of `placeImage`.
        if (existing) return placeImage(item.id)
        edit { d -> d.copy(library = d.library.copy(media = d.library.media + item)) }
        return placeImage(item.id)
    }

    /*
     * Holds the editor's current state and the commands that turn it into new document versions.
     * Commands read `state`, build a changed `Document` through `DocumentOps` and `TimelineOps` inside
     * `edit` or `set`, and then adjust the selection or the active layer. A deferred cut is kept as a
     * pair of documents and is used only while its source is still the current document. Sound clips
     * are sized in frames from their trimmed media length, loop count and the document fps.
     */
    /** Слой, который нужно сделать активным после edit(). */
    private var pendingLayer: String? = null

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

    /*
     * Builds a plan that folds the selected drawing objects of the current frame into its drawing, and
     * turns a selection into stamp parts. Merging drops the picked objects from the frame and moves
     * their fills and strokes into frame coordinates. Each piece is then added through mergeDoc on top
     * of the document produced by the previous addition. Stamp extraction renders a scene that holds
     * only the selection, turns fill and stroke draw ops into coloured rings, and rescales them to a
     * unit box centred at zero.
     */
    /** Смешивать ли цвета при вливании заливок в рисунок. */
    @Volatile var mixColors: Boolean = false

    /** Построить план «склеить с рисунком». */
    fun planMergeIntoDrawing(st: EditorState): DrawPlan {
        // Every plan carries the original document, layer and frame; a null doc together with an
        // error string means nothing can be applied.
        fun plan(doc: Document?, error: String? = null) = DrawPlan(st.doc, st.layerId, st.frame, doc, error)
        // A non-null result from canDrawOn stops planning and becomes the plan's error.
        canDrawOn(st)?.let { return plan(null, it) }
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        // Only OBJECT-mode shapes that are both selected and in the keyframe at this frame are
        // merged; other selected elements stay where they are.
        val picked = (kf?.elements ?: emptyList()).filter { it.id in st.selection && it is ShapeElement && it.mode == DrawingMode.OBJECT }.map { it as ShapeElement }
        if (picked.isEmpty()) {
            return plan(null,
                L("Select a drawing object (a stamp brush stroke or an object)", "Выделите объект рисования (мазок кисти-штампа или объект)"))
        }
        // Убираем выбранные объекты из кадра.
        var state = st.copy(doc = withElements(st) { els -> els.filter { e -> picked.none { it.id == e.id } } })
        // Заливки выбранных объектов вместе с их трансформом и обводки, уже перенесённые
        // в координаты кадра.
        val fills = picked.flatMap { el -> el.fills.map { it to el.transform } }
        // Stroke paths are baked into frame space here, while fills keep their transform
        // separately so mergeFills can also move their gradients.
        val strokes = picked.flatMap { el -> el.strokes.map { sp -> sp.copy(path = sp.path.transformed(el.transform)) } }
        return plan(mergeFills(state, fills, strokes))
    }

    /** Части штампа из выделенных элементов текущего кадра: контуры приведены к единичному
     *  габариту с центром в нуле, цвет учитывает прозрачность. null — в выделении нечего
     *  штамповать. */
    fun selectionStampParts(): List<StampPart>? {
        if (state.selection.isEmpty()) return null
        val scene = state.scene
        val layer = state.layer
        val els = (TimelineOps.keyframeAt(layer, state.frame)?.elements ?: emptyList())
            .filter { it.id in state.selection }
        if (els.isEmpty()) return null
        // Сцена, в которой остался один видимый слой с одним кадром — только выделенные элементы.
        val only = layer.copy(parent = null, visible = true, maskedBy = null, keyframes = listOf(Keyframe(start = 0, duration = 1, elements = els)))
        val scenes = state.doc.scenes.map { if (it.id == scene.id) it.copy(layers = listOf(only)) else it }
        val sc = state.doc.copy(scenes = scenes)
        // Рендерим такую сцену в операции рисования.
        val ops = RenderPlan.build(sc, sc.scene(scene.id), 0, RenderOptions())
        val drafts = ArrayList<Pair<Int, List<List<Vec2>>>>()
        for (op in ops) when (op) {
            is DrawOp.FillOp -> {
                val rings = op.path.flatten().filter { it.size >= 3 }
                // Opacity is folded into the colour's alpha, e.g. alpha 0.8 with opacity 0.5 gives
                // 0.4; nonzero fills are reoriented first.
                if (rings.isNotEmpty()) drafts += Colors.withAlpha(op.color, Colors.alpha(op.color) * op.opacity) to (if (op.nonZero) Stamps.orient(rings) else rings)
            }
            // Обводка штампуется полосой по своему контуру; направляющие пропускаются.
            is DrawOp.StrokeOp -> if (!op.guide) for (p in op.path.flatten()) if (p.size >= 2) {
                // Half the stroke width on each side of the path yields a band of the full width.
                val band = PolyClip.strokeOutline(p, op.width / 2)
                if (band.size >= 3) drafts += Colors.withAlpha(op.color, Colors.alpha(op.color) * op.opacity) to listOf(band)
            }
            else -> {}
        }
        if (drafts.isEmpty()) return null
        // Общий габарит всего выделения: масштаб к единице по большей стороне, центр в нуле.
        val allPts = drafts.flatMap { d -> d.second.flatten() }
        val minX = allPts.minOf { it.x }; val maxX = allPts.maxOf { it.x }
        val minY = allPts.minOf { it.y }; val maxY = allPts.maxOf { it.y }
        // For a selection 200 wide and 50 tall, s = 0.005, so x spans -0.5..0.5 and y spans
        // -0.125..0.125; the 1e-6 floor avoids division by zero when all points coincide.
        val s = 1.0 / maxOf(maxX - minX, maxY - minY, 1e-6)
        val ox = (minX + maxX) / 2; val oy = (minY + maxY) / 2
        return drafts.map { (color, rings) ->
            val moved = Stamps.orient(rings.map { r -> r.map { p -> Vec2((p.x - ox) * s, (p.y - oy) * s) } })
            StampPart(Stamps.partSvg(moved), color)
        }
    }

    /** Вливает заливки (каждую со своим трансформом) и затем обводки в документ по одной
     *  через mergeDoc. */
    private fun mergeFills(st0: EditorState, fills: List<Pair<Fill, Affine>>, strokes: List<StrokePath>): Document {
        var doc = st0.doc
        // Каждое вливание идёт поверх документа, собранного предыдущими.
        var built = st0
        for ((f, m) in fills) {
            val shifted = f.path.transformed(m)
            val flat = shifted.flatten().filter { it.size >= 3 }
            // Nonzero fills are unioned into plain rings, which is why the copy below sets nonZero
            // to false.
            val rings = if (f.nonZero) unionMany(flat) else Planar.normalize(flat)
            if (rings.isEmpty()) continue
            val id = Ids.next("fl")
            val p = ExactFill.toPath(rings)
            val g = f.gradient
            // The fill's transform is composed with the existing gradient matrix, so the gradient
            // follows the fill into frame space.
            val movedG = g?.copy(matrix = m * g.matrix)
            val filled = f.copy(id = id, path = p, nonZero = false, gradient = movedG)
            doc = mergeDoc(built) { els -> MergeOps.addFill(els, filled, mix = mixColors) }
            // The next addition must see this result, otherwise each merge would start from the
            // original frame and drop the earlier ones.
            built = built.copy(doc = doc)
        }
        // Затем обводки — тем же способом, каждая с новым id.
        for (sp in strokes) {
            doc = mergeDoc(built) { els -> MergeOps.addStroke(els, sp.copy(id = Ids.next("st"))) }
            built = built.copy(doc = doc)
        }
        return doc
    }

    /** Объединяет кольца по правилу NONZERO. Кольцо с положительной площадью открывает
     *  группу, следующие за ним остальные кольца (дыры) попадают в ту же группу. */
    private fun unionMany(rings: List<List<Vec2>>): List<List<Vec2>> {
        val groups = ArrayList<MutableList<List<Vec2>>>()
        for (r in rings) {
            // The first ring always opens a group, even with negative area; areas +, -, + give two
            // groups, [A, B] and [C].
            if (groups.isEmpty() || Planar.area(r) > 0) groups.add(mutableListOf(r))
            else groups.last().add(r)
        }
        return unionUnits(groups)
    }

    /** До 4000 групп — одна нормализация NONZERO; больше — сортировка, деление пополам
     *  и объединение половин. */
    private fun unionUnits(units: List<List<List<Vec2>>>): List<List<Vec2>> {
        // Groups are never split, so a ring and its holes are normalised together.
        if (units.size <= 4000) return Planar.normalizeNonZero(units.flatten())
        // Sorting by the leftmost x of each group's first ring keeps the two halves mostly apart
        // in space; 9000 groups split into 4500 each, and then into 2250.
        val sorted = units.sortedWith(EditorUnionUnitsComparator())
        val mid = sorted.size / 2
        val l = unionUnits(sorted.subList(0, mid))
        val r = unionUnits(sorted.subList(mid, sorted.size))
        return Planar.boolean(l, r, Planar.Companion.Op.UNION)
    }

    /** Завершает мазок кисти и коммитит в документ. */
    fun commitStroke(b: StrokeBuilder) {
        // The plan is built against the current state and applied in the same call.
        applyDraw(planStroke(b, state))
    }

    /*
     * Turns a finished brush gesture into a DrawPlan. planStroke first checks that the layer accepts
     * drawing, then branches by brush: a guide centerline, a line that may also fill its closed loop,
     * a stamped brush, or an outlined pen. Each branch either builds a separate object shape when
     * object drawing is on or merges the new fills and strokes into the current frame. closeLoop and
     * segPoint find where a drawn line crosses itself. shapeBox and isSoftSquare shape the drag box
     * for shape tools, and the mixColors flag is read whenever a merged fill is added.
     */
    /**
     * Every exit returns a plan; when nothing is drawn its document is null, with or without a
     * message. joinAt lists points the line ends are pinned to.
     */
    fun planStroke(b: StrokeBuilder, st: EditorState, joinAt: List<Vec2> = emptyList()): DrawPlan {
        // A non-null result from canDrawOn is returned as the message before any other work is
        // done.
        canDrawOn(st)?.let { return planStrokePlan(st, null, it) }
        val s = b.settings
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        // The keyframe's elements, or an empty list when the frame has none; only the INSIDE hit
        // test reads them.
        val content = kf?.elements ?: emptyList()
        // Направляющая: осевая линия мазка добавляется отдельной обводкой-гидом.
        if (s.guide) {
            val (pts, w) = b.centerline()
            if (pts.isEmpty) return planStrokePlan(st, null, null)
            val gid = Ids.next("st")
            // The guide is half the brush width with a floor of 1, so width 1.5 gives 1.0 and
            // width 6 gives 3.
            val stroke = StrokePath(gid, 0xFFE0303A.toInt(), max(1.0, w * 0.5), pts, role = StrokeRole.GUIDE)
            return planStrokePlan(st, mergeDoc(st) { MergeOps.Out(it.copy(strokes = it.strokes + stroke)) }, null)
        }
        // Куда красить: в заливку под началом мазка, во все заливки или без ограничения.
        val paintInto: String? = when (s.paintMode) {
            PaintMode.INSIDE -> {
                val p0 = b.previewPoints.firstOrNull()
                    ?: return planStrokePlan(st, null, null)
                val start = Vec2(p0.x, p0.y)
                // The id of the fill under the first preview point limits the paint; a start
                // outside every fill ends the plan with a message.
                HitTest.fillAt(content, start)?.second?.id
                    ?: return planStrokePlan(st, null, L("Start the stroke on a fill", "Начните мазок на заливке"))
            }
            // A fixed marker string passed as paintInto in place of a single fill id.
            PaintMode.FILLS -> "@fills"
            else -> null
        }
        // ---- Линия: обводка по осевой, замкнутая петля ещё и заливается ----
        if (s.kind == BrushKind.LINE) {
            val (raw, width) = b.centerline()
            // Концы линии прижимаются к точкам joinAt.
            val pts = pinEnds(raw, joinAt)
            if (pts.isEmpty) return planStrokePlan(st, null, null)
            // «Заливать замкнутую линию»: порог замыкания растёт с толщиной линии.
            val loop = if (s.fillClosed) closeLoop(pts, max(24.0, width * 6)) else null
            val fillPath = loop ?: pts
            val stroke = StrokePath(
                Ids.next("st"), st.strokeColor, width, fillPath, opacity = s.opacity,
                blend = s.blend, cap = st.lineCap, join = st.lineJoin,
            ).styled(st.lineStyle)
            val fill = loop?.let { paintFill(st, it) }

            // Без заливки петли и без цвета линии рисовать нечего.
            if ((loop == null || fill == null) && st.strokeNone)
                return planStrokePlan(st, null,
                    L("The line has “no color”: pick a line color", "У линии «нет цвета»: выберите цвет линии"))
            val needsPaint = loop != null && (fill != null || !st.strokeNone)
            // A fill is used only when a closed loop exists; otherwise the line is drawn as a
            // stroke alone.
            val f = fill.takeIf { needsPaint }
            // The outline is kept beside the fill only when the keep-line setting is on and the
            // line has a color.
            val keepLine = s.fillKeepLine && !st.strokeNone
            if (f == null) {
                val doc = if (st.objectDrawing)
                    objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT,
                        strokes = listOf(stroke)))
                else mergeDoc(st) { sh -> addLine(sh, stroke, st, joinAt) }
                return planStrokePlan(st, doc, null)
            }
            val doc = if (st.objectDrawing)
                objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = listOf(f),
                    strokes = if (keepLine) listOf(stroke) else emptyList()))
            else mergeDoc(st) { sh ->
                val o = MergeOps.addFill(sh, f, mix = mixColors)
                if (keepLine) MergeOps.addStroke(o.shape, stroke) else o
            }
            return planStrokePlan(st, doc, null)
        }

        // ---- Кисть со штампами ----
        if (s.isStamped) {
            // Растяжка: каждый отпечаток — набор многоугольников своего цвета.
            var fills = if (s.style == BrushStyle.STRETCH) {
                // Each stretched imprint becomes one fill whose path is all its polygons as closed
                // Move/Line runs; with tinting on, or when the imprint has no color, the fill
                // color is used.
                b.stretched().map { (color, polygons) ->
                    val id = Ids.next("fl")
                    Fill(id, if (s.stampTint) st.fillColor else color ?: st.fillColor,
                        PathData(polygons.flatMap { poly ->
                            poly.mapIndexed { i, p ->
                                if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y)
                            } + PathCmd.Close
                        }), s.opacity, s.blend)
                }
            } else {
                val stamps = b.stamps(true)
                // Other stamped styles are turned into fills by Stamps.toFills, and each fill
                // takes the brush blend.
                Stamps.toFills(s, stamps, st.fillColor).map { it.copy(blend = s.blend) }
            }
            // The no-color check runs before the empty check, so a colorless fill reports its
            // message even when no stamps were made.
            if (st.fillPaint == FillPaint.NONE)
                return planStrokePlan(st, null,
                    L("The fill has “no color”: pick a fill color", "У заливки «нет цвета»: выберите цвет заливки"))
            if (fills.isEmpty()) return planStrokePlan(st, null, null)
            // Градиент один на весь мазок, по общим границам всех отпечатков.
            val gb = fills.flatMap { f -> f.path.flatten().flatten() }
            paintGradient(Rect.of(gb), st)?.let { g ->
                fills = fills.map { it.copy(gradient = g, color = g.stops.first().color) }
            }
            // При 1500 и более отпечатках предупреждаем, что часть из них не поставлена.
            val err: String? =
                if (b.stamps().size >= 1500)
                    L("The stroke is too dense, some stamps weren't placed. Increase spacing or reduce density.", "Мазок слишком плотный, часть отпечатков не поставлена. Увеличьте шаг или уменьшите плотность.")
                else null
            // «Как объект» или объектное рисование — отдельный объект, иначе слияние с кадром.
            if (s.asObject || st.objectDrawing)
                return planStrokePlan(st, objectDoc(st,
                    ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = fills)), err)
            // Merged stamp fills carry the identity transform and no extra strokes.
            return planStrokePlan(st, mergeFills(st, fills.map { it to Affine.IDENTITY }, emptyList()), err)
        }

        // ---- Перо с контуром ----
        val outline = b.outline()
        // An empty outline yields no document and no message.
        if (outline.isEmpty) return planStrokePlan(st, null, null)
        val fill = paintFill(st, outline, s.opacity, s.blend, paintInto)
            ?: return planStrokePlan(st, null,
                L("The fill has “no color”: pick a fill color", "У заливки «нет цвета»: выберите цвет заливки"))
        // A separate object is made only when painting is unrestricted; INSIDE and FILLS modes
        // always merge into the frame.
        val doc = if (st.objectDrawing && paintInto == null)
            objectDoc(st, ShapeElement(Ids.next("sh"), mode = DrawingMode.OBJECT, fills = listOf(fill)))
        else mergeDoc(st) { MergeOps.addFill(it, fill, s.paintMode == PaintMode.BEHIND,
            0.1, mixColors) }
        return planStrokePlan(st, doc, null)
    }

    /** Замыкает первый контур пути: если концы сошлись ближе gap — весь путь,
     *  иначе петля от пересечения хвоста с началом; короткий путь или без
     *  пересечения → null. */
    private fun closeLoop(path: PathData, gap: Double): PathData? {
        // Only the first subpath counts, and it needs at least three points.
        val pts = path.flatten().firstOrNull()?.takeIf { it.size >= 3 } ?: return null
        // Путь короче трёх порогов замыкания не заливается.
        if (pts.zipWithNext().sumOf { (a, b) -> a.dist(b) } < 3 * gap) return null
        // Ends within the gap close the whole path as it is.
        if (pts.first().dist(pts.last()) <= gap) return PathData.polyline(pts, closed = true)
        val n = pts.size
        // For 20 points head is 5, so j runs from 18 down to 15 and k from 0 to 4; k stays below
        // j-1, so the two segments never share a point.
        val head = max(3, n / 4)
        // Хвостовые сегменты (от конца) проверяются против начальных.
        for (j in n - 2 downTo max(1, n - head)) {
            for (k in 0 until min(head, j - 1)) {
                val cross = segPoint(pts[k], pts[k + 1], pts[j], pts[j + 1])
                if (cross != null)
                    // The loop runs from the crossing through points k+1 to j and back to the
                    // crossing, dropping the points before and after it.
                    return PathData.polyline(listOf(cross) + pts.subList(k + 1, j + 1) + cross, closed = true)
            }
        }
        return null
    }

    /** Точка пересечения двух отрезков (параметр вдоль обоих ∈ [0,1]).
     *  Параллельные и коллинеарные — null. */
    private fun segPoint(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Vec2? {
        val r = b.minus(a); val s = d.minus(c)
        // den is the cross product of the two directions; near zero means the segments are
        // parallel.
        val den = r.x * s.y - r.y * s.x
        if (abs(den) < 1e-12) return null
        // For a=(0,0), b=(2,0), c=(1,-1), d=(1,1): den=4, t=0.5, u=0.5, and the crossing is (1,0).
        val t = ((c.x - a.x) * s.y - (c.y - a.y) * s.x) / den
        val u = ((c.x - a.x) * r.y - (c.y - a.y) * r.x) / den
        val inR = t in 0.0..1.0
        val inS = u in 0.0..1.0
        return if (inR && inS) Vec2(a.x + r.x * t, a.y + r.y * t) else null
    }

    fun commitShape(a: Vec2, b: Vec2, ellipse: Boolean) {
        // Plans against the held state and applies the result at once.
        applyDraw(planShape(a, b, ellipse, state))
    }

    /** Границы фигуры по перетяжке. equal — форсировать квадрат, soft — мягкое
     *  подкатывание к квадрату при разнице сторон до 6%. center — перетяжка
     *  от центра к углу, противоположный угол отражается от центра. */
    fun shapeBox(a: Vec2, b: Vec2, equal: Boolean, center: Boolean, soft: Boolean): Pair<Vec2, Vec2> {
        var dx = b.x - a.x
        var dy = b.y - a.y
        val adx = abs(dx)
        val ady = abs(dy)
        // For a=(0,0), b=(100,-97) with soft on, the sides differ by 3%, so dx=100 and dy=-100;
        // with center on, the box runs from (-100,100) to (100,-100).
        if (equal || (soft && isSoftSquare(adx, ady))) {
            val s = max(adx, ady)
            dx = if (dx < 0) -s else s
            dy = if (dy < 0) -s else s
        }
        return if (center) Vec2(a.x - dx, a.y - dy) to Vec2(a.x + dx, a.y + dy)
        else a to Vec2(a.x + dx, a.y + dy)
    }

    /** Стороны почти равны (разница меньше 6% от большей), но не равны точно. */
    fun isSoftSquare(w: Double, h: Double): Boolean {
        val m = max(w, h)
        // m > 1e-9 rules out a zero-size drag, and w != h leaves out exact squares, so only
        // near-misses count.
        return m > 1e-9 && abs(w - h) / m < 0.06 && w != h
    }

    /**
     * Pairs the new document and message with the state's document, layer id and frame.
     */
    private fun planStrokePlan(st: EditorState, doc: Document?, err: String? = null): DrawPlan =
        DrawPlan(st.doc, st.layerId, st.frame, doc, err)

    /*
     * Turns pointer drags into draw plans for rectangles, ellipses and straight lines, and also edits
     * and indexes what is already drawn. Each planner first asks canDrawOn whether drawing is allowed.
     * It then builds the fill and stroke and wraps them in a DrawPlan tied to one EditorState
     * snapshot. In object drawing mode the result is a standalone OBJECT shape from objectDoc.
     * Otherwise mergeDoc folds it into the layer's merged shape through MergeOps. Line joining and the
     * snap index read the editor's current state and write changes back through edit and set.
     */
    /** Rectangle or ellipse between [a0] and [b0]. [equal]: equal sides, [center]: drawn from the center. */
    fun planShape(a0: Vec2, b0: Vec2, ellipse: Boolean, st: EditorState, equal: Boolean = false, center: Boolean = false): DrawPlan {
        // A null document means nothing is drawn; s carries the status text shown instead.
        fun plan(document: Document?, s: String? = null): DrawPlan =
            DrawPlan(st.doc, st.layerId, st.frame, document, s)

        // canDrawOn returns a message when drawing is blocked, and that message becomes the plan's
        // status.
        canDrawOn(st)?.let { return plan(null, it) }
        // Either the caller's flag or the shape setting turns on equal sides or drawing from the
        // center.
        val (a, b) = shapeBox(a0, b0, equal || st.shape.equal, center || st.shape.fromCenter, st.snap)
        // Drag direction doesn't matter: a=(10,20), b=(4,5) gives x=4, y=5, w=6, h=15.
        val x = min(a.x, b.x)
        val y = min(a.y, b.y)
        val w = abs(a.x - b.x)
        val h = abs(a.y - b.y)
        // Too small a drag draws nothing.
        if (w < 2.0 || h < 2.0) return plan(null)
        // Object-mode ellipses use PathData.ellipse, while merge drawing uses the ellipsePoly
        // variant.
        val data = if (ellipse) {
            if (st.objectDrawing) PathData.ellipse(x + w / 2, y + h / 2, w / 2, h / 2)
            else PathData.ellipsePoly(x + w / 2, y + h / 2, w / 2, h / 2)
        } else PathData.rect(x, y, w, h)
        val shape = st.shape
        // This check comes after the size check, so a tiny drag with both options off returns no
        // message.
        if (!shape.filled && !shape.stroked)
            return plan(null,
                L("Turn on fill or outline in the shape settings", "Включите заливку или контур в настройках фигуры"))
        // The fill is built only when filling is on, and the stroke only when outlining is on and
        // the stroke color isn't "no color".
        val fill = if (shape.filled) paintFill(st, data) else null
        val stroke = if (shape.stroked && !st.strokeNone) StrokePath(
            id = Ids.next("st"), color = st.strokeColor, width = shape.strokeWidth,
            path = data,
            cap = st.lineCap, join = st.lineJoin,
        ).styled(st.lineStyle) else null
        if (fill == null && stroke == null)
            return plan(null,
                L("Both the fill and the line have “no color”", "И у заливки, и у линии «нет цвета»"))
        if (st.objectDrawing)
            return plan(objectDoc(st, ShapeElement(id = Ids.next("sh"), mode = DrawingMode.OBJECT,
                fills = listOfNotNull(fill), strokes = listOfNotNull(stroke))))
        // The fill is added first and the stroke is then added to its resulting shape; mixColors
        // is read at call time.
        return plan(mergeDoc(st) { sh ->
            val out = fill?.let { MergeOps.addFill(sh, it, mix = mixColors) } ?: MergeOps.Out(sh)
            if (stroke != null) MergeOps.addStroke(out.shape, stroke) else out
        })
    }

    /** Line end point; with line snapping or [equal] the angle is rounded to 15° (45° with [equal]). */
    fun lineEnd(a: Vec2, b: Vec2, st: EditorState = state, equal: Boolean = false): Vec2 {
        if (st.line.snap || equal) {
            val v = b - a
            val length = v.length()
            // A zero-length vector has no angle, so b is returned unchanged.
            if (!(length < 1e-09)) {
                val step = if (equal) 0.7853981633974483 else 0.2617993877991494
                // For example, v=(10,3) gives atan2 ≈ 0.2915, which divided by the 15° step is
                // ≈1.11 and rounds to 1. The end then lies at 15°, keeping the length ≈10.44.
                val angle = Math.round(atan2(v.y, v.x) / step) * step
                return Vec2(a.x + cos(angle) * length, a.y + length * sin(angle))
            }
        }
        return b
    }

    /** [DrawPlan] for drawing the line path onto the layer. */
    private fun planLinePlan(state: EditorState, document: Document?, s: String? = null): DrawPlan =
        DrawPlan(state.doc, state.layerId, state.frame, document, s)

    /** One straight line stroke from [a] to [b0]. */
    fun planLine(
        a: Vec2, b0: Vec2, st: EditorState = state, equal: Boolean = false,
        exactEnd: Boolean = false, joinAt: List<Vec2> = emptyList(),
    ): DrawPlan {
        canDrawOn(st)?.let { return planLinePlan(st, null, it) }
        // exactEnd skips angle rounding and uses b0 as given.
        val b = if (exactEnd) b0 else lineEnd(a, b0, st, equal)
        // A bare click draws nothing: it needs a drag.
        if (a.dist(b) < 1.0) return planLinePlan(st, null)
        // A line's only picture is the stroke: it isn't visible with "no color".
        if (st.strokeNone)
            return planLinePlan(st, null,
                L("The line has “no color”: pick a line color", "У линии «нет цвета»: выберите цвет линии"))

        val line = StrokePath(
            id = Ids.next("st"), color = st.strokeColor, width = st.line.width,
            path = PathData.polyline(listOf(a, b), false),
            cap = st.lineCap, join = st.lineJoin,
        ).styled(st.lineStyle)
        val d = if (st.objectDrawing)
            objectDoc(st, ShapeElement(id = Ids.next("sh"), mode = DrawingMode.OBJECT, strokes = listOf(line)))
        else mergeDoc(st) { addLine(it, line, st, joinAt) }
        return planLinePlan(st, d)
    }

    /** Adds the line to a merged shape; with snapping on, it is also joined at the [joinAt] points. */
    private fun addLine(sh: ShapeElement, stroke: StrokePath, st: EditorState, joinAt: List<Vec2>): MergeOps.Out {
        val out = MergeOps.addStroke(sh, stroke)
        // Joining happens only with snapping on and join points given; copy replaces Out's first
        // field with the joined shape.
        return if (st.snap && joinAt.isNotEmpty())
            out.copy(MergeOps.joinAt(out.shape, joinAt)) else out
    }

    /** Draws a line in the current state. */
    fun commitLine(a: Vec2, b: Vec2) {
        // Uses the editor's current state, no equal-angle rounding and no join points.
        applyDraw(planLine(a, b))
    }

    /** Moves each end point of [path] onto the nearest of [pins] if it is within 3 px;
     * interior points stay. */
    private fun pinEnds(path: PathData, pins: List<Vec2>): PathData {
        if (pins.isEmpty()) return path
        // Only a path that flattens to exactly one run of at least two points is handled;
        // otherwise the path is returned untouched.
        val flat = path.flatten().singleOrNull()?.takeIf { it.size >= 2 } ?: return path
        val pts = flat.toMutableList()
        var changed = false
        // With at least two points, the first and last index always differ.
        for (endIdx in listOf(0, pts.lastIndex)) {
            val end = pts[endIdx]
            val snap = pins.minByOrNull { it.dist(end) } ?: continue
            // Example: end (0,0) and nearest pin (2,2) are 2.83 apart, so the end moves. A pin
            // already at the end leaves changed false.
            if (snap.dist(end) <= 3.0 && snap != end) { pts[endIdx] = snap; changed = true }
        }
        // The rebuilt path is an open polyline of the flattened points.
        return if (changed) PathData.polyline(pts, closed = false) else path
    }

    /** True when exactly two strokes of the same element are selected. */
    val canJoinLines: Boolean get() {
        val parts = state.parts
        // Both parts must be strokes, not fills.
        if (parts.size != 2 || parts.any { it.strokeId == null }) return false
        val ids = parts.map { it.elementId }
        // One distinct element id means both strokes sit on the same element.
        return ids.toSet().size == 1 }

    /** Joins the two selected lines into one via [MergeOps.joinTwo]; reports a status and
     * returns false if they can't be joined. */
    fun joinSelectedLines(): Boolean {
        if (!canJoinLines) return false
        val parts = state.parts.toList()
        val el = currentElements().find { it.id == parts[0].elementId } as? ShapeElement ?: return false
        // canJoinLines has already checked that both stroke ids are non-null.
        val joined = MergeOps.joinTwo(el, parts[0].strokeId!!, parts[1].strokeId!!)
        if (joined == null) {
            set(state.copy(message =
                L("These lines can't be joined: they differ in color, width or style, or have variable width",
                    "Эти линии нельзя соединить: у них разный цвет, толщина или вид, или переменная толщина")))
            return false
        }
        // The joined shape keeps one of the selected stroke ids, and the first found becomes the
        // new selection.
        val kept = joined.strokes.first { s -> parts.any { it.strokeId == s.id } }
        // The element is replaced in place by id before the selection is narrowed to the kept
        // stroke.
        edit { withElements(state) { els -> els.map { if (it.id == el.id) joined else it } } }
        set(state.copy(parts = setOf(PartRef(el.id, strokeId = kept.id))))
        return true
    }

    /** Snap index over the shown elements of all selectable layers (shapes deformed),
     * plus the document guides and their crossings. */
    fun snapIndex(cell: Double): Snap.Index {
        val pairs = selectableLayers().flatMap { l -> shownOn(l.id).map { it to l.id } }
        // Snapping uses the deformed geometry, but bounds are computed from the original element
        // on its own layer.
        val deformed = pairs.map { (e, r) ->
            (if (e is ShapeElement) WarpOps.deformed(e) else e) to r
        }
        // Reverse lookup by element IDENTITY (not equals): shapes with equal fields
        // would otherwise share one entry.
        val revRef = IdentityHashMap<Element, String>().apply {
            deformed.forEach { (d, r) -> put(d, r) } }
        val revPair = IdentityHashMap<Element, Element>().apply {
            deformed.forEachIndexed { i, (d, _) -> put(d, pairs[i].first) } }
        val idx = Snap.index(deformed.map { it.first }, cell) { d ->
            boundsOf(revPair[d] ?: d, revRef[d] ?: state.layerId) }
        val guides = state.doc.guides
        if (guides.isNotEmpty()) {
            // Guides are in document space: carry them through the inverse edit matrix.
            val inv = state.editMatrix.inverse()
            val w = state.doc.width.toDouble()
            val h = state.doc.height.toDouble()
            for (g in guides) {
                // Each guide spans from one document size before the page to two after it, in 32 segments.
                val (gA, gB) = if (g.vertical) Vec2(g.pos, -h) to Vec2(g.pos, 2 * h) else Vec2(-w, g.pos) to Vec2(2 * w, g.pos)
                val steps = 32
                for (n in 0 until steps) {
                    // Each segment covers 1/32 of the span, and both ends are mapped through the
                    // inverse matrix so curved edit spaces still follow the guide.
                    idx.addSegment(inv.apply(gA + (gB - gA) * (n / steps.toDouble())),
                        inv.apply(gA + (gB - gA) * ((n + 1) / steps.toDouble())))
                }
            }
            val vs = guides.filter { it.vertical }; val hs = guides.filter { !it.vertical }
            // Every vertical and horizontal pair adds one crossing, so 2 vertical and 3 horizontal
            // guides give 6 corner points.
            for (a in vs) for (b in hs) idx.addPoint(inv.apply(Vec2(a.pos, b.pos)), Snap.Kind.CORNER)
        }
        return idx
    }

    /** Ink bottle style from the current stroke color, ink settings and line style. */
    private fun inkStyle() = InkBottle.Style(
        color = state.strokeColor, width = state.ink.width,
        cap = state.ink.cap, join = state.ink.join,
        line = state.lineStyle)

    /*
     * Applies ink-bottle outlines and warp pins to the elements of the current layer and frame,
     * holding all editor data in one immutable EditorState snapshot. Each public edit follows the same
     * order: it settles pending cut or floating content, checks canDraw, and finds its target by hit
     * test or selection. It then rebuilds the element list and writes it back with editLayer and
     * TimelineOps.editElements at state.frame. When an edit has nothing to do, it stores a localized
     * message and returns false or null. The private warp helpers handle shape, bitmap and instance
     * elements the same way, and restPoint maps a clicked point back onto an already deformed mesh.
     */
    /**
     * This applies the same filter as inkSelection: an unwarped shape with fills that is either
     * wholly selected or has a selected part naming one of its fills.
     */
    fun getCanInkSelection(): Boolean =
        currentElements().any { it is ShapeElement && it.warp == null && it.fills.isNotEmpty()
            && (it.id in state.selection || state.parts.any { p -> p.elementId == it.id && p.fillId != null }) }
    fun inkSelection(): Boolean {
        materializeCut()
        if (!canDraw()) return false
        var changed = false
        val els = currentElements().map { el ->
            if (el !is ShapeElement || el.warp != null) return@map el
            // A wholly selected shape passes null so that all its fills are outlined. Otherwise
            // only the fill ids of its selected parts are passed, so parts with fillIds f1 and f2
            // give {f1, f2}, and a shape with none is left as it is.
            val ids = if (el.id in state.selection) null
                      else state.parts.filter { it.elementId == el.id }.mapNotNull { it.fillId }.toSet()
                          .takeIf { it.isNotEmpty() } ?: return@map el
            // A null result from outline means nothing was added, so the element is kept unchanged
            // and does not set changed.
            InkBottle.outline(el, ids, inkStyle(), state.ink.replace)?.also { changed = true } ?: el
        }
        if (!changed)
            return set(state.copy(message = L("The selected fills already have an outline", "У выделенных заливок контур уже есть"))).let { false }
        // The closure ignores the frame's list and writes the list built above.
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els } }
        return true
    }
    fun inkAt(p: Vec2, tol: Double = 6.0): Boolean {
        materializeCut()
        settleFloating()
        if (!canDraw()) return false
        val hit = hitTop(p, tol) ?: return false
        val el = hit.element as? ShapeElement ?: return false
        if (el.warp != null) return set(state.copy(message = L("First apply the pins (Pin tool)", "Сначала примените булавки (инструмент «Булавка»)"))).let { false }
        // A stroke hit restyles that one stroke, and a fill hit outlines only that fill. Any other
        // hit, or a null result, ends with the message below.
        val target = when (hit) {
            is HitTest.Hit.OnStroke -> InkBottle.restyle(el, hit.stroke.id, inkStyle())
            is HitTest.Hit.OnFill -> InkBottle.outline(el, setOf(hit.fill.id), inkStyle(), state.ink.replace)
            else -> null
        } ?: return set(state.copy(message = L("This fill already has an outline", "У этой заливки контур уже есть"))).let { false }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { if (it.id == el.id) target else it } } }
        return true
    }
    /**
     * Returns the id of the element that received the pin, paired with the new pin id. The element
     * id differs from the hit element when selected merge parts are split into a new element.
     */
    fun addPin(p: Vec2, tol: Double = 6.0): Pair<String, String>? {
        materializeCut(); settleFloating()
        if (!canDraw()) return null
        val hit = hitTop(p, tol) ?: return null
        val target0 = hit.element
        if (target0 !is ShapeElement && target0 !is BitmapElement && target0 !is InstanceElement)
            return set(state.copy(message = L("Pins work on drawings, pictures and symbols", "Булавки ставятся на рисунок, картинку или символ"))).let { null }
        val pinId = Ids.next("pin")
        var targetId = target0.id
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                val out = ArrayList<app.dalririx.core.model.Element>()
                els.forEach { e ->
                    if (e.id != target0.id) {
                        out.add(e)
                        return@forEach
                    }
                    var target: app.dalririx.core.model.Element = e
                    // An unwarped merge shape with no selected parts becomes an object drawing as
                    // a whole.
                    if (e is ShapeElement && e.mode == DrawingMode.MERGE && e.warp == null) {
                        // Selected parts of a merge drawing are split off into an object drawing that gets the pin.
                        val mine = state.parts.filter { it.elementId == e.id }
                        if (mine.isNotEmpty()) {
                            val fids = mine.mapNotNull { it.fillId }.toSet()
                            val sids = mine.mapNotNull { it.strokeId }.toSet()
                            val kept = e.copy(fills = e.fills.filterNot { it.id in fids },
                                              strokes = e.strokes.filterNot { it.id in sids })
                            // The remainder is dropped if the split took all its fills and
                            // strokes.
                            if (kept.fills.isNotEmpty() || kept.strokes.isNotEmpty()) out.add(kept)
                            val moved = ShapeElement(Ids.next("el"), e.transform, DrawingMode.OBJECT,
                                e.fills.filter { it.id in fids }, e.strokes.filter { it.id in sids })
                            targetId = moved.id
                            target = moved
                        } else {
                            target = e.copy(mode = DrawingMode.OBJECT)
                        }
                    }
                    // The click is converted into the element's local coordinates.
                    val local = target.transform.inverse().apply(p)
                    // An existing warp is extended; otherwise a new one is created from
                    // pinSettings.
                    val w = this.warpOfEl(target) ?: Warp(stiffness = pinSettings.stiffness, bones = pinSettings.bones)
                    // When restPoint cannot build a mesh, the local point is used as the rest
                    // position.
                    val rest = restPoint(target, local) ?: local
                    out.add(withWarpEl(target, w.copy(pins = w.pins + Pin(pinId, rest, local))))
                }
                out
            }
        }
        set(state.copy(selection = emptySet()))
        return targetId to pinId
    }
    var pinSettings: PinSettings
        get() = state.pins
        set(v) { set(state.copy(pins = v)) }

    /**
     * The ink width, cap and join are also copied into the line settings through withLine.
     */
    fun setInkSettings(v: InkSettings) {
        set(withLine(state.copy(ink = v), v.width, v.cap, v.join))
    }

    private fun warpOfEl(e: app.dalririx.core.model.Element): Warp? = when (e) {
        is ShapeElement -> e.warp; is BitmapElement -> e.warp; is InstanceElement -> e.warp; else -> null }
    /**
     * Elements of other kinds have no warp and are returned unchanged.
     */
    private fun withWarpEl(e: app.dalririx.core.model.Element, w: Warp): app.dalririx.core.model.Element = when (e) {
        is ShapeElement -> e.copy(warp = w); is BitmapElement -> e.copy(warp = w); is InstanceElement -> e.copy(warp = w); else -> e }
    private fun restPoint(e: app.dalririx.core.model.Element, local: Vec2): Vec2? {
        // Until the warp has moved, the local point already is the rest position.
        val w = warpOfEl(e)?.takeIf { it.moved } ?: return local
        val (m, pos) = meshAndPos(e, w) ?: return null
        return WarpOps.toRest(m, pos, local)
    }
    /**
     * Pairs the mesh with its solved positions under warp w. For a bitmap, the media width and
     * height are looked up by mediaId, and the result is null when no media matches.
     */
    private fun meshAndPos(e: app.dalririx.core.model.Element, w: Warp): Pair<WarpOps.Mesh, List<Vec2>>? = when (e) {
        is ShapeElement -> WarpOps.meshOf(e)?.let { it to WarpOps.solve(it, w) }
        is BitmapElement -> state.doc.library.media.firstOrNull { it.id == e.mediaId }
            ?.let { WarpOps.bitmapMesh(e.copy(warp = w), it.width, it.height) }?.let { it.first to it.second }
        is InstanceElement -> WarpOps.instanceMesh(e.copy(warp = w), state.doc.library)?.let { it.first to it.second }
        else -> null
    }
    /**
     * Each pin is paired with its position mapped out through the element transform. The list is
     * empty when the element is not shown on the current layer or has no warp.
     */
    fun pinsOf(id: String): List<Pair<Pin, Vec2>> {
        val el = shownOn(state.layerId).firstOrNull { it.id == id } ?: return emptyList()
        val w = warpOfEl(el) ?: return emptyList()
        return w.pins.map { it to el.transform.apply(it.pos) }
    }

    /*
     * Implements editor commands for pin-based mesh warps on the current layer and frame, for document
     * guides, for snap points of the selection, and for committing drawing-tool plans. Warp commands
     * share one path: check canDraw, then editLayer with an optional merge key, then
     * TimelineOps.editElements on state.frame, with withWarp rewriting only the target element's warp.
     * Guide and draw commands replace the document through edit. Reads go through state, shownOn and
     * currentElements.
     */
    /** Id показанных на текущем слое элементов, у которых есть деформация. */
    fun warpedIds(): List<String> = shownOn(state.layerId).filter { warpOfEl(it) != null }.map { it.id }

    /** Ближайшая к [p] точка в пределах [tol]: пара (id элемента, id точки) либо null. */
    fun pinAt(p: Vec2, tol: Double): Pair<String, String>? {
        var best: Pair<String, String>? = null
        // The best distance starts at tol, so a pin farther than tol never qualifies. Because the
        // test is <=, the later of two equally close pins wins: with tol 5 and pins at distances 4
        // and 4, the second is returned.
        var bd = tol
        for (id in warpedIds()) for ((pin, pos) in pinsOf(id)) {
            val d = pos.dist(p)
            if (d <= bd) { bd = d; best = id to pin.id }
        }
        return best
    }

    /** Заменяет деформацию элемента [id] результатом [f] (null снимает её);
     *  элементы без деформации остаются как есть. */
    private fun withWarp(els: List<Element>, id: String, f: (Warp) -> Warp?): List<Element> =
        els.map { e ->
            if (e.id != id) return@map e
            // Only these three element types carry a warp. An element whose warp is null keeps it
            // null, because f is never called for it.
            when (e) {
                is ShapeElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                is BitmapElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                is InstanceElement -> e.warp?.let { e.copy(warp = f(it)) } ?: e
                else -> e
            }
        }

    /** Копия [els] с точкой [pinId] элемента [id], подвинутой к документной [to]. */
    fun pinMoved(els: List<Element>, id: String, pinId: String, to: Vec2): List<Element> {
        // An unknown id returns the input list itself, unchanged.
        val e = els.firstOrNull { it.id == id } ?: return els
        // Converts the document point into the element's local space by inverting its transform,
        // because movePin is given local coordinates.
        val local = e.transform.inverse().apply(to)
        return withWarp(els, id) { WarpOps.movePin(it, pinId, local) }
    }

    /** Переносит точку [pinId] элемента [id] в документную [to] на текущем кадре. */
    fun movePin(id: String, pinId: String, to: Vec2, merge: String? = null) {
        if (!canDraw()) return
        // merge is passed straight to editLayer. Remove, reset and apply always pass null.
        editLayer(merge) { l ->
            TimelineOps.editElements(l, state.frame) { els -> pinMoved(els, id, pinId, to) }
        }
    }

    /** Удаляет точку; если точек не осталось, деформация снимается. */
    fun removePin(id: String, pinId: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            // An unknown pinId leaves the pins as they are. Removing the last pin returns null, so
            // the element loses its warp entirely.
            withWarp(it, id) { w -> w.copy(pins = w.pins.filter { p -> p.id != pinId }).let { nw ->
                if (nw.pins.isEmpty()) null else nw
            } }
        } }
    }

    /** Сброс: всё возвращается в покой, меш больше не гнёт. */
    fun resetWarp(id: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            // Every pin's position is set back to its rest position, while the warp itself, its
            // stiffness and its bones flag are kept.
            withWarp(it, id) { w -> w.copy(pins = w.pins.map { p -> p.copy(pos = p.rest) }) }
        } }
    }

    /**
     * Drops the element's warp regardless of how many pins it has.
     */
    fun removeWarp(id: String) {
        if (!canDraw()) return
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) { withWarp(it, id) { null } } }
    }

    /**
     * Replaces only stiffness and bones and keeps the pins. The values are not range-checked here.
     */
    fun setWarpOptions(id: String, stiffness: Double, bones: Boolean, merge: String? = null) {
        if (!canDraw()) return
        editLayer(merge) { l -> TimelineOps.editElements(l, state.frame) {
            withWarp(it, id) { w -> w.copy(stiffness = stiffness, bones = bones) }
        } }
    }

    /** Запекает деформацию фигуры [id] в саму фигуру и снимает точки. Для картинки
     *  или символа показывает сообщение и возвращает false. */
    fun applyWarp(id: String): Boolean {
        if (!canDraw()) return false
        // A missing id also fails this cast and therefore shows the same message.
        val shape = currentElements().firstOrNull { it.id == id } as? ShapeElement
        if (shape == null) {
            set(state.copy(message = L(
                "A picture or symbol keeps its pins: it can't become a drawing",
                "У картинки и символа булавки остаются: в рисунок они не превращаются",
            )))
            return false
        }
        // A shape without a warp returns false and shows no message.
        if (shape.warp == null) return false
        // The deformed geometry is computed from the currentElements snapshot before the edit, and
        // it replaces every element with this id.
        val baked = WarpOps.deformed(shape).copy(warp = null)
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) {
            it.map { e -> if (e.id == id) baked else e }
        } }
        return true
    }

    /** Гнутые треугольники элемента [id] (в документных координатах) — оверлей сетки. */
    fun warpMesh(id: String): List<Triple<Vec2, Vec2, Vec2>> {
        val el = shownOn(state.layerId).firstOrNull { it.id == id } ?: return emptyList()
        val w = warpOfEl(el) ?: return emptyList()
        val (mesh, pos) = meshAndPos(el, w) ?: return emptyList()
        val t = el.transform
        // tris is a flat index array with three entries per triangle: triangle 2 uses entries 6, 7
        // and 8. The local positions are mapped to document space.
        return (0 until mesh.triangleCount).map { i ->
            val v = i * 3
            Triple(t.apply(pos[mesh.tris[v]]), t.apply(pos[mesh.tris[v + 1]]), t.apply(pos[mesh.tris[v + 2]]))
        }
    }

    // ── Направляющие ──────────────────────────────────────────────────────────

    /** Добавляет направляющую на документной координате [pos]. */
    fun addGuide(vertical: Boolean, pos: Double) {
        // The guide is appended, so its index equals the previous list size. Duplicates are
        // allowed.
        edit(null) { it.copy(guides = it.guides + Guide(vertical, pos)) }
    }

    /** Двигает направляющую [index] в [pos]. */
    fun moveGuide(index: Int, pos: Double, merge: String? = null) {
        // An out-of-range index is ignored. Removing a guide shifts the indices of all later
        // guides down by one.
        if (index !in state.doc.guides.indices) return
        edit(merge) { d ->
            d.copy(guides = d.guides.mapIndexed { i, g -> if (i == index) g.copy(pos = pos) else g })
        }
    }

    /** Убирает направляющую. */
    fun removeGuide(index: Int) {
        if (index !in state.doc.guides.indices) return
        edit(null) { d -> d.copy(guides = d.guides.filterIndexed { i, _ -> i != index }) }
    }

    /** Убирает все направляющие разом. */
    fun clearGuides() {
        // Skips the edit entirely when there are no guides.
        if (state.doc.guides.isNotEmpty()) edit(null) { it.copy(guides = emptyList()) }
    }

    /** Точки снапа выделения, в документных координатах: концы ломаных выделенных
     *  штрихов, а также центры и углы ограничивающих прямоугольников выделенных элементов. */
    fun selectionSnapPoints(): List<Vec2> {
        val pts = mutableListOf<Vec2>()
        val elements = currentElements()
        // state.parts selects single strokes. A polyline with fewer than two points contributes
        // nothing.
        for (p in state.parts) {
            val shape = elements.firstOrNull { it.id == p.elementId } as? ShapeElement ?: continue
            val stroke = shape.strokes.firstOrNull { it.id == p.strokeId } ?: continue
            stroke.path.flatten().forEach { poly ->
                if (poly.size >= 2) {
                    pts.add(shape.transform.apply(poly.first()))
                    pts.add(shape.transform.apply(poly.last()))
                }
            }
        }
        // An element that is both selected and has selected strokes contributes points twice. With
        // bounds from 0 to 10 across and from 0 to 4 down, the center is (5, 2), followed by the
        // corners clockwise from the top-left.
        for (el in elements) {
            if (!state.selection.contains(el.id)) continue
            val b = boundsOf(el) ?: continue
            pts.add(Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2))
            pts.addAll(listOf(
                Vec2(b.left, b.top), Vec2(b.right, b.top),
                Vec2(b.right, b.bottom), Vec2(b.left, b.bottom),
            ))
        }
        return pts
    }

    /** Коммитит результат рисовального инструмента, если документ, слой и кадр всё
     *  ещё те, на которых план строился; иначе ничего не делает и возвращает false. */
    fun applyDraw(plan: DrawPlan): Boolean {
        // The document is compared by reference with !==, so any edit that replaces the document
        // makes the plan stale even if the content is equal.
        if (plan.base !== state.doc || plan.layerId != state.layerId || plan.frame != state.frame) return false
        // The message is set before the document edit and is set even when plan.doc is null.
        plan.message?.let { set(state.copy(message = it)) }
        plan.doc?.let { doc -> edit(null) { doc } }
        return true
    }

    /**
     * Applies a paint-bucket plan made on the current document: the fill hit takes the fill paint
     * ("no fill" removes it), the stroke hit takes the fill colour, and a new region becomes a fill
     * just below the lowest element bounding it — merged into it when that is a plain MERGE drawing,
     * else as a shape of its own. A failed plan only shows its message. False when the plan is stale
     * or nothing could be painted.
     */
    fun applyFill(plan: FillPlan): Boolean {
        if (plan.base !== state.doc) return false
        if (plan is FillPlan.Fail) { plan.message?.let { set(state.copy(message = it)) }; return true }
        if (!canDraw()) return false
        val st = state
        when (plan) {
            is FillPlan.Recolor -> editLayer { l -> TimelineOps.editElements(l, st.frame) { els -> els.map { e ->
                if (e.id != plan.shapeId || e !is ShapeElement) e
                else e.copy(fills = e.fills.mapNotNull { f ->
                    if (f.id != plan.fillId) f else paintFill(st, f.path)?.let { p -> f.copy(color = p.color, gradient = p.gradient) } })
            } } }
            is FillPlan.RecolorStroke -> {
                val color = paintFill(st, PathData.EMPTY)?.color ?: return false
                editLayer { l -> TimelineOps.editElements(l, st.frame) { els -> els.map { e ->
                    if (e.id != plan.shapeId || e !is ShapeElement) e
                    else e.copy(strokes = e.strokes.map { if (it.id == plan.strokeId) it.copy(color = color) else it })
                } } }
            }
            is FillPlan.NewFill -> {
                val fill = paintFill(st, plan.path) ?: return false
                editLayer { l -> TimelineOps.editElements(l, st.frame) { els ->
                    val at = (plan.lowestOwner ?: 0).coerceIn(0, els.size)
                    val owner = els.getOrNull(at) as? ShapeElement
                    if (!st.objectDrawing && owner != null && owner.mode == DrawingMode.MERGE && owner.transform == Affine.IDENTITY)
                        els.toMutableList().also { it[at] = MergeOps.addFill(owner, fill, behind = true, mix = mixColors).shape }
                    else els.toMutableList().also {
                        it.add(at, ShapeElement(Ids.next("sh"), mode = if (st.objectDrawing) DrawingMode.OBJECT else DrawingMode.MERGE, fills = listOf(fill)))
                    }
                } }
            }
            is FillPlan.Fail -> {}
        }
        return true
    }

    /*
     * Plans what a paint-bucket click on the canvas should do: recolour a fill or stroke under the
     * point, refuse, or add a new fill path. The document is never changed here. For a new fill,
     * barriers come from the active layer's keyframe, plus other visible layers when fillAllLayers is
     * on. The raster RegionFill runs over the work area first. Its bounds then guide exactRegion
     * toward a planar region, which may be trimmed by the raster rings. exactRegion crops barriers
     * through exactRegionPieces. workArea supplies the document rectangle, mapped into symbol space
     * while a symbol is being edited.
     */
    /**
     * A click on the canvas with the paint bucket. Pure.
     *
     * Checked in this order:
     *  1. a FILL under the point is recoloured;
     *  2. a STROKE under the point is recoloured in [EditorState.fillStrokes] mode, otherwise
     *     nothing is filled;
     *  3. otherwise the REGION the click lands in is filled, bounded by the layer's barriers (and,
     *     with [EditorState.fillAllLayers], by those of the other visible layers).
     */
    fun planFill(p: Vec2, st: EditorState = state): FillPlan {
        val layer = st.layer
        // Hidden, locked, folder, camera and audio layers take no fill; only the locked case gets
        // the shared locked message.
        if (!layer.visible || layer.locked || layer.type == LayerType.FOLDER || layer.type == LayerType.CAMERA
            || layer.type == LayerType.AUDIO) {
            return FillPlan.Fail(st.doc, if (layer.locked) MSG_LOCKED else L("You can't draw on this layer", "На этом слое нельзя рисовать"))
        }
        // With no keyframe at this frame the element list is empty, so neither hit test matches
        // and the fill is bounded only by other layers' barriers.
        val kf = TimelineOps.keyframeAt(layer, st.frame)
        val els = kf?.elements.orEmpty()

        // 1. A fill under the click is recoloured instead of stacking an identical shape on it.
        (HitTest.top(els, p, st.doc.library) as? HitTest.Hit.OnFill)?.let { f ->
            return FillPlan.Recolor(st.doc, f.element.id, f.fill.id)
        }
        // 2. A stroke under the click: in "fill outlines" mode it takes the fill, otherwise
        //    nothing is filled.
        (HitTest.top(els, p, st.doc.library, 0.0) as? HitTest.Hit.OnStroke)?.let { s ->
            if (st.fillStrokes) return FillPlan.RecolorStroke(st.doc, s.element.id, s.stroke.id)
            // A stroke hit without fillStrokes ends the click here with a null message instead of
            // falling through to the region fill.
            return FillPlan.Fail(st.doc, null)
        }
        // 3. Nothing under the click: fill the region it lands in.
        val area = workArea(st)
        val barriers = HitTest.barriers(els).toMutableList()
        if (st.fillAllLayers) for (l in st.scene.layers) {
            // The active layer's barriers are already in the list, and guide, folder and camera
            // layers never bound the fill.
            if (l.id == st.layerId || !l.visible || l.type == LayerType.GUIDE
                || l.type == LayerType.FOLDER || l.type == LayerType.CAMERA) continue
            // Bodies of other layers that contain the point don't bound the fill.
            barriers += HitTest.barriers(
                FrameEvaluator.elementsAt(l, st.frame, st.doc.library).map { it.element }, false).filter { b ->
                b !is Barrier.Body || b.polys.none { poly -> PathData.polyline(poly, true).contains(p) }
            }
        }
        // The raster fill runs first; only its path bounds, and only when it didn't leak, are
        // passed on to narrow the exact search.
        val r = RegionFill.fillBarriers(barriers, area, p, st.fillGap.px)
        val gap = st.fillGap.px
        // A null rasterBounds makes exactRegion use every barrier without cropping.
        val rasterBounds = if (r.leaked) null else r.path?.bounds()
        val exact = exactRegion(barriers, p, gap, rasterBounds)
        if (exact != null) {
            // When the raster fill's rings cover noticeably less area than the exact region,
            // refine the exact region by them.
            val rings = if (r.leaked) null else r.path?.let { MergeOps.rings(it) }
            val rasterArea = rings?.sumOf { kotlin.math.abs(Planar.area(it)) }
            // For example, an exact area of 100 with rings summing to 80 falls under 85 and is
            // refined; rings summing to 90 keep the exact region.
            val refine = rings != null && rasterArea != null && rasterArea < exact.area * 0.85
            val trimmed = if (refine) ExactFill.refine(exact, rings) else exact
            // The new fill's owner is the smallest owner id, or null when there are none.
            return FillPlan.NewFill(st.doc, trimmed.path, trimmed.owners.minOrNull())
        }
        // A raster leak fails the click only when the exact search also found no region.
        if (r.leaked) return FillPlan.Fail(st.doc, L("The outline isn't closed: choose a larger “Close gaps” in the fill settings",
            "Контур не замкнут: выберите «Закрывать промежутки: больше» в настройках заливки"))
        val path = r.path ?: return FillPlan.Fail(st.doc, null)
        return FillPlan.NewFill(st.doc, path, r.owners.minOrNull())
    }

    /**
     * The exact planar region under a click at [p], or null if there is none.
     *
     * [near] is the bounds of the raster fill. When it is given, the barriers are first cropped to
     * it, grown by the gap reach; the cropped result is taken only if it lies inside half that
     * reach. Otherwise, and when the crop left everything as it was, all [barriers] are used.
     */
    fun exactRegion(barriers: List<Barrier>, p: Vec2, gap: Double, near: Rect?): ExactFill.Result? {
        if (near != null) {
            // With a gap of 2 the reach is 32: the crop window grows the raster bounds by 32 and
            // the acceptance box below by 16.
            val reach = gap * 4 + 24
            val local = near.inflate(reach)
            val cropped = ArrayList<Barrier>()
            for (b in barriers) {
                val pieces = when (b) {
                    is Barrier.Stroke -> exactRegionPieces(local, b)
                    is Barrier.Body -> {
                        val kept = b.polys.filter { ring ->
                            val r = Rect.of(ring)
                            r != null && r.intersects(local)
                        }
                        if (kept.isEmpty()) emptyList<Barrier>()
                        else listOf(if (kept.size != b.polys.size) b.copy(kept) else b)
                    }
                }
                cropped += pieces
            }
            // Nothing was cropped: the plain call sees the same barriers.
            if (cropped.size >= barriers.size && cropped.zip(barriers).all { (a, b) -> a === b })
                return ExactFill.region(barriers, p, gap)
            val inner = near.inflate(reach / 2)
            val result = ExactFill.region(cropped, p, gap)
            val bounds = result?.let { Rect.of(it.rings.flatten()) }
            // A region reaching within half the reach of the crop edge may have been shaped by the
            // cropping, so it is rejected and the uncropped call decides.
            if (result != null && bounds != null && bounds.left > inner.left && bounds.top > inner.top
                && bounds.right < inner.right && bounds.bottom < inner.bottom) return result
        }
        return ExactFill.region(barriers, p, gap)
    }

    /**
     * The runs of consecutive segments of [s] whose bounds reach [window], each as a copy of the
     * stroke; the stroke itself when one run covers all of it.
     */
    private fun exactRegionPieces(window: Rect, s: Barrier.Stroke): List<Barrier> {
        val out = ArrayList<Barrier>()
        var part = arrayListOf<Vec2>()
        for (i in 0 until s.poly.size - 1) {
            val a = s.poly[i]; val b = s.poly[i + 1]
            // A segment counts when its bounding box overlaps the window; the first segment
            // outside closes the current run.
            if (min(a.x, b.x) <= window.right && max(a.x, b.x) >= window.left
                && min(a.y, b.y) <= window.bottom && max(a.y, b.y) >= window.top) {
                if (part.isEmpty()) part.add(a)
                part.add(b)
            } else if (part.isNotEmpty()) {
                out += s.copy(part)
                part = arrayListOf()
            }
        }
        // For example, a five-point stroke whose four segments all reach the window ends with a
        // five-point run and is returned as is.
        if (part.isNotEmpty()) out += if (part.size == s.poly.size) s else s.copy(part)
        return out
    }

    /** The document's area, mapped through the inverse edit matrix while a symbol is edited. */
    private fun workArea(st: EditorState): Rect {
        val page = Rect(0.0, 0.0, st.doc.width.toDouble(), st.doc.height.toDouble())
        if (!st.editingSymbol) return page
        val inv = st.editMatrix.inverse()
        val c = listOf(Vec2(page.left, page.top), Vec2(page.right, page.top),
            Vec2(page.right, page.bottom), Vec2(page.left, page.bottom))
            .map { inv.apply(it) }
        // The bounds of the four mapped corners are taken, so a rotated or skewed edit matrix
        // yields a box larger than the mapped document.
        return Rect.of(c)!!
    }

    /*
     * Owns the editing state and changes the document through DocumentOps and TimelineOps. Erasing
     * runs in two steps: planErase computes the result from a state snapshot without touching
     * anything, and applyErase commits it only if the document, layer and frame are still the ones the
     * plan was made against. selectAt and selectWithContourAt pick a layer, a part of a merge-mode
     * shape, or whole elements under a point. Either may rewrite the shape in place through
     * splitForPick. moveSelection translates the selection in the active and other layers and marks
     * moved parts as floating; the selection methods call settleFloating before they hit-test again.
     */
    /**
     * Set to true once parts have been moved; selection entry points call settleFloating before
     * hit-testing.
     */
    private var floating = false

    /** План стирания свипом. Элементы с деформацией не стираются и остаются на своих местах;
     *  `elements == null` в плане — стирание ничего не меняет. */
    fun planErase(points: List<Vec2>, st: EditorState): ErasePlan {
        // With no keyframe at this frame the list is empty, so erasing finds nothing and the plan
        // carries null.
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        val all = kf?.elements ?: emptyList()
        // Элементы с деформацией ластик не трогает.
        val warped = all.filter { el -> warpOfEl(el) != null }
        val frozen = warped.map { it.id }.toSet()
        // Only elements without a warp reach the eraser.
        val fresh = all.filter { it.id !in frozen }
        // The eraser receives half of st.eraser.size, so a size of 20 gives 10.
        val band = Eraser.smoothPath(points)
        val erased = if (st.eraser.mode == EraserMode.OBJECTS) {
            // Whole objects: each element that the band touches goes, the others stay as they are.
            val probes = WidthProfile.densify(band)
            fresh.filter { el -> probes.none { HitTest.top(listOf(el), it, st.doc.library, st.eraser.size / 2) != null } }
        } else Eraser.erase(fresh, band, st.eraser.size / 2, st.eraser.mode)
        // Склейка резов; деформированные элементы возвращаются на свои прежние позиции.
        val healed: List<Element> = when {
            // With nothing frozen, the healed eraser output is the whole result.
            frozen.isEmpty() -> MergeOps.healChanged(fresh, erased)
            else -> {
                val m = MergeOps.healChanged(fresh, erased).toMutableList()
                // Warped elements are put back at their old indices, clamped to the current
                // length. For all = [A, W, B] and healed [A', B'], W goes back in at 1, giving
                // [A', W, B']. If healing left an empty list, W is inserted at 0.
                all.forEachIndexed { i, el -> if (el.id in frozen) m.add(i.coerceAtMost(m.size), el) }
                // When the eraser changed nothing, all is returned so that the check below yields
                // null.
                if (erased == fresh) all else m
            }
        }
        // This is a structural list comparison; an unchanged result becomes null, which applyErase
        // treats as a no-op.
        val result = if (healed == all) null else healed
        // st.doc is kept as the base, and applyErase compares it by identity.
        return ErasePlan(st.doc, st.layerId, st.frame, result)
    }

    /** Применить план стирания. false — документ, слой или кадр изменились с момента плана,
     *  либо рисовать нельзя. */
    fun applyErase(plan: ErasePlan): Boolean {
        // The check is reference identity, so any new Document instance rejects the plan, even one
        // with equal content.
        if (plan.base !== state.doc || plan.layerId != state.layerId || plan.frame != state.frame) {
            return false
        }
        // An empty plan reports success before canDraw is checked, so a no-op erase never fails on
        // a locked layer.
        val result = plan.elements ?: return true
        if (!canDraw()) return false
        // The frame's element list is replaced wholesale by the planned list.
        editLayer { TimelineOps.editElements(it, state.frame) { result } }
        return true
    }

    /** Убрать все направляющие линии в активном слое. */
    fun removeGuideLines() {
        edit { DocumentOps.removeGuideLines(it, state.sceneId, state.layerId) }
    }

    // ---- Выделение / трансформация ----

    /** Точечное выделение: сначала верхний слой под точкой, затем часть фигуры, затем элемент
     *  активного слоя и, при выборе по всем слоям, элементы других слоёв. */
    fun selectAt(p: Vec2, tol: Double = 6.0): Boolean {
        // Клик по уже выделенному сверху (без добавления) не меняет выделение.
        if (!state.select.additive && state.others.isNotEmpty()) {
            // This only applies when other layers also hold a selection; a non-additive click on
            // that selection keeps it.
            if (hitsSelectionOnTop(p, tol)) return true
        }
        // This runs before any hit test, so picking sees settled geometry.
        settleFloating()
        // 1. Верхний слой под точкой, если это не активный слой.
        topLayerAt(p, tol)?.let { layer ->
            if (layer != state.layerId) {
                // This relies on topLayerAt having found a hit in this layer; a null from hitTop
                // here would throw.
                val hit = hitTop(p, tol, layer)!!
                // In additive mode the element is toggled in that layer's others entry, and the
                // active layer stays.
                if (state.select.additive && hasSelection) {
                    // Добавление к выделению в другом слое.
                    val others = state.others[layer] ?: emptySet()
                    val id = hit.element.id
                    // Toggling: clicking an id already in the set removes it, otherwise it is
                    // added.
                    val ids = if (id in others) others - id else others + id
                    val newOthers = state.others + (layer to ids)
                    set(state.copy(others = HashMap(newOthers)))
                    return true
                }
                // Клик по другому слою делает его активным.
                set(
                    state.copy(
                        layerId = layer,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
            }
        }

        // After a layer switch above, this reads the newly active layer, and the pick continues
        // there.
        val elements = currentElements()
        // 2. Часть фигуры под точкой.
        val part = Parts.hit(elements, p, tol)
        // The subselect tool picks the path under the point as the target of point editing.
        if (state.tool == Tool.SUBSELECT) return set(state.copy(selection = emptySet(), parts = emptySet(),
            pointTarget = part?.let { PointEdit.Target(it.ref.elementId, it.ref.fillId, it.ref.strokeId) })).let { part != null }
        val owner = part?.let { h ->
            elements.firstOrNull { it.id == h.ref.elementId } as? ShapeElement
        }
        // Only MERGE-mode shapes give part selection; other shapes fall through to whole-element
        // picking.
        if (part != null && owner != null && owner.mode == DrawingMode.MERGE) {
            // This may replace the owner shape in the document, splitting it at the click.
            val concrete = splitForPick(owner, part, p)
            set(state.copy(selection = emptySet(), parts = setOf(concrete)))
            return true
        }
        val topHit = hitTop(p, tol)
        val additive = state.select.additive && hasSelection
        if (topHit != null) {
            val id = topHit.element.id
            if (additive) {
                // Additive clicks toggle the id, and others are copied so the other-layer
                // selection is kept.
                val newSel = if (id in state.selection) state.selection - id else state.selection + id
                set(state.copy(selection = newSel, others = HashMap(state.others)))
            } else {
                set(state.copy(selection = setOf(id), parts = emptySet()))
            }
            return true
        }
        if (state.select.allLayers) {
            // 3. Пусто в активном — ищем элемент под точкой в остальных доступных слоях.
            for (deeper in selectableLayers()) {
                if (deeper.id == state.layerId) continue
                val hit = hitTop(p, tol, deeper.id) ?: continue
                val id = hit.element.id
                if (additive) {
                    val others = state.others[deeper.id] ?: emptySet()
                    val newOthers = state.others + (deeper.id to
                        if (id in others) others - id else others + id)
                    set(state.copy(others = HashMap(newOthers)))
                    return true
                }
                // Делаем найденный слой активным и повторяем выбор в нём.
                set(
                    state.copy(
                        layerId = deeper.id,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
                // The recursive call repeats the whole pick with the found layer now active, so
                // part and element rules apply there too.
                return selectAt(p, tol)
            }
        }
        // An additive miss leaves the existing selection untouched.
        if (additive) return false
        set(state.copy(selection = emptySet(), parts = emptySet()))
        return false
    }

    /**
     * Контурное выделение: для заливки — часть под точкой вместе с её контуром, для штриха —
     * все связанные с ним штрихи. Вне режима слияния — обычное выделение.
     */
    fun selectWithContourAt(p: Vec2, tol: Double = 6.0): Boolean {
        settleFloating()
        // Unlike selectAt, there is no additive handling here: a hit in another layer always makes
        // that layer active.
        topLayerAt(p, tol)?.let { layer ->
            if (layer != state.layerId) {
                set(
                    state.copy(
                        layerId = layer,
                        selection = emptySet(),
                        parts = emptySet(),
                        others = emptyMap(),
                    ),
                )
            }
        }
        val elements = currentElements()
        val part = Parts.hit(elements, p, tol)
            ?: return selectAt(p, tol) // пусто — обычное выделение
        val owner = elements.firstOrNull { it.id == part.ref.elementId } as? ShapeElement
            ?: return selectAt(p, tol)
        // Non-merge shapes have no contours to expand, so they get the plain pick.
        if (owner.mode != DrawingMode.MERGE) return selectAt(p, tol)
        val concrete = splitForPick(owner, part, p)
        // The element is read again because splitForPick may have replaced it; owner can be stale.
        // If it has vanished, nothing is selected.
        val live = currentElements().firstOrNull { it.id == owner.id } as? ShapeElement
            ?: return false
        val expanded = if (part.kind == Parts.Kind.FILL) {
            // Заливка вместе с её контуром.
            Parts.withContour(currentElements(), concrete)
        } else {
            // Штрих — все связанные с ним штрихи фигуры.
            if (concrete.strokeId != null) {
                // Stroke ids produced by the split exist only in the live shape, so the search
                // runs on live.
                val connected = MergeOps.connectedStrokes(live, concrete.strokeId)
                // A linked set keeps the order in which connectedStrokes returned the strokes.
                connected.mapTo(linkedSetOf<PartRef>()) {
                    PartRef(live.id, strokeId = it)
                }
            } else setOf(concrete)
        }
        set(state.copy(selection = emptySet(), parts = expanded))
        return true
    }

    /** Разрезать фигуру под точкой и вернуть ссылку на получившуюся часть; если резать
     *  нечего — исходную ссылку попадания. */
    private fun splitForPick(owner: ShapeElement, part: Parts.PartHit, p: Vec2): PartRef {
        // The point is taken into shape space by the inverse transform; with translate(10, 0), p =
        // (15, 5) maps to (5, 5).
        val local = owner.transform.inverse().apply(p)
        // A stroke reference wins over a fill; a fill is split only when the hit kind is FILL, and
        // anything else returns the original reference.
        val (replaced, childId) = when {
            part.ref.strokeId != null -> MergeOps.splitStrokeAt(owner, part.ref.strokeId, local)
            part.ref.fillId != null && part.kind == Parts.Kind.FILL ->
                MergeOps.splitFillAt(owner, part.ref.fillId, local)
            else -> return part.ref
        }
        // The identity check skips the write when MergeOps returned the owner unchanged.
        if (replaced !== owner) {
            silentElements { els -> els.map { e -> if (e.id == owner.id) replaced else e } }
        }
        // The returned reference names the child produced by the split, in the same stroke or fill
        // slot as the hit.
        return if (part.ref.strokeId != null) PartRef(owner.id, strokeId = childId)
        else PartRef(owner.id, fillId = childId)
    }

    /** Документ с подменёнными элементами текущего кадра активного слоя — только для
     *  предпросмотра, состояние редактора не меняется. */
    fun previewDoc(elements: List<Element>): Document =
        DocumentOps.updateLayer(state.doc, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { elements }
        }

    /** Сдвинуть выделение на (dx, dy) с ключом правки "nudge". */
    fun nudge(dx: Double, dy: Double) = moveSelection(dx, dy, merge = "nudge")

    /** Сдвинуть выделение (в активном и других слоях) на (dx, dy). */
    fun moveSelection(dx: Double, dy: Double, merge: String? = null) {
        // A pending cut is materialized before the selection is checked and moved.
        materializeCut()
        if (!hasSelection) return
        // Выделение может быть только в других слоях — тогда активный слой не правим.
        val present = state.selection.isNotEmpty() || state.parts.isNotEmpty()
        // canDraw gates only edits to the active layer; a selection held only in other layers
        // moves regardless.
        if (present && !canDraw()) return
        val t = Affine.translate(dx, dy)
        edit(merge = merge) {
            // The document is first prepared by keyHereForSelection, and both layer edits below
            // build on that result.
            val prepared = keyHereForSelection(it)
            val prim = if (!present) prepared else DocumentOps.updateLayer(prepared,
                    state.sceneId, state.layerId) { l ->
                    TimelineOps.editElements(l, state.frame) { els ->
                        movedElements(els, dx, dy)
                    }
                }
            // In other layers, whole selected elements get t composed with their transform.
            applyOthers(prim) { els, ids ->
                els.map { e -> if (e.id in ids) e.withTransform(t * e.transform) else e }
            }
        }
        // Moved parts are flagged so the next selection settles them first.
        if (state.parts.isNotEmpty()) floating = true
    }

    /*
     * Applies pointer-driven geometry edits (moving, bending, node dragging) and per-line tools to the
     * elements of the current frame of a layer. Committing edits first call materializeCut and check
     * canDraw, then pass the frame's element list through editLayer and TimelineOps.editElements to a
     * pure function such as bentElements or nodeDragged. In the smooth bend look, edits run on a
     * refined copy of a shape from smoothSrc, and unrefine maps the result back onto the original. The
     * selection and parts in state decide which elements, strokes or fills each edit touches.
     */
    /**
     * Holds the last original shape and its refined copy, matched by identity, so repeated smooth
     * edits on the same shape skip refining again.
     */
    @Volatile
    private var refinedMemo: Pair<ShapeElement, ShapeElement>? = null

    /** Moves the fills picked as parts of a merge shape to the end of its fill list. */
    private fun raiseParts(els: List<Element>): List<Element> {
        val parts = state.parts
        if (parts.isEmpty()) return els
        return els.map { e ->
            if (e !is ShapeElement || e.mode != DrawingMode.MERGE) return@map e
            if (parts.none { it.elementId == e.id && it.fillId != null }) return@map e
            val picked = parts.filter { it.elementId == e.id }.mapNotNull { it.fillId }.toSet()
            // Keeps picked fills in their relative order after the rest, so fills [a, b, c] with b
            // picked become [a, c, b].
            e.copy(fills = e.fills.filter { it.id !in picked } + e.fills.filter { it.id in picked })
        }
    }

    /**
     * Parts are translated first, then whole selected elements get the translation premultiplied,
     * so for dx = 5 a transform T becomes translate(5, 0) * T and the move happens outside the
     * element's own transform.
     */
    fun movedElements(els: List<Element>, dx: Double, dy: Double): List<Element> {
        val raised = raiseParts(Parts.translate(els, state.parts, dx, dy))
        val m = Affine.translate(dx, dy)
        return raised.map { e -> if (state.selection.contains(e.id)) e.withTransform(m * e.transform) else e }
    }

    fun bend(grab: Vec2, delta: Vec2, radius: Double, tol: Double = 6.0) {
        materializeCut()
        if (!canDraw()) return
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els -> bentElements(els, grab, delta, radius, tol) }
        }
    }

    fun bentElements(els: List<Element>, grab: Vec2, delta: Vec2, radius: Double, tol: Double = 6.0): List<Element> {
        // A near-zero drag returns the same list instance unchanged.
        if (delta.length() < 1e-9) return els
        if (state.select.bendMode == BendMode.SOFT) {
            // Soft bending leaves warped shapes out and bends the rest together.
            val targets = els
                .map { if (it is ShapeElement && it.warp != null) null else it }
                .filterNotNull()
            val pulled = if (state.select.bendLook == BendLook.ANGULAR) {
                Parts.bend(targets, grab, delta, radius)
            } else {
                val refined = targets.map { if (it is ShapeElement) PointEdit.refined(it) else it }
                // Results are paired with their inputs by index, so each bent refined shape is
                // mapped back onto its own original.
                Parts.bend(refined, grab, delta, radius).mapIndexed { i, out ->
                    unrefine(targets[i], refined[i], out)
                }
            }
            // Bent results replace originals by id, and elements left out of the bend keep their
            // place and value.
            val pulledById = pulled.associateBy { it.id }
            return els.map { pulledById[it.id] ?: it }
        }
        (els.asReversed()).forEach { e ->
            if (e !is ShapeElement) return@forEach
            if (e.warp != null) return@forEach
            val inv = e.transform.inverse()
            // Subtracting the transformed origin drops the translation, so the delta keeps only
            // the linear part; with an inverse shift of (-10, 0), t - o equals delta.
            val o = inv.apply(Vec2(0.0, 0.0)); val t = inv.apply(delta)
            // Divides the screen tolerance by the element's scale, so 6 at scale 2 becomes 3 local
            // units.
            val s = scaleOf(e.transform)
            val src = smoothSrc(e)
            PointEdit.bendEdge(src, inv.apply(grab), Vec2(t.x - o.x, t.y - o.y), tol / s, state.select.keepCorners)?.let { bent ->
                return els.map { if (it.id == e.id) unrefine(e, src, bent) else it }
            }
        }
        return els
    }

    fun nodeAt(p: Vec2, tol: Double): Pair<String, Vec2>? {
        for (e in currentElements().asReversed()) {
            if (e !is ShapeElement) continue
            if (e.warp != null) continue
            val inv = e.transform.inverse()
            // The found node is in local space and is returned in world space together with the
            // element id.
            val node = PointEdit.nodeAt(smoothSrc(e), inv.apply(p), tol / scaleOf(e.transform)) ?: continue
            return e.id to e.transform.apply(node)
        }
        return null
    }

    fun nodeDragged(els: List<Element>, id: String, at: Vec2, delta: Vec2): List<Element> = els.map { e ->
        if (e.id != id || e !is ShapeElement) return@map e
        val inv = e.transform.inverse()
        val o = inv.apply(Vec2(0.0, 0.0)); val t = inv.apply(delta)
        val src = smoothSrc(e)
        // Only the element with the matching id is dragged; the delta is converted to local space
        // the same way as in bentElements.
        unrefine(e, src, PointEdit.dragNode(src, inv.apply(at), Vec2(t.x - o.x, t.y - o.y)))
    }

    private fun smoothSrc(e: ShapeElement): ShapeElement {
        if (state.select.bendLook != BendLook.SMOOTH) return e
        // Uses identity rather than equality, so a copied shape with equal content is refined
        // again.
        refinedMemo?.let { (orig, r) -> if (orig === e) return r }
        return PointEdit.refined(e).also { refinedMemo = e to it }
    }

    private fun unrefine(orig: Element, src: Element, res: Element): Element {
        // A result identical to the refined source means nothing changed, so the original is kept
        // without unrefining.
        if (res === src) return orig // untouched by this operation
        if (orig is ShapeElement && src is ShapeElement && res is ShapeElement) {
            return PointEdit.unrefined(orig, src, res)
        }
        return res
    }

    fun dragNode(id: String, at: Vec2, delta: Vec2, joinAt: Vec2? = null, lineAt: Vec2? = null) {
        materializeCut()
        if (!canDraw() || delta.length() < 1e-9) return
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                nodeDragged(els, id, at, delta).map { e ->
                    if (e.id != id || e !is ShapeElement || !state.snap) return@map e
                    // With snapping on, a join point takes precedence over a split point; both are
                    // converted to the shape's local space.
                    when {
                        joinAt != null -> MergeOps.joinAt(e, listOf(e.transform.inverse().apply(joinAt)))
                        lineAt != null -> MergeOps.splitAt(e, e.transform.inverse().apply(lineAt))
                        else -> e
                    }
                }
            }
        }
    }

    /**
     * True when any shape in the current frame is fully selected or has picked parts.
     */
    val canEditLines: Boolean get() = currentElements().any { e ->
        e is ShapeElement && (state.selection.contains(e.id) || state.parts.any { it.elementId == e.id })
    }

    /** Shared shell for the per-line tools: maps every selected or partly selected line through [f]
     *  (a whole selection passes null id sets, a part only its own stroke/fill ids) and commits the
     *  result to the layer. Returns false and sets a status message when no line changed. */
    private fun lineTool(name: String, merge: String?, f: (ShapeElement, Set<String>?, Set<String>?) -> ShapeElement?): Boolean {
        materializeCut()
        if (!canDraw()) return false
        val selection = state.selection
        val parts = state.parts
        var any = false
        val out = currentElements().map { e ->
            if (e !is ShapeElement) return@map e
            val whole = selection.contains(e.id)
            val pr = parts.filter { it.elementId == e.id }
            // Warped shapes are never changed by line tools.
            if ((!whole && pr.isEmpty()) || e.warp != null) return@map e
            val strokes = if (whole) null else pr.mapNotNull { it.strokeId }.toSet()
            val fills = if (whole) null else pr.mapNotNull { it.fillId }.toSet()
            // A null result from the tool leaves the element as is and does not count as a change.
            val made = f(e, strokes, fills) ?: return@map e
            any = true
            made
        }
        if (!any) {
            set(state.copy(message = L("Nothing to $name here", "\u0417\u0434\u0435\u0441\u044c \u043d\u0435\u0447\u0435\u0433\u043e $name")))
            return false
        }
        // The list is built before editLayer runs and is committed as a whole, with merge passed
        // through to editLayer.
        editLayer(merge) { l -> TimelineOps.editElements(l, state.frame) { out } }
        return true
    }

    /**
     * The localized tool name is used only in the status text shown when nothing changed.
     */
    fun smoothSelection(merge: String? = null): Boolean =
        lineTool(L("smooth", "\u0441\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u0442\u044c"), merge) { e, s, f -> LineTools.smooth(e, s, f) }

    fun straightenSelection(ratio: Double = 0.08, merge: String? = null): Boolean =
        lineTool(L("straighten", "\u0432\u044b\u043f\u0440\u044f\u043c\u043b\u044f\u0442\u044c"), merge) { e, s, f -> LineTools.straighten(e, s, f, ratio) }

    fun simplifySelection(tol: Double = 1.0, merge: String? = null): Boolean =
        lineTool(L("simplify", "\u0443\u043f\u0440\u043e\u0449\u0430\u0442\u044c"), merge) { e, s, f -> LineTools.simplify(e, s, f, tol) }

    /*
     * Recolors, repaints and converts the selected parts of shapes on the current layer and frame. A
     * selection has two forms: whole elements by id in state.selection, and single fills or strokes as
     * PartRef values in state.parts. Each edit calls materializeCut, checks the selection and canDraw,
     * then rewrites the frame's elements through DocumentOps.updateLayer and TimelineOps.editElements.
     * selectedParts merges both forms into per-shape sets of fill and stroke ids, which feed the
     * selection flags and linesToFills. Edits that remove parts then drop the refs that no longer
     * match anything.
     */
    fun recolorSelection(fillColor: Int?, strokeColor: Int?, merge: String?) {
        // This runs before the selection check, so it happens even when the method returns early.
        materializeCut()
        if (!hasSelection || !canDraw()) return
        // Unlike paintSelection, the lambda reads this.state directly rather than a local
        // snapshot.
        edit(merge) { s -> DocumentOps.updateLayer(s, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                // selected shapes contribute ALL their parts so whole-shape recolor = set every part
                val sel = els.filter { it.id in state.selection }
                // A shape with two fills and one stroke that is selected as a whole yields three
                // PartRefs here.
                val recolored = sel.asSequence().filterIsInstance<ShapeElement>().flatMap { s ->
                    (s.fills.map { PartRef(s.id, it.id) } + s.strokes.map { PartRef(s.id, strokeId = it.id) }) }.toList()
                val parts = state.parts + recolored
                Parts.recolor(els, parts, fillColor, strokeColor) }
        } }
    }

    // Paints the selected parts with the current fill paint (fills) or stroke color (strokes).
    // 'No fill' / 'no stroke' removes the selected parts, and their refs are dropped from the selection.
    fun paintSelection(fills: Boolean, merge: String? = null) {
        materializeCut()
        if (!hasSelection || !canDraw()) return
        // This snapshot shadows the field, so the edit and the check after it see the state as it
        // was at call time.
        val state = this.state
        edit(merge) { s -> DocumentOps.updateLayer(s, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                val sel = els.filter { it.id in state.selection }
                val recolored = sel.asSequence().filterIsInstance<ShapeElement>().flatMap { e ->
                    (e.fills.map { PartRef(e.id, it.id) } + e.strokes.map { PartRef(e.id, strokeId = it.id) }) }.toList()
                val parts = state.parts + recolored
                els.map { e -> when {
                    // selected text takes the fill color (or the gradient's first stop color);
                    // 'no fill' and stroke painting leave it unchanged
                    e is TextElement && e.id in state.selection -> {
                        if (!fills || state.fillPaint == FillPaint.NONE) e
                        else {
                            // No bounds are passed because only the first stop color is used for
                            // text.
                            val g = paintGradient(null, state)
                            val fill = g?.stops?.first()?.color ?: state.fillColor
                            e.copy(style = e.style.copy(color = fill))
                        }
                    }
                    // Shapes with no selected part, and elements that are neither text nor shapes,
                    // pass through unchanged.
                    e !is ShapeElement || parts.none { it.elementId == e.id } -> e
                    fills -> when (state.fillPaint) {
                        FillPaint.NONE -> e.copy(fills = e.fills.filterNot { isSel(parts, e, it) })
                        FillPaint.SOLID -> e.copy(fills = e.fills.map { f ->
                            if (isSel(parts, e, f)) f.copy(color = state.fillColor, gradient = null) else f })
                        else -> e.copy(fills = e.fills.map { f ->
                            if (isSel(parts, e, f)) {
                                // The gradient is sized to the fill's path bounds, and an existing
                                // gradient keeps its matrix so its placement survives the repaint.
                                val g = paintGradient(f.path.bounds(), state)!!
                                val gg = f.gradient
                                val ng = if (gg != null) g.copy(matrix = gg.matrix) else g
                                f.copy(color = ng.stops.first().color, gradient = ng)
                            } else f })
                    }
                    // Stroke painting only sets the color, so width and path stay as they were.
                    state.strokeNone -> e.copy(strokes = e.strokes.filterNot { p -> isSel(parts, e, path = p) })
                    else -> e.copy(strokes = e.strokes.map { p ->
                        if (isSel(parts, e, path = p)) p.copy(color = state.strokeColor) else p })
                } }
            }
        } }
        // && binds tighter than ||, so this runs for fill painting with no fill or stroke painting
        // with no stroke; it reads the edited elements and keeps only refs whose fill or stroke
        // still exists.
        if (fills && state.fillPaint == FillPaint.NONE || !fills && state.strokeNone)
            set(this.state.copy(parts = this.state.parts.filterTo(mutableSetOf()) { r -> currentElements().any { e ->
                e is ShapeElement && e.id == r.elementId && (e.fills.any { it.id == r.fillId } || e.strokes.any { it.id == r.strokeId }) } }))
    }

    // part membership helper
    private fun isSel(
        set: Set<PartRef>,
        e: ShapeElement,
        fill: Fill? = null,
        path: StrokePath? = null,
    ): Boolean = set.any { it.elementId == e.id &&
        ((fill != null && it.fillId == fill.id) || (path != null && it.strokeId == path.id)) }

    /**
     * A shape selected as a whole maps to all its ids, e.g. A to ({f1, f2}, {s1}); otherwise its
     * PartRefs are split by kind, e.g. (B, stroke s3) gives B to ({}, {s3}). Shapes with nothing
     * selected are left out.
     */
    private fun selectedParts(els: List<Element>, st: EditorState = state): Map<String, Pair<Set<String>, Set<String>>> {
        val out = HashMap<String, Pair<Set<String>, Set<String>>>()
        els.forEach { e -> if (e is ShapeElement) {
            if (e.id in st.selection) out[e.id] = (e.fills.map { it.id }.toSet() to e.strokes.map { it.id }.toSet())
            else st.parts.filter { it.elementId == e.id }.let {
                if (it.isNotEmpty()) out[e.id] = (it.mapNotNull { p -> p.fillId }.toSet() to it.mapNotNull { p -> p.strokeId }.toSet())
            }
        } }
        return out
    }
    /**
     * Both flags recompute the map from the current elements on every read.
     */
    val selectionHasLines: Boolean get() = selectedParts(currentElements()).values.any { it.second.isNotEmpty() }
    val selectionHasFills: Boolean get() = selectedParts(currentElements()).values.any { it.first.isNotEmpty() }

    /** Converts the selected strokes of each shape into fills; with no lines selected, only
     *  sets a status hint. */
    fun linesToFills() {
        materializeCut()
        if (!canDraw()) return
        // The map is built before the edit, so the stroke ids refer to the shapes as they were
        // before conversion.
        val want = selectedParts(currentElements())
        if (!want.values.any { it.second.isNotEmpty() }) {
            set(state.copy(message = L("Select lines", "Выделите линии"))); return
        }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { e ->
            val (_, strokeIds) = want[e.id] ?: return@map e
            if (e !is ShapeElement || strokeIds.isEmpty()) e
            else ContourOps.linesToFills(e, strokeIds)
        } } }
        set(state.copy(parts = emptySet()))
    }

    /*
     * Holds the editor's current EditorState and applies every change by building a new state and
     * passing it to set. Edits to content go through editLayer and TimelineOps.editElements on the
     * current frame. Afterwards a new state is set with the updated selection or a message
     * message. Light operations work on the single selected LightElement when there is one. Otherwise
     * they change the template state.light, which addLight copies for each new source. Targets and
     * exclusions are kept apart, and hit lookups walk selectableLayers in order, taking the first
     * match.
     */
    /**
     * Добавляет вдоль края выделенных заливок полосу шириной [w].
     */
    fun edgeBand(w: Double) {
        // materializeCut runs before the permission check. If drawing is refused, the method
        // returns here without setting an error.
        materializeCut(); if (!canDraw()) return
        if (state.fillPaint == FillPaint.NONE) { set(state.copy(message = L("The fill has “no color”: pick a band color", "У заливки «нет цвета»: выберите цвет полосы"))); return }
        // Maps element id to a pair whose first component is the set of selected fill ids.
        val target = selectedParts(currentElements())
        // The loop only looks for the first entry that has fills. One editLayer call then updates
        // every targeted element, and the return below ends the method, so the edit runs at most
        // once.
        for (part in target.values) {
            if (part.first.isEmpty()) continue
            // Кадр и заливка берутся из состояния на момент вызова.
            val st = state
            editLayer { l ->
                TimelineOps.editElements(l, st.frame) { els ->
                    els.map { el ->
                        val picked = target[el.id]
                        // Non-shape elements and shapes without selected fills pass through
                        // unchanged.
                        if (el !is ShapeElement || picked == null || picked.first.isEmpty()) el
                        else run {
                            // sh accumulates the result: each band is merged into the shape
                            // returned by the previous addFill, so later bands are added on top of
                            // earlier ones.
                            var sh: ShapeElement = el
                            val selected = sh.fills.filter { it.id in picked.first }
                            for (fill in selected) {
                                val contour = ContourOps.edgeBand(fill, w)
                                // Fills whose band contour comes out empty are skipped.
                                if (contour.isEmpty()) continue
                                // A null from paintFill skips the fill instead of failing the
                                // whole edit.
                                val band = paintFill(st, ExactFill.toPath(contour))
                                    ?: continue
                                sh = MergeOps.addFill(sh, band, mix = mixColors).shape
                            }
                            sh
                        }
                    }
                }
            }
            // Returning here keeps the "Select fills" error below for the case where no selected
            // fills were found.
            return
        }
        set(state.copy(message = L("Select fills", "Выделите заливки")))
    }

    /** Единственный выделенный элемент, если это источник света. */
    val selectedLight: LightElement?
        get() = state.selection.singleOrNull()?.let { id -> currentElements().find { it.id == id } as? LightElement }

    /** Выделенный источник света или общие настройки света для новых источников. */
    val editedLight: LightElement get() = selectedLight ?: state.light

    /** Добавить свет в точку [at]: если [toward] дальше [minLen], источник повёрнут к нему,
     *  иначе точечный свет без поворота, остальные — на четверть оборота.
     *  Возвращает id нового источника или null, если добавить нельзя. */
    fun addLight(
        at: Vec2,
        toward: Vec2? = null,
        minLen: Double = 20.0,
    ): String? {
        // canDrawOn returns an error message or null. A message is stored in message and no
        // light is added.
        canDrawOn(state)?.let { set(state.copy(message = it)); return null }
        // A refusal from ProLimits returns null without setting an error here.
        if (!ProLimits.canAddLightSource(state.doc, state.scene)) return null
        // Example: at (0,0), toward (30,30) gives a distance of about 42.4, which is over 20, so
        // rot = atan2(30,30) = π/4. toward (10,0) is only 10 away, so the choice falls to the
        // light kind.
        val rot = when {
            toward != null && toward.dist(at) > minLen -> atan2(toward.y - at.y, toward.x - at.x)
            state.light.kind == LightKind.POINT -> 0.0
            else -> PI / 2
        }
        // The positional arguments are the new id and the transform. Targets and exclusions are
        // cleared, so the template's lists never reach a new source.
        val lightEl = state.light.copy(
            Ids.next("li"),
            Affine.translate(at.x, at.y) * Affine.rotate(rot),
            targets = emptyList(),
            exclude = emptyList(),
        )
        // The light is appended to the end of the current frame's element list, with no merge key.
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) { it + lightEl } }
        set(state.copy(selection = setOf(lightEl.id)))
        return lightEl.id
    }

    /** Правит на текущем кадре источник света с [id]. */
    private fun editLightEl(
        id: String?,
        merge: String?,
        f: (LightElement) -> LightElement,
    ) = editLayer(merge) { l ->
        TimelineOps.editElements(l, state.frame) { els ->
            els.map { e -> if (e is LightElement && e.id == id) f(e) else e }
        }
    }

    /** Изменить выделенный источник света или, без выделения, общие настройки [EditorState.light]. */
    fun setLight(
        merge: String? = null,
        f: (LightElement) -> LightElement,
    ) {
        // Without this feature allowed, neither the selected light nor the template changes, and
        // no error is set.
        if (!ProLimits.allow(ProFeature.LIGHT_SETTINGS, false)) return
        val sel = selectedLight
        if (sel != null) {
            // The result of f is forced back to the old id and transform, so f can change settings
            // but cannot rename or move the source.
            editLightEl(sel.id, merge) { old ->
                setLightMark(
                    old,
                    f(old).copy(
                        old.id,
                        old.transform,
                    ),
                )
            }
        } else {
            set(
                state.copy(
                    light = setLightMark(state.light, f(state.light).copy(targets = emptyList(), exclude = emptyList())),
                ),
            )
        }
    }

    /** Изменённый свет с пресетом помечается как правленный вручную. */
    private fun setLightMark(
        old: LightElement,
        ne: LightElement,
    ): LightElement =
        if (ne != old && old.preset != null) {
            // A source with a preset is marked only when the edit really changes it. An edit that
            // changes nothing leaves presetEdited alone, and a light without a preset is never
            // marked.
            ne.copy(presetEdited = true)
        } else {
            ne
        }

    /** Применить пресет каталога по [id]; false, если такого пресета нет. */
    fun applyLightPreset(id: String): Boolean {
        val preset = LightPresets.byId(id) ?: return false
        useLightSettings(preset.settings, preset.id)
        return true
    }

    /**
     * Применить настройки шаблона, не трогая положение и поворот конкретного источника.
     */
    fun useLightSettings(
        settings: LightElement,
        preset: String? = null,
    ) {
        val sel = selectedLight
        // Unlike setLight, there is no ProLimits check on this path.
        if (sel != null) editLightEl(sel.id, null) { it.withSettingsOf(settings, preset) }
        else set(state.copy(light = state.light.withSettingsOf(settings, preset).copy(
            targets = emptyList(), exclude = emptyList())))
    }

    /** Заменить выделенный источник на [e], сохранив его id; без Pro переносится только трансформ. */
    fun replaceSelectedLight(e: LightElement, merge: String?) {
        val sel = selectedLight ?: return
        // Without Pro, only the transform of e is taken and all other settings stay as they were.
        if (!ProLimits.pro) {
            editLightEl(sel.id, merge) { old -> old.copy(transform = e.transform) }
        } else {
            // With Pro, all of e is taken except the id.
            editLightEl(sel.id, merge) { old -> e.copy(id = old.id) }
        }
    }

    /**
     * Without a selected light, the pick mode is forced to OFF whatever m is.
     */
    fun setLightPick(m: LightPick) { set(state.copy(lightPick = if (selectedLight == null) LightPick.OFF else m)) }

    /** Часть объекта, которую освещают новые цели. */
    fun setLightPart(p: LightPart) { set(state.copy(lightPart = p)) }

    /** Добавить или убрать цель [id] у выделенного источника; новая цель снимается с исключения. */
    fun toggleLightTarget(
        kind: LightTargetKind,
        id: String,
    ) { val sel = selectedLight ?: return
        // A new target takes the current state.lightPart. Removing a target leaves the exclusion
        // list alone.
        editLightEl(sel.id, null) { e ->
            if (e.targets.any { it.id == id }) e.copy(targets = e.targets.filterNot { it.id == id })
            else e.copy(
                targets = e.targets + LightTarget(kind, id, state.lightPart),
                exclude = e.exclude - id) } }

    /** Задать часть [part] у цели [id] выделенного источника. */
    fun setLightTargetPart(id: String, part: LightPart) {
        val sel = selectedLight ?: return
        // Other targets are kept. If id is not a target, the list comes out unchanged.
        editLightEl(sel.id, null) { e ->
            e.copy(targets = e.targets.map { t ->
                if (t.id == id) t.copy(part = part) else t }) }
    }

    /** Исключить объект [id] из освещения или вернуть его; исключённый объект убирается из целей. */
    fun toggleLightExclude(id: String) { val sel = selectedLight ?: return
        // Excluding an id removes it from targets, and toggleLightTarget removes a new target from
        // exclusions, so the two lists never share an id.
        editLightEl(sel.id, null) { e ->
            if (id in e.exclude)
                e.copy(exclude = e.exclude - id)
            else
                e.copy(exclude = e.exclude + id, targets = e.targets.filterNot { it.id == id })
        } }

    /** Источник света под точкой на другом слое: пара (слой, элемент). */
    fun lightOnOtherLayer(p: Vec2, tol: Double): Pair<String, String>? {
        // The current layer is skipped. Only the top hit on each layer is checked, so a light
        // under another object on that layer is not found.
        for (layer in selectableLayers()) {
            if (layer.id == state.layerId) continue
            val hit = hitTop(p, tol, layer.id) ?: continue
            if (hit.element is LightElement) return layer.id to hit.element.id
        }
        return null
    }

    /** Источники света видимых слоёв на текущем кадре. */
    fun lightsOnFrame(): List<LightElement> = state.scene.layers
        .filter { RenderPlan.isLayerVisible(state.scene, it) }
        .flatMap { FrameEvaluator.elementsAt(it, state.frame, state.doc.library) }
        .mapNotNull { it.element as? LightElement }

    /** Верхний объект под точкой, кроме источников света: пара (слой, элемент). */
    fun objectAt(p: Vec2, tol: Double): Pair<String, String>? {
        // The current layer is included. If the top hit on a layer is a light, the search moves on
        // to the next layer instead of looking below that light.
        for (layer in selectableLayers()) {
            val hit = hitTop(p, tol, layer.id) ?: continue
            if (hit.element !is LightElement) {
                return layer.id to hit.element.id
            }
        }
        return null
    }

    /*
     * Particle emitters, emitter parts and light targets are edited through one EditorState that is
     * never changed in place: each operation builds a copy and hands it to set. Particle edits go to
     * the selected emitter on the current frame if there is one, else to the particle template, else
     * to the general particle settings. ProLimits controls adding sources and editing settings unless
     * sandbox is on. Light picking finds the object under a point and toggles it as a target or an
     * exclusion of the selected light.
     */
    /**
     * When true, setParticles applies the caller's function directly and skips the ProLimits check
     * and dry run.
     */
    private var sandbox = false

    /** Whether particle parts may be edited now: in the sandbox, or where [ProLimits] allows fine settings. */
    private fun particlesOk(): Boolean = sandbox || ProLimits.allow(ProFeature.PARTICLE_SETTINGS, false)

    /**
     * Returns false if no light is selected, picking is OFF, or no object lies within tol of p.
     * Otherwise it toggles the hit id as an exclusion or as an OBJECT target and returns true.
     */
    fun pickLightAt(p: Vec2, tol: Double): Boolean {
        selectedLight ?: return false
        if (state.lightPick == LightPick.OFF) return false
        val hit = objectAt(p, tol) ?: return false
        val (_, id) = hit
        if (state.lightPick == LightPick.EXCLUDE) {
            toggleLightExclude(id)
        } else {
            toggleLightTarget(LightTargetKind.OBJECT, id)
        }
        return true
    }

    /**
     * A layer id gives "Layer " plus its name. Otherwise the current frame's keyframe on each
     * layer is searched, and the result pairs a kind label with the layer name, e.g. "Text
     * (Background)". Instances use their symbol's name when the library has it.
     */
    fun lightTargetName(id: String): String {
        state.scene.layers.firstOrNull { it.id == id }?.let {
            return L("Layer ", "Слой ") + it.name
        }
        for (l in state.scene.layers) {
            // Layers with no keyframe at this frame, or without this element, are skipped.
            val el = TimelineOps.keyframeAt(l, state.frame)?.elements?.firstOrNull { it.id == id } ?: continue
            val kind = when (el) {
                is ShapeElement -> L("Drawing", "Рисунок")
                is InstanceElement -> state.doc.library.symbol(el.symbolId)?.name ?: L("Symbol", "Символ")
                is BitmapElement -> L("Picture", "Картинка")
                is TextElement -> L("Text", "Текст")
                is ParticleElement -> L("Particles", "Частицы")
                is LightElement -> L("Light", "Свет")
            }
            return "$kind (${l.name})"
        }
        return L("Not on this frame", "Нет на этом кадре")
    }

    /**
     * Null unless exactly one id is selected and that element on the current frame is a
     * ParticleElement.
     */
    val selectedEmitter: ParticleElement?
        get() = state.selection.singleOrNull()
            ?.let { currentElements().firstOrNull { e -> e.id == it } } as? ParticleElement

    /** Добавить источник частиц: из шаблона, если он задан, иначе — из текущих настроек. */
    fun addEmitter(at: Vec2, toward: Vec2? = null, minLen: Double = 20.0): String? {
        // If canDrawOn returns a message, it is shown and nothing is added.
        canDrawOn(state)?.let { msg ->
            set(state.copy(message = msg)); return null
        }
        // The limit check returns null without setting any message.
        if (!ProLimits.canAddParticleSource(state.doc, state.scene)) return null
        val tpl = state.particleTemplate
        if (tpl != null) {
            // Only a drag longer than minLen rotates the template. A drag along +x gives atan2 =
            // 0, so the rotation is PI/2.
            val ang = if (toward != null && toward.dist(at) > minLen)
                atan2(toward.y - at.y, toward.x - at.x) + PI / 2 else 0.0
            val el = tpl.copy(
                id = Ids.next("pe"),
                transform = Affine.translate(at.x, at.y) * Affine.rotate(ang)
            )
            editLayer(null) { TimelineOps.editElements(it, state.frame) { els -> els + el } }
            set(state.copy(particlePart = 0, selection = setOf(el.id))); return el.id
        }
        // The drag sets direction and speed. A drag from (0,0) to (30,40) gives direction ≈ 53.13
        // and speed 100.
        val settings = if (toward != null && toward.dist(at) > minLen) {
            val vec = toward.minus(at)
            state.particles.copy(
                direction = Math.toDegrees(atan2(vec.y, vec.x)),
                speed = vec.length() * 2
            )
        } else state.particles
        val el = ParticleElement.single(
            Ids.next("pe"), Affine.translate(at.x, at.y), settings, state.particlePreset
        ).copy(stage = state.particleStage)
        // The new emitter becomes the only selection with part 0, so the next setParticles call
        // edits it.
        editLayer(null) { TimelineOps.editElements(it, state.frame) { els -> els + el } }
        set(state.copy(particlePart = 0, selection = setOf(el.id))); return el.id
    }

    /**
     * f runs only on the ParticleElement with this id in the current frame's elements; other
     * elements pass through unchanged.
     */
    private fun editEmitter(id: String, merge: String?, f: (ParticleElement) -> ParticleElement) {
        editLayer(merge) { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                els.map { if (it is ParticleElement && it.id == id) f(it) else it }
            }
        }
    }

    /** Изменить настройки частиц: выбранной части выделенного источника, шаблона или общие. */
    fun setParticles(f0: (ParticleSettings) -> ParticleSettings, merge: String? = null) {
        val f: (ParticleSettings) -> ParticleSettings
        var blocked = false
        // Outside sandbox, a change that freeParticleEdit rejects (null) sets blocked and keeps
        // the old settings.
        if (sandbox) f = f0
        else f = { old ->
            ProLimits.freeParticleEdit(old, f0(old)).also { if (it == null) blocked = true } ?: old
        }
        // The dry run finds out whether the edit is blocked before any state changes, so a refused
        // edit makes no partial change.
        if (!ProLimits.pro && !sandbox) {
            // пробный прогон, чтобы заранее узнать, разрешена ли правка
            val cur = particleTarget?.let { it.partSettings(state.particlePart.coerceIn(0, it.parts.lastIndex)) } ?: state.particles
            f(cur)
            if (blocked) { ProLimits.onProNeeded(ProFeature.PARTICLE_SETTINGS); return }
        }
        // The order is selected emitter, then template, then general settings. The part index is
        // clamped because particlePart has no upper bound.
        selectedEmitter?.let { em ->
            val part = state.particlePart.coerceIn(0, em.parts.lastIndex)
            editEmitter(em.id, merge) {
                // presetEdited is recomputed as whether the emitter has a preset.
                it.withPartSettings(part, f(it.partSettings(part)))
                    .copy(presetEdited = it.preset != null)
            }
            return
        }
        state.particleTemplate?.let { tpl ->
            val part = state.particlePart.coerceIn(0, tpl.parts.lastIndex)
            val hasPreset = tpl.preset != null
            set(state.copy(
                particleTemplate =
                    tpl.withPartSettings(part, f(tpl.partSettings(part)))
                        .copy(presetEdited = hasPreset)
            ))
            return
        }
        set(state.copy(particles = f(state.particles)))
    }

    /** Активный эмиттер либо шаблон для нового — те настройки, которые сейчас и редактируются. */
    val particleTarget: ParticleElement?
        get() = selectedEmitter ?: state.particleTemplate

    /** Настройки выбранной части цели, а без неё — общие настройки частиц. */
    val editedParticleSettings: ParticleSettings
        get() = particleTarget?.partSettings(state.particlePart) ?: state.particles

    /**
     * With no selected emitter, a template built from the general settings and stage is created if
     * none exists, and f's result is stored as the template.
     */
    private fun editParticleTarget(merge: String?, f: (ParticleElement) -> ParticleElement) {
        selectedEmitter?.let { editEmitter(it.id, merge, f); return }
        val tpl = state.particleTemplate ?: ParticleElement.single(
            "template", Affine.IDENTITY, state.particles, state.particlePreset
        ).copy(stage = state.particleStage)
        set(state.copy(particleTemplate = f(tpl)))
    }

    /**
     * Only negative values are clamped; callers clamp the upper bound themselves.
     */
    fun selectParticlePart(i: Int) =
        set(state.copy(particlePart = i.coerceAtLeast(0)))

    fun addParticlePart(name: String) {
        if (!particlesOk()) return
        var newIndex = 0
        editParticleTarget(null) {
            val cur = it.partSettings(state.particlePart)
            // The captured index is the appended part's position; it stays 0 if the lambda does
            // not run.
            newIndex = it.parts.size
            it.copy(
                parts = it.parts + ParticlePart(
                    Ids.next("pp"), name,
                    // следующая часть стартует с тех же настроек, но с другим зерном
                    cur.copy(seed = cur.seed + 17)
                )
            )
        }
        set(state.copy(particlePart = newIndex))
    }

    fun removeParticlePart(i: Int) {
        // The last remaining part is never removed; the selection always goes back to part 0.
        editParticleTarget(null) {
            if (it.parts.size <= 1) it
            else it.copy(parts = it.parts.filterIndexed { j, _ -> j != i })
        }
        set(state.copy(particlePart = 0))
    }

    fun renameParticlePart(i: Int, name: String) {
        editParticleTarget(null) {
            it.copy(parts = it.parts.mapIndexed { j, p -> if (j == i) p.copy(name = name) else p })
        }
    }

    /**
     * The target is clamped. With three parts, i = 1 and delta = 1 move the part to the end, and
     * the selection follows it; i = 0 with delta = -1 changes nothing.
     */
    fun moveParticlePart(i: Int, delta: Int) {
        var to = i
        editParticleTarget(null) {
            to = (i + delta).coerceIn(0, it.parts.lastIndex)
            if (to == i) it else {
                val list = it.parts.toMutableList()
                val moved = list.removeAt(i)
                list.add(to, moved)
                it.copy(parts = list)
            }
        }
        set(state.copy(particlePart = to))
    }

    /** Сдвиг части частиц, если частицы сейчас доступны. */
    fun setParticlePartOffset(i: Int, o: app.dalririx.core.model.Vec2, merge: String? = null) {
        // particlesOk must pass before the offset is applied.
        if (!particlesOk()) return
        setPartOffset(i, o, merge)
    }

    /*
     * Edits particle emitters and brings outside symbols and media into the document library,
     * rewriting ids and references so they stay consistent. All edits read the current `state` and
     * write changes back through `set`, `edit` or the emitter and particle-target helpers. Imports
     * work in two steps: first build id maps, then rewrite every instance, bitmap, sound and sprite
     * reference through them. The list of media items paired with their source paths is returned, so
     * the caller can copy the files.
     */
    /**
     * In mergeInto, this decides what happens when an incoming symbol differs from a library
     * symbol with the same id: REUSE keeps the library version and id, while COPY adds the
     * incoming symbol under a fresh id.
     */
    enum class RepeatPolicy {
        REUSE,
        COPY
    }

    /**
     * Only the part at index i changes; an out-of-range i matches no index, so the parts list
     * comes back unchanged.
     */
    private fun setPartOffset(i: Int, o: Vec2, merge: String?) {
        editParticleTarget(merge) { e ->
            e.copy(parts = e.parts.mapIndexed { index, part ->
                if (index == i) part.copy(offset = o) else part
            })
        }
    }

    fun setParticlePartDelay(i: Int, d: Double, merge: String? = null) {
        if (particlesOk()) {
            setPartDelay(i, d, merge)
        }
    }

    /**
     * Negative delays are clamped, so d = -0.5 is stored as 0.0.
     */
    private fun setPartDelay(i: Int, d: Double, merge: String?) {
        editParticleTarget(merge) { e ->
            e.copy(parts = e.parts.mapIndexed { index, part ->
                if (index == i) part.copy(delay = maxOf(0.0, d)) else part
            })
        }
    }

    /**
     * Replacing the template also resets the selected part to index 0, whatever it was before.
     */
    fun setParticleTemplate(t: ParticleElement?) {
        set(state.copy(particlePart = 0, particleTemplate = t))
    }

    /**
     * Brings an effect's symbols and media into the library, giving clashing ids fresh ones,
     * then applies the effect to the selected emitter or, without one, to the template.
     * Returns the media items together with the source files the host must copy.
     */
    fun useParticleEffect(
        effect: ParticleElement,
        symbols: List<Symbol>,
        media: List<MediaItem>
    ): List<Pair<MediaItem, String>> {
        val lib = state.doc.library
        val takenSymbols = lib.symbols.map { it.id }.toHashSet()
        val takenMedia = lib.media.map { it.id }.toHashSet()
        // Each incoming id maps to itself unless the library already uses it, in which case it
        // gets Ids.next("sym"). Ids are checked only against the library, so duplicate incoming
        // ids collapse into one map entry.
        val symIds = symbols.associate { s ->
            s.id to if (s.id in takenSymbols) Ids.next("sym") else s.id
        }
        val mediaIds = media.associate { m ->
            m.id to if (m.id in takenMedia) Ids.next("media") else m.id
        }
        // Each stored path becomes media/<newId>.<ext>, with the extension taken after the last
        // dot, or "png" if there is none. For example, "fx/spark.jpg" under id m7 becomes
        // "media/m7.jpg". The original path is kept as the pair's second value.
        val imports = media.map { m ->
            val id = mediaIds.getValue(m.id)
            m.copy(
                id = id,
                file = "media/$id.${m.file.substringAfterLast('.', "png")}"
            ) to m.file
        }
        // An id missing from the maps is left as it is, so references to symbols or media outside
        // the imported set stay pointed at the library.
        fun remap(e: Element): Element = when (e) {
            is InstanceElement -> e.copy(symbolId = symIds[e.symbolId] ?: e.symbolId)
            is BitmapElement -> e.copy(mediaId = mediaIds[e.mediaId] ?: e.mediaId)
            else -> e
        }
        val remapped = symbols.map { s ->
            s.copy(
                id = symIds.getValue(s.id),
                layers = s.layers.map { layer ->
                    layer.copy(keyframes = layer.keyframes.map { kf ->
                        kf.copy(
                            elements = kf.elements.map(::remap),
                            sound = kf.sound?.let { clip -> clip.copy(mediaId = mediaIds[clip.mediaId] ?: clip.mediaId) }
                        )
                    })
                }
            )
        }
        // No library edit is made when there is nothing to add.
        if (remapped.isNotEmpty() || imports.isNotEmpty()) {
            edit { d ->
                d.copy(
                    library = d.library.copy(
                        symbols = d.library.symbols + remapped,
                        media = d.library.media + imports.map { it.first }
                    )
                )
            }
        }
        // Sprite symbol references in part settings are renamed with the same map, so they match
        // the ids just added.
        val element = effect.copy(parts = effect.parts.map { part ->
            val settings = part.settings
            part.copy(settings = settings.copy(spriteSymbol = part.settings.spriteSymbol?.let { symIds[it] ?: it }))
        })
        val emitter = selectedEmitter
        // An existing emitter keeps its own id and transform and takes only the effect's parts,
        // stage, limits and preset fields. The template branch instead forces id "template" and
        // the identity transform.
        if (emitter != null) {
            editEmitter(emitter.id, null) {
                it.copy(
                    parts = element.parts,
                    stage = element.stage,
                    maxParticles = element.maxParticles,
                    preset = element.preset,
                    presetEdited = element.presetEdited
                )
            }
        } else {
            set(state.copy(particleTemplate = element.copy(id = "template", transform = Affine.IDENTITY)))
        }
        set(state.copy(particlePart = 0))
        return imports
    }

    /**
     * True only when an incoming id exists in the library with different content; new ids and
     * identical symbols do not count.
     */
    fun hasConflicts(symbols: List<Symbol>): Boolean {
        return symbols.any { s -> state.doc.library.symbol(s.id)?.let { it != s } == true }
    }

    /**
     * Remap a document's worth of symbols + media into the document's library under the given policy,
     * returning an id-rewritten Document and the bitmap imports the host must persist.
     */
    private fun mergeInto(
        d: Document,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        policy: RepeatPolicy,
        folder: String?,
        skip: Set<String> = emptySet()
    ): Merged {
        val lib = d.library
        val symIds = HashMap<String, String>()
        val replaced = HashSet<String>()
        val altered = HashSet<String>()
        symbols.forEach { s ->
            val existing = lib.symbol(s.id)
            // A new id is kept and added. An equal symbol, or any clash under REUSE, is kept but
            // not added. Under COPY, a clash gets a fresh id, is added and is marked altered.
            when {
                existing == null -> { symIds[s.id] = s.id; replaced.add(s.id) }
                existing == s || policy == RepeatPolicy.REUSE -> symIds[s.id] = s.id
                else -> { symIds[s.id] = Ids.next("sym"); replaced.add(s.id); altered.add(s.id) }
            }
        }
        val existingMedia = lib.media.map { it.id }.toHashSet()
        val mediaIds = HashMap<String, String>()
        val imports = ArrayList<Pair<MediaItem, String>>()
        // Media ids are never renamed; only items not already in the library are imported, with
        // their path rebuilt as media/<id>.<ext>.
        media.forEach { m ->
            if (m.id in existingMedia) {
                mediaIds[m.id] = m.id
            } else {
                mediaIds[m.id] = m.id
                imports.add(
                    m.copy(
                        file = "media/${m.id}.${m.file.substringAfterLast('.', "png")}"
                    ) to m.file
                )
            }
        }
        fun remap(e: Element): Element = when (e) {
            is InstanceElement -> e.copy(symbolId = symIds[e.symbolId] ?: e.symbolId)
            is BitmapElement -> e.copy(mediaId = mediaIds[e.mediaId] ?: e.mediaId)
            else -> e
        }
        // Keyed by the incoming (original) symbol id.
        val remapped = symbols.associate { s ->
            s.id to s.copy(
                id = symIds.getValue(s.id),
                folder = if (s.id in altered && folder != null) folder else s.folder,
                layers = s.layers.map { layer ->
                    layer.copy(keyframes = layer.keyframes.map { kf ->
                        kf.copy(
                            elements = kf.elements.map(::remap),
                            sound = kf.sound?.let { clip -> clip.copy(mediaId = mediaIds[clip.mediaId] ?: clip.mediaId) }
                        )
                    })
                }
            )
        }
        // Only symbols in replaced and not in skip are appended. Skipped symbols still keep their
        // entries in symIds and remapped.
        val doc = d.copy(
            library = lib.copy(
                symbols = lib.symbols + symbols.filter { s ->
                    s.id in replaced && s.id !in skip
                }.map { remapped.getValue(it.id) },
                media = lib.media + imports.map { it.first }
            )
        )
        return Merged(doc, symIds, mediaIds, imports, remapped)
    }

    /**
     * Merges the given symbols and media into the library in a single edit under the given policy.
     * Returns the root symbol's final id and the media items with the source files the host must copy.
     */
    fun addSpriteItems(
        rootId: String,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        policy: RepeatPolicy = RepeatPolicy.REUSE,
        folder: String? = null
    ): Pair<String, List<Pair<MediaItem, String>>> {
        var finalRootId = rootId
        var imports: List<Pair<MediaItem, String>> = emptyList()
        // Both returned values are assigned inside the lambda, so they reflect the merge only once
        // edit has run it. Otherwise rootId and an empty list are returned.
        edit { d ->
            val merged = mergeInto(d, symbols, media, policy, folder)
            // A root id outside the given symbols falls back to rootId unchanged.
            finalRootId = merged.symMap[rootId] ?: rootId
            imports = merged.newMedia
            merged.doc
        }
        return finalRootId to imports
    }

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
        var folderId: String? = null
        edit { d0 ->
            val merged = mergeInto(d0, symbols, media, policy, folder, setOf(rootId))
            newMediaResult = merged.newMedia
            // The root is looked up by its incoming id in remapped; if it is absent, the edit
            // returns the document unchanged.
            val symbol = merged.remapped[rootId] ?: return@edit d0
            val layer = d0.scene(sceneId).layers.firstOrNull { it?.id == layerId }
            // The folder takes the current layer's parent, so it sits at the same nesting level;
            // if the current layer is not found, the parent is null.
            val folderLayer = Layer(
                Ids.next("ly"),
                name,
                LayerType.FOLDER,
                layer?.parent,
            )
            folderId = folderLayer.id
            val layers = symbol.layers
            // All old-to-new ids are assigned in a first pass, so parent, mask and guide
            // references can resolve even when they point to a layer that comes later in the list.
            val newIds = LinkedHashMap<String, String>()
            for (src in layers) {
                newIds.put(src.id, Ids.next("ly"))
            }
            val newLayers: ArrayList<Layer> = ArrayList<Layer>()
            for (src in layers) {
                val keys: ArrayList<Keyframe> = ArrayList<Keyframe>()
                for (keyframe in src.keyframes) {
                    // Keys keep their spacing but move by the current frame: a key at start 3
                    // placed on frame 10 starts at 13.
                    val start = keyframe.start + frame
                    val elements: ArrayList<Element> = ArrayList<Element>()
                    for (element in keyframe.elements) {
                        elements.add(DocumentOps.reId(element))
                    }
                    keys.add(
                        keyframe.copy(
                            start = start,
                            elements = elements,
                        ),
                    )
                }
                var list2: List<Keyframe> = keys
                val newId = newIds.getValue(src.id)
                val parent = src.parent
                val parentId: String
                // Top-level layers go under the new folder, and a parent that is not among the
                // symbol's layers also falls back to the folder.
                if (parent == null) {
                    parentId = folderLayer.id
                } else {
                    parentId = newIds.get(parent) ?: folderLayer.id
                }
                val maskedBy = src.maskedBy
                val maskId: String?
                if (maskedBy != null) {
                    // A mask or guide reference to a layer outside the symbol becomes null instead
                    // of keeping the stale id.
                    maskId = newIds.get(maskedBy)
                } else {
                    maskId = null
                }
                val guidedBy = src.guidedBy
                val guideId: String?
                if (guidedBy != null) {
                    guideId = newIds.get(guidedBy)
                } else {
                    guideId = null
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
                newLayers.add(
                    src.copy(
                        id = newId,
                        parent = parentId,
                        maskedBy = maskId,
                        guidedBy = guideId,
                        keyframes = list2,
                    ),
                )
            }
            DocumentOps.updateScene(
                merged.doc,
                sceneId,
            ) { sc ->
                val currentIndex = sc.layers.indexOfFirst { it?.id == layerId }
                val insertAt = currentIndex.coerceAtLeast(0)
                val sceneLayers = sc.layers.toMutableList()
                // The folder comes first, followed by its children, all placed at the current
                // layer's former index, which pushes that layer after them.
                sceneLayers.addAll(insertAt, listOf(folderLayer) + newLayers)
                sc.copy(layers = sceneLayers)
            }
        }
        val placed = folderId
        // Runs after the edit, so the new folder becomes the current layer only when the placement
        // actually happened.
        if (placed != null) {
            set(state.copy(layerId = placed))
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
        val selected = selectedAsElements()
        // Emitters are dropped, so a selection made only of emitters counts as empty and shows the
        // message.
        val drawings = selected.filter { it !is ParticleElement }
        if (drawings.isEmpty()) {
            set(
                state.copy(
                    message = L("Select a drawing or a symbol first",
                        "Сначала выделите рисунок или символ"),
                ),
            )
            return null
        }
        val library = state.doc.library
        val rects = ArrayList<Rect>()
        // Elements without scene bounds are skipped; if none have bounds, the method returns null
        // without a message.
        for (element in drawings) {
            val rect = HitTest.sceneBounds(element, library)
            if (rect != null) {
                rects.add(rect)
            }
        }
        if (rects.isEmpty()) {
            return null
        }
        var bounds: Rect = rects.get(0)
        for (rect in rects.drop(1)) {
            bounds = bounds.union(rect)
        }
        // Centre of the union: left 10 and right 30 give 20; top 0 and bottom 40 give 20.
        val cx = (bounds.left + bounds.right) / 2.0
        val cy = (bounds.top + bounds.bottom) / 2.0
        val centered =
            drawings.map { element ->
                element.withTransform(Affine.translate(-cx, -cy).times(element.transform))
            }
        val folderName = L("Particles", "Частицы")
        // The folder is reused by name; otherwise a new one is made, and it enters the library
        // only inside the edit below.
        val folder =
            library.folders.firstOrNull { it?.name == folderName }
                ?: LibFolder(Ids.next("fold"), folderName)
        // With two symbols already in the folder, the new one is named Particle 3.
        val n = library.symbols.count { it.folder == folder.id } + 1
        val symbol =
            Symbol(
                Ids.next("sym"),
                L("Particle $n", "Частица $n"),
                SymbolType.GRAPHIC,
                listOf(
                    Layer(
                        Ids.next("layer"),
                        L("Layer 1", "Слой 1"),
                        keyframes = listOf(
                            Keyframe(
                                0,
                                1,
                                centered,
                            ),
                        ),
                    ),
                ),
                folder.id,
            )
        edit { d ->
            val lib = d.library
            val symbols = d.library.symbols + symbol
            val folders =
                if (d.library.folders.any { it?.id == folder.id }) {
                    d.library.folders
                } else {
                    d.library.folders + folder
                }
            d.copy(
                library = lib.copy(symbols = symbols, folders = folders),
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
        val s = L("Particles", "Частицы")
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
        val symbols = d.library.symbols + sym
        val folders =
            if (d.library.folders.any { it?.id == folder.id }) {
                d.library.folders
            } else {
                d.library.folders + folder
            }
        return d.copy(
            library = library.copy(symbols = symbols, folders = folders),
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
        val n = lib.symbols.count { it.folder == folder.id } + 1
        return Symbol(
            Ids.next("sym"),
            name ?: L("Particle $n", "Частица $n"),
            SymbolType.GRAPHIC,
            listOf(
                Layer(
                    Ids.next("layer"),
                    L("Layer 1", "Слой 1"),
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
        // The part index is clamped to the emitter's parts: with particlePart 5 and three parts,
        // part 2 is used.
        val part = state.particlePart.coerceIn(0, emitter.parts.size - 1)
        // Only the element at the current frame of the current layer whose id matches the emitter
        // is rewritten; all other elements pass through unchanged.
        return DocumentOps.updateLayer(d, state.sceneId, state.layerId) { l ->
            TimelineOps.editElements(
                l,
                state.frame,
            ) { els ->
                els.map { e ->
                    if (e is ParticleElement &&
                        e.id == emitter.id
                    ) {
                        e.withPartSettings(
                            part,
                            e.partSettings(part).copy(
                                look = ParticleLook.SPRITE,
                                spriteSymbol = symId,
                            ),
                        ).copy(presetEdited = e.preset != null)
                    } else {
                        e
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
                        spriteSymbol = symId,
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
        val emitter: ParticleElement? = if (fromConstructor) null else selectedEmitter
        val particlePart = state.particlePart
        edit { d ->
            val document = withParticleSymbol(d, symbol, folder)
            if (fromConstructor) {
                document
            } else {
                // Outside the constructor, the symbol becomes the sprite of the selected emitter's
                // part in the same edit that adds it to the library.
                spriteInDoc(document, symbol.id)
            }
        }
        if (!fromConstructor) spriteOutsideDoc(symbol.id)
        // The symbol stays in the library even when drawing fails to start and null is returned.
        return if (startParticleDrawing(symbol.id, emitter?.id, particlePart, fromConstructor)) {
            symbol.id
        } else {
            null
        }
    }

    /*
     * Handles particle editing in the editor. It opens a particle sprite symbol for drawing as an
     * isolated nested level and later returns to the emitter. It also adds or removes frames of the
     * drawn symbol, reuses or creates ready-made particle shapes, and builds a path emitter from the
     * outlines of the selection. All changes go through set or edit on the EditorState held in state.
     * The particleDrawing record carries the stack depth and the previous tool, so
     * finishParticleDrawing can undo exactly what startParticleDrawing did.
     */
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
            // After a successful push, the particles tool is swapped for the brush, while the
            // drawing's tool keeps the original so finishing can restore it.
            if (!pushed) return false
            set(state.copy(

                tool = if (state.tool == Tool.PARTICLES) Tool.BRUSH else state.tool,
                particleDrawing = ParticleDrawing(
                    symId, emitterId, part, depth = depth,
                    fromConstructor = fromConstructor, tool = state.tool),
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
            tool = d.tool, particlePart = d.part, particleDrawing = null,
            selection = keep?.let { setOf(it) } ?: emptySet(),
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
        if (len >= ParticleDrawing.MAX_FRAMES) return false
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
                else TimelineOps.insertKeyframe(ly, len, blank = true)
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
        // The particle settings and template are overridden only around addEmitter so it picks up
        // the path shape, then restored, so later emitters keep the previous settings.
        val saved = state.particles
        val savedTpl = state.particleTemplate
        set(state.copy(particles = saved.copy(
            shape = EmitShape.PATH, emitPath = path, emitPathMode = mode),
            particleTemplate = savedTpl?.let { t -> t.copy(parts = t.parts.map { pp -> pp.copy(settings = pp.settings.copy(
                shape = EmitShape.PATH, emitPath = path, emitPathMode = mode)) }) }))
        // Placing the emitter at the centre makes the centre-relative contours line up with the
        // original geometry.
        val id = addEmitter(Vec2(cx, cy))
        set(state.copy(particles = saved, particleTemplate = savedTpl))
        return id
    }

    /*
     * Runs rectangle and lasso selection over the elements of the current layer and frame, and changes
     * the stroke properties of what is selected. Whole elements are picked by their bounding boxes.
     * MERGE-mode shapes are instead cut by the lasso, so only the enclosed fills and strokes become
     * part references. Each result is stored by passing a copy of state to set, and selectionBounds,
     * selectedStrokes and selectedFills read those ids and parts back. A lasso that cuts shapes on a
     * keyframe keeps the document from before and after the cut in pendingCut, and setStrokeProps
     * calls materializeCut before it edits anything.
     */
    /**
     * A null argument keeps each stroke's current value, so a caller can change the width alone.
     */
    fun setStrokeProps(width: Double?, cap: LineCap?, join: LineJoin?, merge: String?, scale: StrokeScale? = null, style: LineStyleSettings? = null) {
        materializeCut()
        // materializeCut runs even when nothing gets edited, because it comes before the selection
        // and canDraw check.
        if (!hasSelection || !canDraw()) return
        edit(merge) { d ->
            DocumentOps.updateLayer(d, state.sceneId, state.layerId) { layer ->
                TimelineOps.editElements(layer, state.frame) { els ->
                    val picked = els.filter { it.id in state.selection }
                    // Every stroke of a wholly selected shape becomes a part reference, so whole
                    // shapes and lasso parts go through the same mapParts call.
                    val refs = picked.filterIsInstance<ShapeElement>().flatMap { e ->
                        e.strokes.map { s -> PartRef(e.id, strokeId = s.id) }
                    }
                    // The fill mapper returns each fill unchanged, and only strokes are rewritten.
                    // For example, width = 3.0 with cap = null sets width 3.0 and keeps each
                    // stroke's cap.
                    Parts.mapParts(els, state.parts + refs,  { _, f -> f }, { _, st ->
                        val u = st.copy(
                            width = width ?: st.width,
                            cap = cap ?: st.cap,
                            join = join ?: st.join,
                            scale = scale ?: st.scale,
                        )
                        if (style != null) u.styled(style) else u
                    })
                }
            }
        }
    }

    fun selectedStrokes(): List<StrokePath> = buildList {
        for (e in currentElements().filterIsInstance<ShapeElement>())
            // A stroke counts when its shape is selected whole, or when one part reference names
            // both that shape and that stroke id.
            for (s in e.strokes) if (e.id in state.selection || state.parts.any { it.elementId == e.id && it.strokeId == s.id }) add(s)
    }

    /** Заливки выделенных фигур и выделенных частей. */
    fun selectedFills(): List<Fill> = buildList {
        for (e in currentElements().filterIsInstance<ShapeElement>())
            for (f in e.fills) if (e.id in state.selection || state.parts.any { it.elementId == e.id && it.fillId == f.id }) add(f)
    }

    /** Прямоугольник из двух углов — поверх полигонной выделялки. */
    fun selectRect(a: Vec2, b: Vec2) {
        // Corners are sorted so any drag direction works: a=(10,5) and b=(2,8) give left 2, top 5,
        // right 10, bottom 8.
        val r = Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
        selectPolygon(listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)))
    }

    /**
     * Лассо попутно режет пересечённые MERGE-фигуры на части; остальные объекты
     * выделяются по своему габариту.
     */
    fun selectPolygon(poly: List<Vec2>) {
        settleFloating()
        pendingCut = null
        // Fewer than three points cannot enclose anything, so the selection is cleared. This check
        // also keeps the !! on the next line from failing on an empty list.
        if (poly.size < 3) { set(state.copy(selection = emptySet(), parts = emptySet())); return }
        val polyBox = Rect.of(poly)!!
        val ids = HashSet<String>()
        val parts = HashSet<PartRef>()
        val els = currentElements()
        val updated = HashMap<String, ShapeElement>()
        for (el in els) {
            if (el is ShapeElement && el.mode == DrawingMode.MERGE) {
                // Режем в системе фигуры: полигон в ней — обратным трансформом точек.
                val toLocal = el.transform.inverse()
                // The polygon is mapped into the shape's local space with the inverse transform,
                // so the cut works on untransformed paths.
                val localPoly = poly.map { toLocal.apply(it) }
                val r = MergeOps.cutByPolygon(el, localPoly)
                if (r.shape != el) updated[el.id] = r.shape
                r.fillIds.forEach { parts += PartRef(el.id, fillId = it) }
                r.strokeIds.forEach { parts += PartRef(el.id, strokeId = it) }
                // MERGE shapes on the current layer never go into ids; they are selected only as
                // parts.
                continue
            }
            // Цельные объекты проверяем по габариту.
            val bb = boundsOf(el) ?: continue
            // With byContact, any overlap selects the element. Without it, all four corners of its
            // bounding box must lie inside the polygon.
            val hit = if (state.select.byContact) touches(polyBox, poly, bb) else boxCorners(bb).all { Planar.insidePoly(poly, it.x, it.y) }
            if (hit) ids += el.id
        }
        val byLayer = HashMap<String, Set<String>>()
        val curLayer = state.layer
        val curEditable = curLayer.visible && !curLayer.locked
        if (state.select.allLayers) for (layer in selectableLayers()) {
            // The current layer is skipped only when it is visible and unlocked, because its hits
            // are already in ids. A locked or hidden current layer is still scanned here.
            if (layer.id == state.layerId && curEditable) continue
            val hit = HashSet<String>()
            for (el in elementsOn(layer.id)) {
                if (el is ShapeElement && el.mode == DrawingMode.MERGE) {
                    val toLocal = el.transform.inverse()
                    val r = MergeOps.cutByPolygon(el, poly.map { toLocal.apply(it) })
                    // On other layers the cut shape is thrown away, and the whole shape is
                    // selected if the cut found any fill or stroke.
                    if (r.fillIds.isNotEmpty() || r.strokeIds.isNotEmpty()) hit += el.id   // части — по реальному попаданию
                    continue
                }
                val bb = boundsOf(el, layer.id) ?: continue
                val hitLayer = if (state.select.byContact) touches(polyBox, poly, bb)
                    else boxCorners(bb).all { Planar.insidePoly(poly, it.x, it.y) }
                if (hitLayer) hit += el.id
            }
            if (hit.isNotEmpty()) byLayer[layer.id] = hit
        }
        // This drops any hits scanned on a non-editable current layer.
        byLayer.remove(state.layerId)
        // Лассо пустое в текущем слое — переходим на первый слой сцены, где что-то выделено.
        if (ids.isEmpty() && parts.isEmpty() && byLayer.isNotEmpty()) {
            // The first layer in the scene's order that has hits becomes current, and the other
            // layers stay in others.
            val topId = state.scene.layers.first { it.id in byLayer }.id
            set(state.copy(layerId = topId, selection = byLayer.remove(topId)!!, parts = emptySet(), others = byLayer))
            return
        }
        // Фигуры разрезаны на ключевом кадре — запоминаем документ до и после разреза.
        if (updated.isNotEmpty() && TimelineOps.keyframeAt(state.layer, state.frame) != null) {
            val doc2 = DocumentOps.updateLayer(state.doc, state.sceneId, state.layerId) { layer ->
                TimelineOps.editElements(layer, state.frame) { it.map { o -> updated[o.id] ?: o } }
            }
            // Only the pair of documents is kept here. The set below changes only the selection,
            // not state.doc.
            pendingCut = state.doc to doc2
        }
        set(state.copy(selection = ids, parts = parts, others = byLayer))
    }

    private fun boxCorners(bb: Rect) = listOf(
        Vec2(bb.left, bb.top), Vec2(bb.right, bb.top),
        Vec2(bb.right, bb.bottom), Vec2(bb.left, bb.bottom))

    private fun touches(polyBox: Rect, poly: List<Vec2>, bb: Rect): Boolean {
        // The cheap box test comes first, then corners inside the polygon, then polygon points
        // inside the box. The edge check catches a polygon that crosses the box with no vertex
        // inside either shape.
        if (!bb.intersects(polyBox)) return false
        fun inPoly(x: Double, y: Double) = Planar.insidePoly(poly, x, y)
        if (boxCorners(bb).any { inPoly(it.x, it.y) }) return true
        if (poly.any { bb.contains(it) }) return true
        val box = boxCorners(bb)
        for (i in poly.indices) for (k in box.indices) {
            // The modulo joins the last vertex back to the first, so both outlines are closed.
            if (segX(poly[i], poly[(i + 1) % poly.size], box[k], box[(k + 1) % box.size])) return true   // рёбра пересеклись
        }
        return false
    }

    /** Пересекаются ли отрезки ab и cd. */
    private fun segX(a: Vec2, b: Vec2, c: Vec2, d: Vec2): Boolean {
        fun cr(o: Vec2, p: Vec2, q: Vec2) = (p.x - o.x) * (q.y - o.y) - (p.y - o.y) * (q.x - o.x)
        val d1 = cr(c, d, a)
        val d2 = cr(c, d, b)
        val d3 = cr(a, b, c)
        val d4 = cr(a, b, d)
        // The signs must be strictly opposite, so touching or collinear segments return false. For
        // a=(0,0), b=(2,2), c=(0,2), d=(2,0), the values d1..d4 are -4, 4, 4, -4, so the result is
        // true.
        return (d1 > 0.0) != (d2 > 0.0) && (d3 > 0.0) != (d4 > 0.0)
    }

    /** Габариты выделения в мировых координатах. */
    fun selectionBounds(): Rect? {
        var r: Rect? = null
        val elements = currentElements()
        for (el in elements) if (el.id in state.selection) r = r.merged(boundsOf(el))
        // Частичные фигуры: габарит вырезанных кусков, не всей фигуры.
        for (el in elements.filterIsInstance<ShapeElement>()) {
            val wanted = state.parts.filter { it.elementId == el.id }
            if (wanted.isEmpty()) continue
            for (f in el.fills) if (wanted.any { it.fillId == f.id })
                // The fill path is moved into world space before taking its bounds, matching
                // boundsOf for whole elements.
                r = r.merged(f.path.transformed(el.transform).bounds())
            for (s in el.strokes) if (wanted.any { it.strokeId == s.id })
                // The box grows by half the stroke width, because a stroke spreads that far on
                // each side of its path.
                r = r.merged(s.path.transformed(el.transform).bounds()?.inflate(s.width / 2))
        }
        for ((layerId, els) in otherSelection()) {   // выделение на других слоях входит в тот же габарит
            for (el in els) r = r.merged(boundsOf(el, layerId))
        }
        return r
    }

    /**
     * This union tolerates null on either side. If union itself returns null, the other rectangle
     * is kept.
     */
    private fun Rect?.merged(other: Rect?): Rect? = when {
        other == null -> this
        this == null -> other
        else -> this.union(other) ?: other
    }

    /*
     * Moves, scales and rotates the editor's selection, and adds bones that link two symbols.
     * setSelectionBox and rotateSelection each build one Affine and pass it to transformSelection.
     * transformSelection keys the frame, rewrites the open layer through transformedElements and
     * applies the same matrix to other layers through applyOthers. On a rig layer, transformedElements
     * passes the moved elements to keepJoints, which recomputes the bone angles and solves the rig.
     * addBone checks the layer, the key, the hit symbols, the single-parent rule and cycles before it
     * either adds the bone to the rig layer or moves both symbols to a new rig layer.
     */
    /** Moves and scales the selection so that its bounds get the given position and size. */
    fun setSelectionBox(x: Double? = null, y: Double? = null, w: Double? = null, h: Double? = null) {
        // When there are no selection bounds, the method does nothing.
        val b = selectionBounds() ?: return
        val bw = b.right - b.left
        val bh = b.bottom - b.top
        // The requested width is clamped to at least 0.1 and divided by the current width.
        // Example: bounds from 10 to 60 (bw 50) and w = 100 give sx = 2. With no w, or a width of
        // 1e-6 or less, the scale stays 1.
        val sx = if (w != null && bw > 1e-6) w.coerceAtLeast(0.1) / bw else 1.0
        val sy = if (h != null && bh > 1e-6) h.coerceAtLeast(0.1) / bh else 1.0
        // The matrix applies right to left: it moves the top-left to the origin, scales, then
        // moves it to x, y or the old corner. Example: left 10, x null, sx 2 sends the right edge
        // 60 to 50, then 100, then 110.
        val m = Affine.translate(x ?: b.left, y ?: b.top) *
            Affine.scale(sx, sy) * Affine.translate(-b.left, -b.top)
        transformSelection(m)
    }

    fun rotateSelection(deg: Double) {
        val b = selectionBounds() ?: return
        // Only a single whole element uses its own pivot. Several elements or any path parts use
        // the bounds centre, as does a null pivot.
        val pivot = if (state.selection.size == 1 && state.parts.isEmpty()) pivotOfSelection()
            else null
        val c = pivot ?: Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2)
        // Translating to c, rotating and translating back turns the selection about c, so c itself
        // does not move.
        transformSelection(
            Affine.translate(c.x, c.y) * Affine.rotate(Math.toRadians(deg)) *
                Affine.translate(-c.x, -c.y)
        )
    }

    /** Transforms everything selected: elements and path parts. */
    fun transformSelection(m: Affine) {
        // This runs before the selection and parts are read, so the values below are taken after
        // it.
        materializeCut()
        val ids = state.selection
        val parts = state.parts
        // With nothing selected, no edit is made.
        if (!hasSelection) return
        val hasEls = parts.isNotEmpty() || ids.isNotEmpty()
        // canDraw is checked only when there are parts or selected ids. When it refuses, nothing
        // is edited.
        if (hasEls && !canDraw()) return
        edit {
            // The keyed document is the base for both the layer edit and applyOthers.
            val keyed = keyHereForSelection(it)
            // applyOthers gets either the edited document or only the keyed one. Its lambda puts m
            // in front of each transform whose id is in the given set, as transformedElements does
            // on the open layer.
            applyOthers(
                if (hasEls) DocumentOps.updateLayer(keyed, state.sceneId, state.layerId) { l ->
                    TimelineOps.editElements(l, state.frame) { els ->
                        transformedElements(els, m)
                    }
                } else keyed,
            ) { els, sel -> els.map { if (it.id in sel) it.withTransform(m * it.transform) else it } }
        }
        // Moved path parts stay floating
        if (parts.isNotEmpty()) floating = true
    }

    /** Applies [m] to the selected parts and elements; on a rig layer the joints are kept. */
    fun transformedElements(els: List<Element>, m: Affine): List<Element> {
        // Parts are transformed in their element's space
        val parts = Parts.mapParts(els, state.parts, { e, f -> f.transformedBy(e.transform.inverse() * m * e.transform) }) { e, s ->
            val mm = e.transform.inverse() * m * e.transform
            // mm maps element space to world, applies m, then maps back. The part therefore moves
            // by m on screen while its coordinates stay in the element's space.
            s.copy(path = s.path.transformed(mm))
        }
        // m multiplies from the left, so it acts in world space after the element's own transform.
        val moved = raiseParts(parts).map { if (it.id in state.selection) it.withTransform(m * it.transform) else it }
        val lyr = state.layer
        // Only a rig layer with bones goes through keepJoints. Any other layer gets the moved list
        // as it is.
        return if (lyr.type == LayerType.RIG && lyr.bones.isNotEmpty()) {
            keepJoints(lyr.bones, els, moved, state.selection)
        } else moved
    }

    /**
     * Re-derives the angle of every bone whose child is selected from the moved transforms,
     * then solves the rig with those angles.
     */
    private fun keepJoints(
        bones: List<Bone>, old: List<Element>,
        moved: List<Element>, sel: Set<String>,
    ): List<Element> {
        // Starting angles come from the elements before the move, so bones of unselected children
        // keep their angles.
        val angles = Rig.angles(bones, old).toMutableMap()
        val post = moved.associate { it.id to it.transform }
        for (b in bones) {
            // Only bones with a selected child get a new angle. A bone is skipped when its parent
            // or child is missing from moved.
            if (b.child !in sel) continue
            val p = post[b.parent] ?: continue
            val c = post[b.child] ?: continue
            // The angle measured between the moved parent and child goes through Rig.clamp for
            // this bone before it is stored.
            angles[b.id] = Rig.clamp(b, Rig.angle(b, p, c))
        }
        // The solve starts from the moved transforms and the updated angle map.
        return Rig.solve(bones, moved, angles)
    }

    /** The open rig layer, or null. */
    val rigLayer: Layer?
        get() = state.layer.takeIf { it.type == LayerType.RIG }

    /**
     * Where every symbol is right now: the elements of the key that starts at the playhead,
     * else the evaluated elements at the playhead.
     */
    fun rigElementsNow(): List<Element> {
        val l = state.layer
        // With no key at the playhead, this returns an empty list.
        val kf = TimelineOps.keyframeAt(l, state.frame) ?: return emptyList()
        // On the key's first frame, the stored elements are returned directly. Later frames are
        // evaluated with the library.
        if (kf.start == state.frame) return kf.elements
        return FrameEvaluator.elementsAt(l, state.frame, state.doc.library)
            .map { it.element }
    }

    /**
     * Draw from one symbol to another. The bone stores the head relative to the parent and
     * the tail relative to the child.
     */
    fun addBone(from: Vec2, to: Vec2): Boolean {
        // Floating parts are settled before any bone checks.
        settleFloating()
        val layer = state.layer
        // This and every refusal below set a message and return false without editing the
        // document.
        if (layer.locked || !layer.visible) { set(state.copy(message = MSG_LOCKED)); return false }
        // Bones only go on normal or rig layers
        if (layer.type != LayerType.NORMAL && layer.type != LayerType.RIG) {
            set(state.copy(message =
                L("Bones go on a normal layer or a rig layer", "Кости ставятся на обычном слое или слое рига")))
            return false
        }
        // A bone attaches whatever is under the playhead; an empty frame has nothing to attach
        val kf = TimelineOps.keyframeAt(layer, state.frame)
        if (kf == null) {
            set(state.copy(message = L("There's no key in this frame", "В этом кадре нет ключа")))
            return false
        }
        // On a rig layer, hits are tested against the current pose. On a normal layer, they are
        // tested against the key's stored elements.
        val source = if (layer.type == LayerType.RIG) rigElementsNow() else kf.elements
        // Both ends must hit a symbol; the parent is looked up without the child
        val child = instanceAt(to, source)
        // The child is found first and left out of the parent search, so a parent under the drag
        // start is found even when the child covers that point.
        val parent = instanceAt(from, source.filter { it.id != child?.id })
        if (parent == null || child == null) {
            set(state.copy(message = L(
                "Bones connect symbols: drag from one symbol to another (make the character parts symbols with “To symbol”)",
                "Кости соединяют символы: тяните от одного символа к другому (части персонажа сделайте символами через «В символ»)",
            )))
            return false
        }
        if (parent.id == child.id) {
            set(state.copy(message = L("Drag to another symbol", "Тяните до другого символа")))
            return false
        }
        // Each symbol may be the child of at most one bone.
        if (layer.bones.any { it.child == child.id }) {
            set(state.copy(message = L(
                "This symbol already has a bone to a parent: a body part has one parent",
                "У этого символа уже есть кость к родителю: у части тела один родитель",
            )))
            return false
        }
        // Refuse a cycle: walk up from the parent towards the root, at most 200 steps
        var c: String? = parent.id
        var safety = 0
        // Starting at the parent, each step moves to the parent of the bone whose child is c.
        // Example: with bone A→B, adding parent B and child A gives c = B, then c = A, which
        // equals the child, so the bone is refused.
        while (c != null && safety++ < 200) {
            if (c == child.id) {
                set(state.copy(message = L(
                    "That would make a closed loop of bones",
                    "Так получится замкнутое кольцо костей",
                )))
                return false
            }
            // c becomes null when it has no parent bone, and that ends the walk.
            c = layer.bones.firstOrNull { it.child == c }?.parent
        }
        // The joint is stored in the parent's local space and the tip in the child's.
        // rest is the child's transform relative to the parent.
        val pt = parent.transform
        val ct = child.transform
        val bone = Bone(
            id = Ids.next("bn"),
            parent = parent.id,
            child = child.id,
            joint = pt.inverse().apply(from),
            tip = ct.inverse().apply(to),
            rest = pt.inverse() * ct,
        )
        // The child's pivot: the drag start in the child's own space
        val pivot = ct.inverse().apply(from)
        // A rig layer keeps the bone on itself. A normal layer hands both symbols to a new rig
        // layer.
        if (layer.type == LayerType.RIG) {
            // A rig layer takes the bone directly
            val bones = layer.bones + bone
            // After a key is ensured at the playhead, the child gets the new pivot in every
            // keyframe of the layer.
            edit { d ->
                DocumentOps.updateLayer(withKeyHere(d, state.layerId), state.sceneId, state.layerId) { ly ->
                    ly.copy(
                        bones = bones,
                        keyframes = ly.keyframes.map { k ->
                            k.copy(elements = k.elements.map { if (it.id == child.id) it.withPivot(pivot) else it })
                        },
                    )
                }
            }
        } else {
            // On a normal layer both symbols move to a new rig layer that holds the bone
            val ids = setOf(parent.id, child.id)
            // moved is taken from the key's stored elements, with the child given the new pivot.
            val moved = kf.elements.filter { it.id in ids }
                .map { if (it.id == child.id) it.withPivot(pivot) else it }
            val nid = Ids.next("ly")
            // The new layer is numbered after the existing rig layers, so two existing rig layers
            // give "Rig 3".
            val n = state.scene.layers.count { it.type == LayerType.RIG } + 1
            // The key on the old layer keeps only the symbols that were not moved, and the rig layer
            // takes the moved ones over the same span, just above it.
            edit { DocumentOps.updateScene(it, state.sceneId) { sc -> insertRigLayer(nid, n, layer, kf, moved, bone, ids, sc) } }
            // Switch to the new rig layer with nothing selected
            set(state.copy(layerId = nid, selection = emptySet(), parts = emptySet()))
        }
        // true is returned only on the two paths that made an edit.
        return true
    }

    /** The topmost symbol under a point (hit padding 3), or null. */
    private fun instanceAt(p: Vec2, els: List<Element>): InstanceElement? =
        HitTest.top(els, p, state.doc.library, tolerance = 3.0)?.element as? InstanceElement

    /*
     * Edits the rig of the current scene and the selected shape parts of the current frame. Every
     * public method first resolves rigLayer and returns quietly when there is none, so callers need
     * not check for a rig. Document changes go through edit, editLayer or editElementsHere, keyed by
     * state.sceneId and state.frame. Messages and selection are then published with set on a copy of
     * state. repivotRig and insertRigLayer only build and return new layers or scenes.
     */
    /** Moves the pivot of [element] in every keyframe of [ly] and re-solves the pose for [bones]. */
    private fun repivotRig(bones: List<Bone>, element: InstanceElement, pivot: Vec2, ly: Layer): Layer =
        ly.copy(
            keyframes = ly.keyframes.map { kf ->
                val els = kf.elements.map { if (it.id == element.id) it.withPivot(pivot) else it }
                // Angles are taken from the elements after the pivot change, so Rig.solve starts
                // from the new pivot, not the old one.
                kf.copy(elements = Rig.solve(bones, els, Rig.angles(bones, els)))
            },
            bones = bones
        )

    /**
     * Inserts a new rig layer holding [rigElements] above [layer] and removes the [moved]
     * elements from the keyframe of [layer] that starts at the same frame as [keyframe].
     */
    private fun insertRigLayer(
        rigId: String,
        number: Int,
        layer: Layer,
        keyframe: Keyframe,
        rigElements: List<Element>,
        bone: Bone,
        moved: Set<String>,
        sc: Scene
    ): Scene {
        val idx = sc.layers.indexOfFirst { it.id == layer.id }
        // -2056144 is the rig layer's colour
        val rig = Layer(
            rigId, L("Rig $number", "\u0420\u0438\u0433 $number"), LayerType.RIG, layer.parent, -2056144,
            keyframes = listOf(Keyframe(keyframe.start, keyframe.duration, rigElements)),
            bones = listOf(bone)
        )
        // Only the keyframe with the same start loses the moved ids; the source layer's other
        // keyframes keep them.
        val source = layer.copy(keyframes = layer.keyframes.map { kf ->
            if (kf.start == keyframe.start) kf.copy(elements = kf.elements.filter { it.id !in moved }) else kf
        })
        val layers = sc.layers.toMutableList()
        layers[idx] = source
        // Adding at idx after the replacement puts the rig at idx and pushes the source to idx +
        // 1, e.g. [A, B, C] with B at 1 becomes [A, Rig, B', C].
        layers.add(idx, rig)
        return sc.copy(layers = layers)
    }

    /** The bone of the rig layer nearest to [p], if it lies within [tol]. */
    fun boneAt(p: Vec2, tol: Double): Bone? {
        val rig = rigLayer ?: return null
        val els = rigElementsNow()
        // A bone whose joint or tip cannot be placed scores Double.MAX_VALUE, so any bone that can
        // be placed wins the minimum.
        val best = rig.bones.minByOrNull { b ->
            val joint = Rig.jointWorld(b, els)
            val tip = Rig.tipWorld(b, els)
            if (joint != null && tip != null) distToSegment(p, joint, tip) else Double.MAX_VALUE
        } ?: return null
        val joint = Rig.jointWorld(best, els) ?: return null
        val tip = Rig.tipWorld(best, els) ?: return null
        // The nearest bone counts only within tol, so a point far from every bone gives null.
        return if (distToSegment(p, joint, tip) <= tol) best else null
    }

    /**
     * Projects p onto the segment with t clamped to 0..1: for a=(0,0), b=(10,0), p=(5,3), t is 0.5
     * and the distance 3, while p=(15,0) clamps t to 1 and gives 5.
     */
    private fun distToSegment(p: Vec2, a: Vec2, b: Vec2): Double {
        val ab = b.minus(a)
        val len2 = ab.x * ab.x + ab.y * ab.y
        // A zero-length bone would divide by zero, so the distance to a is used instead.
        if (len2 < 1e-12) return p.dist(a)
        val t = (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / len2).coerceIn(0.0, 1.0)
        return p.dist(Vec2(a.x + ab.x * t, a.y + ab.y * t))
    }

    /**
     * Only the bone with a matching id is passed through f. merge is handed on to edit, and
     * without a rig layer nothing happens.
     */
    fun updateBone(id: String, merge: String? = null, f: (Bone) -> Bone) {
        val rig = rigLayer ?: return
        edit(merge) { d ->
            DocumentOps.updateLayer(d, state.sceneId, rig.id) { ly ->
                ly.copy(bones = ly.bones.map { if (it.id == id) f(it) else it })
            }
        }
    }

    /** Removes a bone; a rig layer left without bones becomes a normal layer. */
    fun removeBone(id: String) {
        val rig = rigLayer ?: return
        edit { d ->
            DocumentOps.updateLayer(d, state.sceneId, rig.id) { ly ->
                val bones = ly.bones.filter { it.id != id }
                ly.copy(type = if (bones.isEmpty()) LayerType.NORMAL else ly.type, bones = bones)
            }
        }
    }

    /** Applies the transforms of [els] to the matching elements of the current frame. */
    fun setPose(els: List<Element>, merge: String? = null) {
        val rig = rigLayer ?: return
        // A locked rig only posts MSG_LOCKED and leaves the frame as it was.
        if (rig.locked) {
            set(state.copy(message = MSG_LOCKED))
            return
        }
        // Only transforms are copied. Elements missing from els keep theirs, ids not on the frame
        // are ignored, and with duplicate ids the last one wins.
        val byId = els.associateBy { it.id }
        editElementsHere(merge) { cur ->
            cur.map { e -> byId[e.id]?.let { e.withTransform(it.transform) } ?: e }
        }
    }

    /** Bakes the rig layer into one single-frame keyframe per frame and turns it into a normal layer. */
    fun rigToFrames() {
        val rig = rigLayer ?: return
        val start = rig.keyframes.minOfOrNull { it.start } ?: return
        val end = rig.end
        // The library is read from the document as it stands before the edit.
        val library = state.doc.library
        // until excludes end, so start 2 and end 5 bake frames 2, 3 and 4 into three keys.
        val frames = (start until end).map { f ->
            val els = if (TimelineOps.keyframeAt(rig, f) == null) {
                emptyList()
            } else {
                FrameEvaluator.elementsAt(rig, f, library).map { it.element }
            }
            Keyframe(f, 1, els)
        }
        edit { d ->
            DocumentOps.updateLayer(d, state.sceneId, rig.id) {
                it.copy(type = LayerType.NORMAL, keyframes = frames, bones = emptyList())
            }
        }
        set(state.copy(message = L(
            "Rig converted to frames: ${frames.size} keys",
            "\u0420\u0438\u0433 \u043f\u0440\u0435\u0432\u0440\u0430\u0449\u0451\u043d \u0432 \u043a\u0430\u0434\u0440\u044b, \u043a\u043b\u044e\u0447\u0435\u0439: ${frames.size}"
        )))
    }

    /**
     * Moves the selected fills and strokes into a new shape element placed where the last
     * affected element was, and selects it. Returns its id, or null when nothing is selected.
     */
    private fun partsToElement(): String? {
        val parts = state.parts
        // Returns before an id is taken or the document is touched.
        if (parts.isEmpty()) return null
        val id = Ids.next("sh")
        editLayer { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                val lastIdx = els.indexOfLast { e -> parts.any { it.elementId == e.id } }
                val shapes = els.filterIsInstance<ShapeElement>()
                    .filter { e -> parts.any { it.elementId == e.id } }
                val fills = shapes.flatMap { e ->
                    e.fills.filter { fl -> parts.any { it.elementId == e.id && it.fillId == fl.id } }
                        .map { it.transformedBy(e.transform) }
                }
                val strokes = shapes.flatMap { e ->
                    e.strokes.filter { sp -> parts.any { it.elementId == e.id && it.strokeId == sp.id } }
                        .map { it.copy(path = it.path.transformed(e.transform)) }
                }
                val rest = Parts.delete(els, parts).toMutableList()
                rest.add(
                    (lastIdx - (els.size - rest.size) + 1).coerceIn(0, rest.size),
                    ShapeElement(id, fills = fills, strokes = strokes)
                )
                rest
            }
        }
        set(state.copy(selection = setOf(id), parts = emptySet()))
        return id
    }

    /*
     * The Editor keeps one EditorState, replaces it through set, and sends document changes through
     * edit as a function from Document to Document. The code here labels frames, turns a folder of
     * layers into a graphic symbol, inserts, removes and clears frames on a set of layers, and reads
     * and writes the pivot of one selected element. A frame edit picks its range with rFrom and rTo,
     * gets its layers from frameTargets, and then frameEdit applies the per-layer operation and can
     * move labels through shiftLabels. Every step reads the current scene, layer, frame, range and
     * selection from the shared state.
     */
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
            sc.copy(labels = (kept + listOfNotNull(added)).sortedWith(EditorSetLabelComparator()))
        }
        return d.copy(scenes = scenes)
    }

    /** Ставит метку [name] на кадр [frame] текущей сцены (null снимает метки кадра) одним шагом правки. */
    fun setLabel(name: String?, frame: Int = state.frame) = edit { setLabelDocument(it, name, frame) }

    /** The selection (selected parts first become one shape) into a new symbol; its instance takes the selection's place. */
    fun convertToSymbol(name: String, type: SymbolType) {
        settleFloating(); materializeCut()
        if (!canDraw()) return
        val ids = state.selection.let { sel -> partsToElement()?.let { sel + it } ?: sel }
        if (ids.isEmpty()) return
        edit { DocumentOps.convertToSymbol(it, state.sceneId, state.layerId, state.frame, ids, name, type) }
        val sym = state.doc.library.symbols.lastOrNull()?.id
        set(state.copy(selection = currentElements().filter { it is InstanceElement && it.symbolId == sym }.map { it.id }.toSet()))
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
        set(state.copy(layerId = insertedId, selection = emptySet(), parts = emptySet()))
    }

    /**
     * [l] with its keyframe cut at frame [f]: the new key holds what is shown at [f] (a tween's
     * in-between evaluated through [lib]), so the picture does not change. A frame that starts a key
     * or lies in no key leaves [l] as it is.
     */
    private fun splitAt(l: Layer, f: Int, lib: Library): Layer {
        val kf = TimelineOps.keyframeAt(l, f)?.takeIf { it.start < f } ?: return l
        val split = TimelineOps.insertKeyframe(l, f, blank = false)
        if (kf.tween == null) return split
        val shown = TimelineOps.continueSymbols(FrameEvaluator.elementsAt(l, f, lib).map { it.element }, f - kf.start)
        return split.copy(keyframes = split.keyframes.map { if (it.start == f) it.copy(elements = shown) else it })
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
        }.sortedWith(EditorShiftLabelsComparator())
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

    /*
     * Holds the editor state and implements the frame, tween and clipboard actions on it. Frame and
     * tween actions read the selected range or the keyframe under the current frame from state, then
     * run one edit that rewrites the layer. Tween changes end by posting a notice when the tween
     * cannot be built. Copy collects selected elements, fills and strokes cut from other shapes, and
     * picks on other layers, along with the library symbols and media they reference. Cut copies and
     * then deletes; paste checks limits and the rig-layer rule, writes into the document and selects
     * what it inserted.
     */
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
        set(state.copy(message = problem))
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
        if (clipboard.isEmpty) return null
        // partial holds only shapes, which the walk would not collect from, so it is left out.
        val (symbols, media) = dependencies(main + others.values.flatten())
        return clipboard.copy(symbols = symbols, media = media)
    }

    /** Deletes the selection: whole elements and path parts on the active layer, and the others' elements. */
    fun deleteSelection() {
        materializeCut()
        if (!hasSelection) return
        val present = state.selection.isNotEmpty() || state.parts.isNotEmpty()
        if (present && !canDraw()) return
        val sel = state.selection
        val parts = state.parts
        edit { d ->
            val keyed = keyHereForSelection(d)
            val prim = if (!present) keyed else DocumentOps.updateLayer(keyed, state.sceneId, state.layerId) { l ->
                TimelineOps.editElements(l, state.frame) { els -> Parts.delete(els.filter { it.id !in sel }, parts) }
            }
            applyOthers(prim) { els, ids -> els.filter { it.id !in ids } }
        }
        floating = false
        set(state.copy(selection = emptySet(), parts = emptySet(), others = emptyMap()))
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
        if (clip.isEmpty) return false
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
                message = L(
                    "You don't draw on a rig layer: it only holds symbols with bones. Choose another layer.",
                    "\u041d\u0430 \u0441\u043b\u043e\u0435 \u0440\u0438\u0433\u0430 \u043d\u0435 \u0440\u0438\u0441\u0443\u044e\u0442: \u0437\u0434\u0435\u0441\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0441\u0438\u043c\u0432\u043e\u043b\u044b \u0441 \u043a\u043e\u0441\u0442\u044f\u043c\u0438. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0441\u043b\u043e\u0439.",
                ),
            ))
            return false
        }
        // Filled by pasteInPlaceLambda during the edit and then stored in state as the new selection.
        val selection = LinkedHashSet<String>()
        val parts = LinkedHashSet<PartRef>()
        val others = HashMap<String, MutableSet<String>>()
        edit { doc -> pasteInPlaceLambda(clip, selection, others, parts)(doc) }
        set(state.copy(selection = selection, parts = parts, others = others, pointTarget = null))
        // вставленные части фигур остаются плавающими до фиксации
        if (parts.isNotEmpty()) floating = true
        return true
    }

    /*
     * Implements the editor's clipboard work for elements and frame ranges. In-place paste builds a
     * function over a Document. It adds the clipboard's symbols and media whose ids the library lacks,
     * re-ids every pasted element, groups the elements by target layer and appends them at the current
     * frame. It merges object parts into a merge-mode shape. The caller's sets and map collect the new
     * ids. Frame copy cuts rows for the chosen layers over the selected range, then gathers the
     * symbols and media those rows reference. All methods read `state`, so it must be assigned before
     * any call.
     */
    // § clipboard (элементы/кадры): copy/cut/paste кадров

    /** Тело вставки на месте: копии кладутся в текущий кадр поверх существующего содержимого. */
    private fun pasteInPlaceLambda(
        clipboard: ElementClipboard,
        selection: LinkedHashSet<String>,
        others: HashMap<String, MutableSet<String>>,
        parts: LinkedHashSet<PartRef>,
    ): (Document) -> Document = { d0 ->
        val library = d0.library
        val symbols = library.symbols + clipboard.symbols.filter { s -> library.symbols.none { it.id == s.id } }
        val media = library.media + clipboard.media.filter { m -> library.media.none { it.id == m.id } }
        var d = d0.copy(library = library.copy(symbols = symbols, media = media))
        val byLayer = HashMap<String, MutableList<Element>>()
        for (e in clipboard.main) {
            // Main elements always go to the current layer, and their ids are collected in
            // `selection`.
            val ne = DocumentOps.reId(e)
            selection.add(ne.id)
            pasteInPlaceInto(byLayer, state.layerId, ne)
        }
        // Элементы других слоёв остаются на своих слоях, если слой той же сцены доступен для правки.
        for ((layerId, elements) in clipboard.others) {
            // This is null when the source layer is not in the current scene.
            val lOrig = d.scene(state.sceneId).layers.find { it.id == layerId }
            // A row keeps its own layer only if all these hold. For example, a clip taken from a
            // layer that is now locked lands on the current layer instead, and its ids go to
            // `selection` rather than `others`.
            val onExisting =
                clipboard.sceneId == state.sceneId && !state.editingSymbol &&
                        lOrig != null && !lOrig.locked && lOrig.visible &&
                        lOrig.type in setOf(LayerType.NORMAL, LayerType.GUIDE, LayerType.MASK) &&
                        layerId != state.layerId
            for (e in elements) {
                val ne = DocumentOps.reId(e)
                if (onExisting) {
                    // `others` holds the ids pasted onto other layers, keyed by layer id.
                    others.getOrPut(layerId) { HashSet() }.add(ne.id)
                    pasteInPlaceInto(byLayer, layerId, ne)
                }
                else { selection.add(ne.id); pasteInPlaceInto(byLayer, state.layerId, ne) }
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
                    for (f in ff) parts.add(PartRef(tid, f.id)); for (s in ss) parts.add(PartRef(tid, strokeId = s.id))
                    if (anchor != null) els.map { e -> if (e.id == anchor.id) anchor.copy(fills = anchor.fills + ff, strokes = anchor.strokes + ss) else e }
                    else els + ShapeElement(id = tid, transform = t, fills = ff, strokes = ss)
                }
            }
        }
        d
    }

    private fun pasteInPlaceInto(byLayer: HashMap<String, MutableList<Element>>, layerId: String, element: Element): Boolean =
        byLayer.getOrPut(layerId) { ArrayList() }.add(element)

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
        val candidates = frameLayers().filter { it.type != LayerType.AUDIO || state.layer.type == LayerType.AUDIO }
        val startIdx = candidates.indexOfFirst { it.id == startId }
        // If no start is found, every unlocked non-audio frame layer is used.
        if (startIdx < 0) return rows.filter { it.type != LayerType.AUDIO }
        // Rows run from the start layer downward, and locked layers are skipped.
        return candidates.drop(startIdx).filter { !it.locked }
    }

    /** Сколько строк-слоёв не хватает для вставки клипа. */
    fun pasteShortage(clip: FrameClipboard): Int = maxOf(0, clip.layers.size - pasteRows().size)

    /*
     * Edits the document's frames and layers through the shared editor state: pasting clipboard
     * frames, moving a selected frame range, and adding, deleting, duplicating, reordering and
     * re-depthing layers. Each change runs inside edit, which gets the current Document and keeps what
     * the lambda returns. Afterwards, set updates the selection, current layer or message. Paste and
     * move read the frame range before editing and store a new range over the changed frames, so the
     * selection follows the data.
     */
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
                doc = shiftLabels(doc, shifted) { label ->
                    if (label.frame >= at) label.copy(frame = label.frame + clip.length) else label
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
            frame = (state.frame + df).coerceAtLeast(0),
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

    /*
     * Applies layer edits to the current scene of the editor state: reordering, masking, nesting, type
     * changes, moving selected elements between layers, bulk and solo visibility or lock toggles, and
     * frame-rate changes. Most methods pass edit a function from the old document to a new one, built
     * with DocumentOps and LayerTree. Refused actions call set with only a toast hint and leave the
     * document alone. toggleLayerOpen writes the new document through set rather than edit.
     */
    fun stepLayer(id: String, up: Boolean) {
        edit { DocumentOps.stepLayer(it, state.sceneId, id, up) }
    }

    /** Reorder `id` relative to `targetId`. Returns `false` when the move was
     *  refused; the hint carries the reason. */
    fun moveLayerTo(id: String, targetId: String, place: Place): Boolean {
        // canMove returns a hint only when the move is refused; the hint becomes the toast and the
        // document stays untouched.
        LayerTree.canMove(state.scene.layers, id, targetId, place)?.let {
            set(state.copy(message = it))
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
            set(state.copy(message = L(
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
            set(state.copy(message = if (dst.locked) MSG_LOCKED else L(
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

    /*
     * Holds a mutable EditorState and exposes document edits: stage size, background, name, the camera
     * layer and camera keyframes. Each mutator hands a Document transformation to edit, some with an
     * optional merge key, while status and selection changes go through set. Camera operations work
     * only outside symbol editing and read the current scene, layer and frame from state.
     */
    /** Resize the stage; with scaleContent the content is scaled along. */
    fun resizeStage(w: Int, h: Int, scaleContent: Boolean) =
        edit { DocumentOps.resizeStage(it, w, h, scaleContent) }

    /** plain resize without touching the content */
    fun setStageSize(w: Int, h: Int) = edit {
        // Sizes are clamped to 16..8192, so 10000 becomes 8192 and 4 becomes 16; unlike
        // resizeStage, content is never scaled.
        it.copy(
            width = w.coerceIn(16, 8192),
            height = h.coerceIn(16, 8192),
        )
    }

    fun setBackground(c: Int) = edit { it.copy(background = c) }

    fun rename(name: String) = edit { it.copy(name = name) }

    /**
     * False while editing a symbol, even if the scene has a camera layer.
     */
    val hasCamera: Boolean
        get() = !state.editingSymbol &&
            state.scene.layers.any { it.type == LayerType.CAMERA }

    /** add a camera layer to the current scene if there is none yet; not possible inside a symbol */
    fun ensureCamera(merge: String? = null): Boolean {
        // Reports a status message and makes no document change.
        if (state.editingSymbol) {
            set(state.copy(message = L("The camera works only on the stage, not inside a symbol", "Камера работает только на сцене, не внутри символа")))
            return false
        }
        if (hasCamera) return true
        // Read before edit, since the edit may replace state and its selection.
        val anchor = state.layerId
        edit(merge) { d -> DocumentOps.addLayer(d, state.sceneId, state.layerId, LayerType.CAMERA).first }
        // keep the previously selected layer selected
        set(state.copy(layerId = anchor))
        return true
    }

    /**
     * Clamped to 10..5000, so 2.0 becomes 10.0.
     */
    fun setFocalLength(f: Double, merge: String? = null) =
        edit(merge) { it.copy(focalLength = f.coerceIn(10.0, 5000.0)) }

    fun setCamera(cam: CameraState, merge: String? = null) {
        // Without a camera layer the call does nothing.
        val cam0 = state.scene.layers.firstOrNull { it.type == LayerType.CAMERA } ?: return
        // A keyframe must start exactly at the current frame. At frame 12 inside a keyframe
        // starting at 8, one is inserted at 12, so frames 8–11 keep their camera.
        edit(merge) { d ->
            DocumentOps.updateLayer(d, state.sceneId, cam0.id) { L0 ->
                val withKf = if (TimelineOps.keyframeAt(L0, state.frame)?.start == state.frame) L0
                             else TimelineOps.insertKeyframe(L0, state.frame, false)
                // Only the keyframe starting at the current frame gets the new camera.
                withKf.copy(
                    keyframes = withKf.keyframes.map { kf ->
                        if (kf.start == state.frame) kf.copy(camera = cam) else kf
                    }
                )
            }
        }
    }

    data class DrawPlan(
        val base: Document,
        val layerId: String,
        val frame: Int,
        val doc: Document?,
        val message: String? = null,
    )

    data class ErasePlan(
        val base: Document,
        val layerId: String,
        val frame: Int,
        val elements: List<Element>?,
    )

    /*
     * Declares the value types the editor passes around: a sealed set of fill outcomes, a private
     * merge result, a policy for repeated items and a stroke-width grab. These types only carry data
     * and hold no shared state.
     */
    /** A planned fill action on a base document. */
    sealed class FillPlan {
        /**
         * Every variant overrides base, so a caller can read the document a plan was built against
         * without first matching on the variant.
         */
        abstract val base: Document
        /**
         * Message is nullable, so a failure may carry no text.
         */
        data class Fail(override val base: Document, val message: String?) : FillPlan()
        data class Recolor(override val base: Document, val shapeId: String, val fillId: String) : FillPlan()
        data class RecolorStroke(override val base: Document, val shapeId: String, val strokeId: String) : FillPlan()
        /**
         * LowestOwner may be null, leaving the plan with only its path.
         */
        data class NewFill(override val base: Document, val path: PathData, val lowestOwner: Int?) : FillPlan()
    }

    /** Result of a merge: the merged document together with its symbol and media id maps. */
    private class Merged(
        val doc: Document,
        val symMap: Map<String, String>,
        val mediaMap: Map<String, String>,
        val newMedia: List<Pair<MediaItem, String>>,
        val remapped: Map<String, Symbol>,
    )

    /** A grab on a stroke of an element: the element, the stroke, a value and a center point. */
    data class WidthGrab(
        val elementId: String, val strokeId: String,
        val s: Double, val center: Vec2,
    )
}
