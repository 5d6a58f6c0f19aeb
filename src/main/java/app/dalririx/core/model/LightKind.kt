package app.dalririx.core.model

/** The available kinds of light sources. */
enum class LightKind { POINT, SUN, SPOT }
