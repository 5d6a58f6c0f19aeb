/*
 * Describes a barrier as either a widened polyline or a set of polygons, each tagged with an
 * owner.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2

/** A barrier together with its owner id (or -1). A [Stroke] is a polyline of a given width;
 *  a [Body] is a set of polygons. */
sealed class Barrier {
    abstract val owner: Int

    /**
     * If no owner is given, it defaults to -1.
     */
    data class Stroke(val poly: List<Vec2>, val width: Double, override val owner: Int = -1) : Barrier()
    data class Body(val polys: List<List<Vec2>>, override val owner: Int = -1) : Barrier()
}
