/*
 * Immutable value of seven Doubles describing one stamp imprint.
 */
package app.dalririx.core.draw

data class Stamp(
    val x: Double, val y: Double, val scale: Double, val angle: Double,
    val hue: Double, val bright: Double, val alpha: Double
)
