/*
 * Horizontal alignment choices for text: left, centered or right.
 */
package app.dalririx.core.model

enum class TextAlign { LEFT, CENTER, RIGHT }
