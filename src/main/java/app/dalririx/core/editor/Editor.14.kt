/*
 * Recolors, repaints and converts the selected parts of shapes on the current layer and frame. A
 * selection has two forms: whole elements by id in state.selection, and single fills or strokes as
 * PartRef values in state.parts. Each edit calls materializeCut, checks the selection and canDraw,
 * then rewrites the frame's elements through DocumentOps.updateLayer and TimelineOps.editElements.
 * selectedParts merges both forms into per-shape sets of fill and stroke ids, which feed the
 * selection flags and linesToFills. Edits that remove parts then drop the refs that no longer
 * match anything.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.TextElement
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {
    private var state: EditorState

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
                            e.copy(style = e.style.copy(fill = fill))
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
            set(state.copy(status = L("Select lines", "Выделите линии"))); return
        }
        editLayer { l -> TimelineOps.editElements(l, state.frame) { els -> els.map { e ->
            val (_, strokeIds) = want[e.id] ?: return@map e
            if (e !is ShapeElement || strokeIds.isEmpty()) e
            else ContourOps.linesToFills(e, strokeIds)
        } } }
        set(state.copy(parts = emptySet()))
    }

}
