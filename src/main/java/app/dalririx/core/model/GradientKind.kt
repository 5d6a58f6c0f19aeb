/*
 * Selects whether a gradient's unit geometry is a line or a circle.
 */
package app.dalririx.core.model

enum class GradientKind { LINEAR, RADIAL }
