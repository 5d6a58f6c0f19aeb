/*
 * Enumerates the two rendering styles a particle can be drawn with.
 */
package app.dalririx.core.model

/** Per-particle rendering style. */
enum class ParticleLook {
    SOFT,
    SPRITE,
}
