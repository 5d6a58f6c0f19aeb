/*
 * Walks a list of draw ops and, after each fill or stroke that a light targets, inserts copies of
 * that op restyled as light overlays. apply matches every op against each light in Ctx.lights,
 * checking the op's layer, its element id and the owner ranges in Ctx.owners. overlays then emits
 * an ADD bloom and, if shading is on, a MULTIPLY veil. Owner ranges are indices into the same list
 * passed to apply, so Ctx must be filled for that list before apply runs. Spot blooms are
 * bracketed by a ClipPush and ClipPop pair.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp.FillOp
import app.dalririx.core.render.DrawOp.StrokeOp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Light overlays for drawing ops.
 *
 * A light only colours the ops its targets name: by LAYER id, or by OBJECT id
 * (the op's own element, or an owner range that contains the op), and only for
 * the parts (fill / stroke) the target covers. Excluded ids are skipped.
 *
 * Every lit op is followed by its overlays, copies of the op itself:
 *  - Bloom, blend-ADD: a radial gradient around point and spot lights (a spot's
 *    is clipped to its wedge), or a linear gradient across the bounds for a sun.
 *  - Shade, blend-MULTIPLY: a linear veil across the bounds, pointing away from
 *    the light. Ops inside an owner range use the bounds of the whole range, so
 *    its shapes are lit as a group.
 */
object Lighting {

    /** Per-thread lighting context. */
    val current = ThreadLocal<Ctx>()

    /** One placed light: the element, the affine placing it in canvas space,
     *  and its opacity. */
    class At(val e: LightElement, val m: Affine, val alpha: Double)

    /**
     * Half-open index range [from, to) of ops owned by object id; ops at from through to - 1 count
     * as inside it.
     */
    class Range(val id: String, val from: Int, val to: Int)

    /** The lights and the owner ranges that ops are lit with. */
    class Ctx(val root: List<DrawOp>) {
        // Lights are tried in list order, so an op's overlays come out in this order too.
        val lights = ArrayList<At>()
        // Ranges may nest or overlap, and one id may own several ranges.
        val owners = ArrayList<Range>()
    }

    /**
     * Ops that are neither fill nor stroke have no element, so they can only match an object
     * through a range.
     */
    private fun elementOf(op: DrawOp): String? = when (op) {
        is FillOp -> op.elementId
        is StrokeOp -> op.elementId
        else -> null
    }

    /**
     * A stroke's box grows by half its width so it covers the painted outline; null when the path
     * has no bounds.
     */
    private fun boundsOf(op: DrawOp): Rect? = when (op) {
        is FillOp -> op.path.bounds()
        is StrokeOp -> op.path.bounds()?.inflate(op.width / 2)
        else -> null
    }

    /** [ops] with each lit op followed by its overlays. */
    fun apply(ops: List<DrawOp>, ctx: Ctx): List<DrawOp> {
        val n = ops.size
        // Outermost owner range per op index; a range starting inside an earlier one is skipped.
        val groupOf = arrayOfNulls<Range>(n)
        var end = -1
        // Sorting by start, then by descending end, lets the widest range claim its ops first.
        // With [2,8), [2,5) and [4,10), only [2,8) is used, so ops 8 and 9 get no group.
        for (r in ctx.owners.sortedWith(compareBy<Range>({ it.from }, { -it.to }))) {
            if (r.from >= end) {
                // Clamped to n so a range reaching past the list cannot overrun the array.
                for (j in r.from until minOf(r.to, n)) groupOf[j] = r
                end = r.to
            }
        }
        // Built from all ranges, including those skipped for grouping, so a nested object can
        // still be targeted by its own id.
        val byId = ctx.owners.groupBy { it.id }
        // Range is a plain class, so the cache is keyed by instance; a null union is not kept by
        // getOrPut and is recomputed.
        val boundsCache = HashMap<Range, Rect?>()
        val out = ArrayList<DrawOp>(n / 2 + n)

        /** Whether op [i] is the element [id] or lies inside one of [id]'s owner ranges. */
        fun inObject(id: String, i: Int, op: DrawOp): Boolean {
            if (elementOf(op) == id) return true
            val ranges = byId[id] ?: return false
            return ranges.any { i >= it.from && i < it.to }
        }

        /** The union of the bounds of op [i]'s owner range, or the op's own bounds outside any. */
        fun groupBounds(i: Int, op: DrawOp): Rect? {
            // An op outside every group uses its own bounds. Ops in one group share a single box,
            // so their gradients line up.
            val r = groupOf[i] ?: return boundsOf(op)
            return boundsCache.getOrPut(r) {
                var u: Rect? = null
                for (j in r.from until minOf(r.to, n)) {
                    val b = boundsOf(ops[j]) ?: continue
                    u = u?.union(b) ?: b
                }
                u
            }
        }

        for (i in 0 until n) {
            val op = ops[i]
            out.add(op)
            // Ops that are themselves light overlays, and guide strokes, are never lit.
            val fill = op is FillOp && !op.light
            val stroke = op is StrokeOp && !op.light && !op.guide
            // Other op kinds, such as clips, and invisible ops pass through with no overlays.
            if (!fill && !stroke || op.opacity <= 0.0) continue
            // The cast holds because fill or stroke is true only for these two types.
            val lay = if (op is FillOp) op.layerId else (op as StrokeOp).layerId
            for (l in ctx.lights) {
                if (l.e.targets.isEmpty()) continue
                // Used only as a yes/no test, so several matching targets still give one set of
                // overlays per light.
                l.e.targets.find { t ->
                    (t.part == LightPart.ALL || (t.part == LightPart.FILL && fill) || (t.part == LightPart.STROKE && stroke)) &&
                        when (t.kind) {
                            LightTargetKind.LAYER -> lay == t.id
                            LightTargetKind.OBJECT -> inObject(t.id, i, op)
                        }
                } ?: continue
                // Exclusion wins over any target; each excluded id is checked both as a layer id
                // and as an object id.
                if (l.e.exclude.any { id -> id == lay || inObject(id, i, op) }) continue
                overlays(l, op, groupBounds(i, op), out)
            }
        }
        return out
    }

    /**
     * Keeps the RGB and replaces the alpha byte; for example a = 0.5 gives 127 (0x7F).
     */
    private fun rgbA(c: Int, a: Double): Int = (c and 0x00FFFFFF) or ((a.coerceIn(0.0, 1.0) * 255).toInt() shl 24)

    /** Linear gradient along [u], spanning [b]'s extent in that direction; null
     *  when [b] has no extent along [u]. */
    private fun across(b: Rect, u: Vec2, stops: List<GradientStop>): Gradient? {
        // Projects the four corners onto u to find how far the box reaches along that direction.
        val corners = listOf(Vec2(b.left, b.top), Vec2(b.right, b.top), Vec2(b.left, b.bottom), Vec2(b.right, b.bottom))
        val dots = corners.map { it.x * u.x + it.y * u.y }
        val dMin = dots.min(); val dMax = dots.max()
        // Returns null for a box that is flat along u, such as a vertical line when u = (1,0).
        if (dMax - dMin < 1e-6) return null
        val c = Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2)
        val cd = c.x * u.x + c.y * u.y
        // For a box from 0 to 100 in x and 0 to 50 in y, with u = (1,0): cd = 50, p0 = (0,25), p1
        // = (100,25), half = (50,0) and v = (0,50).
        val p0 = Vec2(c.x + u.x * (dMin - cd), c.y + u.y * (dMin - cd))
        val p1 = Vec2(c.x + u.x * (dMax - cd), c.y + u.y * (dMax - cd))
        val mid = Vec2((p0.x + p1.x) / 2, (p0.y + p1.y) / 2)
        val half = Vec2((p1.x - p0.x) / 2, (p1.y - p0.y) / 2)
        val v = Vec2(-half.y, half.x) // 90° CCW — keeps the axis a proper rotation
        return Gradient(GradientKind.LINEAR, stops, Affine(half.x, half.y, v.x, v.y, mid.x, mid.y))
    }

    /**
     * Copies the op, so its path and opacity carry over and only paint, gradient and blend change;
     * the copy is marked light, so lighting and colour pick pass over it.
     */
    private fun overlay(op: DrawOp, color: Int, g: Gradient?, blend: BlendMode): DrawOp = when (op) {
        is FillOp -> op.copy(color = color, gradient = g, blend = blend, light = true)
        is StrokeOp -> op.copy(color = color, gradient = g, blend = blend, light = true)
        else -> op
    }

    /** Wedge polygon for a spot light: apex [p], centred on [dir] (radians),
     *  [cone] degrees wide (clamped to 1–179), radius [r]. */
    fun cone(p: Vec2, dir: Double, cone: Double, r: Double): PathData {
        // With cone 90 and dir 0, half is π/4, so the arc runs from -π/4 to +π/4.
        val half = Math.toRadians(cone.coerceIn(1.0, 179.0)) / 2
        // 24 segments give 25 arc points after the apex, closed back to it.
        val n = 24
        val pts = ArrayList<Vec2>(n + 2)
        pts.add(p)
        var i = 0
        while (i <= n) {
            val a = dir - half + 2 * half * i / n
            pts.add(Vec2(p.x + cos(a) * r, p.y + sin(a) * r))
            i++
        }
        return PathData.polyline(pts, true)
    }

    private fun overlays(l: At, op: DrawOp, b: Rect?, out: MutableList<DrawOp>) {
        val e = l.e
        val m = l.m
        // The light's origin in world space.
        val p = m.apply(Vec2.ZERO)
        // Square root of the absolute determinant gives one scale for the light; a scale of 2 by 3
        // gives about 2.45.
        val s = sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(1e-9) // world per local unit
        val dx = Math.hypot(m.a, m.b).coerceAtLeast(1e-9)
        // The light's axis comes from the affine's x column, normalised.
        val u = Vec2(m.a / dx, m.b / dx) // local +x in world space (rotation part only)
        val power = (e.intensity * l.alpha).coerceIn(0.0, 1.0)
        val softness = e.softness.coerceIn(0.0, 1.0)
        val radius = e.radius * s

        // Only the shade strength uses this value; the bloom ignores it.
        var coverage = 1.0 // how much of the footprint the light actually reaches

        // A sun has no reach test and no radius, and every targeted op gets its bloom.
        if (e.kind == LightKind.SUN) {
            // Linear falloff along the light's axis across the bounds.
            if (power > 0.003) {
                val g = if (b != null) {
                    val stops = listOf(
                        GradientStop(0.0, rgbA(e.color, power)),
                        GradientStop(1.0, rgbA(e.color, (1 - softness) * power))
                    )
                    across(b, u, stops)
                } else null
                out.add(overlay(op, rgbA(e.color, power), g, BlendMode.ADD))
            }
        } else {
            if (b != null) {
                val qx = p.x.coerceIn(b.left, b.right)
                val qy = p.y.coerceIn(b.top, b.bottom)
                // Uses the box point nearest the light. Returning here also skips the shade.
                if (Math.hypot(qx - p.x, qy - p.y) > radius) return // doesn't reach it
                val c = Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2)
                val d = c.dist(p)
                val full = (1 - softness) * radius
                // For radius 100 and softness 0.4, full = 60; a centre at distance 80 gives (100 -
                // 80) / 40 = 0.5.
                coverage = if (d <= full) 1.0 else ((radius - d) / (radius - full).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
                if (e.kind == LightKind.SPOT && d > 1e-6) {
                    // Angle from the light axis to the box centre, wrapped into [-π, π].
                    var diff = atan2(c.y - p.y, c.x - p.x) - atan2(u.y, u.x)
                    while (diff > Math.PI) diff -= 2 * Math.PI
                    while (diff < -Math.PI) diff += 2 * Math.PI
                    // Outside the cone only the shade is dropped; the bloom is still drawn and
                    // clipped to the wedge.
                    if (abs(Math.toDegrees(diff)) > e.cone / 2) coverage = 0.0
                }
            }
            if (power > 0.003) {
                val stops = ArrayList<GradientStop>()
                stops.add(GradientStop(0.0, rgbA(e.color, power)))
                // Holds full power out to 1 - softness, then fades. This stop is left out when it
                // would sit on stop 0.
                if (softness < 0.999) stops.add(GradientStop(1 - softness, rgbA(e.color, power)))
                stops.add(GradientStop(1.0, rgbA(e.color, 0.0)))
                // Maps the unit circle to a circle of the given radius centred on the light.
                val g = Gradient(GradientKind.RADIAL, stops, Affine(radius, 0.0, 0.0, radius, p.x, p.y))
                val ov = overlay(op, rgbA(e.color, power), g, BlendMode.ADD)
                if (e.kind == LightKind.SPOT) {
                    // Clip the bloom to the spot's wedge.
                    out.add(DrawOp.ClipPush(listOf(cone(p, atan2(u.y, u.x), e.cone, radius * 1.02))))
                    out.add(ov)
                    out.add(DrawOp.ClipPop)
                } else out.add(ov)
            }
        }

        if (e.shade && b != null) {
            // A sun always has coverage 1.
            val a = (e.shadeStrength * coverage * l.alpha).coerceIn(0.0, 1.0)
            if (a <= 0.003) return
            val u2: Vec2
            // A sun shades along its own axis; other lights shade along the line from the light to
            // the box centre.
            if (e.kind == LightKind.SUN) u2 = u
            else {
                val c = Vec2((b.left + b.right) / 2, (b.top + b.bottom) / 2)
                val d = c.dist(p)
                if (d < 1e-6) return
                u2 = Vec2((c.x - p.x) / d, (c.y - p.y) / d)
            }
            // -1 is opaque white, which leaves a MULTIPLY unchanged; the shade colour is forced
            // opaque before mixing.
            val shade = Colors.lerp(-1, e.shadeColor or 0xFF000000.toInt(), a)
            // Multiplied veil along the light direction: untouched over the near
            // 40 % of the bounds, darkening to the shade colour at the far edge.
            val stops = listOf(
                GradientStop(0.0, -1),
                GradientStop(0.4, -1),
                GradientStop(1.0, shade),
            )
            // A box with no extent along the direction gets no shade.
            across(b, u2, stops)?.let { g -> out.add(overlay(op, shade, g, BlendMode.MULTIPLY)) }
        }
    }
}
