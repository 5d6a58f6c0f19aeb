/*
 * Models a text element whose content and style are stored as fields, with transform and pivot
 * changes returning copies.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * A text element. It is an [Element], so it is animatable transform-wise.
 * The string, not any drawing, is stored — text re-renders from these fields.
 */
data class TextElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val text: String = "",
    val style: TextStyle = TextStyle(),
    val boxWidth: Double? = null,
    /** Element-level opacity. */
    val alpha: Double = 1.0,
    override val pivot: Vec2? = null,
    override val extra: JsonValue.Obj? = null,
) : Element() {
    /**
     * Returns a copy, so the original element is left unchanged and all other fields carry over.
     */
    override fun withTransform(t: Affine): TextElement = copy(transform = t)
    override fun withPivot(p: Vec2?): TextElement = copy(pivot = p)
}
