package app.dalririx.core.model

/** What happens to a particle that reaches the floor. */
enum class FloorMode { BOUNCE, SETTLE, VANISH }
