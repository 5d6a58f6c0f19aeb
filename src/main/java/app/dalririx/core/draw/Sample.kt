package app.dalririx.core.draw

/**
 * Abgetasteter Zeichenpunkt mit Position und Druck.
 */
data class Sample(val x: Double, val y: Double, val pressure: Double)
