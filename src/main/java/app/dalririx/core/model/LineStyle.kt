/*
 * Lists the stroke patterns a line may be drawn with.
 */
package app.dalririx.core.model

enum class LineStyle { SOLID, DASHED, DOTTED, HAIRLINE }
