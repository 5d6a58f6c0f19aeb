/*
 * Describes an image or audio entry by id and file; size, duration and name default to empty.
 */
package app.dalririx.core.model

data class MediaItem(
    val id: String,
    val kind: MediaKind,
    val file: String,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val name: String = "",
)
