/*
 * Orders Keyframe values by ascending start, with equal starts comparing as zero.
 */
package app.dalririx.flaimport

import app.dalririx.core.model.Keyframe

import java.util.Comparator

// Сортировка ключевых кадров по возрастанию start.
class CameraLayerComparator : Comparator<Keyframe> {
    override fun compare(a: Keyframe, b: Keyframe): Int = compareValues(a.start, b.start)
}
