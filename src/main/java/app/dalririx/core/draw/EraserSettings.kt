/*
 * Holds the chosen eraser mode and size, defaulting to NORMAL and 24.
 */
package app.dalririx.core.draw

data class EraserSettings(val mode: EraserMode = EraserMode.NORMAL, val size: Double = 24.0)
