/*
 * Edits the rig of the current scene and the selected shape parts of the current frame. Every
 * public method first resolves rigLayer and returns quietly when there is none, so callers need
 * not check for a rig. Document changes go through edit, editLayer or editElementsHere, keyed by
 * state.sceneId and state.frame. Messages and selection are then published with set on a copy of
 * state. repivotRig and insertRigLayer only build and return new layers or scenes.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.eval.Rig
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.transformedBy
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor {

    /**
     * Every method reads the scene, frame, document and selection from here, so touching it before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var state: EditorState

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
        val joint = Rig.jointWorld(best, els)!!
        val tip = Rig.tipWorld(best, els)!!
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
        set(state.copy(selectedIds = setOf(id), parts = emptySet()))
        return id
    }
}
