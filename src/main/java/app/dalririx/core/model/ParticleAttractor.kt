/*
 * Point at x, y with a strength defaulting to 400 and a radius defaulting to 200.
 */
package app.dalririx.core.model

data class ParticleAttractor(
    val x: Double,
    val y: Double,
    val strength: Double = 400.0,
    val radius: Double = 200.0,
)
