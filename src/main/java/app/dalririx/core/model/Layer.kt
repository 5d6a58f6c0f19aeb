package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * A layer. [keyframes] may be empty; [content] tells whether it holds vector or raster data.
 */
data class Layer(
  val id: String,
  val name: String,
  val type: LayerType = LayerType.NORMAL,
  val parent: String? = null,
  val color: Int = 0xFF5B9BFF.toInt(),
  val visible: Boolean = true,
  val locked: Boolean = false,
  val outline: Boolean = false,
  val open: Boolean = true,
  val content: LayerContent = LayerContent.VECTOR,
  val opacity: Double = 1.0,
  val blend: BlendMode = BlendMode.NORMAL,
  val depth: Double = 0.0,
  val attachToCamera: Boolean = false,
  /** id of the masking layer, if any. */
  val maskedBy: String? = null,
  /** id of the guide layer, if any. */
  val guidedBy: String? = null,
  val keyframes: List<Keyframe> = emptyList(),
  val bones: List<Bone> = emptyList(),
  /** Preserved foreign layer fields we don't edit. */
  val extra: JsonValue.Obj? = null,
) {
  /** Latest keyframe end, or 0 when there are no keyframes. */
  val end: Int get() = keyframes.maxOfOrNull { it.end } ?: 0
}
