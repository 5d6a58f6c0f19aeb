/*
 * Builds the geometry for a stamp brush. Template rings come either from built-in shapes or from
 * custom part svg, get their winding and ring order normalized by orient and orderHoles, and are
 * memoized in a shared concurrent cache keyed by shape and parts. place turns one input sample
 * into randomized Stamp records. toFills then rotates, scales and translates the template for each
 * stamp and merges the result into one Fill per shaded color. stretch bends the template along a
 * polyline instead, and shade applies the HSV color jitter.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import java.util.Arrays
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stamp brush geometry: shape templates, per-sample stamp placement,
 * colored fills and shapes stretched along a stroke.
 */

object Stamps {

    const val MAX = 1500

    /** Scale between unit-space rings and serialized part svg. */
    const val PART_SCALE = 1000.0
    /**
     * An svg coordinate of 500 becomes 0.5 in unit space; fromUnit is the exact inverse.
     */
    private val toUnit = Affine.scale(1 / PART_SCALE, 1 / PART_SCALE)
    private val fromUnit = Affine.scale(PART_SCALE, PART_SCALE)

    /** svg → unit-space rings; rings with fewer than three points are dropped. */
    fun partRings(p: StampPart): List<List<Vec2>> =
        PathData.parseSvg(p.svg).transformed(toUnit).flatten().filter { it.size >= 3 }

    /** Templates memoized by shape and custom parts; cleared once it grows past 32 entries. */
    private val cache = ConcurrentHashMap<Pair<StampShape, List<StampPart>>,
        List<Pair<Int?, List<List<Vec2>>>>>()

    /** Drawn rings → a custom part, or null when no usable ring remains. */
    fun drawnPart(rings: List<List<Vec2>>): StampPart? =
        rings.filter { it.size >= 3 }.let { r -> r.map { if (Planar.area(it) < 0) it.reversed() else it } }
            .ifEmpty { null }?.let { Planar.normalizeNonZero(it).let(::orient).let(::orderHoles).ifEmpty { null }?.let(::partSvg)?.let { StampPart(it, null) } }

    /** Unit-space rings → serialized part svg. Inverse of [partRings], used by
     *  [drawnPart]. */
    fun partSvg(rings: List<List<Vec2>>): String {
        // Each ring emits a Move, then Lines, then a Close, so ring boundaries survive
        // serialization and partRings can split them apart again.
        val cmds = rings.flatMap { ring ->
            ring.mapIndexed { i, v -> if (i == 0) PathCmd.Move(v.x, v.y) else PathCmd.Line(v.x, v.y) } + PathCmd.Close
        }
        return PathData(cmds).transformed(fromUnit).toSvg()
    }

    /**
     * A null color in a pair means the part takes the caller's base color. Equal shape and part
     * lists share a cache entry.
     */
    fun template(s: BrushSettings): List<Pair<Int?, List<List<Vec2>>>> {
        val key = s.stamp to s.stampParts
        cache[key]?.let { return it }
        // A CUSTOM shape with no parts falls through to builtin, which draws the dot circle.
        val parts: List<Pair<Int?, List<List<Vec2>>>> = if (s.stamp == StampShape.CUSTOM && s.stampParts.isNotEmpty())
            s.stampParts.map { it.color to partRings(it) }
        else listOf(null to builtin(s.stamp))
        // orderHoles() orders a part's rings [outer, hole, hole, next outer,
        // hole, ...] after orient() fixes their winding.
        val out = parts.map { (c, r) -> c to orient(r).let(::orderHoles) }.filter { it.second.isNotEmpty() }
        // The cache is wiped entirely once it holds more than 32 entries, before the new entry is
        // stored. Concurrent callers may build the same template twice, and the last write wins.
        if (cache.size > 32) cache.clear()
        cache[key] = out
        return out
    }

    /**
     * Reorder rings so each outer is followed by its hole(s), then the next
     * outer and its holes. Outers are CCW (area > 0, after [orient]); anything
     * else is a hole.
     */
    private fun orderHoles(rings: List<List<Vec2>>): List<List<Vec2>> {
        // Only strictly positive area counts as an outer, so zero-area rings are treated as holes.
        val outers = rings.filter { Planar.area(it) > 0 }
        val holes = rings.filter { Planar.area(it) <= 0 }.toMutableList()
        val out = mutableListOf<List<Vec2>>()
        for (o in outers) {
            out.add(o)
            // A hole goes to the first outer, in list order, that contains its first vertex. It is
            // removed afterwards so no later outer claims it again.
            val mine = holes.filter { Planar.insidePoly(o, it[0].x, it[0].y) }
            out.addAll(mine)
            holes.removeAll(mine)
        }
        // When there are no outers, out is still empty here, so the input order is returned
        // unchanged.
        if (outers.isEmpty()) return rings            // all-CW or degenerate — leave as traced
        return out + holes                            // holes not inside any outer
    }

    /** Force CCW outers / CW holes via point-in-polygon depth. */
    fun orient(rings: List<List<Vec2>>): List<List<Vec2>> = rings.map { ring ->
        val depth = rings.count { it !== ring && it.size >= 3 && Planar.insidePoly(it, ring[0].x, ring[0].y) }
        // Depth counts the other rings that contain this ring's first vertex. Even depth (0, 2)
        // wants CCW and odd depth wants CW, so a ring inside exactly one other ring ends up
        // clockwise.
        val wantCcw = depth % 2 == 0
        val ccw = Planar.area(ring) > 0
        if (ccw == wantCcw) ring else ring.reversed()
    }

    /** Unit-centered rings per shape at canonical size, inside -1..1. */
    fun builtin(sh: StampShape): List<List<Vec2>> = when (sh) {
        // A 14-gon of radius 0.5.
        StampShape.DOT, StampShape.CUSTOM -> listOf(circle(0.5, 14))
        // Pointed leaf: upper and lower arcs.
        StampShape.LEAF -> {
            // Thirteen points run from (0.5,0) to (-0.5,0) with y up to -0.24. The pow(0.8) bulges
            // the arc beyond a plain sine. The lower arc covers i 13..23 and stops short of the
            // start, because rings close implicitly.
            val top = (0..12).map { i -> val t = i / 12.0 * PI; Vec2(0.5 * cos(t), -0.24 * sin(t).pow(0.8)) }
            val bot = (13 until 24).map { i -> val t = i / 12.0 * PI; Vec2(0.5 * cos(t), 0.24 * abs(sin(t)).pow(0.8)) }
            listOf(top + bot)
        }
        // Curved claw: ridge + tail.
        StampShape.BLADE -> {
            // The ridge runs from x=-0.07 at y=0 to x=0.18 at y=-1. The tail returns from x=0.184
            // to x=0.074, and drop(1) skips its first point at y=-1, level with the ridge tip.
            val ridge = (0..10).map { i -> val t = i / 10.0; Vec2(0.18 * t * t + (1 - t) * -0.07, -t) }
            val tail = (10 downTo 0).map { i -> val t = i / 10.0; Vec2((1 - t) * 0.07 + t * 0.18 * t + 0.004, -t) }
            listOf(ridge + tail.drop(1))
        }
        // 4-arm burst, concave inter-arm cuts (real polygon, non-convex).
        StampShape.SPARK -> listOf(star(4, 0.5, 0.09))
        StampShape.DIAMOND -> listOf(listOf(Vec2(-0.5, 0.0), Vec2(0.0, -0.3), Vec2(0.5, 0.0), Vec2(0.0, 0.3)))
        StampShape.SQUARE -> listOf(listOf(Vec2(-0.5, -0.5), Vec2(0.5, -0.5), Vec2(0.5, 0.5), Vec2(-0.5, 0.5)))
        StampShape.STAR -> listOf(star(5, 0.5, 0.21))
        // Irregular splat: jittered 22-gon body + 4 dot lobes, seeded so it's deterministic.
        StampShape.SPLAT -> {
            // The fixed seed makes every call produce the identical splat.
            val r = Random(1234)
            val body = (0 until 22).map { i ->
                val t = i / 22.0 * 2 * PI; val d = 0.3 * (0.75 + 0.35 * r.nextDouble())
                Vec2(d * cos(t), d * sin(t))
            }
            val lobes = (0 until 4).map {
                // Each lobe center sits 0.38 to 0.48 from the origin at a random angle, with a
                // lobe radius of 0.04 to 0.09.
                val t = 2 * PI * r.nextDouble(); val d = 0.38 + 0.1 * r.nextDouble(); val rr = 0.04 + 0.05 * r.nextDouble()
                circle(rr, 8).map { v -> Vec2(v.x + d * cos(t), v.y + d * sin(t)) }
            }
            listOf(body) + lobes
        }
    }

    private fun circle(r: Double, n: Int) = (0 until n).map { i ->
        val a = i.toDouble() / n * 2 * Math.PI; Vec2(r * Math.cos(a), r * Math.sin(a))
    }

    /**
     * There are 2k vertices spaced 180/k degrees apart, starting at -π/2. Even indices use the
     * outer radius.
     */
    private fun star(k: Int, ro: Double, ri: Double) = (0 until 2 * k).map { i ->
        val a = i.toDouble() / (2 * k) * 2 * Math.PI - Math.PI / 2
        val r = if (i % 2 == 0) ro else ri
        Vec2(r * Math.cos(a), r * Math.sin(a))
    }

    /**
     * Stamps for one input sample [p]. Angle = direction angle (when followed)
     * + the brush's own rotation/jitter.
     */
    fun place(s: BrushSettings, p: Sample, dirAngle: Double, rng: Random): List<Stamp> {
        // Between 1 and 12 stamps are produced per sample. The order of rng draws below fixes the
        // output for a seeded rng.
        val n = s.density.coerceIn(1, 12)
        val out = ArrayList<Stamp>(n)
        repeat(n) {
            // With pressureSize 1 and pressure 0.3, press is 0.3; with pressureSize 0, pressure
            // has no effect.
            val press = 1.0 - s.pressureSize.coerceIn(0.0, 1.0) * (1.0 - p.pressure)
            // The 0.95 cap keeps size at or above 5% of its unjittered value.
            val size = s.size * s.stampScale * press * (1.0 - s.sizeJitter.coerceIn(0.0, 0.95) * rng.nextDouble())
            val r = s.scatter * s.size
            val (ox, oy) = if (r > 0) {
                // Taking the sqrt of a uniform draw spreads offsets evenly over the disk's area,
                // instead of bunching them at the center.
                val a = rng.nextDouble() * 2 * PI; val d = sqrt(rng.nextDouble()) * r
                cos(a) * d to sin(a) * d
            } else 0.0 to 0.0
            // Rotation and its jitter are in degrees, converted to radians and added to the
            // direction angle.
            val angle = (if (s.followDirection) dirAngle else 0.0) +
                Math.toRadians(s.stampRotation + s.rotationJitter * signedRand(rng))
            // Hue and brightness offsets fall in [-jitter, jitter). The alpha factor falls in (1 -
            // opacityJitter, 1].
            out.add(Stamp(p.x + ox, p.y + oy, size, angle, s.hueJitter * signedRand(rng),
                s.brightJitter * signedRand(rng), 1.0 - s.opacityJitter.coerceIn(0.0, 1.0) * rng.nextDouble()))
        }
        return out
    }

    private fun signedRand(r: Random) = r.nextDouble() * 2 - 1

    /**
     * Expand the stamps into flat translated fill paths, colored [baseColor].
     * `stampTint` ignores part colors (monochrome).
     */
    fun toFills(s: BrushSettings, stamps: List<Stamp>, baseColor: Int): List<Fill> {
        // An empty list returns early and skips the template lookup.
        if (stamps.isEmpty()) return emptyList()
        val parts = template(s)
        // Accumulate transformed commands per output color so each color
        // emits one Fill.
        val byColor = LinkedHashMap<Int, ArrayList<app.dalririx.core.model.PathCmd>>()
        for (st in stamps) {
            // Folding scale into the rotation terms means a template radius of 0.5 becomes 0.5 ×
            // scale in output units.
            val cosA = cos(st.angle) * st.scale
            val sinA = sin(st.angle) * st.scale
            for ((fc, rings) in parts) {
                val c = if (s.stampTint || fc == null) baseColor else fc   // tint ignores part colors
                // With hueJitter 20 and hue 7, round(0.7)=1 gives a shift of 10. Five levels are
                // possible per channel.
                val hq = quantize(st.hue, s.hueJitter); val bq = quantize(st.bright, s.brightJitter)
                // Alpha snaps to five levels. With opacityJitter 0.4 and alpha 0.75,
                // 0.25/0.4×4=2.5 rounds to 3, giving 1-3×0.4/4=0.7.
                val a = if (s.opacityJitter > 0) 1.0 - Math.round((1 - st.alpha) / s.opacityJitter * 4).coerceIn(0L, 4L) * s.opacityJitter / 4 else 1.0
                // The key is the final shaded ARGB, so any stamps or parts that shade identically
                // share one path. LinkedHashMap keeps the order in which colors first appear.
                val cmds = byColor.getOrPut(shade(c, hq, bq, a)) { ArrayList() }
                for (ring in rings) {
                    for ((ri, v) in ring.withIndex()) {
                        val x = st.x + v.x * cosA - v.y * sinA
                        val y = st.y + v.x * sinA + v.y * cosA
                        cmds.add(if (ri == 0) app.dalririx.core.model.PathCmd.Move(x, y) else app.dalririx.core.model.PathCmd.Line(x, y))
                    }
                    cmds.add(app.dalririx.core.model.PathCmd.Close)
                }
            }
        }
        // Every Fill gets a fresh id and the brush's overall opacity.
        return byColor.map { (c, cmds) -> Fill(Ids.next("fl"), c, PathData(cmds), s.opacity) }
    }

    /** Snap to half-[step] increments so jitter yields a handful of colors, not thousands. */
    private fun quantize(v: Double, step: Double): Double =
        if (step <= 0) 0.0 else Math.round(v / step * 2).coerceIn(-2L, 2L) * step / 2

    // ---- stroke (non-uniform) ----

    /**
     * Lay the template along [line]: the template's x-extent maps onto the
     * line's full length, y becomes a perpendicular offset scaled by
     * size * stretchWidth.
     */
    fun stretch(s: BrushSettings, line: List<Vec2>): List<Pair<Int?, List<List<Vec2>>>> {
        // cum[i] is the arc length up to point i, with cum[0]=0.
        val cum = DoubleArray(line.size)
        for (i in 1 until line.size) cum[i] = cum[i - 1] + line[i].dist(line[i - 1])
        val total = cum.last()
        // A line that is a single point or has zero length yields nothing.
        if (total < 1e-6) return emptyList()
        val yScale = s.size * s.stretchWidth
        val parts = template(s)
        // The x-extent is taken across all parts, so multi-part templates keep their relative
        // positions along the line.
        val all = parts.flatMap { it.second.flatten() }
        val xMin = all.minOf { it.x }; val xMax = all.maxOf { it.x }
        val pw = (xMax - xMin).coerceAtLeast(1e-6)
        // Edges are subdivided in steps of about 1/60 of the template width, so shapes follow the
        // curve instead of cutting across it as chords.
        return parts.map { (fc, rings) -> fc to rings.map { ring ->
            densify(ring, pw / 60).map { v ->
                val (c, n) = sampleAt(total, cum, line, (v.x - xMin) / pw)
                // With size 10 and stretchWidth 2, a template y of 0.24 is offset 4.8 along the
                // normal.
                c + n * (v.y * yScale)
            }
        } }
    }

    private fun sampleAt(total: Double, cum: DoubleArray, p: List<Vec2>, t: Double): Pair<Vec2, Vec2> {
        val tt = (t.coerceIn(0.0, 1.0)) * total
        // On a miss, binarySearch returns -(insertion)-1, so -it-2 is the segment start. With cum
        // [0,5,12] and tt=7, it returns -3, giving ix=1. The clamp keeps ix+1 in range.
        val ix = Arrays.binarySearch(cum, tt).let { if (it < 0) -it - 2 else it }.coerceIn(0, p.size - 2)
        val a = p[ix]; val b = p[ix + 1]
        // The fraction within the segment; the floor avoids dividing by zero at repeated points.
        val local = (tt - cum[ix]) / (cum[ix + 1] - cum[ix]).coerceAtLeast(1e-9)
        val dir = (b - a).normalized()
        // The normal is the segment direction's perp, constant across each segment.
        return Vec2(a.x + (b.x - a.x) * local, a.y + (b.y - a.y) * local) to dir.perp()
    }

    private fun densify(r: List<Vec2>, step: Double): List<Vec2> = buildList {
        for ((a, b) in r.indices.map { r[it] to r[(it + 1) % r.size] }) {
            // Each edge, including the closing edge from last to first, emits its start point but
            // not its end, so no vertex is duplicated.
            val n = (a.dist(b) / step).toInt().coerceIn(1, 50)
            for (i in 0 until n) add(Vec2(a.x + (b.x - a.x) * i / n, a.y + (b.y - a.y) * i / n))
        }
    }

    /** Shift hue/brightness in HSV and scale the color's alpha by [alphaK]. */
    fun shade(argb: Int, hue: Double, bright: Double, alphaK: Double): Int {
        // The identity case returns the input untouched, alpha included.
        if (hue == 0.0 && bright == 0.0 && alphaK == 1.0) return argb
        val a = (argb ushr 24) and 0xFF; var r = ((argb shr 16) and 0xFF) / 255.0
        var g = ((argb shr 8) and 0xFF) / 255.0; var b = (argb and 0xFF) / 255.0
        // rgb → hsv
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b); val c = mx - mn
        // Kotlin's % keeps the sign, so h can be negative here; the next step wraps it into
        // 0..360.
        var h = when { c == 0.0 -> 0.0; mx == r -> 60 * (((g - b) / c) % 6); mx == g -> 60 * ((b - r) / c + 2); else -> 60 * ((r - g) / c + 4) }
        val s = if (mx == 0.0) 0.0 else c / mx; var v = mx
        // With v=0.6, bright 0.5 lifts v to 0.8 and bright -0.5 drops it to 0.3.
        h = ((h + hue) % 360 + 360) % 360; v = if (bright >= 0) v + (1 - v) * bright else v * (1 + bright)
        // hsv → rgb
        val cc = v * s; val x = cc * (1 - abs((h / 60) % 2 - 1)); val m = v - cc
        // The sector index is 0..5 because h is below 360; the else branch covers sector 5.
        val (rr, gg, bb) = when ((h / 60).toInt()) { 0 -> Triple(cc,x,0.0); 1 -> Triple(x,cc,0.0); 2 -> Triple(0.0,cc,x); 3 -> Triple(0.0,x,cc); 4 -> Triple(x,0.0,cc); else -> Triple(cc,0.0,x) }
        fun ch(d: Double) = Math.round((d + m) * 255).toInt().coerceIn(0, 255)
        // The original alpha is scaled by alphaK, rounded and clamped to 0..255.
        val na = Math.round(a * alphaK).toInt().coerceIn(0, 255)
        return (na shl 24) or (ch(rr) shl 16) or (ch(gg) shl 8) or ch(bb)
    }
}
