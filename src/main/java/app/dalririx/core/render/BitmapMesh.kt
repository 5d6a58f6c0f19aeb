/*
 * Maps a point in the mesh's deformed vertex space back to texture coordinates by searching the
 * mesh's triangles for one that contains it, then blending the three vertex texture pairs with
 * barycentric weights. The tex and pos arrays use the same vertex index, two floats per vertex,
 * and indices holds three vertex indices per triangle, so all three arrays must stay in step.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.abs

/**
 * Треугольная сетка деформации растра.
 *
 * @property tex пары (u, v) координат текстуры для каждой вершины.
 * @property pos пары (x, y) вершин в локальных координатах растра.
 * @property indices тройки вершин на треугольник.
 */
class BitmapMesh(
    val tex: FloatArray,
    val pos: FloatArray,
    val indices: ShortArray,
) {
    /** Обратное отображение: точка в координатах pos → координаты текстуры (первый треугольник, содержащий точку). */
    fun toTexture(p: Vec2): Vec2? {
        for (t in 0 until indices.size / 3) {
            val a = indices[t * 3].toInt()
            val b = indices[t * 3 + 1].toInt()
            val c = indices[t * 3 + 2].toInt()
            val ax = pos[a * 2].toDouble(); val ay = pos[a * 2 + 1].toDouble()
            val bx = pos[b * 2].toDouble(); val by = pos[b * 2 + 1].toDouble()
            val cx = pos[c * 2].toDouble(); val cy = pos[c * 2 + 1].toDouble()
            // Twice the signed area of triangle abc; a near-zero value marks a degenerate
            // triangle, which is skipped to avoid dividing by zero.
            val den = (by - cy) * (ax - cx) + (ay - cy) * (cx - bx)
            if (abs(den) < 1e-12) continue
            // Barycentric weights, e.g. a=(0,0), b=(1,0), c=(0,1), p=(0.25,0.25) gives den=1,
            // wa=0.5, wb=0.25, wc=0.25.
            val wa = ((by - cy) * (p.x - cx) + (cx - bx) * (p.y - cy)) / den
            val wb = ((cy - ay) * (p.x - cx) + (ax - cx) * (p.y - cy)) / den
            val wc = 1 - wa - wb
            // The small negative tolerance lets points on a shared edge count as inside; the first
            // triangle in index order that passes wins.
            if (wa < -1e-9 || wb < -1e-9 || wc < -1e-9) continue
            return Vec2(
                tex[a * 2] * wa + tex[b * 2] * wb + tex[c * 2] * wc,
                tex[a * 2 + 1] * wa + tex[b * 2 + 1] * wb + tex[c * 2 + 1] * wc,
            )
        }
        return null
    }

    /**
     * Falls back to a zero rect when Rect.of gives null.
     */
    fun bounds(): Rect = Rect.of((0 until pos.size / 2).map { Vec2(pos[it * 2].toDouble(), pos[it * 2 + 1].toDouble()) }) ?: Rect(0.0, 0.0, 0.0, 0.0)
}
