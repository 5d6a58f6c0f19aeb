/*
 * Models path drawing steps as a sealed hierarchy of immutable commands: moves, straight lines,
 * cubic and quadratic curves to an end point, and a single shared Close object.
 */
package app.dalririx.core.model

/** A path-building command. */
sealed class PathCmd {
    data class Move(val x: Double, val y: Double) : PathCmd()
    data class Line(val x: Double, val y: Double) : PathCmd()

    /** Cubic bezier to ([x],[y]) with handle ([c1x],[c1y]) out of the current point and ([c2x],[c2y]) into ([x],[y]). */
    data class Cubic(
        val c1x: Double, val c1y: Double,
        val c2x: Double, val c2y: Double,
        val x: Double, val y: Double,
    ) : PathCmd()

    data class Quad(val cx: Double, val cy: Double, val x: Double, val y: Double) : PathCmd()
    object Close : PathCmd()
}
