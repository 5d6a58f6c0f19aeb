/*
 * Sealed base for elements with an id, transform, pivot and extra JSON; withTransform and
 * withPivot return a modified element.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

sealed class Element {
    abstract val id: String
    abstract val transform: Affine
    abstract val pivot: Vec2?
    abstract fun withTransform(t: Affine): Element
    abstract fun withPivot(p: Vec2?): Element
    abstract val extra: JsonValue.Obj?
}
