package app.dalririx.core.sprites

import app.dalririx.core.draw.HitTest
import app.dalririx.core.learn.Examples
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.LayerType
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpritesJobsTest {

    /** C3: a folder becomes a graphic symbol of its layers, and its icon document shows it fitted. */
    @Test
    fun spriteFromFolderAndIcon() {
        val doc = Examples.sprites()
        val scene = doc.scenes.single()
        val (doc2, symId) = Sprites.fromLayers(doc, scene.id, setOf("ex-folder"), "Cube")!!
        assertEquals(doc.scenes, doc2.scenes)
        val sym = doc2.library.symbol(symId)!!
        // The folder itself is dropped; its two children come along, detached from it, with new ids.
        assertEquals(listOf("Top", "Sides"), sym.layers.map { it.name })
        assertTrue(sym.layers.all { it.parent == null && !it.id.startsWith("ex-") })
        assertEquals(scene.layers.first { it.id == "ex-top" }.keyframes, sym.layers[0].keyframes)

        val icon = Sprites.iconDoc(doc2, symId)!!
        assertEquals(Sprites.ICON_SIZE, icon.width)
        val inst = icon.scenes.single().layers.single().keyframes.single().elements.single() as InstanceElement
        val b = HitTest.sceneBounds(inst, icon.library)!!
        assertEquals(96.0, (b.left + b.right) / 2, 0.5)
        assertEquals(192 * 0.86, maxOf(b.width, b.height), 0.5)
        assertTrue(RenderPlan.build(icon, icon.scenes.single(), 0, RenderOptions()).isNotEmpty())
    }

    @Test
    fun timelineShiftPosesAndRefusals() {
        // The whole timeline moves so the first drawn key starts at 0.
        val doc = Examples.sprites()
        val scene = doc.scenes.single()
        val late = doc.copy(scenes = listOf(scene.copy(layers = scene.layers.map { l ->
            if (l.id == "ex-top") l.copy(keyframes = l.keyframes.map { it.copy(start = it.start + 10) }) else l
        })))
        val (d1, s1) = Sprites.fromLayers(late, scene.id, setOf("ex-top"), "Top")!!
        assertEquals(0, d1.library.symbol(s1)!!.layers.single().keyframes.first().start)
        // A blank key before the first drawn one is left out, not moved before frame 0.
        val blankFirst = late.copy(scenes = listOf(late.scenes[0].copy(layers = late.scenes[0].layers.map { l ->
            if (l.id == "ex-top") l.copy(keyframes = listOf(Keyframe(0, 10)) + l.keyframes) else l
        })))
        val (d3, s3) = Sprites.fromLayers(blankFirst, scene.id, setOf("ex-top"), "Top")!!
        assertEquals(d1.library.symbol(s1)!!.layers.single().keyframes.map { it.start },
            d3.library.symbol(s3)!!.layers.single().keyframes.map { it.start })

        // One frame of a rig gives a plain layer holding the pose, without bones.
        val walker = Examples.walker()
        val (d2, s2) = Sprites.fromLayers(walker, walker.scenes.single().id, setOf("ex-rig"), "Pose", frame = 80)!!
        val pose = d2.library.symbol(s2)!!.layers.single()
        assertEquals(LayerType.NORMAL, pose.type)
        assertTrue(pose.bones.isEmpty())
        assertEquals(listOf(0 to 1), pose.keyframes.map { it.start to it.duration })

        // Cameras are not lifted, and a missing symbol has no icon.
        assertNull(Sprites.fromLayers(walker, walker.scenes.single().id, setOf("ex-cam"), "Cam"))
        assertNull(Sprites.iconDoc(walker, "missing"))
    }
}
