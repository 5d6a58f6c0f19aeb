/*
 * Holds every setting of a particle emitter in one immutable data class. Its defaults make a
 * complete emitter, so a caller can build one with no arguments and change single fields with
 * copy. Nested settings such as forces, curves, the emit path and the floor are separate types,
 * held as values or nullable fields. The extra field keeps raw JSON next to the typed fields. The
 * derived stepped flag is recomputed from attractors and floor on every read.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * Settings for a Particle element — an emitter of short-lived particles.
 */
data class ParticleSettings(
    val look: ParticleLook = ParticleLook.SOFT,
    val shape: EmitShape = EmitShape.POINT,
    val shapeSize: Double = 40.0,
    val rate: Double = 30.0,
    val life: Double = 1.5,
    val lifeVar: Double = 0.3,
    val speed: Double = 120.0,
    val speedVar: Double = 0.3,
    /** Emission direction in degrees. */
    val direction: Double = -90.0,
    val spread: Double = 30.0,
    val forces: ParticleForces = ParticleForces(),
    val sizeStart: Double = 10.0,
    val sizeEnd: Double = 3.0,
    /** Per-particle size variation. */
    val sizeVar: Double = 0.2,
    val stretch: Double = 0.0,
    val colors: List<GradientStop> = listOf(GradientStop(0.0, 0xFFFFFFFF.toInt()), GradientStop(1.0, 0xFFFFFFFF.toInt())),
    val opacityStart: Double = 1.0,
    val opacityEnd: Double = 0.0,
    /** Evaluation stride in ticks. */
    val step: Int = 1,
    /** Random seed. */
    val seed: Int = 1,
    /** Particle cap. */
    val maxParticles: Int = MAX_PARTICLES,
    val behaviors: List<ParticleBehavior> = emptyList(),
    val trail: Boolean = false,
    /** The symbol drawn per particle, or null. */
    val spriteSymbol: String? = null,
    val spriteTint: Boolean = false,
    /** Path along which particles are emitted, or null. */
    val emitPath: EmitPath? = null,
    val emitPathMode: EmitPathMode = EmitPathMode.EDGE,
    val attractors: List<ParticleAttractor> = emptyList(),
    /** The floor line that particles collide with, or null. */
    val floor: ParticleFloor? = null,
    /** Per-particle curves over life, each optional. */
    val sizeCurve: ParticleCurve? = null,
    val opacityCurve: ParticleCurve? = null,
    val tempoCurve: ParticleCurve? = null,
    val emitMode: EmitMode = EmitMode.CONTINUOUS,
    val burstCount: Int = 30,
    val burstInterval: Double = 1.0,
    val emitDuration: Double = 2.0,
    /** Extra raw JSON settings, or null. */
    val extra: JsonValue.Obj? = null,
) {
    /** True if attractors or a floor are present. */
    val stepped: Boolean get() = attractors.isNotEmpty() || floor != null

    // Caps on particle counts, kept as compile-time constants so other code can use them without
    // an instance.
    companion object {
        /**
         * Default for maxParticles, so settings built without that argument cap the emitter at 400
         * particles.
         */
        const val MAX_PARTICLES = 400
        /**
         * A second cap, half of MAX_PARTICLES; maxParticles does not default to it, even when
         * spriteSymbol is set.
         */
        const val MAX_SPRITE_PARTICLES = 200
    }
}
