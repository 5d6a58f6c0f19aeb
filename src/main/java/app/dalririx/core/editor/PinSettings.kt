package app.dalririx.core.editor

/** Per-pin mesh-deform settings. */
data class PinSettings(val stiffness: Double = 1.0, val showMesh: Boolean = false, val bones: Boolean = false)
