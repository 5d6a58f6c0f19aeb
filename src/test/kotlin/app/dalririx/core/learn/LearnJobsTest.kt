/*
 * Checks the built-in learning content. Each example document is built, and every tour step's
 * frame, layer and element is resolved against its single scene. That frame is then rendered, and
 * instances must point at symbols in the library. Help topics are checked for count, unique ids,
 * group order, filled text and titles in the current language.
 */
package app.dalririx.core.learn

import app.dalririx.core.i18n.I18n
import app.dalririx.core.i18n.Lang
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LearnJobsTest {

    /** C1: every demo builds, its tour points at layers and elements that exist, and its frames render. */
    @Test
    fun demoProjectsBuildTourAndRender() {
        assertEquals(listOf("torch", "stickman", "parallax", "sprites"), Examples.ALL.map { it.id })
        for (ex in Examples.ALL) {
            val doc = ex.build()
            val scene = doc.scenes.single()
            assertTrue(doc.tour.isNotEmpty(), ex.id)
            for (step in doc.tour) {
                // A step without a frame means frame 0, and that frame must lie inside the scene
                // length.
                val frame = step.frame ?: 0
                assertTrue(frame < scene.length, "${ex.id}: tour frame $frame")
                val layer = step.layer?.let { id -> scene.layers.firstOrNull { it.id == id } }
                if (step.layer != null) assertNotNull(layer, "${ex.id}: layer ${step.layer}")
                if (step.element != null) {
                    // The !! relies on a step that names an element also naming its layer. The
                    // element must be among those shown by the keyframe covering that frame.
                    val shown = TimelineOps.keyframeAt(layer!!, frame)?.elements.orEmpty()
                    assertTrue(shown.any { it.id == step.element }, "${ex.id}: element ${step.element} at $frame")
                }
                assertTrue(RenderPlan.build(doc, scene, frame, RenderOptions()).isNotEmpty(), "${ex.id}: frame $frame")
            }
            // Instances point at symbols the demo puts into its library.
            val syms = doc.library.symbols.map { it.id }.toSet()
            // Instances are gathered from the scene layers and from every symbol's own layers, so
            // nested instances must resolve too.
            val insts = (scene.layers + doc.library.symbols.flatMap { it.layers })
                .flatMap { l -> l.keyframes.flatMap { it.elements } }.filterIsInstance<InstanceElement>()
            assertTrue(insts.all { it.symbolId in syms }, ex.id)
        }
        assertNull(Examples.byId("nope"))
    }

    /** C2: help topics, grouped menu first, with bodies, in the current language. */
    @Test
    fun helpTopicsFollowLanguage() {
        val topics = Guide.TOPICS
        assertEquals(17, topics.size)
        assertEquals(topics.size, topics.map { it.id }.toSet().size)
        // A stable sort by group ordinal must leave the ids unchanged, so the topics are already
        // stored in group order.
        assertEquals(topics.sortedBy { it.group.ordinal }.map { it.id }, topics.map { it.id })
        assertTrue(topics.all { it.title.isNotBlank() && it.body.isNotEmpty() })
        try {
            I18n.lang = Lang.RU
            assertEquals("Быстрый старт", Guide.TOPICS.first { it.id == "start" }.title)
        } finally {
            I18n.lang = Lang.EN
        }
        // Reading TOPICS again after switching back gives the English title, so titles reflect the
        // language at the time they are read.
        assertEquals("Quick start", Guide.TOPICS.first { it.id == "start" }.title)
    }
}
