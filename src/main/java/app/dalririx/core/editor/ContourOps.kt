/*
 * Turns stroke lines into filled outlines. capsules covers a polyline with one rectangle per edge
 * and polygons at its vertices, and strokeShape feeds those capsules, or a width-profile outline,
 * into a non-zero union. linesToFills groups the chosen line strokes by color, opacity and blend,
 * and adds one fill per group. edgeBand puts capsules around every ring of a fill and intersects
 * them with the fill. Rings are turned to positive area before each union so that overlapping
 * pieces add together instead of cancelling.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.WidthProfile
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Vec2
import kotlin.math.cos
import kotlin.math.sin

/** Операции с контурами: обводка → заливка, контур обводки, полоса вдоль границ. */
object ContourOps {

    /**
     * Капсулы обводки — кольца в порядке против часовой (+area).
     * [closed] — замкнутая линия: круги во всех вершинах;
     * [roundEnds] — круги и на концах незамкнутой линии.
     */
    fun capsules(line: List<Vec2>, r: Double, closed: Boolean, roundEnds: Boolean = true): List<List<Vec2>> {
        // описанный n-угольник: радиус r / cos(π/n)
        fun circle(n: Int, r: Double, c: Vec2) = (0 until n).map { i ->
            val a = 2 * Math.PI * i / n; val a0 = Math.PI / n   // +area
            // The vertex radius r / cos(π/n) places each edge midpoint exactly at r, so the
            // polygon contains the true circle; for n=16 the vertices sit about 1.02r out.
            Vec2(c.x + r / cos(a0) * cos(a), c.y + r / cos(a0) * sin(a))
        }

        val pts = ArrayList<Vec2>()
        // Dropping consecutive points closer than 1e-6 keeps normalized() from ever receiving a
        // zero-length edge.
        for (q in line) if (pts.isEmpty() || pts.last().dist(q) > 1e-6) pts.add(q)
        // Repeating the first point makes the edge loop also build the closing edge.
        if (closed && pts.size > 2) { if (pts.first().dist(pts.last()) > 1e-6) pts.add(pts.first()) }
        val out = ArrayList<List<Vec2>>()
        if (pts.isEmpty() || r <= 0.0) return out
        if (pts.size == 1) return listOf(circle(16, r, pts[0]))
        // прямоугольники вдоль рёбер
        for (i in 0 until pts.size - 1) {
            val a = pts[i]; val b = pts[i + 1]
            // Adding and subtracting this offset gives a rectangle 2r wide. For a=(0,0), b=(10,0),
            // r=2 the corners have y=±2; ccw fixes the winding whatever sign perp gives.
            val n = (b - a).normalized().perp() * r
            out += ccw(listOf(a + n, b + n, b - n, a - n))
        }
        // круги в вершинах: у замкнутой — во всех; у незамкнутой — во внутренних
        // и, при roundEnds, на концах.
        val caps = when {
            closed -> pts.indices.toList()
            else -> (1 until pts.size - 1).toList() + if (roundEnds) listOf(0, pts.size - 1) else emptyList()
        }
        for (i in caps.distinct()) out += ccw(circle(16, r, pts[i]))
        return out
    }

    private fun ccw(ring: List<Vec2>): List<Vec2> = if (Planar.area(ring) < 0) ring.reversed() else ring

    /** Контур обводки: по профилю ширины, если он задан, иначе капсулы вдоль линии; объединение по non-zero. */
    fun strokeShape(s: StrokePath): List<List<Vec2>> {
        val prof = s.profile
        val rings = if (prof != null) {
            s.path.flatten().filter { it.size >= 2 }.map { ccw(WidthProfile.outline(it, prof, s.width)) }
        } else {
            s.path.flatten().filter { it.size >= 1 }.flatMap { seg ->
                val cl = seg.size > 2 && seg.first().dist(seg.last()) < 1e-6 || s.path.cmds.lastOrNull() == PathCmd.Close
                // Half the width is used as the capsule radius.
                capsules(seg, s.width / 2, cl, roundEnds = s.cap != LineCap.BUTT) // не BUTT → скруглённые торцы
            }
        }
        return Planar.normalizeNonZero(rings)
    }

    /**
     * Выбранные линии слоя — в заливки: контуры линий с одинаковыми цветом,
     * прозрачностью и режимом наложения объединяются (non-zero) в одну заливку.
     * Линии из [strokeIds] удаляются. Возвращает новый ShapeElement.
     */
    fun linesToFills(e: ShapeElement, strokeIds: Set<String>): ShapeElement {
        val kill = e.strokes.filter { it.id in strokeIds && it.role == StrokeRole.LINE }
        // When no LINE stroke matches, the original element is returned unchanged.
        if (kill.isEmpty()) return e
        var shp = e.copy(strokes = e.strokes.filter { it.id !in strokeIds || it.role != StrokeRole.LINE })
        // For example, two strokes with the same color, opacity and blend merge into one fill.
        for ((key, group) in kill.groupBy { st -> Triple(st.color, st.opacity, st.blend) }) {
            // внешнее кольцо каждой группы — против часовой, дыры — по часовой; затем объединение по non-zero
            val outline = Planar.normalizeNonZero(group.flatMap { st ->
                Planar.groups(strokeShape(st)).flatMap { g -> g.map { ring -> ccwIfOuter(ring, g) } }
            })
            if (outline.isNotEmpty())
                // Each addFill result is threaded into the next pass, so fills build up in group
                // order.
                shp = MergeOps.addFill(shp, Fill(Ids.next("fl"), key.first,
                    ExactFill.toPath(outline),
                    key.second, key.third)).shape
        }
        return shp
    }

    private fun ccwIfOuter(ring: List<Vec2>, g: List<List<Vec2>>): List<Vec2> =
        if (ring === g[0]) ccw(ring) else if (Planar.area(ring) > 0) ring.reversed() else ring

    /** Полоса ширины [w] вдоль всех границ заливки внутри неё (non-zero капсулы колец ∩ заливка). */
    fun edgeBand(fill: Fill, w: Double): List<List<Vec2>> {
        val rings = MergeOps.rings(fill.path)
        if (rings.isEmpty() || w <= 0.0) return emptyList()
        // Capsules reach w on both sides of every boundary, and the intersection keeps only the
        // inner side, a band w wide.
        val caps = Planar.normalizeNonZero(rings.flatMap { capsules(it, w, closed = true) })
        return Planar.boolean(rings, caps, Planar.Companion.Op.INTERSECT)
    }
}
