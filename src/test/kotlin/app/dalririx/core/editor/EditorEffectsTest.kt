/*
 * Drives the Editor through particle emitters and their parts, lights, media and sprite-layer
 * import, and guides with snapping, checking the document and editor state after each call. Each
 * test starts with ProLimits.isPro set to a function that returns true and calls FreeMode.free()
 * afterwards. Most tests start from rectEditor(), whose object rectangle at (20,20)-(60,60) is
 * picked at (40,40). Gestures run down, move, up in that order, and down reports the Kind it chose
 * from what lies under the point and the current selection.
 */
package app.dalririx.core.editor

import app.dalririx.FreeMode
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.Guide
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class EditorEffectsTest {
    /** Particles and lights past the free limits need Pro: set paid here, by the test alone. */
    @BeforeEach
    fun paid() { ProLimits.isPro = { true } }

    @AfterEach
    fun free() = FreeMode.free()

    @Test
    fun `ED16 particle emitters, parts, shapes, outline emitters and drawn sprites`() {
        val e = rectEditor()
        val g = ParticleGesture(e)
        // (200,100) is empty canvas away from the rectangle, so with nothing selected the gesture
        // creates an emitter.
        assertEquals(ParticleGesture.Kind.CREATE, g.down(v(200, 100), 8.0, 6.0))
        g.move(v(200, 160))
        // up returns the new emitter's id, and the new emitter becomes the selection.
        val id = g.up(20.0)!!
        val em = e.selectedEmitter!!
        assertEquals(id, em.id)
        // The drag went 0 in x and +60 in y, which sets a direction of 90.
        assertEquals(90.0, em.settings.direction, 1e-6)
        // setParticles applies a transform function to the selected emitter's settings.
        e.setParticles({ it.copy(speed = 50.0) })
        assertEquals(50.0, e.selectedEmitter!!.settings.speed)
        // Parts: add, rename, move, offset, delay, remove.
        e.addParticlePart("Sparks")
        // The new part becomes the current part, at index 1 after the existing one.
        assertEquals(1, e.state.particlePart)
        e.renameParticlePart(1, "Glow")
        // Moving part 1 up by one makes it index 0, and the current part follows it there.
        e.moveParticlePart(1, -1)
        assertEquals(0, e.state.particlePart)
        e.setParticlePartOffset(0, v(5, 5))
        // A negative delay is stored as 0.0, as the delay list checked below shows.
        e.setParticlePartDelay(0, -1.0)
        e.setParticlePartDelay(1, 0.5)
        val parts = e.selectedEmitter!!.parts
        // The part that existed before has an empty name.
        assertEquals(listOf("Glow", ""), parts.map { it.name })
        assertEquals(v(5, 5), parts[0].offset)
        assertEquals(listOf(0.0, 0.5), parts.map { it.delay })
        e.removeParticlePart(0)
        assertEquals(1, e.selectedEmitter!!.parts.size)
        // A ready-made shape becomes the sprite of the part; the symbol is reused.
        val star = e.useParticleShape("star")!!
        // A second call for the same shape returns the same symbol id instead of creating another.
        assertEquals(star, e.useParticleShape("star"))
        assertEquals(star, e.selectedEmitter!!.settings.spriteSymbol)
        assertEquals(ParticleLook.SPRITE, e.selectedEmitter!!.settings.look)
        // The gesture picks and moves an emitter.
        e.clearSelection()
        // With the selection cleared, a press on the emitter's spot picks it for moving instead of
        // creating a new one.
        assertEquals(ParticleGesture.Kind.MOVE, g.down(v(200, 100), 8.0, 6.0))
        g.move(v(210, 100))
        g.up(20.0)
        // The emitter was placed at x=200 where it was created, and the drag adds 10.
        assertEquals(210.0, e.selectedEmitter!!.transform.tx, 1e-6)
        // A drawn sprite: the emitter's part gets a fresh symbol, drawn in place over two frames.
        val sym = e.drawParticle()!!
        assertTrue(e.state.editingSymbol)
        // The ellipse is drawn around the symbol's origin, inside the symbol.
        e.commitShape(v(-5, -5), v(5, 5), ellipse = true)
        assertTrue(e.addParticleFrame())
        // addParticleFrame adds a second frame to the drawing.
        assertEquals(2, e.particleDrawingFrames)
        assertNotNull(e.finishParticleDrawing())
        assertFalse(e.state.editingSymbol)
        assertEquals(sym, e.selectedEmitter!!.settings.spriteSymbol)
        // The symbol's first layer and first keyframe hold the one ellipse.
        assertEquals(1, e.state.doc.library.symbol(sym)!!.layers[0].keyframes[0].elements.size)
        assertTrue(e.editParticleDrawing())
        // Re-entering the drawing makes the sprite symbol the current scene.
        assertEquals(sym, e.state.sceneId)
        e.finishParticleDrawing()
        // The rectangle becomes a sprite of its own, and its outline a path emitter.
        assertTrue(e.selectAt(v(40, 40)))
        // The sprite is set on the editor's default particle settings in state.particles, not on
        // the selected emitter.
        val sprite = e.particleSpriteFromSelection()!!
        assertEquals(sprite, e.state.particles.spriteSymbol)
        // The library's single folder now holds three symbols: the star, the drawn sprite and this
        // rectangle sprite.
        assertEquals(3, e.state.doc.library.symbols.count { it.folder == e.state.doc.library.folders.single().id })
        val shape = e.state.particles.shape
        val path = e.emitterFromSelectionShape(EmitPathMode.EDGE)!!
        val pe = e.currentElements().first { it.id == path } as ParticleElement
        assertEquals(EmitShape.PATH, pe.settings.shape)
        // The path emitter sits at x=40, the centre of the rectangle's 20..60 span.
        assertEquals(40.0, pe.transform.tx, 1e-6)
        // Making an emitter from the selection does not change the default shape setting.
        assertEquals(shape, e.state.particles.shape)
    }

    @Test
    fun `ED16 a template and an effect with a clashing symbol`() {
        val e = rectEditor()
        // setParticleTemplate sets the settings used by later addEmitter calls; here the speed is
        // 7.
        e.setParticleTemplate(ParticleElement.single("t", app.dalririx.core.model.Affine.IDENTITY,
            e.state.particles.copy(speed = 7.0), "fire"))
        e.addEmitter(v(100, 100))
        assertEquals(7.0, e.selectedEmitter!!.settings.speed)
        e.useParticleShape("circle")
        // clash reuses the id of the symbol the circle shape just created, with a green fill.
        val clash = box(e.state.doc.library.symbols.single().id, 0xFF00FF00.toInt())
        val effect = ParticleElement.single("fx", app.dalririx.core.model.Affine.IDENTITY,
            e.state.particles.copy(look = ParticleLook.SPRITE, spriteSymbol = clash.id))
        val media = e.useParticleEffect(effect, listOf(clash), listOf(MediaItem("m", MediaKind.IMAGE, "fx/spark.jpg")))
        val sprite = e.selectedEmitter!!.settings.spriteSymbol!!
        // Because the incoming symbol's id is taken, the sprite is stored under a fresh id.
        assertNotEquals(clash.id, sprite)
        // The stored symbol carries the imported green fill, not the library's circle.
        assertEquals(0xFF00FF00.toInt(), (e.state.doc.library.symbol(sprite)!!.layers[0].keyframes[0].elements[0] as ShapeElement).fills[0].color)
        // useParticleEffect returns media pairs: the stored item's file is media/ plus its id with
        // the source extension, paired with the source path.
        assertEquals(listOf("media/m.jpg" to "fx/spark.jpg"), media.map { it.first.file to it.second })
    }

    @Test
    fun `ED17 lights - add, edit, presets, targets, exclusions and the light gesture`() {
        val e = rectEditor()
        val rect = e.currentElements().single().id
        val g = LightGesture(e)
        // (200,200) is empty canvas, so the light gesture creates a light there.
        assertEquals(LightGesture.Kind.CREATE, g.down(v(200, 200), 8.0, 6.0))
        g.move(v(260, 200))
        val id = g.up(20.0)!!
        assertEquals(id, e.selectedLight!!.id)
        // lightsOnFrame lists the new light.
        assertEquals(listOf(id), e.lightsOnFrame().map { it.id })
        e.setLight { it.copy(intensity = 0.2) }
        assertEquals(0.2, e.selectedLight!!.intensity)
        // applyLightPreset returns true for a known preset name and records it on the light.
        assertTrue(e.applyLightPreset("sunset"))
        assertEquals("sunset", e.selectedLight!!.preset)
        e.setLight { it.copy(radius = 99.0) }
        // Any later edit to the light marks the preset as edited.
        assertTrue(e.selectedLight!!.presetEdited)
        // Picking targets and exclusions with the gesture and by point.
        e.setLightPick(LightPick.TARGETS)
        // In TARGETS pick mode, a press on the rectangle is a pick rather than a create or move.
        assertEquals(LightGesture.Kind.PICK, g.down(v(40, 40), 8.0, 6.0))
        g.up(4.0)
        assertEquals(listOf(LightTargetKind.OBJECT to rect), e.selectedLight!!.targets.map { it.kind to it.id })
        // lightTargetName gives the element's kind followed by its layer name in parentheses.
        assertEquals("Drawing (Layer 1)", e.lightTargetName(rect))
        e.setLightPick(LightPick.EXCLUDE)
        assertTrue(e.pickLightAt(v(40, 40), 6.0))
        assertEquals(listOf(rect), e.selectedLight!!.exclude)
        // Excluding the rectangle also removes it from the targets, so one id is not held as both.
        assertTrue(e.selectedLight!!.targets.isEmpty())
        e.toggleLightTarget(LightTargetKind.OBJECT, rect)
        // Toggling it as a target clears it from the exclusions.
        assertTrue(e.selectedLight!!.exclude.isEmpty())
        // Dragging the light moves it; an empty click deselects.
        e.clearSelection()
        assertEquals(LightGesture.Kind.MOVE, g.down(v(200, 200), 8.0, 6.0))
        g.move(v(220, 190))
        g.up(4.0)
        val moved = e.currentElements().first { it.id == id } as LightElement
        // The create drag to (260,200) left the light at (200,200); the move drag adds (20,-10).
        assertEquals(listOf(220.0, 190.0), listOf(moved.transform.tx, moved.transform.ty))
        // (350,20) is clear of both the light and the rectangle, so the press deselects.
        assertEquals(LightGesture.Kind.DESELECT, g.down(v(350, 20), 8.0, 6.0))
        g.up(4.0)
        assertNull(e.selectedLight)
    }

    @Test
    fun `ED18 import of images, sounds, sprites and clashing symbols`() {
        val d0 = Document.new("t", 400, 300, 24)
        // The library starts with symbol "A" so later imports can clash with it.
        val e = Editor(d0.copy(library = d0.library.copy(symbols = listOf(box("A")))))
        val img = MediaItem("m1", MediaKind.IMAGE, "a.png", 800, 600)
        assertTrue(e.addImage(img))
        assertTrue(e.addImage(img))
        // The same media id is stored once, even though it is placed twice.
        assertEquals(1, e.state.doc.library.media.size)
        val bm = e.currentElements().filterIsInstance<BitmapElement>()
        assertEquals(2, bm.size)
        // The scale of 0.5 matches the 400x300 stage against the 800x600 image: 400/800 = 300/600
        // = 0.5.
        assertEquals(0.5, bm[0].transform.a)
        // Only the most recently placed bitmap stays selected.
        assertEquals(setOf(bm[1].id), e.state.selection)
        // An id not in the library places nothing.
        assertFalse(e.placeImage("nope"))
        // A sound goes on a new audio layer, sized in frames.
        val image = e.state.layerId
        e.addSound(MediaItem("s1", MediaKind.AUDIO, "beep.wav", durationMs = 1000, name = "beep.wav"))
        assertEquals(LayerType.AUDIO, e.state.layer.type)
        // The layer is named after the file without its extension.
        assertEquals("beep", e.state.layer.name)
        // 1000 ms at the document's 24 fps gives 24 frames.
        assertEquals(24, e.soundKey()!!.duration)
        e.setSound(fit = true) { it.copy(trimEndMs = 500) }
        // With fit = true, the key shrinks to the 500 ms left, which is 12 frames at 24 fps.
        assertEquals(12, e.soundKey()!!.duration)
        // Sprite layers bring their symbols along; a clashing symbol gets a fresh id under COPY.
        e.selectLayer(image)
        // Same id as the library's "A" but a green fill instead of red, so it clashes.
        val changedA = box("A", 0xFF00FF00.toInt())
        // Root "R" has an Arm layer holding an instance of "A", and a Leg layer parented to Arm.
        val root = Symbol("R", "Walk", SymbolType.GRAPHIC, listOf(
            Layer("r1", "Arm", keyframes = listOf(Keyframe(0, 2, listOf(InstanceElement("i", symbolId = "A"))))),
            Layer("r2", "Leg", parent = "r1", keyframes = listOf(Keyframe(0, 2)))))
        assertTrue(e.hasConflicts(listOf(changedA, root)))
        // An incoming symbol identical to the stored one is not a conflict.
        assertFalse(e.hasConflicts(listOf(box("A"))))
        e.placeSpriteLayers("Walk", "R", listOf(changedA, root), emptyList(), Editor.RepeatPolicy.COPY)
        // After placement, the current layer is a new folder holding the sprite's layers.
        val folder = e.state.layer
        assertEquals(LayerType.FOLDER, folder.type)
        val (arm, leg) = e.state.scene.layers.filter { it.name == "Arm" || it.name == "Leg" }
        assertEquals(folder.id, arm.parent)
        // Parent links are remapped: Arm under the folder, Leg still under Arm's new id.
        assertEquals(arm.id, leg.parent)
        val newA = (arm.keyframes[0].elements.single() as InstanceElement).symbolId
        assertNotEquals("A", newA)
        // The library keeps the original "A" and adds the copy after it; the root itself becomes
        // layers, not a library symbol.
        assertEquals(listOf("A", newA), e.state.doc.library.symbols.map { it.id })
        // Library-only import keeps the root's id.
        assertEquals("R", e.addSpriteItems("R", listOf(root), emptyList()).first)
        assertNotNull(e.state.doc.library.symbol("R"))
    }

    @Test
    fun `ED19 guides and snapping`() {
        val e = rectEditor()
        e.addGuide(vertical = true, pos = 100.0)
        e.addGuide(vertical = false, pos = 150.0)
        e.addGuide(vertical = true, pos = 300.0)
        // Guide 0 moves from x=100 to x=120, and index 2, the one at x=300, is removed.
        e.moveGuide(0, 120.0)
        e.removeGuide(2)
        assertEquals(listOf(Guide(true, 120.0), Guide(false, 150.0)), e.state.doc.guides)
        val idx = e.snapIndex(10.0)
        // (123,152) is within 6 of the crossing of x=120 and y=150, and it snaps to that crossing
        // as a CORNER.
        assertEquals(Snap.Target(v(120, 150), Snap.Kind.CORNER), idx.find(v(123, 152), 6.0))
        // (122,250) is near only the vertical guide, so it snaps onto that line.
        assertEquals(Snap.Kind.ON_LINE, idx.find(v(122, 250), 6.0)!!.kind)
        // (21,21) is close to the rectangle's corner (20,20), so the index holds drawing points as
        // well as guides.
        assertNotNull(idx.find(v(21, 21), 4.0))
        assertTrue(e.selectAt(v(40, 40)))
        // The selection's snap points include the rectangle's centre (40,40).
        assertTrue(v(40, 40) in e.selectionSnapPoints())
        e.clearGuides()
        assertTrue(e.state.doc.guides.isEmpty())
        // With the guides gone, nothing lies near (122,250).
        assertNull(e.snapIndex(10.0).find(v(122, 250), 6.0))
    }
}
