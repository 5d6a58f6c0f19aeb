/*
 * Small numeric helpers: point-to-segment distance with a degenerate-segment fallback, a square
 * root clamping negatives to zero, linear interpolation, and squaring.
 */
package app.dalririx.core.model

import kotlin.math.max

fun distToSegment(p: Vec2, a: Vec2, b: Vec2): Double {
    val abx = b.x - a.x; val aby = b.y - a.y
    val len2 = abx * abx + aby * aby
    if (len2 < 1e-12) return p.dist(a)
    val t = (((p.x - a.x) * abx + (p.y - a.y) * aby) / len2).coerceIn(0.0, 1.0)
    return Math.hypot(p.x - (a.x + abx * t), p.y - (a.y + aby * t))
}

fun safeSqrt(v: Double) = Math.sqrt(max(0.0, v))

fun lerp(a: Double, b: Double, t: Double) = a + (b - a) * t

fun lerp(a: Vec2, b: Vec2, t: Double) = a + (b - a) * t

fun sqr(v: Double) = v * v
