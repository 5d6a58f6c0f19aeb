/*
 * Defines the built-in particle outlines as lists of points in local coordinates. The lazy list
 * builds them from sampled curves, star helpers and literal points, and element turns any of them
 * into a white filled closed polyline inside a new shape element.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.Tr
import kotlin.math.cos
import kotlin.math.sin

/**
 * Built-in particle shapes. A shape is a list of local-space points authored
 * around the origin. Extend [ALL] to add shapes.
 */
object ParticleShapes {

    data class Shape(val id: String, val name: Tr, val points: List<Vec2>) {
        val title: String get() = name.get()
    }

    /** Fill colour of shape elements: opaque white (ARGB). */
    const val WHITE = 0xFFFFFFFF.toInt()

    /** Points of a closed curve sampled at [n] evenly spaced angles over a full turn. */
    private fun ring(n: Int, f: (Double) -> Vec2): List<Vec2> =
        (0 until n).map { f(2.0 * Math.PI * it / n) }

    /** Points of a star with [rays] tips, alternating between the [outer] and [inner] radius, first tip pointing up. */
    private fun star(rays: Int, outer: Double, inner: Double): List<Vec2> =
        (0 until rays * 2).map {
            // Even indices are tips and odd ones are valleys, so 2*rays points alternate radii.
            // Angles step by π/rays, for example 36° for five rays, starting at -90°.
            val r = if (it % 2 == 0) outer else inner
            val a = -Math.PI / 2 + it * Math.PI / rays
            Vec2(r * cos(a), r * sin(a))
        }

    /** The built-in shapes, built lazily on first access. */
    val ALL: List<Shape> by lazy {
        // The leaf traces its right edge for t from -1 to 1 in steps of 0.1, then its left edge
        // back from 0.9 to -0.9. This keeps the tips at y=±22 from being repeated, giving 21 + 19
        // = 40 points.
        listOf(
            Shape("circle", Tr("Circle", "Круг"), ring(64) { a -> Vec2(20 * cos(a), 20 * sin(a)) }),
            Shape(
                "drop", Tr("Drop", "Капля"),
                ring(64) { a -> Vec2(16 * sin(a) * sin(a / 2.0), -22 * cos(a) + 4) },
            ),
            Shape("star", Tr("Star", "Звезда"), star(5, 22.0, 9.0)),
            Shape("spark", Tr("Spark", "Искра"), star(4, 24.0, 4.5)),
            Shape(
                "leaf", Tr("Leaf", "Листик"),
                (0..20).map { val t = it / 10.0 - 1; Vec2(11 * (1 - t * t), 22 * t) } +
                    (19 downTo 1).map { val t = it / 10.0 - 1; Vec2(-11 * (1 - t * t), 22 * t) },
            ),
            Shape(
                "square", Tr("Square", "Квадрат"),
                listOf(Vec2(-16.0, -16.0), Vec2(16.0, -16.0), Vec2(16.0, 16.0), Vec2(-16.0, 16.0)),
            ),
        )
    }

    /**
     * Linear search over ALL that returns null for an unknown id and the first match if ids
     * repeat.
     */
    fun byId(id: String): Shape? = ALL.firstOrNull { it.id == id }

    /** A [ShapeElement] realising [s] as a white filled closed path. */
    fun element(s: Shape) = ShapeElement(
        id = Ids.next("sh"),
        fills = listOf(
            Fill(
                id = Ids.next("fl"),
                color = WHITE,
                path = PathData.polyline(s.points, closed = true),
            ),
        ),
    )
}
