/*
 * Editor keeps one EditorState value, replaces it as a whole through set, and makes document
 * changes through edit lambdas that map the old Document to a new one. The symbol methods copy
 * library symbols and repoint the selected instances on the current scene, layer and frame. The
 * tool and settings setters copy the state. withLine keeps width, cap and join the same across the
 * line, ink, shape and pencil settings. Switching to a tool outside the selection group settles
 * floating content and clears the selection, hover and kept points.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.GapSize
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor(project: Document) {

    private var state: EditorState = EditorState(doc = project)

    /**
     * Reset to empty whenever setTool switches to a tool outside the select, lasso and transform
     * group.
     */
    private var pointKeep: List<Vec2> = emptyList()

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
        // Moving between select, lasso and transform keeps the selection and drops only the
        // pending action.
        if (state.tool in sel && t in sel) {
            set(state.copy(tool = t, pendingAction = null))
            return
        }
        settleFloating()
        pointKeep = emptyList()
        set(state.copy(tool = t, lightPick = LightPick.OFF, selection = emptySet(), hovered = emptySet(),
            pendingAction = null))
    }

    fun setObjectDrawing(v: Boolean) = set(state.copy(objectDrawing = v))
    fun setLassoMode(v: LassoMode) = set(state.copy(lassoMode = v))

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
    fun setSelectSettings(v: SelectSettings) = set(state.copy(selectSettings = v))

    fun setFillColor(c: Int) = set(state.copy(fillColor = c))
    fun setFillPaint(p: FillPaint) = set(state.copy(fillPaint = p))
}
