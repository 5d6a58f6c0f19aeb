package app.dalririx.core.model

/** A named frame on the timeline, optionally tied to the layer [layerId]. */
data class FrameLabel(val frame: Int, val name: String, val layerId: String? = null)
