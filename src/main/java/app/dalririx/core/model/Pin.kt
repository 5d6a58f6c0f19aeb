package app.dalririx.core.model

/** A point with its rest ([rest]) and current ([pos]) position. */
data class Pin(val id: String, val rest: Vec2, val pos: Vec2)
