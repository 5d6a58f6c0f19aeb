/*
 * Immutable 2D vector with arithmetic, length, distance and perpendicular helpers, used for points
 * such as warp pins.
 */
package app.dalririx.core.model

import kotlin.math.hypot

data class Vec2(val x: Double, val y: Double) {
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(k: Double) = Vec2(x * k, y * k)
    fun length() = hypot(x, y)
    /**
     * A length under 1e-9 yields the zero vector instead of dividing by a vanishing length.
     */
    fun normalized(): Vec2 { val l = length(); return if (l < 1e-9) Vec2(0.0, 0.0) else Vec2(x / l, y / l) }
    fun perp() = Vec2(-y, x)                       // 90° döndürülmüş dik vektör
    fun dist(o: Vec2) = hypot(x - o.x, y - o.y)
    companion object { val ZERO = Vec2(0.0, 0.0) }
}
