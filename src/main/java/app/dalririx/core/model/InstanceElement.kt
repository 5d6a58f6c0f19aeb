/*
 * Models a placed symbol instance with transform, pivot, looping, opacity, blend, color effect,
 * filters and an optional warp. withTransform and withPivot return modified copies, so instances
 * stay immutable.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/** A placed instance of a symbol. */
data class InstanceElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val symbolId: String,
    val name: String? = null,
    val loop: LoopSettings = LoopSettings(),
    val alpha: Double = 1.0,
    val blend: BlendMode = BlendMode.NORMAL,
    override val pivot: Vec2? = null,
    /** Object-level color transform; default = inert identity. */
    val color: ColorEffect = ColorEffect(),
    /** Filters; any enabled one forces the instance grouping. */
    val filters: List<Filter> = emptyList(),
    override val extra: JsonValue.Obj? = null,
    /** Optional mesh warp; a moved warp forces the instance grouping. */
    val warp: Warp? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
    override fun withPivot(p: Vec2?) = copy(pivot = p)

    /**
     * True when the color effect is not none, any filter is enabled, the blend is not NORMAL, or a
     * warp has moved; alpha alone never sets it.
     */
    val needsGroup: Boolean
        get() = !color.isNone || filters.any { it.enabled } ||
            blend != BlendMode.NORMAL || (warp != null && warp.moved)
}
