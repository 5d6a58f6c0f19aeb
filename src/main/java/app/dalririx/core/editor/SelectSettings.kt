package app.dalririx.core.editor

/** Direct-selection behavior. */
data class SelectSettings(
    val byContact: Boolean = true,
    val allLayers: Boolean = true,
    val additive: Boolean = false,
    val bendRadius: Double = 60.0,
    val bendMode: BendMode = BendMode.EDGE,
    val bendLook: BendLook = BendLook.SMOOTH,
    val keepCorners: Boolean = false,
)
