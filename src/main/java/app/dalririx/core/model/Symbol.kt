/*
 * Describes a library symbol built from layers.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/** A library symbol = a mini timeline expressed as frame-spanning layers. */
data class Symbol(
    val id: String,
    val name: String,
    val type: SymbolType,
    val layers: List<Layer>,
    val folder: String? = null,
    val registration: Vec2 = Vec2.ZERO,
    /** Passthrough data. */
    val extra: JsonValue.Obj? = null,
) {
    /**
     * This is the largest layer end, floored at 1, so an empty symbol still spans one frame.
     */
    val length: Int get() = maxOf(1, layers.maxOfOrNull { it.end } ?: 0)
}
