package app.dalririx.core.editor

/** Кадры слоёв layerIds в диапазоне [from, toInclusive]. */
data class FrameRange(val layerIds: Set<String>, val from: Int, val toInclusive: Int)
