/*
 * Models a placed library bitmap with transform, pivot and optional warp; withTransform and
 * withPivot return modified copies.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

data class BitmapElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    /** id of the library media item drawn. */
    val mediaId: String,
    override val pivot: Vec2? = null,
    override val extra: JsonValue.Obj? = null,
    val warp: Warp? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
    override fun withPivot(p: Vec2?) = copy(pivot = p)
}
