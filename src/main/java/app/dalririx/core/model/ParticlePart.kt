package app.dalririx.core.model

/**
 * One emitter of a particle system. [offset] places it relative to the
 * system position; [delay] staggers its spawn start (seconds).
 */
data class ParticlePart(
    val id: String,
    val name: String = "",
    val settings: ParticleSettings = ParticleSettings(),
    /** Position relative to the system anchor. */
    val offset: Vec2 = Vec2.ZERO,
    /** Spawn delay in seconds. */
    val delay: Double = 0.0,
)
