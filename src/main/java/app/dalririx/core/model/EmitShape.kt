package app.dalririx.core.model

/** Where particles originate, in the source's local coordinates. */
enum class EmitShape { POINT, LINE, CIRCLE, PATH }
