/*
 * Lists every tool the editor offers, one constant per tool.
 */
package app.dalririx.core.editor

/** The editor's tool set. */
enum class Tool {
    SELECT, SUBSELECT, LASSO, TRANSFORM,
    BRUSH, PENCIL, LINE, WIDTH, ERASER, FILL, INK, GRADIENT, TEXT,
    SHAPE_RECT, SHAPE_ELLIPSE,
    CAMERA, BONE, PIN, HAND, PARTICLES, LIGHT,
}
