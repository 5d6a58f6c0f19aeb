/*
 * Orders point-list groups by smallest x of their first list, which must be non-empty.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Vec2

import kotlin.comparisons.compareValues

class EditorUnionUnitsComparator : Comparator<List<List<Vec2>>> {
    override fun compare(a: List<List<Vec2>>, b: List<List<Vec2>>): Int = compareValues(a[0].minOf { it.x }, b[0].minOf { it.x })
}
