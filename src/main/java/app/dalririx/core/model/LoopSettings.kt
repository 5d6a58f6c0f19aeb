/*
 * Holds a loop mode, a first frame defaulting to 0, and an optional times value.
 */
package app.dalririx.core.model

data class LoopSettings(
    val mode: LoopMode = LoopMode.LOOP,
    val firstFrame: Int = 0,
    val times: Int? = null,
)
