package app.dalririx.core.editor

/**
 * An element, optionally narrowed to one of its fills or strokes by id.
 */
data class PartRef(
    val elementId: String,
    val fillId: String? = null,
    val strokeId: String? = null,
)
