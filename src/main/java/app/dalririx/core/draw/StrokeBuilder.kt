package app.dalririx.core.draw

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Collects the touch samples of one stroke and turns them into a filled
 * outline, a centerline, a list of stamps or a stretched shape.
 */
class StrokeBuilder(val settings: BrushSettings, private val screenScale: Double = 1.0) {
    /**
     * Filtered head that add moves toward each new raw sample. It is null until the first sample
     * arrives; that first sample seeds it and goes straight into points.
     */
    private var cur: Sample? = null
    /**
     * Every accepted sample, unfiltered but with its pressure clamped. cleanSamples and the tail
     * steps in finishPoints and stamps read from this list, not from points.
     */
    private val raw = mutableListOf<Sample>()
    private val points = mutableListOf<Sample>()   // raw → live filter (for the live preview)

    // ── incremental stamp engine (the real-time coloured tip) ──
    // Stamps are placed as points stream in; the carry distance and the random
    // source survive between calls so repeated calls continue the same walk.
    private val stampsLive = mutableListOf<Stamp>()
    /**
     * Distance already walked past the last stamp on the previous segment. stampsWalk starts its
     * first stamp at spacing minus this value, so stamps stay evenly spaced across segment and
     * call boundaries.
     */
    private var stampCarry = 0.0
    /**
     * Index in points up to which segments have been walked. A value of 0 means not even the first
     * stamp at points[0] has been placed yet.
     */
    private var stampDone = 0
    /**
     * Created on the first stamps call from seedOf the first point, so the same stroke start
     * always gives the same stamp randomness.
     */
    private var stampRng: Random? = null
    private var finished = false   // guards the one-shot pointer-up tail flush

    /** points currently shaping the live preview */
    val previewPoints: List<Sample> get() = points

    /** called per touch sample; progressively smooths predecessor→raw sample. */
    fun add(x: Double, y: Double, pressure: Double) {
        // Pressure is clamped to 0.05..1.0, so a zero reading still yields a nonzero sample; for
        // example, 0.0 becomes 0.05.
        val pressureSample = Sample(x, y, pressure.coerceIn(0.05, 1.0))
        raw.add(pressureSample)
        val head = cur ?: run { cur = pressureSample; points.add(pressureSample); return }

        // A stabilizer of 0 gives an amount of 1.0, so the head jumps onto the sample. The cap of
        // 95 gives 0.05, so the head covers 5% of the gap per sample. For example, with stabilizer
        // 40, head x=0 and sample x=10, the amount is 0.6 and the next x is 6.
        val amount = 1.0 - settings.stabilizer.coerceIn(0, 95) / 100.0
        val nx = head.x + (pressureSample.x - head.x) * amount
        val ny = head.y + (pressureSample.y - head.y) * amount
        val np = head.pressure + (pressureSample.pressure - head.pressure) * amount
        val next = Sample(nx, ny, np)

        // cur advances even when no point is registered, so small moves still build up until the
        // 0.75 distance from the last registered point is crossed.
        cur = next
        // only register a point once it has moved far enough from the previous one
        if (Vec2(next.x, next.y).dist(Vec2(points.last().x, points.last().y)) >= 0.75) points.add(next)
    }

    /**
     * Pointer-up can arrive while the filtered head still trails the physical
     * finger. Moves the head onto the last raw sample in six interpolated steps.
     */
    fun finishPoints(): List<Sample> {
        val last = raw.lastOrNull() ?: return points
        val head = cur ?: return points
        val steps = 6
        // t runs from 1/6 to 1, so the head itself is not repeated and the sixth point lands
        // exactly on the last raw sample.
        for (i in 1..steps) {
            val t = i.toDouble() / steps
            points.add(
                Sample(
                    head.x + (last.x - head.x) * t,
                    head.y + (last.y - head.y) * t,
                    head.pressure + (last.pressure - head.pressure) * t)
            )
        }
        return points
    }

    // ── smoothing + pressure pipeline, shared by both shape modes ──

    /** Arc-length fraction-aware per-sample width. Distance taper is clamped to a
     *  small minimum so a stylus terminal does not become an invisible trail. */
    fun widthAt(pts: List<Sample>, i: Int, cumLen: DoubleArray): Double {
        // The floor on total keeps t finite for a zero-length stroke; in that case t is 0 at every
        // sample.
        val total = cumLen.last().coerceAtLeast(1e-6)
        val t = cumLen[i] / total
        val rawPressure = pts[i].pressure
        val pressure = rawPressure.pow(settings.pressureGamma)
        // A pressureSize of 0 ignores pressure, while 1 scales the width fully by the gamma-shaped
        // pressure. For example, size 10, pressureSize 0.5 and shaped pressure 0.4 give
        // 10*(1-0.5*0.6)=7.
        val basePressureWidth = settings.size * (1.0 - settings.pressureSize.coerceIn(0.0, 1.0) * (1.0 - pressure))
        var w = basePressureWidth
        // The taper factor rises linearly over the first taperStart fraction of arc length and is
        // clamped below at minWidth. For example, taperStart 0.2 at t=0.05 gives a factor of 0.25,
        // unless minWidth is larger.
        if (settings.taperStart > 0 && t < settings.taperStart) w *= ((t / settings.taperStart).coerceIn(settings.minWidth, 1.0))
        if (settings.taperEnd > 0 && t > 1 - settings.taperEnd) w *= (((1 - t) / settings.taperEnd).coerceIn(settings.minWidth, 1.0))
        // The final floor of half of size*minWidth holds whatever the pressure or taper.
        val liveMinimum = settings.size * settings.minWidth * 0.5
        if (w < liveMinimum) w = liveMinimum
        return w
    }

    /**
     * The pipeline runs in this order: dedupe raw, trim hooked ends, stabilize, dedupe again,
     * resample finely, apply Gaussian smoothing, then resample at the requested step. Fewer than
     * three cleaned samples are returned without smoothing.
     */
    fun cleanSamples(step: Double): List<Sample> {
        val trimmed = trimEnds(dedupe(raw))
        val clean = dedupe(stabilize(trimmed))
        if (clean.size < 3) return clean
        // Resample at a sub-pixel spacing so several samples inside one pixel
        // do not act as separate anchors.
        val sampleStep = max(0.25, min(step, 1.5 / screenScale))
        val resampled = resample(clean, sampleStep)
        // The median distance between the trimmed samples is used as a floor
        // for the smoothing radius; the stabilizer sets the base radius.
        val local = trimmed.zipWithNext { a, b -> Vec2(a.x, a.y).dist(Vec2(b.x, b.y)) }.sorted()
        // For an even count this picks the upper median. It is 0.0 when trimmed has fewer than two
        // samples.
        val medianJitter = local.getOrNull(local.size / 2) ?: 0.0
        // For example, stabilizer 40 at screenScale 1 gives max(4+6, median)=10. Dividing by a
        // sampleStep of 0.5 then turns this into a sigma of 20 samples.
        val screenRadius = max((settings.stabilizer * 0.10 + 6.0) / screenScale, medianJitter)
        return gauss(resampled, screenRadius / sampleStep)
                .let { resample(it, max(step, sampleStep)) }
    }

    /** Exponential follow filter over the samples, ending with a short tail onto the last sample. */
    private fun stabilize(r: List<Sample>): List<Sample> {
        if (r.isEmpty()) return r
        // This is the same follow factor as in add, so the live filter is replayed over the whole
        // trimmed raw series.
        val follow = 1.0 - settings.stabilizer.coerceIn(0, 95) / 100.0
        var x = r[0].x
        var y = r[0].y
        var p = r[0].pressure
        val out = mutableListOf(r[0])
        for (i in 1 until r.size) {
            val b = r[i]
            x += (b.x - x) * follow
            y += (b.y - y) * follow
            p += (b.pressure - p) * follow
            out.add(Sample(x, y, p))
        }
        // Bring the filtered end onto the last raw sample in a short tail.
        val tail = r.last()
        for (i in 1..6) {
            val t = i / 6.0
            out.add(Sample(x + (tail.x - x) * t, y + (tail.y - y) * t, p + (tail.pressure - p) * t))
        }
        return out
    }

    /** Removes up to six short, sharply turning samples at each end of the stroke. */
    private fun trimEnds(input: List<Sample>): List<Sample> {
        // Only end segments no longer than maxLen can be cut. For example, size 10 at scale 1
        // gives max(3, 12)=12.
        val maxLen = max(3.0 / screenScale, settings.size * 1.2)
        var out = input
        var removed = 0
        // removed++ < 6 caps the trimming at six samples per end, and out.size > 4 always leaves
        // at least four. The start is checked with its first three samples reversed, so c is
        // always the outermost sample.
        while (out.size > 4 && removed++ < 6 && trimEndsBad(maxLen, out[out.size - 3], out[out.size - 2], out[out.size - 1])) {
            out = out.dropLast(1)
        }
        removed = 0
        while (out.size > 4 && removed++ < 6 && trimEndsBad(maxLen, out[2], out[1], out[0])) {
            out = out.drop(1)
        }
        return out
    }

    /** True when the last segment is short and turns back against the previous one. */
    private fun trimEndsBad(maxLen: Double, a: Sample, b: Sample, c: Sample): Boolean {
        val ab = Vec2(b.x - a.x, b.y - a.y)
        val bc = Vec2(c.x - b.x, c.y - b.y)
        if (bc.length() > maxLen) return false
        if (ab.length() < 1e-6 || bc.length() < 1e-6) return false
        // A cosine below -0.2 means the last segment turns back by more than about 101.5 degrees
        // from the one before it.
        return (ab.x * bc.x + ab.y * bc.y) / (ab.length() * bc.length()) < -0.2
    }

    /** Resample a path to fixed arc-length spacing `step`; the last point is
     *  always kept. Interpolates only — never adds or removes shape. */
    private fun resample(pts: List<Sample>, step: Double): List<Sample> {
        if (pts.size < 2) return pts
        val out = mutableListOf<Sample>(pts[0])
        // residual is the distance from the last emitted point to the end of the previous segment.
        var residual = 0.0
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            val seg = Vec2(a.x, a.y).dist(Vec2(b.x, b.y))
            // Zero-length segments are skipped without changing residual.
            if (seg < 1e-9) continue
            var t = step - residual
            while (t <= seg) {     // emit at step boundaries while still inside this segment
                val u = t / seg
                out.add(Sample(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u,
                    a.pressure + (b.pressure - a.pressure) * u))
                t += step
            }
            // For example, step 1, residual 0 and seg 2.5 emit points at 1 and 2; t ends at 3, so
            // residual becomes 0.5 and the next segment starts emitting at t=0.5.
            residual = seg - (t - step)   // distance past the last boundary, carried forward
        }
        val last = pts.last()
        val tail = out.last()
        // A last emitted point within 30% of a step from the end is replaced by the end point
        // instead of being followed by a near-duplicate.
        if (Vec2(tail.x, tail.y).dist(Vec2(last.x, last.y)) > step * 0.3) out.add(last)
        else out[out.size - 1] = last
        return out
    }

    /** Gaussian smoothing of position and pressure; `sigma` is measured in samples. */
    private fun gauss(pts: List<Sample>, sigma: Double): List<Sample> {
        if (sigma < 0.3) return pts
        val n = pts.size
        // The kernel is cut at 2.5 sigma, with 1 to 200 samples on each side. For example, sigma
        // 20 gives a radius of 50.
        val radius = min((sigma * 2.5).toInt().coerceAtLeast(1), 200)
        val weights = DoubleArray(radius + 1) { kotlin.math.exp(-(it * it).toDouble() / (2.0 * sigma * sigma)) }
        return List(n) { i ->
            var sx = 0.0; var sy = 0.0; var sp = 0.0; var sw = 0.0
            for (j in -radius..radius) {
                val w = weights[abs(j)]
                val s = gaussAt(pts, n, i + j)
                sx += s.x * w; sy += s.y * w; sp += s.pressure * w; sw += w
            }
            // Weights are not pre-normalized, so dividing by sw turns the sums into a weighted
            // mean.
            Sample(sx / sw, sy / sw, sp / sw)
        }
    }

    /** Indices past either end are point-reflected through the end sample. */
    private fun gaussAt(list: List<Sample>, n: Int, k: Int): Sample = when {
        // Point reflection through the end keeps a straight stroke's end where it is, because the
        // mirrored neighbours average back onto it. Reflected samples take the end's pressure. For
        // example, k=-2 mirrors list[2] through list[0], and the index clamp handles lists shorter
        // than the kernel.
        k < 0 -> {
            val a = list[0]
            val m = list[min(-k, n - 1)]
            Sample(2 * a.x - m.x, 2 * a.y - m.y, a.pressure)
        }
        k >= n -> {
            val a = list[n - 1]
            val m = list[max(2 * (n - 1) - k, 0)]
            Sample(2 * a.x - m.x, 2 * a.y - m.y, a.pressure)
        }
        else -> list[k]
    }

    /** Douglas-Peucker simplification with tolerance `eps`. */
    private fun simplify(p: List<Vec2>, eps: Double): List<Vec2> {
        if (p.size < 3) return p
        val keep = BooleanArray(p.size) { false }
        keep[0] = true; keep[p.size - 1] = true

        // The explicit stack makes the work iterative, so no call depth builds up on long strokes.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.add(0 to p.size - 1)
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            var maxDist = -1.0
            var maxIdx = -1
            for (i in (a + 1) until b) {
                val d = distToSegment(p[i], p[a], p[b])
                if (d > maxDist) { maxDist = d; maxIdx = i }
            }
            // A range splits only when its farthest interior point lies beyond eps; ranges with no
            // interior point leave maxIdx at -1 and stop.
            if (maxIdx >= 0 && maxDist > eps) {
                keep[maxIdx] = true
                stack.add(a to maxIdx)
                stack.add(maxIdx to b)
            }
        }
        return p.filterIndexed { i, _ -> keep[i] }
    }

    // ── export: two shapes, one raw series ──

    /**
     * The filled outline of the stroke: left and right rails offset along the
     * normal by the per-sample width, optional roughness noise on each rail,
     * round end caps for round tips, then simplification of the closed polygon.
     */
    fun outline(): PathData {
        val dense = cleanSamples(2.0)
        if (dense.isEmpty()) return PathData.EMPTY
        if (dense.size == 1) {
            // A single sample becomes a circle sized by raw pressure, with no gamma or taper
            // applied.
            val r = settings.size * (1.0 - settings.pressureSize * (1.0 - dense[0].pressure)) / 2
            return PathData.ellipse(dense[0].x, dense[0].y, r, r)
        }

        val roughness = settings.roughness.coerceIn(0.0, 1.0)
        // Two differently seeded noise sources make the two rails wobble independently. Both are
        // seeded from the first point, so redrawing the same stroke reproduces the same roughness.
        val leftNoise = Noise1(seedOf(dense))
        val rightNoise = Noise1(seedOf(dense) * 31 + 7)
        val calligraphic = settings.tip == BrushTip.CALLIGRAPHY
        val angleRad = Math.toRadians(settings.tipAngle)
        val nx = Vec2(cos(angleRad), sin(angleRad))

        // Cumulative arc length, used for tapering and for the noise input.
        val cumLen = DoubleArray(dense.size)
        // cumLen[0] stays 0, so t in widthAt runs from 0 to 1.
        for (i in 1 until dense.size) cumLen[i] = cumLen[i - 1] + Vec2(dense[i].x, dense[i].y).dist(Vec2(dense[i - 1].x, dense[i - 1].y))
        val left = mutableListOf<Vec2>()
        val right = mutableListOf<Vec2>()
        for (i in dense.indices) {
            val c = Vec2(dense[i].x, dense[i].y)
            // Clamped indices give one-sided differences at the two ends and a central difference
            // everywhere else.
            val prev = Vec2(dense[max(0, i - 1)].x, dense[max(0, i - 1)].y)
            val next = Vec2(dense[min(dense.size - 1, i + 1)].x, dense[min(dense.size - 1, i + 1)].y)
            val tangent = next.minus(prev).normalized()
            val nrm = tangent.perp()
            val rw = widthAt(dense, i, cumLen) / 2
            // Calligraphic nibs: the width follows the angle between the path and
            // the nib direction, keeping at least 12% of it.
            val w = if (calligraphic) rw * (0.12 + 0.88 * abs(tangent.x * nx.y - tangent.y * nx.x)) else rw
            if (roughness > 0) {
                val amp = 0.70 * roughness
                // The noise input advances one unit per 0.6×size of arc length. The floor applies
                // to the scale factor, so each rail stays at least 5% of w from the centre.
                val rl = w * (1.0 + amp * leftNoise.at(cumLen[i] / (settings.size * 0.6))).coerceAtLeast(0.05)
                val rr = w * (1.0 + amp * rightNoise.at(cumLen[i] / (settings.size * 0.6))).coerceAtLeast(0.05)
                left.add(c + nrm * rl); right.add(c - nrm * rr)
            } else { left.add(c + nrm * w); right.add(c - nrm * w) }
        }

        val tail = Vec2(dense[0].x, dense[0].y)
        val tailNext = Vec2(dense[1].x, dense[1].y)
        val head = Vec2(dense.last().x, dense.last().y)
        val headPrev = Vec2(dense[dense.size - 2].x, dense[dense.size - 2].y)
        val roundDots = settings.tip == BrushTip.ROUND

        // Only round tips get end caps
        val tailCap = if (roundDots) cap(tail, right[0], tail.minus(tailNext)) else emptyList()
        val headCap = if (roundDots) cap(head, left.last(), head.minus(headPrev)) else emptyList()

        // Rough strokes use a finer tolerance (0.05 against 0.08), so more of the noise detail
        // survives simplification.
        val closed = simplifyClosed(left + headCap + right.reversed() + tailCap, if (roughness > 0) 0.05 else 0.08)
        // Only unroughened round strokes get a curve-fitted path; everything else stays a
        // polyline, so nib corners and noise stay sharp.
        return if (roundDots && roughness == 0.0) PathData.smooth(closed, closed = true)
               else PathData.polyline(closed, closed = true)
    }

    /** Douglas-Peucker simplification for closed loops. */
    private fun simplifyClosed(input: List<Vec2>, eps: Double): List<Vec2> {
        // Loops with fewer than eight points are returned unsimplified.
        if (input.size < 8) return input
        // Split at most distant point from start
        val split = input.indices.maxByOrNull { it -> input[it].dist(input[0]) } ?: return input
        val first = simplify(input.subList(0, split + 1), eps)
        // The second chain runs from the split point back to input[0], which closes the loop.
        val second = simplify(input.subList(split, input.size) + input[0], eps)
        // Merge, avoiding duplicate split point
        return first + second.subList(1, second.size - 1)
    }

    /**
     * The smoothed centerline of the stroke, paired with a width derived from
     * the average pressure.
     */
    fun centerline(): Pair<PathData, Double> {
        val dense = cleanSamples(1.0)
        // The width uses the mean of the gamma-shaped pressure across the whole stroke; no
        // taper applies.
        val width = if (dense.isEmpty()) settings.size else settings.size * (1.0 - settings.pressureSize.coerceIn(0.0, 1.0) * (1.0 - dense.map { it.pressure.pow(settings.pressureGamma) }.average()))
        // Zero or one sample is handed to PathData.smooth directly, with no simplification.
        if (dense.size < 2) return PathData.smooth(dense.map { Vec2(it.x, it.y) }, closed = false) to width
        val pts = dense.map { Vec2(it.x, it.y) }
        // The tolerance is 0.35/screenScale, but never below 0.2; the floor takes over above scale
        // 1.75.
        val simplified = simplify(pts, eps = Math.max(0.2, 0.35 / screenScale))
        return smoothCurve(simplified).let { it to width }
    }

    /** Fits a cubic Bézier segment between each pair of consecutive points. */
    private fun smoothCurve(p: List<Vec2>): PathData {
        if (p.size < 3) return PathData.polyline(p, closed = false)
        val cmds = mutableListOf<PathCmd>(PathCmd.Move(p[0].x, p[0].y))
        for (i in 0 until p.size - 1) {
            val p0 = p[i]; val p1 = p[i + 1]
            // Tangents follow the chord between the neighbouring points so joins stay smooth.
            val tanOut = smoothCurveTan(p, i)
            val tanIn = smoothCurveTan(p, i + 1)
            // Both handles lie a third of the chord length along the point tangents. Consecutive
            // segments share the tangent at their common point, so joins meet without a kink.
            val d = p0.dist(p1) / 3
            val c1 = p0 + tanOut * d
            val c2 = p1 - tanIn * d
            cmds.add(PathCmd.Cubic(c1.x, c1.y, c2.x, c2.y, p1.x, p1.y))
        }
        return PathData(cmds)
    }

    private fun smoothCurveTan(list: List<Vec2>, i: Int): Vec2 {
        if (i == 0) return (list[1] - list[0]).normalized()
        if (i == list.size - 1) return (list[i] - list[i - 1]).normalized()
        return (list[i + 1] - list[i - 1]).normalized()
    }

    /** Half-circle points around `center` starting from `from`, bulging towards `dir`. */
    private fun cap(center: Vec2, from: Vec2, dir: Vec2): List<Vec2> {
        val r = from.dist(center)
        // Radii under 0.3 get no cap points.
        if (r < 0.3) return emptyList()
        val a0 = atan2(from.y - center.y, from.x - center.x)
        // ends choose the half-circle that bulges away from the body
        val perp = a0 + Math.PI / 2
        // The sign picks the rotation direction whose initial perpendicular points along dir, away
        // from the body. The four points sit at 36-degree steps, while the rails supply the 0 and
        // 180 degree ends.
        val bulge = if ((Vec2(cos(perp), sin(perp))).let { it.x * dir.x + it.y * dir.y } >= 0) 1.0 else -1.0
        return buildList {
            for (k in 1..4) {
                val a = a0 + bulge * Math.PI * k / 5
                add(Vec2(center.x + cos(a) * r, center.y + sin(a) * r))
            }
        }
    }

    /**
     * The seed uses the first point's coordinates at 1/1000 precision, so identical starting
     * points give identical noise and stamps.
     */
    private fun seedOf(pts: List<Sample>) = (pts[0].x * 1000).toLong() * 7919 + (pts[0].y * 1000).toLong()

    // ── stamp shape modes ──

    /**
     * Incremental stamp engine. Places stamps for the points added since the
     * last call, walking them at a fixed spacing derived from the brush size.
     * The random source is seeded from the stroke's first point and the carry
     * distance survives across calls, so repeated calls continue the same walk.
     * With `finalTail`, the walk is extended once onto the last raw sample.
     */
    @Synchronized
    fun stamps(finalTail: Boolean = false): List<Stamp> {
        // Non-stamped and stretch brushes return an empty list without touching the walk state.
        if (!settings.isStamped || settings.style == BrushStyle.STRETCH) return emptyList()
        // Snapshot of points, so the walk sees a fixed list during this call.
        val dense = points.toList()
        if (dense.isEmpty()) return stampsLive.toList()
        val rng = stampRng ?: Random(seedOf(dense)).also { stampRng = it }
        // The spacing fraction is at least 0.03, and the spacing at least 0.5. For example, size
        // 20 with spacing 0.1 gives 2.0.
        val spacing = (settings.size * settings.spacing.coerceAtLeast(0.03)).coerceAtLeast(0.5)
        // The very first stamp sits on points[0] with angle 0, before any segment is walked.
        if (stampDone == 0) { stampsLive.addAll(Stamps.place(settings, dense[0], 0.0, rng)); stampDone = 1 }
        // walk only the series grown since the last pass (avoid re-crossing processed segments).
        var i = stampDone
        // Stamp placement stops at 1500 stamps in total. stampDone still jumps to dense.size, so
        // segments skipped by the cap are not walked later.
        while (i < dense.size && stampsLive.size < Stamps.MAX) {
            stampsWalk(spacing, dense[i - 1], dense[i], rng)
            i++
        }
        stampDone = dense.size
        // finished makes the tail run once. The tail also continues from stampCarry, so its
        // spacing joins evenly onto the walked series.
        if (finalTail && !finished) {
            finished = true
            val tail = raw.lastOrNull()
            val prev = dense.last()
            if (tail != null) {
                val steps = 6
                var cur = prev
                for (j in 1..steps) {
                    val t = j.toDouble() / steps
                    val a = Sample(prev.x + (tail.x - prev.x) * t,
                        prev.y + (tail.y - prev.y) * t,
                        prev.pressure + (tail.pressure - prev.pressure) * t)
                    stampsWalk(spacing, cur, a, rng)
                    cur = a
                }
            }
        }
        return stampsLive.toList()
    }

    /**
     * Places stamps along a to b with the segment's heading as their angle and linearly
     * interpolated pressure.
     */
    private fun stampsWalk(spacing: Double, a: Sample, b: Sample, rng: Random) {
        val seg = Vec2(a.x, a.y).dist(Vec2(b.x, b.y))
        if (seg < 1e-9) return
        val angle = atan2(b.y - a.y, b.x - a.x)
        var t = spacing - stampCarry
        while (t <= seg && stampsLive.size < Stamps.MAX) {
            val u = t / seg
            stampsLive.addAll(Stamps.place(settings,
                Sample(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u,
                    a.pressure + (b.pressure - a.pressure) * u), angle, rng))
            t += spacing
        }
        // The carry follows the same arithmetic as residual in resample.
        stampCarry = seg - (t - spacing)
    }

    /** the stretched pen: the cleaned path is handed to Stamps.stretch */
    fun stretched(): List<Pair<Int?, List<List<Vec2>>>> {
        val dense = cleanSamples(2.0)
        // Fewer than two cleaned samples produce no stretched shape.
        if (dense.size < 2) return emptyList()
        return Stamps.stretch(settings, dense.map { Vec2(it.x, it.y) })
    }

    private fun dedupe(list: List<Sample>): List<Sample> {
        val out = mutableListOf<Sample>()
        for (p in list) {
            // A sample is compared with the last kept sample, not its raw predecessor, so slow
            // drift still registers once it passes 0.5.
            if (out.isEmpty() || Vec2(p.x, p.y).dist(Vec2(out.last().x, out.last().y)) > 0.5) out.add(p)
        }
        return out
    }
}
