/*
 * Computes free-transform anchors, picks the handle under a pointer and turns a handle drag into
 * an affine delta, keeping no state between calls. hit chooses a Handle from the press point.
 * matrix then takes that handle, the same rect and pivot, the press point and the current point,
 * and returns the delta for that drag.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

// ── Модель свободного трансформа (чистая математика, без Compose) ─────────────
// 8 масштабирующих ручек + ручка вращения + ручка пивота.

object FreeTransform {

    /**
     * MOVE has no anchor in handles; hit returns it only through its inside and margin rules.
     */
    enum class Handle { TL, T, TR, R, BR, B, BL, L, ROTATE, PIVOT, MOVE }

    /** Все якоря по текущему rect; ручка вращения — над верхней стороной на rotateOffset. */
    fun handles(r: Rect, pivot: Vec2, rotateOffset: Double): Map<Handle, Vec2> {
        val cx = (r.left + r.right) / 2
        val cy = (r.top + r.bottom) / 2
        return mapOf(
            Handle.TL to Vec2(r.left, r.top),
            Handle.T to Vec2(cx, r.top),
            Handle.TR to Vec2(r.right, r.top),
            Handle.R to Vec2(r.right, cy),
            Handle.BR to Vec2(r.right, r.bottom),
            Handle.B to Vec2(cx, r.bottom),
            Handle.BL to Vec2(r.left, r.bottom),
            Handle.L to Vec2(r.left, cy),
            Handle.ROTATE to Vec2(cx, r.top - rotateOffset),
            Handle.PIVOT to pivot,
        )
    }

    /**
     * Хит-тест: ближайший из попавших в радиус захвата хэндлов с учётом веса.
     * Внутри прямоугольника (вне хэндлов) — MOVE; рядом с угловыми якорями снаружи — ROTATE.
     */
    fun hit(r: Rect, pivot: Vec2, p: Vec2, tol: Double, rotateOffset: Double): Handle? {
        val hs = handles(r, pivot, rotateOffset)
        val thin = min(r.width, r.height) < 2 * tol   // rect у́же двух радиусов захвата → зоны хэндлов перекрываются
        var best: Handle? = null
        var bestD = Double.MAX_VALUE
        for ((h, a) in hs) {
            val d = a.dist(p)
            // У PIVOT радиус меньше, чем у остальных: 0.9×tol, на тонких rect — 0.3×tol,
            // а если rect уже tol — пивот не ловится вовсе.
            val r0 = when (h) {
                // With tol 10, a rect 15 units wide is thin, so the pivot radius is 3; at 8 units
                // wide the radius becomes 0.
                Handle.PIVOT -> if (min(r.width, r.height) < tol) 0.0 else tol * if (thin) 0.3 else 0.9
                else -> tol
            }
            // Зоны хэндлов могут пересекаться; побеждает минимум взвешенной дистанции:
            // ROTATE получает небольшой приоритет, PIVOT — небольшой штраф.
            val weight = when (h) {
                Handle.ROTATE -> 0.85
                Handle.PIVOT -> 1.10
                else -> 1.0
            }
            // A handle must pass both the radius test and the weighted comparison; with tol 10,
            // ROTATE at distance 8 scores 6.8 and beats an edge handle at distance 7.
            if (d <= r0 && d * weight < bestD) { bestD = d * weight; best = h }
        }
        // На тонком rect масштабирующие хэндлы внутри прямоугольника уступают MOVE
        val inside = r.contains(p)
        // The loop never yields MOVE, so this override is the only way a hit anchor is turned into
        // MOVE.
        if (best != null) return if (inside && thin && best != Handle.ROTATE && best != Handle.PIVOT) Handle.MOVE else best
        if (inside) return Handle.MOVE
        // Вокруг угловых якорей (до 2.2× радиуса захвата) — ROTATE
        val slack = 2.2 * tol
        // This is reached only outside the rect with no anchor hit, so it forms a ring between tol
        // and 2.2·tol around the corners.
        val rotate = listOf(Handle.TL, Handle.TR, Handle.BR, Handle.BL)
            .any { val a = hs.getValue(it); a.dist(p) <= slack }
        if (rotate) return Handle.ROTATE
        // небольшой запас вокруг прямоугольника — ещё MOVE
        if (r.inflate(0.5 * tol).contains(p)) return Handle.MOVE
        return null
    }

    /** Не даёт значению приблизиться к нулю (знак сохраняется), чтобы матрица не вырождалась. */
    private fun safe(v: Double) = if (kotlin.math.abs(v) < 0.01) (if (v < 0.0) -0.01 else 0.01) else v

    /**
     * Матрица дельты при перетаскивании ручки h из from в to относительно прямоугольника r и пивота pivot.
     * Угловые ручки масштабируют относительно противоположного угла, боковые — масштабируют по своей оси и скашивают.
     */
    fun matrix(r: Rect, h: Handle, from: Vec2, to: Vec2, pivot: Vec2, keepRatio: Boolean): Affine {
        val d = to - from
        return when (h) {
            Handle.MOVE -> Affine.translate(d.x, d.y)
            Handle.PIVOT -> Affine.IDENTITY
            Handle.ROTATE -> {
                // Signed angle swept around the pivot from the press point to the current point.
                val a = atan2(to.y - pivot.y, to.x - pivot.x) - atan2(from.y - pivot.y, from.x - pivot.x)
                // Wrapping the rotation in these translations makes the pivot its centre.
                Affine.translate(pivot.x, pivot.y) * Affine.rotate(a) * Affine.translate(-pivot.x, -pivot.y)
            }
            Handle.TL, Handle.TR, Handle.BR, Handle.BL -> {
                val x1 = if (h == Handle.TL || h == Handle.BL) r.left else r.right
                val y1 = if (h == Handle.TL || h == Handle.TR) r.top else r.bottom
                val x0 = if (x1 == r.left) r.right else r.left
                val y0 = if (y1 == r.top) r.bottom else r.top
                // x0,y0 is the fixed opposite corner. With left 0 and right 100, dragging BR by 50
                // in x gives (50+100)/100 = 1.5, and safe keeps both the divisor and the result at
                // least 0.01 in magnitude.
                var sx = safe((d.x + x1 - x0) / safe(x1 - x0))
                var sy = safe((d.y + y1 - y0) / safe(y1 - y0))
                // Example: sx 1.5 and sy -2 both become -2, which mirrors the x axis as well.
                if (keepRatio) { sx = if (abs(sx) > abs(sy)) sx else sy; sy = sx }   // берём больший по модулю масштаб
                Affine.translate(x0, y0) * Affine.scale(sx, sy) * Affine.translate(-x0, -y0)
            }
            Handle.R, Handle.L -> {
                val x1 = if (h == Handle.R) r.right else r.left
                val x0 = if (h == Handle.R) r.left else r.right
                val sx = safe(x1 - x0)
                // Here sx is the signed width, not a scale; a width of 100 dragged right by 20
                // gives sy = 1.2.
                val sy = safe((x1 + d.x - x0) / sx)
                // Vertical drag becomes shear: dragging down by 10 on a width of 100 gives 0.1.
                val shx = d.y / sx
                // The constant terms are set so that side x0 does not move.
                Affine(sy, shx, 0.0, 1.0, x0 - sy * x0, -shx * x0)
            }
            Handle.T, Handle.B -> {
                val y1 = if (h == Handle.B) r.bottom else r.top
                val y0 = if (h == Handle.B) r.top else r.bottom
                val sy = safe(y1 - y0)
                val sy2 = safe((y1 + d.y - y0) / sy)
                val shy = d.x / sy
                // The vertical axis uses the same scheme: shy is the horizontal drag over the
                // signed height, and edge y0 stays fixed.
                Affine(1.0, 0.0, shy, sy2, -shy * y0, y0 - sy2 * y0)
            }
        }
    }
}
