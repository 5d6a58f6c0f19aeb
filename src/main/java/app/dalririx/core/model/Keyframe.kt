/*
 * Holds one keyframe's content over a frame span, with its derived end, blankness and frame
 * membership.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * A keyframe: a run of [duration] frames starting at [start]. [end] is exclusive.
 */
data class Keyframe(
  val start: Int,
  val duration: Int,
  val elements: List<Element> = emptyList(),
  val tween: Tween? = null,
  val camera: CameraState? = null,
  val shake: Shake? = null,
  val note: String? = null,
  val sound: SoundClip? = null,
  /** Preserved foreign cel fields we don't edit. */
  val extra: JsonValue.Obj? = null,
) {
  /**
   * One past the last frame, so start 10 and duration 5 give 15.
   */
  val end: Int get() = start + duration
  val isBlank: Boolean get() = elements.isEmpty() && camera == null && sound == null
  /**
   * Half-open test: with start 10 and end 15, frame 14 matches but frame 15 does not.
   */
  fun contains(frame: Int): Boolean = frame >= start && frame < end
}
