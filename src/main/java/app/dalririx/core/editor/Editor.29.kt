/*
 * Declares the value types the editor passes around: a sealed set of fill outcomes, a private
 * merge result, a policy for repeated items and a stroke-width grab. These types only carry data
 * and hold no shared state.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Document
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2

class Editor {
    /** A planned fill action on a base document. */
    sealed class FillPlan {
        /**
         * Every variant overrides base, so a caller can read the document a plan was built against
         * without first matching on the variant.
         */
        abstract val base: Document
        /**
         * Message is nullable, so a failure may carry no text.
         */
        data class Fail(override val base: Document, val message: String?) : FillPlan()
        data class Recolor(override val base: Document, val shapeId: String, val fillId: String) : FillPlan()
        data class RecolorStroke(override val base: Document, val shapeId: String, val strokeId: String) : FillPlan()
        /**
         * LowestOwner may be null, leaving the plan with only its path.
         */
        data class NewFill(override val base: Document, val path: PathData, val lowestOwner: Int?) : FillPlan()
    }

    /** Result of a merge: the merged document together with its symbol and media id maps. */
    private class Merged(
        val doc: Document,
        val symMap: Map<String, String>,
        val mediaMap: Map<String, String>,
        val newMedia: List<Pair<MediaItem, String>>,
        val remapped: Map<String, Symbol>,
    )

    /** Whether a repeated item is reused or copied. */
    enum class RepeatPolicy { REUSE, COPY }

    /** A grab on a stroke of an element: the element, the stroke, a value and a center point. */
    data class WidthGrab(
        val elementId: String, val strokeId: String,
        val s: Double, val center: Vec2,
    )
}
