package app.dalririx.core.draw

/** Style of a brush: [STROKE] is the plain stroke; the others are pattern-based styles. */
enum class BrushStyle { STROKE, STAMP, PATTERN, STRETCH }
