/*
 * Pairs an SVG string with an optional Int color, null by default.
 */
package app.dalririx.core.draw

data class StampPart(val svg: String, val color: Int? = null)
