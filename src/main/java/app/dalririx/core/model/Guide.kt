package app.dalririx.core.model

/** A vertical or horizontal guide line at [pos]. */
data class Guide(val vertical: Boolean, val pos: Double)
