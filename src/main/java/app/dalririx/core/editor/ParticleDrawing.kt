/*
 * Immutable settings for particle drawing: symbol, optional emitter, part index, depth,
 * constructor flag and tool.
 */
package app.dalririx.core.editor

data class ParticleDrawing(
    val symbolId: String,
    val emitterId: String?,
    val part: Int,
    val depth: Int,
    val fromConstructor: Boolean = false,
    val tool: Tool = Tool.PARTICLES,
) {
    companion object { const val MAX_FRAMES = 4 }
}
