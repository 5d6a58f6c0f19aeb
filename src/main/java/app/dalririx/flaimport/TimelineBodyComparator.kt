/*
 * Orders Keyframe values by ascending start, the same way as CameraLayerComparator.
 */
package app.dalririx.flaimport

import app.dalririx.core.model.Keyframe

import java.util.Comparator

class TimelineBodyComparator : Comparator<Keyframe> {
    override fun compare(a: Keyframe, b: Keyframe): Int = compareValues(a.start, b.start)
}
