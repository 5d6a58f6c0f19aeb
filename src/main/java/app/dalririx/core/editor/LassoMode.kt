package app.dalririx.core.editor

/** Lasso kind: FREE draws freehand; POLYGON draws with straight edges. */
enum class LassoMode { FREE, POLYGON }
