package app.dalririx.core.model

/** A width control point: position t and width. */
data class WidthPoint(val t: Double, val width: Double)
