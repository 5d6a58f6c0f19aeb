/*
 * Drives an Editor through symbols, stage and camera settings, bone rigs and pin warps, and checks
 * the document after each call. Each test keeps one editor, so every step starts from the state
 * the steps before it left. editorWith builds its own document with two library symbols and one
 * image for the rig and warp cases.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SymbolType
import app.dalririx.core.ops.LayerTree.Place
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorSymbolsTest {
    /**
     * The literal is above Int.MAX_VALUE, so toInt() keeps the same 32 bits as a negative Int.
     */
    private val red = 0xFFFF0000.toInt()
    /** An editor whose only layer holds [els] over [len] frames, with symbols A and B and a 100x80 image m1. */
    private fun editorWith(len: Int, vararg els: Element): Editor {
        // Only the first scene's first layer is kept and reused, so the new document has one scene
        // with one layer.
        val d = Document.new("t", 400, 300, 24)
        // One key at frame 0 with length len holds every element, so the layer is len frames long.
        val l = d.scenes[0].layers[0].copy(keyframes = listOf(Keyframe(0, len, els.toList())))
        // Symbol ids "A" and "B" and media id "m1" are the ids the rig and warp tests use on their
        // instances and bitmap.
        return Editor(d.copy(scenes = listOf(d.scenes[0].copy(layers = listOf(l))),
            library = Library(listOf(box("A"), box("B")), listOf(MediaItem("m1", MediaKind.IMAGE, "m.png", 100, 80)))))
    }

    /**
     * Steps share editor e and run in order: later sections reuse inst and sym from the
     * conversion.
     */
    @Test
    fun `ED12 symbols - convert, edit in place, duplicate, type, folder to symbol`() {
        val e = rectEditor()
        // Recorded before the folder is added, so it can later be moved into the folder and
        // checked as the group symbol's only layer.
        val base = e.state.layerId
        assertTrue(e.selectAt(v(40, 40)))
        // Conversion swaps the selected elements for one instance of a new library symbol and
        // selects that instance.
        e.convertToSymbol("Box", SymbolType.GRAPHIC)
        val inst = e.currentElements().single() as InstanceElement
        val sym = e.state.doc.library.symbols.single()
        assertEquals(sym.id, inst.symbolId)
        assertEquals(setOf(inst.id), e.state.selection)
        // Picked parts of a merge drawing become one shape inside the symbol.
        val m = Editor(Document.new("t", 400, 300, 24))
        // Object drawing is off by default here, so the rectangle goes into a merge drawing rather
        // than becoming its own element.
        m.commitShape(v(20, 20), v(60, 60), ellipse = false)
        // A non-empty parts set shows that the hit picked part of a drawing, not a whole element.
        assertTrue(m.selectAt(v(40, 40)) && m.state.parts.isNotEmpty())
        m.convertToSymbol("Part", SymbolType.GRAPHIC)
        assertEquals(1, m.currentElements().count { it is InstanceElement })
        // The picked parts arrive in the symbol as a single shape with exactly one fill.
        assertEquals(1, (m.state.doc.library.symbols.single().layers[0].keyframes[0].elements.single() as ShapeElement).fills.size)
        // A rectangle over objects and a drawing's lines takes all of them into the symbol.
        m.setObjectDrawing(true)
        m.commitShape(v(100, 20), v(140, 60), ellipse = false)
        // The rectangle from (0,0) to (200,100) covers both the new object and the earlier
        // instance and drawing lines.
        m.selectRect(v(0, 0), v(200, 100))
        m.convertToSymbol("Both", SymbolType.GRAPHIC)
        assertEquals(1, m.currentElements().size)
        // Editing in place draws into the symbol; exit goes back to the scene.
        assertTrue(e.enterSymbol(inst.id))
        assertEquals(sym.id, e.state.sceneId)
        assertEquals("Box", e.breadcrumbs().last())
        // Drawn while inside the symbol, so the shape lands in the symbol's first key, not on the
        // stage.
        e.commitShape(v(0, 0), v(10, 10), ellipse = false)
        e.exitSymbol()
        assertFalse(e.state.editingSymbol)
        // Two elements: the original content plus the shape drawn in place.
        assertEquals(2, e.state.doc.library.symbol(sym.id)!!.layers[0].keyframes[0].elements.size)
        // Duplicates: the selected instance moves to its own copy.
        e.select(setOf(inst.id))
        // The copy gets a new symbol id and the selected instance is repointed to it, leaving the
        // stage with one instance.
        assertTrue(e.duplicateSelectedSymbols())
        val copy = (e.currentElements().single() as InstanceElement).symbolId
        assertNotEquals(sym.id, copy)
        e.setSymbolType(copy, SymbolType.MOVIECLIP)
        assertEquals(SymbolType.MOVIECLIP, e.state.doc.library.symbol(copy)!!.type)
        // duplicateSymbol works by id without touching the stage; original, copy and this new one
        // make three symbols.
        assertNotNull(e.duplicateSymbol(sym.id))
        assertEquals(3, e.state.doc.library.symbols.size)
        // A folder becomes a symbol whose instance layer takes its place.
        e.addLayer(LayerType.FOLDER)
        val folder = e.state.layerId
        // base becomes the folder's child, so the folder carries a layer into the new symbol.
        assertTrue(e.moveLayerTo(base, folder, Place.INSIDE))
        e.folderToSymbol(folder, "Group")
        val only = e.state.scene.layers.single()
        val group = e.state.doc.library.symbols.last()
        // The symbol holds base alone, and its parent link is cleared because the folder is not
        // inside the symbol.
        assertEquals(listOf(base), group.layers.map { it.id })
        assertNull(group.layers[0].parent)
        assertEquals(group.id, (only.keyframes[0].elements.single() as InstanceElement).symbolId)
    }

    /**
     * w0 is measured before the resize, so the scaled width can be compared with it.
     */
    @Test
    fun `ED13 stage, background, fps and camera`() {
        val e = rectEditor()
        val id = e.state.layerId
        val w0 = e.boundsOf(e.currentElements().single())!!.let { it.right - it.left }
        // With scaleContent the elements grow with the stage; here the width doubles, as the next
        // assertion checks.
        e.resizeStage(800, 600, scaleContent = true)
        assertEquals(listOf(800, 600), listOf(e.state.doc.width, e.state.doc.height))
        assertEquals(2 * w0, e.boundsOf(e.currentElements().single())!!.let { it.right - it.left }, 1e-6)
        // Here a height of 10 comes back as 16 while the width of 100 is kept as given.
        e.setStageSize(100, 10)
        assertEquals(listOf(100, 16), listOf(e.state.doc.width, e.state.doc.height))
        e.setBackground(red)
        assertEquals(red, e.state.doc.background)
        // The layer gets one key four frames long, so the scene is four frames before the rate
        // change.
        e.updateLayer(id) { it.copy(keyframes = listOf(Keyframe(0, 4, it.keyframes[0].elements))) }
        // keepDuration scales frame counts by the new rate over the old: four frames become two,
        // which matches a starting rate of 24.
        e.setFps(12, keepDuration = true)
        assertEquals(12, e.state.doc.fps)
        assertEquals(2, e.state.scene.length)
        // The camera layer, its keys and the focal length.
        assertFalse(e.hasCamera)
        // Returns true when it adds the camera layer; the current layer stays the drawing layer,
        // as the next lines check.
        assertTrue(e.ensureCamera())
        assertTrue(e.hasCamera)
        assertEquals(id, e.state.layerId)
        e.goTo(1)
        // Setting the camera at frame 1 adds a key there; the frame 0 key keeps zoom 1.0.
        e.setCamera(CameraState(10.0, 20.0, zoom = 2.0))
        val cam = e.state.scene.layers.single { it.type == LayerType.CAMERA }
        assertEquals(listOf(0, 1), cam.keyframes.map { it.start })
        assertEquals(2.0, cam.keyframes[1].camera!!.zoom)
        assertEquals(1.0, cam.keyframes[0].camera!!.zoom)
        // The stored focalLength differs from the value passed in; the assertion pins 2.0 to 10.0.
        e.setFocalLength(2.0)
        assertEquals(10.0, e.state.doc.focalLength)
    }

    @Test
    fun `ED14 bones between symbols, refusals, pose and rig to frames`() {
        // Instance a of symbol A sits at (100,100) and b of symbol B at (200,100), over a
        // four-frame key.
        val e = editorWith(4, InstanceElement("a", Affine.translate(100.0, 100.0), symbolId = "A"),
            InstanceElement("b", Affine.translate(200.0, 100.0), symbolId = "B"))
        val base = e.state.layerId
        // A drag that ends off any symbol is refused.
        assertFalse(e.addBone(v(120, 120), v(300, 250)))
        assertNotNull(e.state.message)
        // The drag from a's area to b's adds a bone, puts a new rig layer above base and moves
        // both instances into it.
        assertTrue(e.addBone(v(120, 120), v(220, 120)))
        val rig = e.rigLayer!!
        assertEquals(listOf(rig.id, base), e.state.scene.layers.map { it.id })
        assertEquals(setOf("a", "b"), rig.keyframes[0].elements.map { it.id }.toSet())
        assertTrue(e.state.scene.layers[1].keyframes[0].elements.isEmpty())
        val bone = rig.bones.single()
        // One parent per symbol, and no loops.
        assertFalse(e.addBone(v(110, 110), v(210, 110)))
        // Refused because a bone from b back to a would close a loop.
        assertFalse(e.addBone(v(220, 120), v(120, 120)))
        assertEquals(1, e.rigLayer!!.bones.size)
        // (170,121) is 1 unit off the middle of the segment from (120,120) to (220,120), inside
        // the 4-unit tolerance.
        assertEquals(bone, e.boneAt(v(170, 121), 4.0))
        // Past the rig's last frame no bone can be placed, so none is hit.
        e.goTo(9)
        assertNull(e.boneAt(v(170, 121), 4.0))
        // updateBone applies the lambda to the bone with that id and stores the result.
        e.updateBone(bone.id) { it.copy(minAngle = -1.0) }
        assertEquals(-1.0, e.rigLayer!!.bones.single().minAngle)
        // A pose at frame 2 keys the rig there.
        e.goTo(2)
        // Only b is moved, to ty 150; a keeps its current transform.
        val posed = e.rigElementsNow().map { if (it.id == "b") it.withTransform(Affine.translate(200.0, 150.0)) else it }
        e.setPose(posed)
        // The pose adds a rig key at frame 2 next to the one at 0.
        assertEquals(listOf(0, 2), e.rigLayer!!.keyframes.map { it.start })
        assertEquals(150.0, e.rigElementsNow().first { it.id == "b" }.transform.ty)
        // Baking turns the rig layer into a normal layer with one key per frame: 0 to 3 for the
        // four-frame rig.
        e.rigToFrames()
        assertEquals(LayerType.NORMAL, e.state.layer.type)
        assertEquals(listOf(0, 1, 2, 3), e.state.layer.keyframes.map { it.start })
        // Undo brings the rig back, so the bone can be removed; with no bones left the layer is
        // normal again.
        e.undo()
        e.removeBone(bone.id)
        assertEquals(LayerType.NORMAL, e.state.layer.type)
        assertTrue(e.state.layer.bones.isEmpty())
    }

    /**
     * Pins and warps are checked first on the editor's shape, then on a bitmap and an instance.
     */
    @Test
    fun `ED15 pins and warps on a shape, a bitmap and an instance`() {
        val e = rectEditor()
        // addPin returns the hit element's id and the new pin's id; both pins land on the same
        // element.
        val (id, p1) = e.addPin(v(25, 25))!!
        val (id2, p2) = e.addPin(v(55, 55))!!
        assertEquals(id, id2)
        assertEquals(2, e.pinsOf(id).size)
        // (56,56) is 1 unit off p2 on each axis, within the 4-unit tolerance.
        assertEquals(id to p2, e.pinAt(v(56, 56), 4.0))
        e.movePin(id, p2, v(80, 80))
        assertEquals(80.0, e.pinsOf(id).first { it.first.id == p2 }.second.x, 1e-6)
        assertTrue(e.warpMesh(id).isNotEmpty())
        // Reset puts every pin back where it was placed, so p2 returns to x 55.
        e.resetWarp(id)
        assertEquals(55.0, e.pinsOf(id).first { it.first.id == p2 }.second.x, 1e-6)
        e.removePin(id, p1)
        assertEquals(listOf(p2), e.pinsOf(id).map { it.first.id })
        // Applying a moved warp bakes it into the drawing.
        e.movePin(id, p2, v(80, 80))
        assertTrue(e.applyWarp(id))
        val baked = e.currentElements().single() as ShapeElement
        assertNull(baked.warp)
        // The baked shape's bounds reach past 61 on the right, so the pin move is kept in the
        // path.
        assertTrue(e.boundsOf(baked)!!.right > 61.0)
        // A bitmap and an instance get meshes too; their warp stays a warp.
        val e2 = editorWith(1, BitmapElement("bm", Affine.translate(200.0, 100.0), mediaId = "m1"),
            InstanceElement("a", Affine.translate(50.0, 50.0), symbolId = "A"))
        assertEquals("bm", e2.addPin(v(250, 140))!!.first)
        assertEquals("a", e2.addPin(v(70, 70))!!.first)
        assertEquals(listOf("bm", "a"), e2.warpedIds())
        assertTrue(e2.warpMesh("bm").isNotEmpty() && e2.warpMesh("a").isNotEmpty())
        // A bitmap's warp is not baked: applyWarp returns false and the warp stays.
        assertFalse(e2.applyWarp("bm"))
        e2.removeWarp("a")
        assertEquals(listOf("bm"), e2.warpedIds())
    }
}
