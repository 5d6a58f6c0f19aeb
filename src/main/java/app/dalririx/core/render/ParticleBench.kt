/*
 * Builds a small document with one scene whose first layer holds a single keyframe of four
 * particle emitters: fire, smoke, sparks and sprite stars. The library holds one graphic symbol
 * that wraps the star shape, and the star emitter points to it by id and tints it. Presets supply
 * each emitter's settings; the sparks preset gets an attractor and a floor, and the stars preset
 * gets sprite look and rate.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.ParticleAttractor
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType

/**
 * A fixed particle scene for benchmarks: fire, smoke, sparks (with an attractor
 * and a floor) and star sprites, each emitter on one keyframe spanning [FRAMES]
 * frames. [FROM] is the first frame of the bench window.
 */
object ParticleBench {
    const val FRAMES = 150
    const val FROM = 30

    fun scene(): Document {
        val doc = Document.new("bench", 1280, 720, 24)
        // Sprite symbol holding one vector star shape.
        val shape = ParticleShapes.byId("star")!!
        val starSym = Symbol(
            "bench-star",
            shape.title,
            SymbolType.GRAPHIC,
            listOf(
                Layer(
                    "bench-star-l", "1",
                    keyframes = listOf(
                        Keyframe(0, 1, listOf(ParticleShapes.element(shape)))
                    ),
                )
            ),
        )
        // Emitters are spread left to right across the 1280 × 720 canvas.
        val elems = listOf<Element>(
            ParticleElement.single("pe-fire", Affine.translate(250.0, 600.0), scenePr("fire"), "fire"),
            ParticleElement.single("pe-smoke", Affine.translate(500.0, 560.0), scenePr("smoke"), "smoke"),
            ParticleElement.single(
                "pe-sparks", Affine.translate(800.0, 400.0),
                scenePr("sparks").copy(
                    attractors = listOf(ParticleAttractor(0.0, 120.0, 300.0, 250.0)),
                    floor = ParticleFloor(220.0),
                ),
                "sparks"
            ),
            ParticleElement.single(
                "pe-stars", Affine.translate(1050.0, 360.0),
                scenePr("magic").copy(
                    look = ParticleLook.SPRITE, rate = 60.0,
                    spriteSymbol = starSym.id, spriteTint = true,
                ),
            ),
        )
        // Only the first scene and the first layer are kept; that layer's frames are replaced.
        val scene = doc.scenes.first()
        return doc.copy(
            scenes = listOf(
                scene.copy(layers = listOf(scene.layers.first().copy(keyframes = listOf(Keyframe(0, FRAMES, elems)))))
            ),
            library = doc.library.copy(symbols = listOf(starSym)),
        )
    }

    /**
     * Throws if the preset id is unknown.
     */
    private fun scenePr(id: String) = ParticlePresets.byId(id)!!.settings
}
