/*
 * Applies pointer-driven geometry edits (moving, bending, node dragging) and per-line tools to the
 * elements of the current frame of a layer. Committing edits first call materializeCut and check
 * canDraw, then pass the frame's element list through editLayer and TimelineOps.editElements to a
 * pure function such as bentElements or nodeDragged. In the smooth bend look, edits run on a
 * refined copy of a shape from smoothSrc, and unrefine maps the result back onto the original. The
 * selection and parts in state decide which elements, strokes or fills each edit touches.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps

class Editor {
    /**
     * Holds the last original shape and its refined copy, matched by identity, so repeated smooth
     * edits on the same shape skip refining again.
     */
    @Volatile
    private var refinedMemo: Pair<ShapeElement, ShapeElement>? = null

    private lateinit var state: EditorState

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
            val relike = pulled.associateBy { it.id }
            return els.map { relike[it.id] ?: it }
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
            set(state.copy(status = L("Nothing to $name here", "\u0417\u0434\u0435\u0441\u044c \u043d\u0435\u0447\u0435\u0433\u043e $name")))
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

}
