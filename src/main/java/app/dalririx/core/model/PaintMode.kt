/*
 * Lists the paint modes a painting operation may be set to.
 */
package app.dalririx.core.model

enum class PaintMode { NORMAL, FILLS, BEHIND, INSIDE, SELECTION }
