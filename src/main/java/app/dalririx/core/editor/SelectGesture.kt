/*
 * Turns a select-tool press, drag and release into one of five gestures and applies it to the
 * editor. `down` must run first. It clears the earlier scratch, sets `from`, `to`, `grab` and the
 * snap index, and picks the kind from hit tests on the layer, the selection, parts and nodes.
 * `move` only updates `to`, and `snap` for node drags. `up` copies that state, resets it and then
 * calls the editor. `nodeIsEnd`, `willJoin` and `onOwnLine` each look up the grabbed element again
 * and compare points in its local space through the inverse transform.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2

/**
 * The select tool's gesture, decided from where the drag starts.
 *
 * One drag drives several gestures: empty canvas draws a marquee, a selected
 * thing moves the selection, an edge bends and a node is dragged. This owns
 * that arbitration and the per-drag scratch that comes with it.
 */
class SelectGesture(private val editor: Editor) {
    /**
     * NONE is the kind after `reset` and before any `down`; `up` does nothing for it.
     */
    enum class Kind { NONE, MOVE, BEND, NODE, MARQUEE }

    var kind = Kind.NONE
        private set
    var from: Vec2? = null
        private set
    var to: Vec2? = null
        private set
    /** What a `NODE` drag grabbed: the element and the node's world position. */
    var node: Pair<String, Vec2>? = null
        private set
    /** The preview-drag target while a `NODE` drag runs. */
    var snap: Snap.Target? = null
        private set
    /** The radius the last press grabbed with. */
    var grab = 0.0
        private set
    private var index: Snap.Index? = null

    /**
     * `grab` is left alone here, so it keeps the radius of the last press after a reset.
     */
    fun reset() {
        kind = Kind.NONE
        from = null; to = null; node = null; snap = null; index = null
    }

    /**
     * Begins a gesture: resolves where it lands and records the scratch a
     * node drag needs for snapping.
     */
    fun down(p: Vec2, tol: Double, nodeTol: Double, snapR: Double, additive: Boolean = false, grabTol: Double = tol): Kind {
        reset()
        from = p; to = p
        // For example, tol 4 and grabTol 10 give a grab of 10, which `up` later uses as the reach
        // for bends.
        grab = maxOf(tol, grabTol)
        // The index radius is 20% above snapR (10 gives 12); with snapping off or a failing build
        // the index is null and node drags run unsnapped.
        index = if (editor.state.snap) try { editor.snapIndex(snapR * 1.2) } catch (e: Throwable) { null } else null
        val elements = editor.currentElements()
        // Parts and nodes are only grabbed on the active layer, or where no layer is hit.
        val layer = editor.topLayerAt(p, tol)
        val onLayer = layer == null || layer == editor.state.layerId
        // An additive press never counts as on the selection, so it falls through to the node,
        // bend and `selectAt` checks.
        val onSelection = !additive && editor.hitsSelectionOnTop(p, tol)
        val hit = if (onLayer) Parts.hit(elements, p, grabTol) else null
        // `edge` is a lambda, so the edge hit is only read once the `when` below reaches the BEND
        // branch.
        val edge = { (hit != null && hit.onEdge) }
        // The tighter hit tells whether another element's interior lies under the wider edge hit.
        val rival = Parts.hit(elements, p, tol)
        // FILL hits and presses off the selection never take this branch; they are decided by the
        // `when` below.
        val movesSelection = if (onSelection && hit != null && hit.kind != Parts.Kind.FILL) {
            val el = elements.find { it.id == hit.ref.elementId } as? ShapeElement
            val s = editor.state
            // An already selected part moves the part selection, unless a
            // selected part of the same element is a real (not line-like) fill.
            val splinter = s.parts.contains(hit.ref) &&
                s.parts.none {
                    it.elementId == hit.ref.elementId &&
                        el?.fills?.find { f -> f.id == it.fillId }?.let { f -> !Parts.isLineLike(f.path) } == true
                }
            // A selected element whose fills are all line-like moves as a whole.
            val whole = s.selection.contains(hit.ref.elementId) &&
                (el?.fills?.all { Parts.isLineLike(it.path) } != false)
            splinter || whole
        } else false
        if (movesSelection) kind = Kind.MOVE
        else {
            // Nodes are tested before bends, so a node lying on an edge starts a NODE drag rather
            // than a bend.
            val nh = if (onLayer) editor.nodeAt(p, nodeTol) else null
            when {
                nh != null -> { node = nh; kind = Kind.NODE }
                // A bend is refused only when the tighter hit is a non-edge hit on the same
                // element; `edge()` is true only with a non-null hit, so `hit!!` holds here.
                edge() && (rival == null || rival.onEdge ||
                    rival.ref.elementId != hit!!.ref.elementId) -> kind = Kind.BEND
                onSelection -> kind = Kind.MOVE
                // `selectAt` runs during the press and its result decides MOVE; when it returns
                // false the drag draws a marquee.
                editor.selectAt(p, tol) -> kind = Kind.MOVE
                else -> kind = Kind.MARQUEE
            }
        }
        return kind
    }

    /**
     * Tracks the pointer, snapping a node drag. Returns the point to show as
     * the drag offset.
     */
    fun move(p: Vec2, snapR: Double): Vec2 {
        // Before any `down`, `from` is null and the raw point comes back unchanged.
        val f = from ?: return p
        val grabbed = node
        if (kind == Kind.NODE && grabbed != null) {
            // For example, a node at (10,10), a press at (0,0) and a pointer at (3,4) give an
            // intended position of (13,14).
            val intended = grabbed.second + (p - f)
            val idx = index
            var s = idx?.find(intended, snapR, nodeIsEnd) { Snap.same(it, grabbed.second) }
            // An on-line target on the node's own stroke is discarded and the search retried.
            if (s != null && s.kind == Snap.Kind.ON_LINE && onOwnLine(s.pos))
                // The retry passes false where the first search passed `nodeIsEnd`, keeping the
                // same filter against the node's start.
                s = idx?.find(intended, snapR, false) { Snap.same(it, grabbed.second) }
            snap = s
            // When snapped, `to` is offset so that `from` to `to` equals the jump from the node to
            // the target; from (0,0), node (10,10) and target (12,15) give (2,5).
            to = if (s != null) f + (s.pos - grabbed.second) else p
        } else to = p
        return to!!
    }

    /** Does `q` (document space) land on the dragged run of the node's own element? */
    private fun onOwnLine(q: Vec2): Boolean {
        val nh = node ?: return false
        val el = editor.currentElements().find { it.id == nh.first } as? ShapeElement ?: return false
        val local = el.transform.inverse()
        val localQ = local.apply(q)
        val pos = local.apply(nh.second)
        for (sp in el.strokes) {
            // Only strokes whose refined path flattens to exactly one point list are checked;
            // others are skipped.
            val points = sp.path.refined().flatten().singleOrNull() ?: continue
            // Only a stroke that starts or ends at the grabbed node counts as its own run.
            if (points.size < 2 || !(Snap.same(points.first(), pos) || Snap.same(points.last(), pos))) continue
            for (i in 0 until points.size - 1)
                if (segDist(localQ, points[i], points[i + 1]) < 0.05) return true
        }
        return false
    }

    /** The dragged node is an open stroke's endpoint, not an interior vertex (local test). */
    val nodeIsEnd: Boolean get() {
        val nh = node ?: return false
        val el = editor.currentElements().find { it.id == nh.first } as? ShapeElement ?: return false
        val pos = el.transform.inverse().apply(nh.second)
        for (sp in el.strokes) {
            val points = sp.path.refined().flatten().singleOrNull() ?: continue
            // A stroke whose first and last points lie within 1e-9 is closed, and its ends don't
            // count.
            if (points.size >= 2 && points.first().dist(points.last()) > 1e-9 &&
                (Snap.same(points.first(), pos) || Snap.same(points.last(), pos))) return true
        }
        return false
    }

    /**
     * Whether dropping the node joins it: a dragged open end snapped onto
     * another endpoint or onto a stroke of its own element.
     */
    val willJoin: Boolean get() {
        if (kind != Kind.NODE) return false
        val s = snap ?: return false
        if (!editor.state.snap || !nodeIsEnd || (s.kind != Snap.Kind.END && s.kind != Snap.Kind.ON_LINE)) return false
        val nh = node ?: return false
        val el = editor.currentElements().find { it.id == nh.first } as? ShapeElement ?: return false
        val local = el.transform.inverse()
        val target = local.apply(s.pos)
        val dragged = local.apply(nh.second)
        val paths = el.strokes.mapNotNull { it.path.refined().flatten().singleOrNull() }
        // For END, some stroke end of the element must match the target without being the dragged
        // node, e.g. a stroke's last point dropped on its first.
        if (s.kind == Snap.Kind.END) return paths.any { points ->
            points.size >= 2 && listOf(points.first(), points.last()).any { Snap.same(it, target) && !Snap.same(it, dragged) }
        }
        // For ON_LINE, the target must lie within 0.05, in local space, of any segment of any of
        // the element's strokes.
        return paths.any { points -> (0 until points.size - 1).any { segDist(target, points[it], points[it + 1]) < 0.05 } }
    }

    private fun segDist(p: Vec2, a: Vec2, b: Vec2): Double {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len = dx * dx + dy * dy
        // `t` projects p onto ab and is clamped to [0,1] so the nearest point stays on the
        // segment; a zero-length segment uses a. For example, p (1,1), a (0,0), b (2,0) give t 0.5
        // and distance 1.
        val t = if (len < 1e-18) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0.0, 1.0)
        return Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy)
    }

    /**
     * Finishes the gesture: the marquee picks, the move translates, the bend
     * bends, the node drag delivers its drop, and a press that didn't travel
     * selects (or clears, for a marquee).
     */
    fun up(minMove: Double, bendRadius: Double, tol: Double) {
        // The state is copied and `willJoin` is read before `reset`, which clears `from`, `to`,
        // `node` and `snap` and sets the kind to NONE.
        val a = from; val b = to; val k = kind; val nh = node
        val joins = willJoin
        val chosen = snap; val snapKind = chosen?.kind; val snapPos = chosen?.pos
        val reach = maxOf(tol, grab)
        reset()
        a ?: return; b ?: return
        // For example, with minMove 2 a drag from (0,0) to (1,1) travels about 1.41 and counts as
        // a press that didn't travel.
        val moved = a.dist(b) > minMove
        when (k) {
            Kind.MARQUEE -> if (moved) editor.selectRect(a, b) else editor.clearSelection()
            // A MOVE press that didn't travel does nothing.
            Kind.MOVE -> if (moved) editor.moveSelection(b.x - a.x, b.y - a.y)
            Kind.BEND -> if (moved) editor.bend(a, Vec2(b.x - a.x, b.y - a.y), bendRadius, reach) else editor.selectAt(a, reach)
            // `joinAt` or `lineAt` is passed only for a joining drop, chosen by the snap kind; a node
            // press that didn't travel selects with tol rather than reach.
            Kind.NODE -> if (nh != null) { if (moved) editor.dragNode(nh.first, nh.second,
                Vec2(b.x - a.x, b.y - a.y),
                joinAt = if (joins && snapKind == Snap.Kind.END) snapPos else null,
                lineAt = if (joins && snapKind == Snap.Kind.ON_LINE) snapPos else null)
                else editor.selectAt(a, tol) }
            Kind.NONE -> {}
        }
    }

    companion object {
        /** Most travel, in dp, a press may have for the long-press menu to open. */
        const val LONG_PRESS_TRAVEL_DP = 3.0

        /**
         * The long-press menu opens only for a press that barely moved and
         * isn't a node or bend drag.
         */
        fun longPressMenu(enabled: Boolean, kind: Kind, travelDp: Double): Boolean =
            enabled && kind != Kind.NODE && kind != Kind.BEND && travelDp <= LONG_PRESS_TRAVEL_DP
    }
}
