package app.dalririx.core.editor

/** Shape-tool shared settings. */
data class ShapeSettings(
    val strokeWidth: Double = 2.0,
    val filled: Boolean = true,
    val stroked: Boolean = true,
    val equal: Boolean = false,
    val fromCenter: Boolean = false,
)
