package app.dalririx.core.model

/**
 * Force model applied to particles each frame.
 */
data class ParticleForces(
    /** Constant vertical acceleration (+ pulls down). */
    val gravity: Double = 0.0,
    /** Constant wind acceleration along X / Y. */
    val windX: Double = 0.0,
    val windY: Double = 0.0,
    /** Velocity damping (0 = none). */
    val drag: Double = 0.0,
    /** Turbulence strength (0 = none). */
    val turbulence: Double = 0.0,
    /** Turbulence spatial scale. */
    val turbulenceScale: Double = 80.0,
)
