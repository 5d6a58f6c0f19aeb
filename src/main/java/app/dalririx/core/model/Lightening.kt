/*
 * Holds the allowed lightening percentages and snaps arbitrary input onto them.
 */
package app.dalririx.core.model

import kotlin.math.abs

/** Fixed lightening steps: 0 / 25 / 50 / 80. [clamp] snaps a value to the nearest level. */
object Lightening {
    val LEVELS = listOf(0, 25, 50, 80)
    /**
     * minBy keeps the first closest level, so clamp(40) gives 50 and the tie clamp(65) gives 50,
     * not 80.
     */
    fun clamp(v: Int): Int = LEVELS.minBy { abs(it - v) }
}
