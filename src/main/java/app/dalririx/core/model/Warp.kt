/*
 * Warp pin set with stiffness and bones flag, where moved reports whether any pin has left its
 * rest position.
 */
package app.dalririx.core.model

data class Warp(
    val pins: List<Pin> = emptyList(),
    val stiffness: Double = 1.0,
    val bones: Boolean = false,
) {
    /** Herhangi bir pin dinlenim konumundan kaymış mı. */
    val moved: Boolean get() = pins.any { it.rest.dist(it.pos) > 1e-9 }
}
