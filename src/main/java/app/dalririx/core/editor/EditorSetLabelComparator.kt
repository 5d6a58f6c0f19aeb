/*
 * Orders frame labels by ascending frame; labels on one frame compare equal.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.FrameLabel

import kotlin.comparisons.compareValues

class EditorSetLabelComparator : Comparator<FrameLabel> {
    override fun compare(a: FrameLabel, b: FrameLabel): Int = compareValues(a.frame, b.frame)
}
