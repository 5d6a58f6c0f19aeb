package app.dalririx.core.model

/** Floor that particles collide with at height [y]. */
data class ParticleFloor(
    val y: Double = 100.0,
    val mode: FloorMode = FloorMode.BOUNCE,
    val bounce: Double = 0.5,
    val friction: Double = 0.3,
)
