/*
 * Settings for one tween span, where easeOf returns the property's own ease from propEases if
 * present, otherwise the general ease.
 */
package app.dalririx.core.model

data class Tween(
    val type: TweenType,
    val ease: Ease = Ease.LINEAR,
    val rotate: Rotation = Rotation.AUTO,
    val turns: Int = 0,
    val orientToPath: Boolean = false,
    /** Özellik başına yumuşatma; bir özellik yoksa genel `ease` kullanılır. */
    val propEases: Map<TweenProp, Ease> = emptyMap(),
) {
    fun easeOf(p: TweenProp): Ease = propEases[p] ?: ease
}
