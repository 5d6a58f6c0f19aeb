/*
 * Builds an edge table from polygon rings and answers point-in-polygon queries by the even-odd or
 * the nonzero rule. The constructor flattens every ring of at least three points into closed edges
 * in parallel coordinate arrays. It then files each edge into every horizontal band its y-span
 * touches. evenOdd and winding scan only the band holding the query y and count crossings of a ray
 * towards +x.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2
import kotlin.math.max
import kotlin.math.min

/**
 * Kanten-Index über die Ringe eines Polygons für Punkt-in-Polygon-Tests (even-odd und
 * nonzero winding). Ringe mit weniger als 3 Punkten werden ignoriert. Die Kanten werden
 * in horizontale Bänder einsortiert, sodass eine Abfrage nur die Kanten im Band von y prüft.
 */
class RingIndex(rings: List<List<Vec2>>) {
    /**
     * Edge e runs from (ax[e], ay[e]) to (bx[e], by[e]).
     */
    private val ax: DoubleArray; private val ay: DoubleArray
    private val bx: DoubleArray; private val by: DoubleArray
    /**
     * An edge appears in every band its y-span touches, so one band holds every edge a horizontal
     * ray at that y can cross.
     */
    private val bands: Array<IntArray>
    private val y0: Double; private val bandH: Double

    init {
        var count = 0
        for (r in rings) if (r.size >= 3) count += r.size
        ax = DoubleArray(count); ay = DoubleArray(count); bx = DoubleArray(count); by = DoubleArray(count)
        var k = 0; var minY = Double.POSITIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        for (r in rings) {
            if (r.size < 3) continue
            for (i in r.indices) {
                // The modulo closes each ring with an edge from the last point back to the first.
                val a = r[i]; val b = r[(i + 1) % r.size]
                ax[k] = a.x; ay[k] = a.y; bx[k] = b.x; by[k] = b.y; k++
                if (a.y < minY) minY = a.y; if (a.y > maxY) maxY = a.y
            }
        }
        // About one band per four edges, clamped to 1..512: 100 edges give 25 bands. An empty
        // index still gets one band.
        val n = if (count == 0) 1 else (count / 4).coerceIn(1, 512)
        y0 = if (count == 0) 0.0 else minY
        // A flat polygon gets a band height of 1, which avoids dividing by zero in band.
        bandH = if (count == 0 || maxY <= minY) 1.0 else (maxY - minY) / n
        val tmp = Array(n) { IntList() }
        for (i in 0 until count) {
            val b0 = band(min(ay[i], by[i]), n); val b1 = band(max(ay[i], by[i]), n)
            for (b in b0..b1) tmp[b].add(i)
        }
        bands = Array(n) { tmp[it].toArray() }
    }

    /**
     * Clamping sends queries above or below the polygon into the outer bands, whose edges cannot
     * cross there.
     */
    private fun band(y: Double, n: Int) = (((y - y0) / bandH).toInt()).coerceIn(0, n - 1)

    /** even-odd */
    fun evenOdd(x: Double, y: Double): Boolean {
        if (ax.isEmpty()) return false
        var inside = false
        for (e in bands[band(y, bands.size)]) {
            val cy1 = ay[e] > y; val cy2 = by[e] > y
            // The half-open test counts a shared vertex only once and skips horizontal edges, so
            // the division below never hits zero.
            if (cy1 == cy2) continue
            // Flips the state when the edge crosses y to the right of x.
            if (x < (ax[e] - bx[e]) * (y - by[e]) / (ay[e] - by[e]) + bx[e]) inside = !inside
        }
        return inside
    }

    /** nonzero winding */
    fun winding(x: Double, y: Double): Int {
        if (ax.isEmpty()) return 0
        var wn = 0
        for (e in bands[band(y, bands.size)]) {
            // An upward edge with the point on its left adds one; a downward edge with the point
            // on its right subtracts one.
            if (ay[e] <= y) {
                if (by[e] > y && (bx[e] - ax[e]) * (y - ay[e]) - (x - ax[e]) * (by[e] - ay[e]) > 0) wn++
            } else {
                if (by[e] <= y && (bx[e] - ax[e]) * (y - ay[e]) - (x - ax[e]) * (by[e] - ay[e]) < 0) wn--
            }
        }
        return wn
    }

    private class IntList {
        private var a = IntArray(8); private var n = 0
        /**
         * The buffer doubles when full, so adding is amortised constant time.
         */
        fun add(v: Int) { if (n == a.size) a = a.copyOf(n * 2); a[n++] = v }
        fun toArray() = a.copyOf(n)
    }
}
