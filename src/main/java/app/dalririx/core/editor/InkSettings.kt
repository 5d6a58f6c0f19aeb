package app.dalririx.core.editor

import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin

/** Ink settings: stroke width, cap, join and the replace switch. */
data class InkSettings(
    val width: Double = 2.0,
    val cap: LineCap = LineCap.ROUND,
    val join: LineJoin = LineJoin.ROUND,
    val replace: Boolean = false,
)
