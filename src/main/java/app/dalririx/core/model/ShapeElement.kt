/*
 * Models a shape element with fills, strokes, drawing mode and optional warp, plus the Element
 * transform and pivot.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

data class ShapeElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val mode: DrawingMode = DrawingMode.MERGE,
    val fills: List<Fill> = emptyList(),
    val strokes: List<StrokePath> = emptyList(),
    override val pivot: Vec2? = null,
    val warp: Warp? = null,
    override val extra: JsonValue.Obj? = null
) : Element() {
    /**
     * Transform and pivot updates return modified copies, leaving this instance unchanged.
     */
    override fun withTransform(t: Affine) = copy(transform = t)
    override fun withPivot(p: Vec2?) = copy(pivot = p)
}
