/*
 * Pairs a line style with dash and gap lengths, both defaulting to zero.
 */
package app.dalririx.core.model

data class LineStyleSettings(
    val style: LineStyle = LineStyle.SOLID,
    val dash: Double = 0.0,
    val gap: Double = 0.0,
)
