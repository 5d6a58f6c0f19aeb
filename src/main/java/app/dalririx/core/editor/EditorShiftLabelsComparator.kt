/*
 * Sorts frame labels by frame, ascending; equal frames compare as ties.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.FrameLabel

import kotlin.comparisons.compareValues

class EditorShiftLabelsComparator : Comparator<FrameLabel> {
    override fun compare(a: FrameLabel, b: FrameLabel): Int = compareValues(a.frame, b.frame)
}
