package app.dalririx.core.model

/** How a stroke thickens under canvas scaling. */
enum class StrokeScale { NORMAL, NONE, HORIZONTAL, VERTICAL }
