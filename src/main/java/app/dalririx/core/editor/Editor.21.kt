/*
 * Moves, scales and rotates the editor's selection, and adds bones that link two symbols.
 * setSelectionBox and rotateSelection each build one Affine and pass it to transformSelection.
 * transformSelection keys the frame, rewrites the open layer through transformedElements and
 * applies the same matrix to other layers through applyOthers. On a rig layer, transformedElements
 * passes the moved elements to keepJoints, which recomputes the bone angles and solves the rig.
 * addBone checks the layer, the key, the hit symbols, the single-parent rule and cycles before it
 * either adds the bone to the rig layer or moves both symbols to a new rig layer.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.eval.Rig
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.transformedBy
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

// The editor's selection and bone handling: sizing and rotating the selection, transforming
// elements, keeping rig joints in place, and adding bones between symbols. It uses these
// members declared in the other parts of the class:
//   private fun set(s: EditorState)
//   fun edit(s: String?, function: (Document) -> Document)
//   private fun settleFloating()
//   val hasSelection: Boolean
//   private fun applyOthers(d: Document, f: (List<Element>, Set<String>) -> List<Element>): Document
//   private fun canDraw(): Boolean
//   private fun materializeCut()
//   private fun raiseParts(els: List<Element>): List<Element>
//   fun selectionBounds(): Rect?
//   fun withKeyHere(d: Document, layerId: String): Document
//   private fun keyHereForSelection(d: Document): Document
//   fun pivotOfSelection(): Vec2?
//   fun updateLayer(id: String, merge: String, f: (Layer) -> Layer)
//   companion object Companion
class Editor {

    /** Set once selected path parts have been moved. */
    private var floating = false

    /**
     * Every method here reads this state, and changes are written through set with a copy of it.
     */
    private lateinit var state: EditorState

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
            ) { els, ignored -> els.map { if (it.id in ignored) it.withTransform(m * it.transform) else it } }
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
        if (layer.locked || !layer.visible) { set(state.copy(message = Companion.MSG_LOCKED)); return false }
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
        // The head is stored in the parent's local space and the tail in the child's.
        // parentToChild is the child's transform relative to the parent.
        val pt = parent.transform
        val ct = child.transform
        val bone = Bone(
            id = Ids.next("bn"),
            parent = parent.id,
            child = child.id,
            head = pt.inverse().apply(from),
            tail = ct.inverse().apply(to),
            parentToChild = pt.inverse() * ct,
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
            // give "Skeleton 3".
            val n = state.scene.layers.count { it.type == LayerType.RIG } + 1
            edit {
                DocumentOps.updateScene(it, state.sceneId) { sc ->
                    val moving = kf.elements.filterNot { e -> e.id in ids }
                    var scene = sc
                    // The key on the old layer keeps only the symbols that were not moved, at its
                    // original start.
                    scene = TimelineOps.setElements(scene, layer.id, kf.start, moving)
                    scene = scene.copy(layers = scene.layers + Layer(
                        id = nid,
                        name = L("Skeleton ", "Скелет ") + n,
                        type = LayerType.RIG,
                        keyframes = listOf(kf.copy(
                            start = 1,
                            end = sc.totalFrames.coerceAtLeast(kf.start),
                            elements = moved)),
                        bones = listOf(bone),
                    ))
                    scene
                }
            }
            // Switch to the new rig layer with nothing selected
            set(state.copy(layerId = nid, selection = emptySet(), parts = emptySet()))
        }
        // true is returned only on the two paths that made an edit.
        return true
    }

    /** The topmost symbol under a point (hit padding 3), or null. */
    private fun instanceAt(p: Vec2, els: List<Element>): InstanceElement? =
        (HitTest.top(els, p, state.doc.library, pad = 3.0) as? HitTest.Hit)?.element as? InstanceElement
}
