/*
 * Orders gradient stops by ascending position, comparing pos values with compareValues.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.GradientStop

import kotlin.comparisons.compareValues

class EditorSetGradientStopsComparator : Comparator<GradientStop> {
    override fun compare(a: GradientStop, b: GradientStop): Int = compareValues(a.pos, b.pos)
}
