/*
 * Picks the colour under a scene point by replaying draw operations in order and keeping the last
 * visible operation that covers it. A stack of flags tracks whether the point lies inside each
 * active clip, and an operation counts only while every flag is true. Fills, strokes, text and
 * bitmaps each have their own hit test, and gradientAt, onLine, segDist and inText are the
 * geometry helpers. If nothing hits, the background colour is returned.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Colors
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import kotlin.math.abs

/**
 * Выборка цвета под курсором: цвет задаёт последняя в порядке отрисовки видимая
 * операция, накрывающая точку; если такой нет — фон.
 */
object ColorPick {

    enum class Kind { FILL, LINE, TEXT, IMAGE, BACKGROUND }

    /**
     * @param tol минимальный допуск попадания по линии.
     * @param pixel цвет пикселя растра по mediaId и координатам текстуры; null — нет данных.
     */
    fun at(
        ops: List<app.dalririx.core.render.DrawOp>,
        p: Vec2,
        background: Int,
        tol: Double = 0.0,
        pixel: (mediaId: String, tx: Double, ty: Double) -> Int? = { _, _, _ -> null },
    ): Picked {
        // Стек клипов: для каждого ClipPush — попадает ли точка в его область.
        val clipHits = ArrayList<Boolean>()
        // Each later hit overwrites this one, so the topmost drawn operation wins.
        var hit: Picked? = null
        for (op in ops.expandParticles()) {
            when (op) {
                is app.dalririx.core.render.DrawOp.ClipPush -> clipHits.add(op.paths.any { it.contains(p) })
                // A pop with no matching push is ignored rather than failing.
                app.dalririx.core.render.DrawOp.ClipPop -> if (clipHits.isNotEmpty()) clipHits.removeAt(clipHits.size - 1)
                is app.dalririx.core.render.DrawOp.FillOp ->
                    if (!op.light && clipHits.all { it } && (op.clip == null || op.clip.contains(p)) && op.path.contains(p)) {
                        val c = op.gradient?.let { gradientAt(it, p) } ?: op.color
                        // Fully transparent colours leave the earlier hit in place.
                        if (Colors.alpha(c) > 0.0) hit = Picked(c, Kind.FILL)
                    }
                is app.dalririx.core.render.DrawOp.StrokeOp ->
                    if (!op.light && !op.guide && clipHits.all { it } && onLine(op.path, p, maxOf(op.width / 2, tol)) && Colors.alpha(op.color) > 0.0) {
                        hit = Picked(op.color, Kind.LINE)
                    }
                is app.dalririx.core.render.DrawOp.TextOp ->
                    if (clipHits.all { it }) {
                        if (inText(op, p) && Colors.alpha(op.style.color) > 0.0) hit = Picked(op.style.color, Kind.TEXT)
                    }
                is app.dalririx.core.render.DrawOp.BitmapOp ->
                    if (clipHits.all { it }) {
                        val pt = op.transform.inverse().apply(p)   // сцена → локальные координаты растра
                        // The mesh returns null for points outside all its triangles, and then no
                        // pixel is sampled.
                        val tex = if (op.mesh != null) op.mesh.toTexture(pt) else pt     // mesh → текстура растра
                        tex?.let { t ->
                            pixel(op.mediaId, t.x, t.y)?.let { c ->
                                if (Colors.alpha(c) > 0.0) hit = Picked(c, Kind.IMAGE)
                            }
                        }
                    }
                else -> {}
            }
        }
        return hit ?: Picked(background, Kind.BACKGROUND)
    }

    /** Цвет градиента в точке: линейный — по x в пространстве matrix, радиальный — по расстоянию от центра. */
    fun gradientAt(g: Gradient, p: Vec2): Int {
        val det = g.matrix.a * g.matrix.d - g.matrix.b * g.matrix.c
        // A singular matrix cannot be inverted, so the colour at position 0 is used.
        if (abs(det) < 1e-12) return g.colorAt(0.0)
        val local = g.matrix.inverse().apply(p)
        // Linear maps local x from -1..1 onto 0..1, so x=0 gives 0.5. Radial uses the local
        // radius, so (0.6, 0.8) gives 1.
        val t = if (g.kind == GradientKind.LINEAR) (local.x + 1.0) / 2.0 else Math.hypot(local.x, local.y)
        return g.colorAt(t.coerceIn(0.0, 1.0))
    }

    private fun onLine(path: PathData, p: Vec2, r: Double): Boolean {
        val box = path.bounds() ?: return false
        // Rejects points outside the path's bounds grown by r before the per-segment checks.
        if (p.x < box.left - r || p.x > box.right + r || p.y < box.top - r || p.y > box.bottom + r) return false
        for (poly in path.flatten()) {
            // A one-point polyline is tested as a dot of radius r.
            if (poly.size == 1 && poly[0].dist(p) <= r) return true
            for (k in 0 until poly.size - 1) if (segDist(p, poly[k], poly[k + 1]) <= r) return true
        }
        return false
    }

    private fun segDist(p: Vec2, a: Vec2, b: Vec2): Double {
        val vx = b.x - a.x; val vy = b.y - a.y
        val len2 = vx * vx + vy * vy
        // Projects p onto the segment and clamps to its ends, e.g. a=(0,0), b=(10,0), p=(15,3)
        // gives t=1 and a distance of hypot(5,3). A zero-length segment uses a.
        val t = if (len2 < 1e-18) 0.0 else (((p.x - a.x) * vx + (p.y - a.y) * vy) / len2).coerceIn(0.0, 1.0)
        return Math.hypot(p.x - (a.x + vx * t), p.y - (a.y + vy * t))
    }

    /**
     * Попадание в прямоугольник текста: ширина — boxWidth или 0.6·size·длина самой длинной строки,
     * высота — 1.25·size на строку.
     */
    private fun inText(op: app.dalririx.core.render.DrawOp.TextOp, p: Vec2): Boolean {
        val lp = op.transform.inverse().apply(p)
        val lines = op.text.split('\n')
        // For "ab\ncde" at size 10, w is 3·10·0.6=18 and h is 2·10·1.25=25, measured in the text's
        // local frame.
        val w = op.boxWidth ?: (lines.maxOf { it.length } * op.style.size * 0.6)
        val h = lines.size * op.style.size * 1.25
        return lp.x in 0.0..w && lp.y in 0.0..h
    }

    data class Picked(val color: Int, val kind: Kind)
}
