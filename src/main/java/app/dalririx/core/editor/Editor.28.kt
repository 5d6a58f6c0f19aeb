/*
 * Holds a mutable EditorState and exposes document edits: stage size, background, name, the camera
 * layer and camera keyframes. Each mutator hands a Document transformation to edit, some with an
 * optional merge key, while status and selection changes go through set. Camera operations work
 * only outside symbol editing and read the current scene, layer and frame from state.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.LayerType
import app.dalririx.core.ops.DocumentOps
import app.dalririx.core.ops.TimelineOps

class Editor(
    private var state: EditorState,
) {

    /** Resize the stage; with scaleContent the content is scaled along. */
    fun resizeStage(w: Int, h: Int, scaleContent: Boolean) =
        edit { DocumentOps.resizeStage(it, w, h, scaleContent) }

    /** plain resize without touching the content */
    fun setStageSize(w: Int, h: Int) = edit {
        // Sizes are clamped to 16..8192, so 10000 becomes 8192 and 4 becomes 16; unlike
        // resizeStage, content is never scaled.
        it.copy(
            stageWidth = w.coerceIn(16, 8192),
            stageHeight = h.coerceIn(16, 8192),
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
            set(state.copy(statusMessage = L("The camera works only on the stage, not inside a symbol", "Камера работает только на сцене, не внутри символа")))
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
        edit(merge) { it.copy(cameraFocalLength = f.coerceIn(10.0, 5000.0)) }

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

    companion object {
        /**
         * A getter, so L is evaluated again on every read.
         */
        val MSG_LOCKED: String get() = L("The layer is locked: unlock it in the timeline", "Слой заблокирован: снимите замок в шкале времени")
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
}
