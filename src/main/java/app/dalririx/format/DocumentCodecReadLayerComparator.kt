/*
 * Comparator that sorts keyframes in ascending order of start.
 */
package app.dalririx.format

import app.dalririx.core.model.Keyframe

/** Orders keyframes by their start. */
class DocumentCodecReadLayerComparator : Comparator<Keyframe> {
    override fun compare(a: Keyframe, b: Keyframe): Int = compareValues(a.start, b.start)
}
