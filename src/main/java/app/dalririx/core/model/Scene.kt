/*
 * Describes a scene as named layers plus frame labels.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

data class Scene(
    val id: String,
    val name: String,
    val layers: List<Layer>,
    val labels: List<FrameLabel> = emptyList(),
    val extra: JsonValue.Obj? = null
) {
    /**
     * Largest layer end, floored at 1; no layers gives 1.
     */
    val length: Int get() = maxOf(1, layers.maxOfOrNull { it.end } ?: 0)
}
