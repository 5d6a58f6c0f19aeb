/*
 * Checks document and timeline operations, each returning a new Document or Layer. Layers are
 * added and moved into a folder, keyframes are inserted, split, tweened, cleared and trimmed, and
 * an element is turned into a symbol. The stage is resized with content scaling, fps is changed
 * keeping durations, and keys are inserted into gaps or pasted onto empty layers. spans reduces a
 * layer to (start, duration) pairs so each result reads as plain numbers.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapFill
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Pin
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OpsJobsTest {
    /**
     * Each pair is (start, duration); for example, (5,5) covers frames 5 through 9.
     */
    private fun spans(l: Layer) = l.keyframes.map { it.start to it.duration }

    @Test
    fun `M5 layers added, foldered, keyed, tweened, symbolized and stage resized`() {
        var doc = Document.new("d", 200, 100, 24)
        val sc = doc.scenes[0].id
        val first = doc.scenes[0].layers[0].id
        // addLayer returns the new document with the new folder's id. Moving the first layer
        // inside the folder puts the folder first and gives the moved layer that parent.
        val (d1, folder) = DocumentOps.addLayer(doc, sc, first, LayerType.FOLDER)
        doc = DocumentOps.moveLayerTree(d1, sc, first, folder, LayerTree.Place.INSIDE)
        assertEquals(listOf(folder, first), doc.scene(sc).layers.map { it.id })
        assertEquals(folder, doc.scene(sc).layers[1].parent)
        assertNotNull(LayerTree.canMove(doc.scene(sc).layers, folder, first, LayerTree.Place.INSIDE))

        val sq = ShapeElement("sq", fills = listOf(Fill("f", -1, PathData.rect(0.0, 0.0, 10.0, 10.0))))
        doc = DocumentOps.updateLayer(doc, sc, first) { ly ->
            var l = TimelineOps.editElements(ly, 0) { listOf(sq) }
            l = TimelineOps.insertFrames(l, 0, 9)                 // key 0..9
            l = TimelineOps.insertKeyframe(l, 5, blank = false)   // split at 5
            l = TimelineOps.createTween(l, 0, 0, TweenType.MOTION)
            l
        }
        var ly = doc.scene(sc).layers[1]
        // Splitting the ten-frame key at 5 gives two five-frame keys, and the second starts with a
        // copy of the first's elements.
        assertEquals(listOf(0 to 5, 5 to 5), spans(ly))
        assertEquals(TweenType.MOTION, ly.keyframes[0].tween?.type)
        assertEquals(listOf(sq), ly.keyframes[1].elements)
        ly = TimelineOps.clearKeyframe(ly, 5)
        // Clearing the key at 5 merges its frames back into the key at 0.
        assertEquals(listOf(0 to 10), spans(ly))
        // The ten-frame key shrinks to four, so six frames are removed.
        assertEquals(listOf(0 to 4), spans(TimelineOps.removeFrames(ly, 2, 8)))

        // The selected element sq on frame 0 becomes the contents of the only library symbol, and
        // the layer keeps a single instance in its place.
        val sym = DocumentOps.convertToSymbol(doc, sc, first, 0, setOf("sq"), "S", SymbolType.values().first())
        assertEquals(listOf(sq), sym.library.symbols.single().layers[0].keyframes[0].elements)
        assertTrue(sym.scene(sc).layers[1].keyframes[0].elements.single() is InstanceElement)

        // 200×100 → 400×400: k = 2, content centred with ty = 100
        val big = DocumentOps.resizeStage(doc, 400, 400, scaleContent = true)
        val shape = big.scene(sc).layers[1].keyframes[0].elements[0] as ShapeElement
        // The 10×10 square at (0,0) doubles to 20×20. The 200×100 stage scaled by 2 is 400×200, so
        // centring it in 400 of height moves it down (400 − 200) / 2 = 100.
        assertEquals(PathData.rect(0.0, 100.0, 20.0, 20.0).bounds(), shape.fills[0].path.bounds())

        // 30 → 10 fps keeping durations: keys at 0, 1 and 2 fall on frame 0, and the one kept runs
        // up to the next key.
        val fast = Document.new("f", 100, 100, 30)
        val keys = DocumentOps.updateLayer(fast, fast.scenes[0].id, fast.scenes[0].layers[0].id) {
            it.copy(keyframes = listOf(Keyframe(0, 1), Keyframe(1, 1), Keyframe(2, 4), Keyframe(6, 24)))
        }
        // Dividing by 3, the keys at 0, 1 and 2 land on 0, and the key at 6 lands on 2. Its 24
        // frames become 8, so 30 frames become 10.
        assertEquals(listOf(0 to 2, 2 to 8), spans(DocumentOps.setFps(keys, 10, keepDuration = true).scenes[0].layers[0]))
    }

    @Test
    fun `stage resize moves pivot, warp pins and bitmap fill with baked shapes`() {
        val f = Fill("f", -1, PathData.rect(0.0, 0.0, 10.0, 10.0), bitmap = BitmapFill("m", Affine.IDENTITY))
        val e = ShapeElement("e", fills = listOf(f), pivot = Vec2(5.0, 5.0),
            warp = Warp(listOf(Pin("p", Vec2(1.0, 1.0), Vec2(2.0, 2.0)))))
        var doc = Document.new("d", 100, 100, 24)
        val sc = doc.scenes[0].id
        doc = DocumentOps.updateLayer(doc, sc, doc.scenes[0].layers[0].id) { it.copy(keyframes = listOf(Keyframe(0, 1, listOf(e)))) }
        val out = DocumentOps.resizeStage(doc, 200, 200, true).scene(sc).layers[0].keyframes[0].elements[0] as ShapeElement
        // Doubling the stage doubles the pivot (5,5), both points of each warp pin, and the bitmap
        // fill's identity matrix.
        assertEquals(Vec2(10.0, 10.0), out.pivot)
        assertEquals(Pin("p", Vec2(2.0, 2.0), Vec2(4.0, 4.0)), out.warp!!.pins[0])
        assertEquals(Affine.scale(2.0), out.fills[0].bitmap!!.matrix)
    }

    @Test
    fun `keyframes in gaps and before the first key, paste on an empty layer`() {
        val ly = Layer("l", "L", keyframes = listOf(Keyframe(3, 2), Keyframe(10, 2)))
        // A blank key at 7 falls in the gap after the key at 3. That key stretches from 2 to 4
        // frames to reach it, and the key at 10 is untouched.
        assertEquals(listOf(3 to 4, 7 to 1, 10 to 2), spans(TimelineOps.insertKeyframe(ly, 7, blank = true)))
        // Before the first key, a one-frame blank key is added at 1 and the rest stay as they
        // were.
        assertEquals(listOf(1 to 1, 3 to 2, 10 to 2), spans(TimelineOps.insertKeyframe(ly, 1, blank = true)))
        assertEquals(listOf(0 to 1), spans(TimelineOps.insertKeyframe(Layer("e", "E"), 0, blank = true)))
        val clip = listOf(Keyframe(0, 3))
        assertEquals(listOf(0 to 3), spans(TimelineOps.pasteFrames(Layer("e", "E"), 0, clip)))
        // Pasting at 2 onto an empty layer first fills frames 0..1 with a two-frame key, then
        // places the three-frame clip at 2.
        assertEquals(listOf(0 to 2, 2 to 3), spans(TimelineOps.pasteFrames(Layer("e", "E"), 2, clip)))
        // Frame 6 is in the gap after the key covering frames 3 and 4, so no keyframe shows there.
        assertNull(TimelineOps.keyframeAt(ly, 6))
    }
}
