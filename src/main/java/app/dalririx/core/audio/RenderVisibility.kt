/*
 * Climbs the parent chain by id through the layer list and returns false at the first hidden layer
 * it finds.
 */
package app.dalririx.core.audio

import app.dalririx.core.model.Layer

/** Visibilidad efectiva de una capa: visible ella misma y todos sus padres. */
object RenderVisibility {
    fun visible(layers: List<Layer>, layer: Layer): Boolean {
        var current: Layer? = layer
        var guard = 0
        // The climb stops after 64 steps or at a parent id with no matching layer, and in both
        // cases the layer counts as visible.
        while (current != null && guard++ < 64) {
            if (!current.visible) return false
            current = current.parent?.let { p -> layers.firstOrNull { it.id == p } }
        }
        return true
    }
}
