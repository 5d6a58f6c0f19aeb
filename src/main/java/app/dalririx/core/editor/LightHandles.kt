/*
 * Places a light's handles in local coordinates and maps them into the scene through its
 * transform. drag goes the other way. It measures the pointer's distance from the mapped origin
 * and divides by the transform's uniform scale to get local lengths. A direction drag rebuilds the
 * transform as translate, rotate and scale, so any skew or uneven scale is dropped.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Интерактивные ручки источника света (радиус / направление / угол
 * конуса) в локальных координатах, переносимые через аффинную матрицу
 * элемента. Перетаскивание мапит позицию обратно и возвращает
 * обновлённый `LightElement`.
 */
object LightHandles {
    /** Локальная длина стрелки направления света. */
    const val SUN_ARROW = 90.0

    enum class H { RADIUS, DIRECTION, CONE }
    data class Handle(val h: H, val pos: Vec2)

    /** Узлы ручек в локальных координатах источника. */
    fun local(e: LightElement): List<Handle> = when (e.kind) {
        LightKind.POINT -> listOf(Handle(H.RADIUS, Vec2(e.radius, 0.0)))
        LightKind.SUN -> listOf(Handle(H.DIRECTION, Vec2(SUN_ARROW, 0.0)))
        LightKind.SPOT -> {
            // With cone 60 and radius 100, half is 30°, so the CONE handle sits at (86.6, 50).
            val half = Math.toRadians(e.cone / 2)
            listOf(
                Handle(H.DIRECTION, Vec2(e.radius, 0.0)),
                Handle(H.CONE, Vec2(e.radius * cos(half), e.radius * sin(half))),
            )
        }
    }

    /** Узлы ручек, уже перенесённые через матрицу элемента в координаты сцены. */
    fun scene(e: LightElement): List<Handle> =
        local(e).map { it.copy(pos = e.transform.apply(it.pos)) }

    /**
     * Square root of the absolute determinant. A uniform scale of 2 gives det 4, so the result is
     * 2. The floor keeps division by it finite.
     */
    internal fun scaleOf(m: Affine): Double =
        sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(1e-9)

    /**
     * Применяет перетаскивание ручки [h] в сцена-точке [p] и возвращает
     * обновлённый источник.
     */
    fun drag(e: LightElement, h: H, p: Vec2): LightElement {
        val origin = e.transform.apply(Vec2.ZERO)
        val s = scaleOf(e.transform)
        val d = hypot(p.x - origin.x, p.y - origin.y)
        return when (h) {
            // With d 200 and s 2, the radius is 100. It never drops below 10.
            H.RADIUS -> e.copy(radius = (d / s).coerceAtLeast(10.0))
            H.DIRECTION -> {
                // A pointer on the origin gives no angle, so the light is returned unchanged.
                if (d < 1e-6) return e
                val rot = atan2(p.y - origin.y, p.x - origin.x)
                // Сохраняем сцена-масштаб.
                val m = Affine.translate(origin.x, origin.y)
                    .times(Affine.rotate(rot))
                    .times(Affine.scale(s))
                if (e.kind == LightKind.SPOT) e.copy(transform = m, radius = (d / s).coerceAtLeast(10.0))
                else e.copy(transform = m)
            }
            H.CONE -> {
                // Local point (50,50) is 45° off the axis, so the cone becomes 90, clamped to
                // 2..170.
                val lp = e.transform.inverse().apply(p)
                e.copy(cone = (abs(Math.toDegrees(atan2(lp.y, lp.x))) * 2).coerceIn(2.0, 170.0))
            }
        }
    }
}
