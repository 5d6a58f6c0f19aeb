/*
 * Pairs an easing preset with optional bezier values and shares ready-made LINEAR and IN_OUT
 * instances.
 */
package app.dalririx.core.model

data class Ease(val preset: EasePreset = EasePreset.LINEAR, val bezier: List<Double>? = null) {
    companion object {
        val LINEAR = Ease(EasePreset.LINEAR)
        val IN_OUT = Ease(EasePreset.EASE_IN_OUT)
    }
}
