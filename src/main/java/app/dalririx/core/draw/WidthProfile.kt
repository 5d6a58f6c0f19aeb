/*
 * Computes variable stroke width and builds filled outline polygons for strokes. widthAt
 * interpolates a profile of (t, width) points; outline deduplicates and densifies a polyline,
 * samples half-widths by arc-length fraction, offsets vertices along mitered normals and closes
 * the two sides with semicircular caps. forPiece uses arcOf to project a piece's ends onto its
 * parent path and resamples the parent profile over that span. applyAt rebuilds a profile with a
 * cosine bump around one arc position. No state is kept; every call returns new values.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.WidthPoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Переменная толщина по длине штриха.
 *
 * Профиль толщины — кусочно-линейная z(t) по нормированной длине t∈[0,1].
 */
object WidthProfile {

    /** Линейная интерполяция z(t), t∈[0,1]; вне диапазона — крайние значения. */
    fun widthAt(profile: List<WidthPoint>, t: Double, d: Double): Double {
        // An empty profile means constant width, so the default d is returned.
        if (profile.isEmpty()) return d
        if (t <= profile.first().t) return profile.first().width
        if (t >= profile.last().t) return profile.last().width
        var i = 1
        // Assumes the profile is sorted by t; since t lies strictly inside the range, i stops in
        // bounds. Example: t=0,0.5,1 with widths 2,6,4 and query 0.25 gives i=1, k=0.5, width 4.
        while (i < profile.size && profile[i].t < t) i++
        val a = profile[i - 1]; val b = profile[i]
        // Equal t values give k=0, taking the left width instead of dividing by zero.
        val k = if (b.t - a.t < 1e-12) 0.0 else (t - a.t) / (b.t - a.t)
        return a.width + (b.width - a.width) * k
    }

    /** Длина полилинии в мировых единицах. */
    fun length(p: List<Vec2>): Double {
        var L = 0.0
        for (i in 1 until p.size) L += p[i - 1].dist(p[i])
        return L
    }

    /** Полилиния с дозагущением вершин (≤ ~[step] мир.ед.) — для полигон-контура. */
    fun densify(p: List<Vec2>, step: Double = 2.0): List<Vec2> {
        if (p.size < 2) return p
        val out = ArrayList<Vec2>(p.size * 2); out.add(p[0])
        for (i in 1 until p.size) {
            val a = p[i - 1]; val b = p[i]
            // Always at least one step, so zero-length segments still emit their end; a segment of
            // length 5 with step 2 gives n=3.
            val n = max(1, ceil(a.dist(b) / step).toInt())
            for (j in 1..n) {
                val k = j.toDouble() / n
                out.add(Vec2(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k))
            }
        }
        return out
    }

    /**
     * Полигон контура штриха с переменной шириной: полоса z(t)/2 по обе стороны
     * полилинии (усреднённые нормали на вершинах), с полукруглыми колпачками на концах.
     */
    fun outline(poly0: List<Vec2>, profile: List<WidthPoint>, d: Double): List<Vec2> {
        // Отбрасываем вершины, совпадающие с предыдущей оставленной.
        val uniq = ArrayList<Vec2>()
        for (q in poly0) {
            // Keeps every segment nonzero so later direction normalizing has a direction to work
            // with.
            if (uniq.isEmpty() || uniq.last().dist(q) > 1e-6) uniq.add(q)
        }
        val p = densify(uniq)
        if (p.size < 2) return emptyList()
        // Floor keeps s / L finite for near-zero lengths.
        val L = length(p).coerceAtLeast(1e-9)
        // Нормаль к каждой вершине (усреднённая по двум звеньям) + полу-ширина.
        val n = p.size
        val hw = DoubleArray(n)
        val nx = DoubleArray(n); val ny = DoubleArray(n)
        var s = 0.0
        for (i in 0 until n) {
            if (i > 0) s += p[i - 1].dist(p[i])
            // The 0.05 floor stops the two sides from meeting even where the profile reaches zero.
            hw[i] = widthAt(profile, s / L, d).coerceAtLeast(0.05) / 2
            val prev = if (i > 0) (p[i] - p[i - 1]).normalized() else (p[1] - p[0]).normalized()
            val next = if (i < n - 1) (p[i + 1] - p[i]).normalized() else prev
            var bn = (prev + next).normalized()
            // Opposite directions cancel on a full reversal, so the outgoing direction is used.
            if (bn.length() < 1e-9) bn = next
            // Dividing by the cosine of the half turn keeps the band width constant along both
            // segments; the 0.5 clamp caps the stretch at 2x. A 90° turn gives cos≈0.707,
            // scale≈1.41.
            val denom = (bn.x * next.x + bn.y * next.y).coerceAtLeast(0.5)
            nx[i] = -bn.y / denom; ny[i] = bn.x / denom
        }
        val left = List(n) { i -> Vec2(p[i].x + nx[i] * hw[i], p[i].y + ny[i] * hw[i]) }
        val right = List(n) { i -> Vec2(p[i].x - nx[i] * hw[i], p[i].y - ny[i] * hw[i]) }
        val poly = ArrayList<Vec2>(n * 2 + 40)
        poly += left
        // Left side forward, end cap, right side backward, start cap: one closed loop.
        cap(poly, p[n - 1], (p[n - 1] - p[n - 2]).normalized(), hw[n - 1])
        poly += right.asReversed()
        cap(poly, p[0], (p[0] - p[1]).normalized(), hw[0])
        return poly
    }

    /** Полукруглый колпачок радиуса [r] вокруг [c], обращённый по направлению [dir]. */
    private fun cap(out: MutableList<Vec2>, c: Vec2, dir: Vec2, r: Double) {
        val a0 = atan2(dir.y, dir.x)
        for (k in 1 until 10) {
            // Nine interior angles from a0+π/2 down to a0−π/2 in π/10 steps; both endpoints are
            // skipped because the side points already sit there.
            val a = Math.PI / 2 + a0 - k * Math.PI / 10
            out.add(Vec2(c.x + cos(a) * r, c.y + sin(a) * r))
        }
    }

    /** Профиль для куска штриха: исходный z, пересэмпленный на диапазоне доли
     *  куска вдоль родного пути (25 точек). */
    fun forPiece(orig: StrokePath, piece: List<Vec2>): List<WidthPoint>? {
        val profile = orig.profile ?: return null
        val path = orig.path.flatten().firstOrNull()
        // Only the first subpath is used; a missing path or a one-point piece leaves the profile
        // unchanged.
        if (path == null || piece.size < 2) return profile
        val L = length(path).coerceAtLeast(1e-9)
        val t0 = arcOf(path, piece.first()) / L
        // dt is negative when the piece runs against the parent path.
        val dt = arcOf(path, piece.last()) / L - t0
        if (abs(dt) < 1e-9) return listOf(WidthPoint(0.0, widthAt(profile, t0, orig.width)), WidthPoint(1.0, widthAt(profile, t0, orig.width)))
        val n = 24
        // 25 samples map u onto [t0, t0+dt]; with t0=0.2 and dt=0.5, u=0.5 samples the parent at
        // 0.45.
        return (0..n).map { i -> val u = i.toDouble() / n; WidthPoint(u, widthAt(profile, dt * u + t0, orig.width)) }
    }

    /** Длина дуги полилинии до ближайшей к [q] точки на ней. */
    fun arcOf(poly: List<Vec2>, q: Vec2): Double {
        var best = Double.MAX_VALUE; var a = 0.0; var s = 0.0
        for (i in 1 until poly.size) {
            val p0 = poly[i - 1]; val p1 = poly[i]; val l = p0.dist(p1)
            val kk = if (l < 1e-12) 0.0
            else (((q.x - p0.x) * (p1.x - p0.x) + (q.y - p0.y) * (p1.y - p0.y)) / (l * l)).coerceIn(0.0, 1.0)
            val dd = Vec2(p0.x + (p1.x - p0.x) * kk, p0.y + (p1.y - p0.y) * kk).dist(q)
            // Strict comparison keeps the earliest segment on ties.
            if (dd < best) { a = s + kk * l; best = dd }
            s += l
        }
        return a
    }

    /**
     * Разовое расширение/сужение штриха около дуговой координаты [s]: ширина
     * плавно (косинусом) доводится до [target] в радиусе [radius].
     */
    fun applyAt(st: StrokePath, s: Double, target: Double, radius: Double): StrokePath {
        val poly = st.path.flatten().firstOrNull() ?: return st
        val L = length(poly).coerceAtLeast(1e-9)
        val profile = st.profile
            ?: listOf(WidthPoint(0.0, st.width), WidthPoint(1.0, st.width))
        // Adding target−base at full weight makes the width at s equal target.
        val base = widthAt(profile, s / L, st.width)
        // Roughly one sample per 3 units, never fewer than 9 points.
        val nMax = max(8, ceil(L / 3.0).toInt())
        val newProfile = (0..nMax).map { k ->
            val t = k.toDouble() / nMax
            val d = abs(t * L - s) / radius
            // Raised-cosine weight: 1 at s, 0.5 at half the radius, 0 from radius on.
            val w = if (d >= 1.0) 0.0 else cos(d * Math.PI) * 0.5 + 0.5
            WidthPoint(t, (widthAt(profile, t, st.width) + (target - base) * w).coerceAtLeast(0.2))
        }
        // The stroke's width becomes the profile's maximum.
        val width = newProfile.maxOf { it.width }
        return st.copy(width = width, profile = newProfile)
    }
}
