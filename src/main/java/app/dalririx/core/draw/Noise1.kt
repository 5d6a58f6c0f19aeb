/*
 * Produces deterministic, smoothly varying 1D noise from a seed. A 256-entry table of random
 * values in [-1, 1) is filled once, and at blends two cosine-interpolated octaves read from it.
 */
package app.dalririx.core.draw

import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor

/** Seeded 1D value noise with two octaves */
class Noise1(seed: Long) {
    private val table = DoubleArray(256).also {
        val r = Random(seed)
        for (i in it.indices) it[i] = r.nextDouble() * 2 - 1
    }

    fun at(x: Double): Double {
        val i0 = floor(x).toInt()
        // The mask with 255 wraps any index, negatives included, so the base octave repeats every
        // 256 units.
        fun v(i: Int) = table[i and 255]
        fun smooth(f: Double): Double { return (1 - cos(f * PI)) / 2 }
        val fa = x - i0
        val a = v(i0) + (v(i0 + 1) - v(i0)) * smooth(fa)
        // second octave for texture
        val x2 = x * 3.7
        val j0 = floor(x2).toInt()
        val fb = x2 - j0
        // Offset 97 makes this octave read different table entries than the first.
        val b = v(j0 + 97) + (v(j0 + 98) - v(j0 + 97)) * smooth(fb)
        // Weights summing to 1 keep the result within [-1, 1].
        return a * 0.7 + b * 0.3
    }
}
