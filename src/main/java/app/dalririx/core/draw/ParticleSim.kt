/*
 * Computes the particles of a particle effect at a given frame without carrying state from frame
 * to frame. Every random choice comes from `rnd(seed, index, channel)`, so any frame can be
 * rebuilt directly from the track's birth times and the settings. `at` walks birth indices on a
 * `ParticleTrack` and hands each one to `particle`. `particle` derives the spawn point, launch
 * velocity, motion, size, color and behaviors, either in closed form or through `stepped`.
 * `effectAt` and `caps` split one element into per-part tracks with their own time shifts and
 * budgets. Emit-path shapes are sampled through `PathSampler` instances held in a shared
 * identity-keyed cache.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.EmitPath
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Vec2

import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object ParticleSim {

    /**
     * One rendered particle. `u` is its age as a fraction of its own varied lifetime. `color` is
     * always fully opaque, and the real opacity travels in `alpha`.
     */
    data class P(
        val x: Double, val y: Double,
        val size: Double, val color: Int, val alpha: Double, val u: Double,
        // Velocity (scaled by the current tempo) and roll angle in degrees.
        val vx: Double = 0.0, val vy: Double = 0.0, val angle: Double = 0.0,
        // True when the position was already mapped into world space by `place`.
        val world: Boolean = false,
        // Seconds since the particle was born.
        val age: Double = 0.0,
        // The particle's index on its track.
        val k: Long = 0L,
    )

    /**
     * The map is keyed by object identity, so an equal but distinct `EmitPath` gets its own
     * sampler. `sampler` empties the whole map once it holds more than 64 entries.
     */
    private val samplers = Collections.synchronizedMap(IdentityHashMap<EmitPath, PathSampler>())

    /**
     * Builds a fresh track from the settings on every call and uses the defaults for shift, cap,
     * place and offset.
     */
    fun at(s: ParticleSettings, localFrame: Int, fps: Int): List<P> = at(ParticleTrack.of(s), localFrame, fps)

    /** Fixed sub-step (seconds) of the stepped simulation. */
    const val STEP = 1.0 / 120.0


    /**
     * The live particles at [localFrame], scanned from the newest birth back to the oldest still alive.
     * [shift] offsets the track's clock; [cap] limits the particle count; [place] maps trailing particles
     * into world space; [offset] translates from the emitter's local space.
     */

    fun at(
        track: ParticleTrack, localFrame: Int, fps: Int, shift: Double = 0.0,
        cap: Int = ParticleSettings.MAX_PARTICLES, place: ((Double) -> Affine)? = null,
        offset: Vec2 = Vec2.ZERO,
    ): List<P> {
        // Negative frames, and times still negative after `shift`, yield no particles instead of
        // being simulated backwards.
        if (localFrame < 0) return emptyList()
        val s = track.keys[0].settings
        val step = s.step.coerceIn(1, 3)
        // The frame is snapped down to a multiple of `step` before conversion to seconds. For
        // example, frame 7 with step 2 at 24 fps gives 6/24 = 0.25 s, plus shift.
        val t = ((localFrame / step) * step).toDouble() / fps.coerceAtLeast(1) + shift
        if (t < 0.0) return emptyList()
        var lo = track.lastIndex(t)
        // Sprite-look particles are held to a window of 200, other looks to 400.
        val win = if (s.look == app.dalririx.core.model.ParticleLook.SPRITE) ParticleSettings.MAX_SPRITE_PARTICLES else ParticleSettings.MAX_PARTICLES
        // The budget is the smallest of the caller's cap, the settings' maxParticles and the look
        // window, each clamped. For example, cap 400, maxParticles 1000 and the sprite look give
        // 200.
        val nCap = cap.coerceIn(0, ParticleSettings.MAX_PARTICLES).coerceAtMost(s.maxParticles.coerceIn(1, ParticleSettings.MAX_PARTICLES)).coerceAtMost(win)
        val out = ArrayList<P>()
        // Births older than the longest possible lifetime cannot be alive, so the scan stops at
        // this index.
        val hi = track.firstIndex(t - track.maxLife)
        var lastS: ParticleSettings? = null
        var lastGrad: app.dalririx.core.model.Gradient? = null
        // Scanning from newest to oldest means that when the budget runs out, the oldest particles
        // are the ones dropped.
        while (lo >= hi && out.size < nCap) {
            val born = track.birthTime(lo)
            if (born <= t) {
                val pk = if (track.single) s else track.settingsAt(born)
                // The gradient is rebuilt only when the settings object changes identity. When
                // `colors` is empty, a single white stop is used.
                if (pk !== lastS || lastGrad == null) {
                    lastS = pk
                    lastGrad = app.dalririx.core.model.Gradient(app.dalririx.core.model.GradientKind.LINEAR, pk.colors.ifEmpty { listOf(app.dalririx.core.model.GradientStop(0.0, 0xFFFFFFFFL.toInt())) })
                }
                // `place` is passed on only for trailing settings. Other particles stay in the
                // emitter's local space.
                val sm = particle(pk, lo, born, t, lastGrad!!, offset, if (pk.trail) place else null)
                if (sm != null) out.add(sm)
            }
            lo--
        }
        // Restores oldest-first order for the caller.
        out.reverse()
        return out
    }

    // `place`, given only for trailing particles, maps the result into world space.
    private fun particle(
        s: ParticleSettings, k: Long, born: Double, t: Double,
        grad: app.dalririx.core.model.Gradient, offset: Vec2, place: ((Double) -> Affine)?,
    ): P? {
        // The lifetime varies per particle by up to ±lifeVar, which is capped at 0.95 so it stays
        // positive. For example, life 2, lifeVar 0.5 and rnd 0.75 give 2 × (1 + 0.5 × 0.5) = 2.5
        // s.
        val lifeK = s.life * (1.0 + s.lifeVar.coerceIn(0.0, 0.95) * (2.0 * rnd(s.seed, k, 0) - 1.0))
        val age = t - born
        if (age < 0 || age >= lifeK) return null
        // The tempo curve is defined over normalized lifetime; its integral gives the warped motion time.
        val u = age / lifeK
        // Motion time is the tempo curve's integral scaled back to seconds. With no curve it is
        // simply the age.
        val motionTime = s.tempoCurve?.let { it.integral(u) * lifeK } ?: age
        val tempoAt = s.tempoCurve?.at(u) ?: 1.0
        // Spawn position within the emitter shape.
        val base: Vec2 = when (s.shape) {
            app.dalririx.core.model.EmitShape.POINT -> Vec2.ZERO
            app.dalririx.core.model.EmitShape.LINE -> Vec2((rnd(s.seed, k, 1) - 0.5) * s.shapeSize, 0.0)
            // Taking the square root of the radius draw spreads points evenly over the disc's area
            // rather than bunching them at the center.
            app.dalririx.core.model.EmitShape.CIRCLE -> { val rr = s.shapeSize * sqrt(rnd(s.seed, k, 1)); val th = rnd(s.seed, k, 2) * Math.PI * 2; Vec2(rr * cos(th), rr * sin(th)) }
            // emit on the path's outline or inside its closed area, by the emit path mode.
            app.dalririx.core.model.EmitShape.PATH -> s.emitPath?.let { pathPoint(it, s.emitPathMode, s.seed, k) } ?: Vec2.ZERO
        }
        // The spread is centered on the direction. For example, direction 90 with spread 40 yields
        // angles from 70 to 110 degrees.
        val dir = Math.toRadians(s.direction + s.spread * (rnd(s.seed, k, 3) - 0.5))
        val spd = s.speed * (1.0 + s.speedVar.coerceIn(0.0, 1.0) * (2.0 * rnd(s.seed, k, 4) - 1.0))
        val vx0 = cos(dir) * spd
        val vy0 = sin(dir) * spd
        // Forces: the stepped simulation when enabled, else the closed form with or without drag.
        val f = s.forces
        val ax = f.windX
        val ay = f.windY + f.gravity
        val drag = f.drag.coerceAtLeast(0.0)
        var x: Double
        var y: Double
        var vx: Double
        var vy: Double
        if (s.stepped) {
            // A null result means the particle vanished at a VANISH floor, so it is not drawn.
            val m = stepped(s, base, vx0, vy0, ax, ay, drag, motionTime) ?: return null
            x = m[0]; y = m[1]; vx = m[2]; vy = m[3]
        } else if (drag < 1e-6) {
            x = base.x + vx0 * motionTime + 0.5 * ax * motionTime * motionTime
            y = base.y + vy0 * motionTime + 0.5 * ay * motionTime * motionTime
            vx = vx0 + ax * motionTime
            vy = vy0 + ay * motionTime
        } else {
            // This is the exact solution for linear drag under constant acceleration. Velocity
            // relaxes from v0 toward the terminal value a/drag at rate `em`.
            val em = Math.exp(-drag * motionTime)
            val q = (1.0 - em) / drag
            x = base.x + (ax / drag) * motionTime + (vx0 - ax / drag) * q
            y = base.y + (ay / drag) * motionTime + (vy0 - ay / drag) * q
            vx = ax / drag + (vx0 - ax / drag) * em
            vy = ay / drag + (vy0 - ay / drag) * em
        }
        // Turbulence: a value-noise offset sampled at the spawn point, advected along the warped time.
        if (f.turbulence > 0.0) {
            val scale = f.turbulenceScale.coerceAtLeast(1.0)
            val nx = base.x / scale; val ny = base.y / scale
            val adv = motionTime * 1.5
            // Subtracting the noise at the spawn point makes the offset start at zero when the
            // warped time is zero.
            x += f.turbulence * (noise(nx + 3.1, ny + adv, s.seed) - noise(nx + 3.1, ny, s.seed))
            y += f.turbulence * (noise(nx + 17.7, ny + adv, s.seed + 1) - noise(nx + 17.7, ny, s.seed + 1))
        }
        // Clamp to the floor, if any (vy>0 = moving down).
        s.floor?.let { fl -> if (y > fl.y) y = fl.y }
        // Translate from the emitter's local space by its [offset] within the element.
        x += offset.x; y += offset.y
        // The reported velocity scales with the current tempo.
        vx *= tempoAt; vy *= tempoAt
        // With no curve, size and opacity interpolate linearly over the normalized lifetime.
        val sizeK = s.sizeCurve?.at(u) ?: u
        val alphaK = s.opacityCurve?.at(u) ?: u
        // Size variance scales the interpolated size by up to ±sizeVar. The result is floored at
        // zero.
        val sz = max(0.0, (s.sizeStart + (s.sizeEnd - s.sizeStart) * sizeK) * (1.0 + s.sizeVar.coerceIn(0.0, 1.0) * (2.0 * rnd(s.seed, k, 5) - 1.0)))
        // Color sampled from the settings' gradient along lifetime.
        val color = grad.colorAt(u)
        // Opacity start→end (shaped by its curve), multiplied with the color's own alpha.
        var alpha = ((s.opacityStart + (s.opacityEnd - s.opacityStart) * alphaK) *
            (color ushr 24 and 0xFF) / 255.0).coerceIn(0.0, 1.0)
        var ang = 0.0
        // Behaviors: `rotate` gives a spin angle, `flicker` modulates alpha with per-particle noise.
        for (b in s.behaviors) when (b.kind) {
            "rotate" -> {
                val spin = b.p("spin", 90.0)
                val spinVar = b.p("spinVar", 0.5).coerceIn(0.0, 1.0)
                val rate = spin * (1.0 + spinVar * (2.0 * rnd(s.seed, k, 6) - 1.0))
                val start = if (b.p("randomStart", 1.0) > 0.5) rnd(s.seed, k, 7) * 360.0 else 0.0
                // Spin uses the real age, not the tempo-warped time.
                ang = start + rate * age
            }
            "flicker" -> {
                // Noise in [-1, 1] is remapped to [0, 1]. For example, amount 0.5 at f = 1 halves
                // the alpha.
                val f = noise(k * 0.37 + 11.0, b.p("speed", 6.0) * age, s.seed + 5) * 0.5 + 0.5
                alpha *= 1.0 - b.p("amount", 0.5).coerceIn(0.0, 1.0) * f
            }
        }
        var px = x; var py = y; var wvx = vx; var wvy = vy
        if (place != null) {
            // The transform is taken at the particle's birth time, so a trailing particle stays
            // where the emitter was when it spawned.
            val m = place(born)
            val p = m.apply(Vec2(x, y))
            px = p.x; py = p.y
            // Velocity uses only the linear part of the affine transform, because the translation
            // does not apply to directions.
            wvx = m.a * vx + m.c * vy; wvy = m.b * vx + m.d * vy
        }
        return P(px, py, sz, (0xFF shl 24) or (color and 0x00FFFFFF), alpha, u, wvx, wvy, ang, world = place != null, age = age, k = k)
    }

    /**
     * Fixed-step simulation with drag, wind, gravity, point attractors and the floor.
     * Returns [x, y, vx, vy], or null if the particle vanished at the floor.
     */
    private fun stepped(
        s: ParticleSettings, start: Vec2, vx0: Double, vy0: Double,
        ax: Double, ay: Double, drag: Double, motionTime: Double,
    ): DoubleArray? {
        // Semi-implicit Euler: velocity is updated first, and the new velocity then moves the
        // position. `target` is the warped motion time, not the raw age.
        var x = start.x; var y = start.y; var vx = vx0; var vy = vy0
        val floor = s.floor
        val atts = s.attractors
        val target = motionTime
        val step = STEP
        var t = 0.0
        var settled = false
        // The 1e-12 tolerance keeps floating-point drift from adding a near-empty extra step. A
        // settled particle stops integrating.
        while (t < target - 1e-12 && !settled) {
            // The last step is shortened to land exactly on the target. For example, a target of
            // 0.02 s runs two full 1/120 s steps and one of about 0.0033 s.
            val h = minOf(step, target - t)
            var fx = ax - drag * vx
            var fy = ay - drag * vy
            for (a in atts) {
                val dx = a.x - x; val dy = a.y - y
                val d = Math.hypot(dx, dy)
                // Attraction falls off linearly to zero at the radius. Points almost on the
                // attractor are skipped to avoid dividing by zero.
                if (d < a.radius && d > 1e-6) {
                    val p = a.strength * (1 - d / a.radius)
                    fx += p * dx / d; fy += p * dy / d
                }
            }
            vx += fx * h; vy += fy * h
            x += vx * h; y += vy * h
            if (floor != null && y > floor.y) when (floor.mode) {
                app.dalririx.core.model.FloorMode.VANISH -> return null
                app.dalririx.core.model.FloorMode.SETTLE -> { y = floor.y; vx = 0.0; vy = 0.0; settled = true }
                app.dalririx.core.model.FloorMode.BOUNCE -> {
                    val res = floor.bounce.coerceIn(0.0, 1.0)
                    // The penetration depth is mirrored above the floor, scaled by restitution.
                    y = floor.y - (y - floor.y) * res
                    vy = -abs(vy) * res
                    vx *= (1.0 - floor.friction.coerceIn(0.0, 1.0))
                    // Once the rebound speed drops below 8, the particle rests on the floor and
                    // stops bouncing.
                    if (abs(vy) < 8.0) { y = floor.y; vy = 0.0 }
                }
            }
            t += h
        }
        return doubleArrayOf(x, y, vx, vy)
    }

    private fun sampler(p: app.dalririx.core.model.EmitPath): PathSampler =
        samplers.getOrPut(p) { if (samplers.size > 64) samplers.clear(); PathSampler(p) }

    /** A random point inside the path's closed loops (AREA mode) or on its outline; null if the path has no segments. */
    fun pathPoint(path: app.dalririx.core.model.EmitPath, mode: app.dalririx.core.model.EmitPathMode, seed: Int, k: Long): Vec2? {
        val sm = sampler(path)
        if (mode == app.dalririx.core.model.EmitPathMode.AREA && sm.closedLoops.isNotEmpty()) {
            // Uses 32 bounding-box draws on channels 20 and up, in pairs per attempt. If none
            // lands inside, the point falls back to the outline.
            repeat(32) { attempt -> // rejection-sample a closed loop's bbox for interior point
                val px = sm.minX + (sm.maxX - sm.minX) * rnd(seed, k, 20 + attempt * 2)
                val py = sm.minY + (sm.maxY - sm.minY) * rnd(seed, k, 21 + attempt * 2)
                if (sm.inside(px, py)) return Vec2(px, py)
            }
        }
        // Picks a point at a uniform fraction of the total outline length. The result is null when
        // the path has no usable segments.
        return sm.edge(rnd(seed, k, 1))
    }

    /** True if [p] lies inside any closed loop of [path]. */
    fun insidePath(path: app.dalririx.core.model.EmitPath, p: Vec2): Boolean = sampler(path).inside(p.x, p.y)

    /** Seconds until the last particle of any part can finish. */
    fun fullTime(e: ParticleElement): Double = e.parts.maxOf { it.delay + it.settings.life * (1.0 + it.settings.lifeVar.coerceIn(0.0, 0.95)) }

    /** The element's stage (0..1) as a time shift into its full run. */
    fun stageShift(e: ParticleElement): Double = e.stage.coerceIn(0.0, 1.0) * fullTime(e)

    /** Particle-count budgets for one element: each part's own cap, scaled down proportionally when they
     *  together exceed the stack-wide [ParticleElement.maxParticles]. */
    fun caps(e: ParticleElement): List<Int> {
        val raw = e.parts.map { it.settings.maxParticles.coerceIn(1, ParticleSettings.MAX_PARTICLES) }
        val total = e.maxParticles.coerceIn(1, ParticleSettings.MAX_PARTICLES)
        val sum = raw.sum()
        if (sum <= total) return raw
        return raw.map { (it.toLong() * total / sum).toInt().coerceAtLeast(1) }

    }

    /** An element's particle groups at one local frame, one list per part. */
    fun effectAt(
        e: ParticleElement, localFrame: Int, fps: Int,
        tracks: List<ParticleTrack>? = null,
        place: ((Double) -> Affine)? = null,
    ): List<List<P>> {
        // The stage moves the whole element's clock. Each part's delay is then subtracted, so
        // delayed parts start later. `place` reads birth times on the element's clock, so each
        // part's delay is added back for it.
        val shift = stageShift(e)
        val caps = caps(e)
        return e.parts.mapIndexed { i, part ->
            val track = tracks?.getOrNull(i) ?: ParticleTrack.of(part.settings)
            val partPlace = place?.let { pl -> { t: Double -> pl(t + part.delay) } }
            at(track, localFrame, fps, shift - part.delay, caps[i], partPlace, part.offset)
        }
    }

    /** Hashed lattice corner value in [-1, 1] for [noise]. */
    private fun lattice(ix: Int, iy: Int, seed: Int): Double =
        rnd(seed, (ix * 73856093L) xor (iy * 19349663L), 7) * 2 - 1

    /** Deterministic 2-D value noise: smoothstep-interpolated lattice corners. */
    fun noise(x: Double, y: Double, seed: Int): Double {
        val ix = floor(x).toInt(); val iy = floor(y).toInt()
        val fx = x - ix; val fy = y - iy
        // Smoothstep weights give zero slope at the cell edges. At integer coordinates the result
        // equals the corner value.
        val sx = fx * fx * (3 - 2 * fx); val sy = fy * fy * (3 - 2 * fy)
        val a = lattice(ix, iy, seed); val b = lattice(ix + 1, iy, seed)
        val c = lattice(ix, iy + 1, seed); val d = lattice(ix + 1, iy + 1, seed)
        return a + (b - a) * sx + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sy
    }

    /**
     * Mixes the seed, index and channel into 64 bits with multiply and xor-shift rounds. The top
     * 53 bits then give a double in [0, 1).
     */
    fun rnd(seed: Int, k: Long, ch: Int): Double {
        var x = seed * 0x9E3779B97F4A7C15uL.toLong() + k * 0x5DEECE66DL + ch * 0x2545F4914F6CDD1DL
        x = (x xor (x ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        x = (x xor (x ushr 27)) * 0x94D049BB133111EBuL.toLong()
        x = x xor (x ushr 31)
        return (x ushr 11).toDouble() / (1L shl 53)
    }

    /** Closed-loop membership (ray cast) + edge sampling along every segment, both in the same local space. */
    private class PathSampler(path: app.dalririx.core.model.EmitPath) {
        /**
         * Only loops flagged closed with at least three points count as area. Edge sampling still
         * uses every loop.
         */
        val closedLoops: List<List<Vec2>> = path.loops.filterIndexed { i, l -> path.closed.getOrElse(i) { false } && l.size >= 3 }
        val ax = ArrayList<Double>(); val ay = ArrayList<Double>()
        val bx = ArrayList<Double>(); val by = ArrayList<Double>()
        val cum = ArrayList<Double>(); var total = 0.0
        var minX = 0.0; var minY = 0.0; var maxX = 0.0; var maxY = 0.0

        init {
            // Sample every segment of every loop, closed loops included.
            for ((i, loop) in path.loops.withIndex()) {
                val closed = path.closed.getOrElse(i) { false }
                val m = if (closed) loop.size else loop.size - 1
                for (j in 0 until m) {
                    val p = loop[j]; val q = loop[(j + 1) % loop.size]
                    // Zero-length segments are skipped, so they can never be chosen by `edge`.
                    val len = p.dist(q); if (len <= 0.0) continue
                    ax += p.x; ay += p.y; bx += q.x; by += q.y
                    // `cum` holds running lengths. For example, segments of length 3 and 5 give
                    // [3, 8] and total 8.
                    total += len; cum += total
                }
            }
            val all = closedLoops.flatten()
            // The bounding box covers the closed loops only. It stays at zero when there are none.
            if (all.isNotEmpty()) { minX = all.minOf { it.x }; minY = all.minOf { it.y }; maxX = all.maxOf { it.x }; maxY = all.maxOf { it.y } }
        }

        fun edge(u: Double): Vec2? {
            if (cum.isEmpty()) return null
            val target = u * total
            var lo = 0; var hi = cum.size - 1
            // Binary search finds the first segment whose running length reaches the target. With
            // cum [3, 8] and u 0.5, the target is 4, so lo is 1 and t is (4 − 3) / 5 = 0.2.
            while (lo < hi) { val mid = (lo + hi) / 2; if (cum[mid] < target) lo = mid + 1 else hi = mid }
            val prev = if (lo == 0) 0.0 else cum[lo - 1]
            val span = cum[lo] - prev
            val t = if (span <= 0.0) 0.0 else ((target - prev) / span).coerceIn(0.0, 1.0)
            return Vec2(ax[lo] + (bx[lo] - ax[lo]) * t, ay[lo] + (by[lo] - ay[lo]) * t)
        }

        /** Ray-crossing point-in-polygon across all closed loops. */
        fun inside(x: Double, y: Double): Boolean {
            var inside = false
            for (loop in closedLoops) {
                var j = loop.size - 1
                for (i in loop.indices) {
                    val a = loop[i]; val b = loop[j]
                    // The even-odd rule applies across all loops, so a point inside two
                    // overlapping loops counts as outside. The side test guarantees that a.y and
                    // b.y differ, so the division is never by zero.
                    if (((a.y > y) != (b.y > y)) && (x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)) inside = !inside
                    j = i
                }
            }
            return inside
        }
    }
}
