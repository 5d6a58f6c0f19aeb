/*
 * Checks the benchmark scenes. DrawBench.run goes through its stages, passing each built plan to a
 * draw callback, reporting progress and returning non-negative timings. The light bench scene
 * yields light-flagged fills only while lights are on, and the particle bench yields one batch per
 * emitter that expands away.
 */
package app.dalririx.core.render

import app.dalririx.core.editor.DrawBench
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BenchJobsTest {

    /** R4: the draw bench runs its five stages on its own scene, drawing each plan it builds. */
    @Test
    fun drawBenchRunsItsStages() {
        val frames = ArrayList<Int>()
        val progress = ArrayList<Float>()
        // The draw callback records how many ops each plan has, and the progress callback records
        // every reported fraction.
        val r = DrawBench.run(drawFrame = { frames += it.size }, progress = { progress += it })
        // Five stages, each adding 0.2.
        assertEquals(listOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f), progress)
        assertTrue(frames.isNotEmpty() && frames.all { it > 0 })
        assertTrue(listOf(r.frameMs, r.bendMs, r.fillCellMs, r.fillBigMs, r.strokeMs).all { it >= 0.0 })
    }

    /** R4: the light and particle bench scenes render with their lights and particles. */
    @Test
    fun lightAndParticleBenchScenesRender() {
        val light = LightBench.scene()
        val lit = RenderPlan.build(light, light.scenes.single(), 0, RenderOptions())
        val unlit = RenderPlan.build(light, light.scenes.single(), 0, RenderOptions(lights = false))
        assertTrue(lit.any { (it as? DrawOp.FillOp)?.light == true })
        assertTrue(unlit.none { (it as? DrawOp.FillOp)?.light == true })

        val parts = ParticleBench.scene()
        // Frame ParticleBench.FROM is rendered with batching, so particles come back as
        // ParticleBatch ops, one set per emitter id.
        val ops = RenderPlan.build(parts, parts.scenes.single(), ParticleBench.FROM, RenderOptions(batchParticles = true))
        val batches = ops.filterIsInstance<DrawOp.ParticleBatch>()
        assertEquals(setOf("pe-fire", "pe-smoke", "pe-sparks", "pe-stars"), batches.map { it.elementId }.toSet())
        // expandParticles replaces every batch with ordinary ops.
        assertTrue(ops.expandParticles().none { it is DrawOp.ParticleBatch })
    }
}
