/*
 * A 2D affine transform of six numbers, x' = a·x + c·y + tx and y' = b·x + d·y + ty. `times` composes
 * with the right factor applied first; `decompose` splits the matrix into translation, rotation, skew
 * and scale so tweens can blend each part, and `compose` rebuilds it.
 */
package app.dalririx.core.model

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

data class Affine(val a: Double, val b: Double, val c: Double, val d: Double, val tx: Double, val ty: Double) {

    /** this ∘ o: [o] is applied first, then this. */
    operator fun times(o: Affine) = Affine(
        a * o.a + c * o.b, b * o.a + d * o.b,
        a * o.c + c * o.d, b * o.c + d * o.d,
        a * o.tx + c * o.ty + tx, b * o.tx + d * o.ty + ty,
    )

    fun apply(p: Vec2) = Vec2(a * p.x + c * p.y + tx, b * p.x + d * p.y + ty)

    /** A singular matrix (determinant under 1e-12) has no inverse and gives IDENTITY. */
    fun inverse(): Affine {
        val det = a * d - b * c
        if (abs(det) < 1e-12) return IDENTITY
        val ia = d / det; val ib = -b / det; val ic = -c / det; val id = a / det
        return Affine(ia, ib, ic, id, -(ia * tx + ic * ty), -(ib * tx + id * ty))
    }

    /** Splits into translate · rotate(rotation) · skew (x shear by tan(skew)) · scale(sx, sy); a mirror goes to sy. */
    fun decompose(): Decomposed {
        val sx = hypot(a, b)
        val rot = if (sx < 1e-12) 0.0 else atan2(b, a)
        val cs = cos(rot); val sn = sin(rot)
        val sy = -c * sn + d * cs
        val shear = c * cs + d * sn
        val skew = if (abs(sy) < 1e-12) 0.0 else atan(shear / sy)
        return Decomposed(tx, ty, sx, sy, rot, skew)
    }

    /** [a, b, c, d, tx, ty], the order [fromList] reads. */
    fun toList(): List<Double> = listOf(a, b, c, d, tx, ty)

    /** Parts of a transform; [rotation] and [skew] are in radians. */
    data class Decomposed(val tx: Double, val ty: Double, val sx: Double, val sy: Double, val rotation: Double, val skew: Double) {
        fun compose(): Affine {
            val cs = cos(rotation); val sn = sin(rotation); val k = tan(skew)
            return Affine(sx * cs, sx * sn, sy * (k * cs - sn), sy * (k * sn + cs), tx, ty)
        }
    }

    companion object {
        val IDENTITY = Affine(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        fun translate(x: Double, y: Double) = Affine(1.0, 0.0, 0.0, 1.0, x, y)
        fun scale(k: Double) = scale(k, k)
        fun scale(sx: Double, sy: Double) = Affine(sx, 0.0, 0.0, sy, 0.0, 0.0)
        fun rotate(radians: Double): Affine { val cs = cos(radians); val sn = sin(radians); return Affine(cs, sn, -sn, cs, 0.0, 0.0) }
        /** Reads [toList]'s order; a list shorter than six numbers gives IDENTITY. */
        fun fromList(l: List<Double>) = if (l.size < 6) IDENTITY else Affine(l[0], l[1], l[2], l[3], l[4], l[5])
    }
}
