/*
 * Immutable text formatting; TextMetrics reads its size, bold, letterSpacing and lineSpacing to
 * estimate box size.
 */
package app.dalririx.core.model

data class TextStyle(
    val font: String = "sans-serif",
    val size: Double = 36.0,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val color: Int = 0xFF111111.toInt(),
    val letterSpacing: Double = 0.0,
    val lineSpacing: Double = 1.0,
    val align: TextAlign = TextAlign.LEFT,
)
