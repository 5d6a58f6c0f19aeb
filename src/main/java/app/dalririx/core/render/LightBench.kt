/*
 * Builds a fixed 1280×720 document for timing lighting work. It has one scene with two layers: a
 * light layer holding two lights and a layer with id bg holding 40 filled and stroked circles.
 * Both lights target bg by layer id, so that id has to match the one given to the copied layer.
 * FRAMES and RUNS are constants kept alongside the scene.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath

/**
 * Тестовая сцена для замера освещения: 40 фигур на слое bg и 2 источника света.
 */
object LightBench {

    /** 1280×720: слой света (2 источника) и слой bg с 40 кругами. */
    fun scene(): Document {
        val base = Document.new("bench-light", 1280, 720, 24)
        val proxies = (0 until 40).map { i ->
            val ox = 40.0 + (i % 10) * 120; val oy = 60.0 + (i / 10) * 150
            val r = 80.0 / 2
            val cx = ox + r; val cy = oy + r
            // Each circle has a fill and a stroke built from the same ellipse polygon.
            ShapeElement(
                id = "q$i",
                fills = listOf(Fill(id = "q$i-f", color = 0xFF8A8FA8.toInt(), path = PathData.ellipsePoly(cx, cy, r, r))),
                strokes = listOf(StrokePath(id = "q$i-s", color = 0xFF202030.toInt(), width = 3.0, path = PathData.ellipsePoly(cx, cy, r, r))),
            )
        }
        // L1 sits at (300, 200) with shadows. L2 is a spot light at (900, 100), turned a quarter
        // turn. Both reach only layer bg.
        val lights = listOf(
            LightElement(id = "L1", transform = Affine.translate(300.0, 200.0), radius = 700.0, castShadows = true,
                targets = listOf(LightTarget(LightTargetKind.LAYER, "bg"))),
            LightElement(id = "L2", transform = Affine.translate(900.0, 100.0) * Affine.rotate(Math.PI / 2),
                kind = LightKind.SPOT, radius = 900.0, targets = listOf(LightTarget(LightTargetKind.LAYER, "bg"))),
        )
        val scene = base.scenes.first()
        val lightLayer = Layer(id = "ll", name = "Свет", keyframes = listOf(Keyframe(0, FRAMES, lights)))
        // Reuses the document's first layer with its id changed to bg, so that the light targets
        // resolve.
        val bg = scene.layers.first().copy(id = "bg", keyframes = listOf(Keyframe(0, FRAMES, proxies)))
        // The light layer comes first in the list, ahead of bg.
        return base.copy(scenes = listOf(scene.copy(layers = listOf(lightLayer, bg))))
    }

    const val FRAMES = 24
    const val RUNS = 5
}
