package app.dalririx.core.draw

/** What kind of brush is selected: a [FILL_BRUSH] or a [LINE] tool. */
enum class BrushKind { FILL_BRUSH, LINE }
