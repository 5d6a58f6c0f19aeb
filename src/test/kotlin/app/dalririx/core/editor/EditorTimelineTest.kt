/*
 * Drives an Editor through layers, frames, labels, playback, scenes, tweens and the clipboard, and
 * checks the scene after each call. Each test builds its editor with editor(len), one object
 * rectangle on a single layer of len frames, and then chains calls whose effects build on each
 * other. Layer lists read top first: index 0 is the top layer.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.LayerTree.Place
import app.dalririx.core.ops.TimelineOps
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorTimelineTest {
    /**
     * Takes any Number so tests can pass Int literals.
     */
    private fun v(x: Number, y: Number) = Vec2(x.toDouble(), y.toDouble())
    private fun ids(e: Editor) = e.state.scene.layers.map { it.id }
    /**
     * Uses first, so an id that is not in the scene throws NoSuchElementException.
     */
    private fun layer(e: Editor, id: String) = e.state.scene.layers.first { it.id == id }
    /**
     * Key starts of the current layer only.
     */
    private fun starts(e: Editor) = e.state.layer.keyframes.map { it.start }

    /** An editor with one object rectangle at frame 0 on a layer [len] frames long. */
    private fun editor(len: Int = 1): Editor {
        val e = Editor(Document.new("t", 400, 300, 24))
        // Object drawing makes the rectangle its own element rather than part of a merge drawing.
        e.setObjectDrawing(true)
        e.commitShape(v(20, 20), v(60, 60), ellipse = false)
        // For len 7 the range covers frames 0 to 5, six frames, and inserting them makes the layer
        // seven long; the range is cleared so later calls act on the playhead.
        if (len > 1) { e.setRange(FrameRange(setOf(e.state.layerId), 0, len - 2)); e.insertFrame(); e.setRange(null) }
        return e
    }

    /**
     * Steps chain on one editor: later sections rely on top, base, folder and mask from earlier
     * ones.
     */
    @Test
    fun `ED8 layers`() {
        val e = editor()
        val base = e.state.layerId
        e.addLayer(LayerType.NORMAL)
        val top = e.state.layerId
        // A new layer goes directly above the current one and becomes current.
        assertEquals(listOf(top, base), ids(e))
        e.stepLayer(top, up = false)
        assertEquals(listOf(base, top), ids(e))
        e.moveLayer(top, 0)
        assertEquals(listOf(top, base), ids(e))
        // Folders nest; a folder can't go into its own child.
        e.addLayer(LayerType.FOLDER)
        val folder = e.state.layerId
        assertTrue(e.moveLayerTo(base, folder, Place.INSIDE))
        assertEquals(folder, layer(e, base).parent)
        // Refused because base is already inside folder; the editor leaves a message.
        assertFalse(e.moveLayerTo(folder, base, Place.INSIDE))
        assertNotNull(e.state.message)
        e.layerOut(base)
        assertNull(layer(e, base).parent)
        // A new mask masks the layer that was current; the mask can be cleared again.
        e.selectLayer(top)
        // The new mask is set on the layer that was current, top.
        e.addLayer(LayerType.MASK)
        val mask = e.state.layerId
        assertEquals(mask, layer(e, top).maskedBy)
        e.setLayerMask(top, null)
        assertNull(layer(e, top).maskedBy)
        e.setMaskedLayers(mask, setOf(top, base))
        assertEquals(listOf(mask, mask), listOf(layer(e, top).maskedBy, layer(e, base).maskedBy))
        // Turning the mask into a normal layer clears maskedBy on the layers it masked.
        e.setLayerType(mask, LayerType.NORMAL)
        assertNull(layer(e, top).maskedBy)
        // Visibility and locks, all at once and solo.
        e.toggleAllVisible()
        assertTrue(e.state.scene.layers.none { it.visible })
        e.toggleAllVisible()
        e.soloVisible(top)
        assertEquals(listOf(top), e.state.scene.layers.filter { it.visible }.map { it.id })
        e.soloUnlocked(base)
        assertEquals(listOf(base), e.state.scene.layers.filter { !it.locked }.map { it.id })
        // From a mixed state, with only base unlocked, the toggle locks every layer.
        e.toggleAllLocked()
        assertTrue(e.state.scene.layers.all { it.locked })
        e.toggleAllLocked()
        // Depth, duplicate (with fresh element ids) and delete.
        e.setLayerDepth(base, 40.0)
        assertEquals(40.0, layer(e, base).depth)
        e.selectLayer(base)
        val n = ids(e).size
        e.duplicateLayer()
        assertEquals(n + 1, ids(e).size)
        // The duplicate sits just above base, one index before it.
        val copy = e.state.scene.layers[ids(e).indexOf(base) - 1]
        assertTrue(copy.keyframes[0].elements.single().id != layer(e, base).keyframes[0].elements.single().id)
        // Deleting the copy and the folder leaves n - 1 layers; the single undo restores only the
        // folder.
        e.deleteLayer(copy.id)
        e.deleteLayer(folder)
        assertEquals(n - 1, ids(e).size)
        e.undo()
        assertEquals(n, ids(e).size)
    }

    @Test
    fun `ED9 frames, labels, playback, onion skin and scenes`() {
        // Starts with one key at frame 0 covering seven frames.
        val e = editor(len = 7)
        val id = e.state.layerId
        assertEquals(listOf(0), starts(e))
        assertEquals(7, e.state.scene.length)
        // A blank frame at 3 splits the key around it.
        e.goTo(3)
        // The empty key at 3 is followed by a key at 4 that carries the old content on.
        e.blankFrames()
        assertEquals(listOf(0, 3, 4), starts(e))
        assertTrue(e.currentElements().isEmpty())
        // With the key at 3 gone, frame 3 falls back to the key at 0 and shows its one element
        // again.
        e.clearKeyframe()
        assertEquals(listOf(0, 4), starts(e))
        assertEquals(1, e.currentElements().size)
        // Labels move with removed and inserted frames.
        e.goTo(4)
        e.setLabel("hop")
        // The label keeps its frame and the id of the layer it was set on.
        assertEquals(listOf(FrameLabel(4, "hop", id)), e.state.scene.labels)
        e.goTo(1)
        // Removing frame 1 shifts everything after it left by one: the label to 3 and the key at 4
        // to 3.
        e.removeFrame()
        assertEquals(3, e.state.scene.labels.single().frame)
        assertEquals(listOf(0, 3), starts(e))
        e.insertFrame()
        assertEquals(4, e.state.scene.labels.single().frame)
        // Removing the inserted frame again puts the label and the second key back at 3.
        e.removeFrame()
        // A frame range moves two frames to the right.
        e.setRange(FrameRange(setOf(id), 3, 4))
        assertTrue(e.moveFrames(2, 0))
        assertEquals(FrameRange(setOf(id), 5, 6), e.state.range)
        // Frame 3 now holds an empty key where the moved frames were, and their content starts at
        // 5.
        assertEquals(0, TimelineOps.keyframeAt(e.state.layer, 3)!!.elements.size)
        assertEquals(1, TimelineOps.keyframeAt(e.state.layer, 5)!!.elements.size)
        // Frames moved back past the playhead leave it at frame 0, not before.
        assertTrue(e.moveFrames(-4, 0))
        assertEquals(0, e.state.frame)
        e.setRange(null)
        // Playback wraps at the end; playTo clamps.
        e.playTo(99)
        assertEquals(e.state.scene.length - 1, e.state.frame)
        // One tick from the last frame wraps to frame 0.
        e.tick()
        assertEquals(0, e.state.frame)
        // Onion settings switch the onion skin on.
        e.setOnionSettings { it.copy(onionBefore = 5) }
        assertTrue(e.state.onion)
        assertEquals(5, e.state.doc.onionBefore)
        // Another scene opens at its first layer and frame 0.
        val e2 = Editor(e.state.doc.copy(scenes = e.state.doc.scenes +
            Scene("s2", "Two", listOf(Layer("l2", "L", keyframes = listOf(Keyframe(0, 3)))))))
        // The playhead is at 2 in the first scene; selecting s2 resets it to 0 and makes l2
        // current.
        e2.goTo(2)
        e2.selectScene("s2")
        assertEquals(listOf("s2", "l2"), listOf(e2.state.sceneId, e2.state.layerId))
        assertEquals(0, e2.state.frame)
    }

    @Test
    fun `ED10 tweens, eases and continueTween`() {
        // Layer 11 frames long, frames 0 to 10.
        val e = editor(len = 11)
        e.goTo(10)
        assertTrue(e.selectAt(v(40, 40)))
        // Moving at frame 10 adds a key there, so the layer has keys at 0 and 10.
        e.moveSelection(100.0, 0.0)
        assertEquals(listOf(0, 10), starts(e))
        e.goTo(0)
        e.createTween(TweenType.CLASSIC)
        assertEquals(TweenType.CLASSIC, e.state.layer.keyframes[0].tween!!.type)
        // Frame 5 is halfway from 0 to 10, so the linear tween puts tx halfway from 0 to 100, at
        // 50.
        val mid = FrameEvaluator.elementsAt(e.state.layer, 5, e.state.doc.library).single().element
        assertEquals(50.0, mid.transform.tx, 1e-6)
        e.setTweenEase(Ease.IN_OUT)
        // Position gets its own linear ease, while the tween's overall ease stays EASE_IN_OUT.
        e.setTweenPropEase(TweenProp.POSITION, Ease.LINEAR)
        val tw = e.state.layer.keyframes[0].tween!!
        assertEquals(EasePreset.EASE_IN_OUT, tw.ease.preset)
        assertEquals(mapOf(TweenProp.POSITION to Ease.LINEAR), tw.propEases)
        // A key made inside a tween goes on tweening, unless continueTween is off.
        e.goTo(5)
        e.select(e.currentElements().map { it.id }.toSet())
        // With continueTween on by default, the key made at 5 keeps a tween.
        e.nudge(0.0, 1.0)
        assertNotNull(TimelineOps.keyframeAt(e.state.layer, 5)!!.tween)
        e.setContinueTween(false)
        e.goTo(7)
        e.select(e.currentElements().map { it.id }.toSet())
        // With it off, the key at 7 has no tween; keys are now 0, 5, 7 and 10.
        e.nudge(0.0, 1.0)
        assertEquals(listOf(0, 5, 7, 10), starts(e))
        assertNull(TimelineOps.keyframeAt(e.state.layer, 7)!!.tween)
        e.goTo(0)
        e.removeTween()
        assertNull(e.state.layer.keyframes[0].tween)
    }

    @Test
    fun `ED11 clipboard of elements, parts, other layers and frames`() {
        // The rectangle's layer, four frames long, stays as first; second is added above it and
        // becomes current.
        val e = editor(len = 4)
        val first = e.state.layerId
        e.addLayer(LayerType.NORMAL)
        val second = e.state.layerId
        // Parts of a merge drawing paste into the current merge drawing.
        e.setObjectDrawing(false)
        e.commitShape(v(100, 100), v(140, 140), ellipse = false)
        val merged = e.currentElements().single()
        assertTrue(e.selectAt(v(120, 120)))
        assertTrue(e.state.parts.isNotEmpty())
        val parts = e.copySelection()!!
        assertEquals(1, parts.parts.size)
        e.clearSelection()
        assertTrue(e.pasteInPlace(parts))
        // Pasting parts back adds them as a second fill inside the same merge drawing.
        assertEquals(2, (e.currentElements().single { it.id == merged.id } as ShapeElement).fills.size)
        // A pick on the other layer travels with the selection and pastes back onto its own layer.
        e.selectAllUnlocked()
        e.clearSelection()
        assertFalse(e.hasSelection)
        // Selecting all unlocked spans both layers: the pick on first rides along with the current
        // selection.
        e.selectAllUnlocked()
        assertEquals(2, e.selectedLayerCount())
        // Cut empties both layers at the current frame.
        val clip = e.cutSelection()!!
        assertTrue(e.currentElements().isEmpty() && layer(e, first).keyframes[0].elements.isEmpty())
        assertTrue(e.pasteInPlace(clip))
        assertEquals(1, e.currentElements().size)
        assertEquals(1, layer(e, first).keyframes[0].elements.size)
        // After the paste, the pick on the non-current layer is kept under first's id.
        assertEquals(setOf(first), e.state.others.keys)
        // Frame ranges: cut from the first layer and pasted onto both rows; one row is short.
        e.selectLayer(first)
        // Range over both layers, frames 0 and 1, so the clip has two rows, two frames long.
        e.setRange(FrameRange(setOf(first, second), 0, 1))
        val frames = e.cutFrames()!!
        assertEquals(2, frames.layers.size)
        assertEquals(2, frames.length)
        assertTrue(TimelineOps.keyframeAt(layer(e, first), 0)!!.elements.isEmpty())
        e.setRange(null)
        e.selectLayer(first)
        // first is the bottom layer, so pasting two rows from it leaves one row with no layer
        // below: a shortage of 1.
        assertEquals(1, e.pasteShortage(frames))
        e.selectLayer(second)
        // Frame 4 lies past the four-frame layers' last frame, 3.
        e.goTo(4)
        assertEquals(0, e.pasteShortage(frames))
        // Pasting from second at frame 4 fills frames 4 and 5 on second and first, and first's end
        // grows to 6.
        e.pasteFrames(frames, overwrite = true, createMissing = false, policy = Editor.RepeatPolicy.REUSE)
        assertEquals(FrameRange(setOf(second, first), 4, 5), e.state.range)
        assertEquals(6, layer(e, first).end)
        assertEquals(1, TimelineOps.keyframeAt(layer(e, first), 4)!!.elements.size)
    }
}
