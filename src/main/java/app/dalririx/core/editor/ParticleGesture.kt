/*
 * Tracks one pointer gesture over particle emitters, from press to release. down classifies the
 * press into a Kind and stores the start point. move then drags a handle or moves the selection
 * through the editor. up finishes a DESELECT or CREATE. Calls are expected in the order down, then
 * any number of move calls, then up.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Vec2

class ParticleGesture(private val editor: Editor) {

    enum class Kind { NONE, HANDLE, MOVE, DESELECT, CREATE }

    var kind: Kind = Kind.NONE
        private set
    var from: Vec2? = null
        private set
    var to: Vec2? = null
        private set
    var handle: ParticleHandles.H? = null
        private set
    private var handleIndex = 0
    /**
     * Previous pointer position for MOVE, so each move call shifts the selection only by the delta
     * since the last event.
     */
    private var last: Vec2? = null
    /**
     * Key passed to setParticles and moveSelection on every step of one drag, set to a fresh value
     * on each press.
     */
    private var merge: String = ""

    fun reset() {
        kind = Kind.NONE
        handle = null
        from = null
        to = null
        last = null
    }

    /** Press at `p`. Grabs a handle of the selected emitter first, then an emitter under `p`;
     *  otherwise deselects, or creates when nothing is selected. `handleR` is the handle grab
     *  radius, `hitR` the emitter hit radius. */
    fun down(p: Vec2, handleR: Double, hitR: Double): Kind {
        reset()
        merge = "particles-drag-" + System.nanoTime()
        from = p
        to = p
        last = p
        val sel = editor.selectedEmitter
        if (sel != null) {
            val scene = ParticleHandles.scene(sel, editor.state.particlePart)
            val i = Grab.pick(scene.map { it.pos }, p, handleR)
            if (i != null) {
                handle = scene[i].h
                handleIndex = scene[i].index
                kind = Kind.HANDLE
                return kind
            }
        }
        val grabbed = editor.hitTop(p, hitR)?.element
        if (grabbed is ParticleElement) {
            editor.selectAt(p, hitR)
            // Fall back to the hit emitter when selectAt left no emitter selected.
            if (editor.selectedEmitter == null) editor.select(setOf(grabbed.id))
            kind = Kind.MOVE
            return kind
        }
        // A press that hits neither a handle nor an emitter gives DESELECT when an emitter is
        // selected, else CREATE.
        kind = if (editor.selectedEmitter != null) Kind.DESELECT else Kind.CREATE
        return kind
    }

    fun move(p: Vec2) {
        to = p
        when (kind) {
            Kind.HANDLE -> {
                val sel = editor.selectedEmitter ?: return
                val h = handle ?: return
                val off = sel.parts.getOrNull(editor.state.particlePart)?.offset
                    ?: sel.parts.first().offset
                // Maps p into the emitter's local space, then subtracts the offset of the current
                // part, or of the first part if that index is out of range.
                val q = sel.transform.inverse().apply(p) - off
                editor.setParticles({ ParticleHandles.drag(it, h, q, handleIndex) }, merge)
            }
            Kind.MOVE -> {
                val l = last ?: return
                editor.moveSelection(p.x - l.x, p.y - l.y, merge)
                last = p
            }
            else -> Unit
        }
    }

    /** Ends the gesture. DESELECT clears the selection; CREATE adds an emitter from the drag,
     *  passing `minLen` on. Returns the new emitter id for CREATE, else null. */
    fun up(minLen: Double): String? {
        // Read before reset clears them, so CREATE still gets the drag's start and end points.
        val k = kind
        val f = from
        val t = to
        reset()
        return when (k) {
            Kind.DESELECT -> { editor.clearSelection(); null }
            Kind.CREATE -> f?.let { editor.addEmitter(it, t, minLen) }
            else -> null
        }
    }
}
