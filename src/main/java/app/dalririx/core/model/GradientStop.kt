/*
 * Holds one ramp stop, pairing a position with a packed color Int.
 */
package app.dalririx.core.model

data class GradientStop(val pos: Double, val color: Int)
