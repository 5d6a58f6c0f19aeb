package app.dalririx.core.model

/** How a fill, stroke, layer or instance composites over what is painted below it. */
enum class BlendMode { NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, HARDLIGHT, ADD, DIFFERENCE }
