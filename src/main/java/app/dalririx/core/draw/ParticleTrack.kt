/*
 * Turns a time-sorted list of keys into the particle settings at any time t and into a fixed count
 * of emitted particles. settingsAt finds the segment through seg and either holds that key or
 * blends it with the next one through lerpSettings. emitted integrates the per-key rates piece by
 * piece. lastIndex, firstIndex and birthTime turn that integral, or the burst schedule of the
 * first key, into particle indices and birth times. birthTime inverts emitted, so particle k is
 * born exactly where the running count reaches k, and nothing is kept between calls.
 */
package app.dalririx.core.draw

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.ParticleAttractor
import app.dalririx.core.model.ParticleForces
import app.dalririx.core.model.ParticleSettings
import kotlin.math.max
import kotlin.math.min

/**
 * Property-Track für ParticleSettings (mindestens ein Key).
 * Settings werden zwischen smooth-Keys **gelerpt**: die Emissionsrate ist ein steuerbarer
 * Wert (Bereiche/Rate/Forces), keine feste N-Partikel-Schablone. Ausnahme: Farbstopps mit
 * verschiedener Anzahl können nicht gelerpt werden → bis zur Hälfte gilt das frühere Key,
 * danach das spätere (Snap).
 */
class ParticleTrack(val keys: List<Key>) {
    /**
     * keys[0] is read without a check for the emit mode, the burst values and the single-key
     * shortcut, so an empty list is rejected here.
     */
    init { require(keys.isNotEmpty()) }
    /**
     * With smooth set, the settings and the rate ramp linearly towards the next key; otherwise
     * they hold until the next key's time.
     */
    data class Key(val time: Double, val settings: ParticleSettings, val smooth: Boolean)

    /**
     * When all keys carry equal settings, settingsAt, emitted and birthTime use constant-rate
     * shortcuts instead of walking the segments.
     */
    val single = keys.size == 1 || keys.all { it.settings == keys[0].settings }

    /** Maximale Lebensdauer über alle Keys inkl. LifeVar. */
    val maxLife: Double = keys.maxOf { it.settings.life * (1.0 + it.settings.lifeVar.coerceIn(0.0, 0.95)) }

    /**
     * Emissionsmodell – dasselbe für alle Keys des Tracks (aus dem ersten genommen):
     * wie sich kumulierte Emission + Geburts-Index zur Zeit verhalten.
     *  - CONTINUOUS: kumulierte Rate (×sec), geborenes Partikel k bei birthTime(k).
     *  - DURATION: wie CONTINUOUS, aber nur bis emitDuration.
     *  - BURST: einmalig burstCount Partikel bei t=0.
     *  - BURSTS: alle burstInterval Sekunden burstCount Partikel.
     * firstIndex/lastIndex schränken ein, welche Indizes zur Zeit t betrachtet werden;
     * birthTime(k) ist ihr deterministischer Zeitpunkt.
     */
    private val mode = keys[0].settings.emitMode
    /**
     * Clamping to at least 1 keeps the integer division in birthTime from ever dividing by zero.
     */
    private val burstN = keys[0].settings.burstCount.coerceIn(1, 2000).toLong()
    /**
     * The lower bound of 0.02 keeps t / burstI finite in lastIndex and firstIndex.
     */
    private val burstI = keys[0].settings.burstInterval.coerceAtLeast(0.02)
    private val duration = keys[0].settings.emitDuration.coerceAtLeast(0.0)

    /** Effektive Rate eines Keys in Partikel/Sekunde. Leben = 0 ⇒ Emission aus. */
    private fun rateOf(s: ParticleSettings) = if (s.life <= 0.0) 0.0 else s.rate.coerceIn(0.0, 2000.0)

    /**
     * Relies on keys being sorted by time and returns the last key at or before t, or 0 when t
     * precedes every key; for key times 0, 1, 3, t = 2 gives 1 and t = 3 gives 2.
     */
    private fun seg(t: Double): Int { // Index des Keys, dessen Strecke ab key[i] läuft
        var i = 0
        while (i + 1 < keys.size && keys[i + 1].time <= t) i++
        return i
    }

    /** Einstellungen zur Zeit t; bei smooth-Keys zwischen Key und Nachfolger interpoliert. */
    fun settingsAt(t: Double): ParticleSettings {
        if (single) return keys[0].settings
        val i = seg(t)
        val k0 = keys[i]
        // Step keys, the last key, and any t before the first key (seg returns 0, so t <= k0.time)
        // all hold k0's settings unchanged.
        return if (!k0.smooth || i + 1 >= keys.size || t <= k0.time) k0.settings
        else {
            val k1 = keys[i + 1]
            // seg guarantees k0.time < t < k1.time here, so the divisor is positive.
            val u = ((t - k0.time) / (k1.time - k0.time)).coerceIn(0.0, 1.0)
            lerpSettings(k0.settings, k1.settings, u)
        }
    }

    /** Kumulierte Emission seit t=0. Abschnittsweise, bei smooth quadratisch exakt integriert;
     *  vor dem ersten Key gilt dessen Rate ab 0. */
    fun emitted(t: Double): Double {
        if (t <= 0.0) return 0.0
        if (single) return rateOf(keys[0].settings) * t
        // Emission runs at the first key's rate from 0 even when the first key lies later; each
        // ramp starts at its own key's time, as in settingsAt.
        var sum = rateOf(keys[0].settings) * min(t, keys[0].time)
        for (i in keys.indices) {
            val a = keys[i].time
            // The last segment is open-ended; its rb equals ra, so the ramp term never divides by
            // this huge span.
            val b = if (i + 1 < keys.size) keys[i + 1].time else Double.MAX_VALUE
            if (t <= a) break
            val dt = min(t, b) - a
            val ra = rateOf(keys[i].settings)
            val rb = if (keys[i].smooth && i + 1 < keys.size) rateOf(keys[i + 1].settings) else ra
            // This is the area under a linear ramp: with ra = 10, rb = 30, a = 0, b = 2 and t = 1
            // it gives 10 + 20·1/4 = 15 particles.
            sum += ra * dt + (if (rb == ra) 0.0 else (rb - ra) * dt * dt / (2 * (b - a)))
            if (t <= b) break
        }
        return sum
    }

    /** Größter geborener Index zur Zeit t (−1 = keiner). */
    fun lastIndex(t: Double): Long = when (mode) {
        // An index counts as born once emitted reaches it, so particle 0 exists at t = 0. The 1e-9
        // keeps an exact 3.0 that rounded to 2.999… giving 3, which means indices 0..3 are born.
        EmitMode.CONTINUOUS -> if (t < 0.0) -1 else kotlin.math.floor(emitted(t) + 1e-9).toLong()
        // Past the duration the count freezes at emitted(duration).
        EmitMode.DURATION -> if (t < 0.0) -1 else kotlin.math.floor(emitted(min(t, duration)) + 1e-9).toLong()
        EmitMode.BURST -> if (t < 0.0) -1 else burstN - 1
        // One burst lands at every multiple of burstI starting at 0: with burstI = 0.5, burstN =
        // 10 and t = 1.2, three bursts have fired and the result is 2·10 + 9 = 29.
        EmitMode.BURSTS -> if (t < 0.0) -1 else kotlin.math.floor(t / burstI + 1e-9).toLong() * burstN + burstN - 1
    }

    /** Index-Untergrenze zur Zeit t gemäß Emissionsmodus. */
    fun firstIndex(t: Double): Long = when (mode) {
        // Rounds the running count up, so emitted = 2.3 gives 3. The epsilon keeps an exact 3.0 at
        // 3 instead of 4.
        EmitMode.CONTINUOUS, EmitMode.DURATION -> max(0L, kotlin.math.ceil(emitted(t) - 1e-9).toLong())
        // After time 0 this returns burstN, one past the last index of the single burst.
        EmitMode.BURST -> if (t <= 0.0) 0 else burstN
        // This gives the first index of the first burst at or after t: burstI = 0.5, burstN = 10,
        // t = 1.2 gives ceil(2.4)·10 = 30, and t = 1.0 gives 20.
        EmitMode.BURSTS -> if (t <= 0.0) 0 else kotlin.math.ceil(t / burstI - 1e-9).toLong() * burstN
    }

    /** Deterministischer Geburts-Zeitpunkt des k-ten Partikels. Burst-Partikel entstehen alle
     *  bei 0.0; Double.MAX_VALUE bedeutet „nie geboren" (z. B. Burst-Rest mit k ≥ burstN). */
    fun birthTime(k: Long): Double {
        when (mode) {
            EmitMode.BURST -> return if (k < burstN) 0.0 else Double.MAX_VALUE
            // Integer division picks the burst: k = 25 with burstN = 10 and burstI = 0.5 is born
            // at 2·0.5 = 1.0.
            EmitMode.BURSTS -> return (k / burstN) * burstI
            else -> {}
        }
        if (single) {
            val r = rateOf(keys[0].settings)
            // At a zero rate no particle is ever born.
            return if (r <= 0.0) Double.MAX_VALUE else k.toDouble() / r
        }
        // Particles born before the first key come at its constant rate, as in emitted.
        val r0 = rateOf(keys[0].settings)
        if (k < r0 * keys[0].time) return k / r0
        var sum = r0 * keys[0].time
        for (i in keys.indices) {
            val a = keys[i].time
            val b = if (i + 1 < keys.size) keys[i + 1].time else Double.MAX_VALUE
            val ra = rateOf(keys[i].settings)
            val rb = if (keys[i].smooth && i + 1 < keys.size) rateOf(keys[i + 1].settings) else ra
            // The open last segment has unlimited room, so the search always ends inside the loop.
            val seg = if (b == Double.MAX_VALUE) Double.MAX_VALUE else ra * (b - a) + (rb - ra) * (b - a) / 2
            if (sum + seg >= k) {
                val need = k - sum
                val m = (rb - ra) / (b - a)
                // With a constant rate, need / ra gives the time directly.
                if (kotlin.math.abs(rb - ra) < 1e-12) return if (ra <= 0.0) Double.MAX_VALUE else a + need / ra
                val disc = ra * ra + 2 * m * need
                // Solves need = ra·s + m·s²/2 for s: with ra = 10, rb = 30 over [0, 2], m = 10,
                // and k = 15 gives disc = 400 and s = (−10 + 20)/10 = 1, the inverse of the
                // emitted example.
                val rt = if (disc <= 0.0) 0.0 else (-ra + kotlin.math.sqrt(disc)) / m
                // Clamping keeps the result inside the segment when rounding pushes the root just
                // outside it.
                return a + rt.coerceIn(0.0, b - a)
            }
            sum += seg
        }
        return Double.MAX_VALUE
    }

    companion object {
        /**
         * Wraps fixed settings in one non-smooth key at time 0, so the track is single.
         */
        fun of(s: ParticleSettings) = ParticleTrack(listOf(Key(0.0, s, false)))

        private fun lerp(u: Double, a: Double, b: Double) = a + (b - a) * u
        private fun mix(a: Int, b: Int, u: Double) = FrameEvaluator.lerpColor(a, b, u)

        /**
         * Starts from a copy of a, so every field not listed here, such as the emit mode, comes
         * from a, and u = 0 returns a's values. Colour lists of equal length blend stop by stop,
         * and unequal lists switch from a to b at u = 0.5. Attractors of unequal count keep a's
         * list, and a floor is blended only when both sides have one.
         */
        fun lerpSettings(a: ParticleSettings, b: ParticleSettings, u: Double): ParticleSettings {
            val fa = a.forces; val fb = b.forces
            return a.copy(
                shapeSize = lerp(u, a.shapeSize, b.shapeSize), rate = lerp(u, a.rate, b.rate),
                life = lerp(u, a.life, b.life), lifeVar = lerp(u, a.lifeVar, b.lifeVar),
                speed = lerp(u, a.speed, b.speed), speedVar = lerp(u, a.speedVar, b.speedVar),
                direction = lerp(u, a.direction, b.direction), spread = lerp(u, a.spread, b.spread),
                forces = ParticleForces(
                    lerp(u, fa.gravity, fb.gravity), lerp(u, fa.windX, fb.windX), lerp(u, fa.windY, fb.windY),
                    lerp(u, fa.drag, fb.drag), lerp(u, fa.turbulence, fb.turbulence),
                    lerp(u, fa.turbulenceScale, fb.turbulenceScale)
                ),
                sizeStart = lerp(u, a.sizeStart, b.sizeStart), sizeEnd = lerp(u, a.sizeEnd, b.sizeEnd),
                sizeVar = lerp(u, a.sizeVar, b.sizeVar), stretch = lerp(u, a.stretch, b.stretch),
                colors = if (a.colors.size == b.colors.size)
                    a.colors.zip(b.colors).map { (ga, gb) -> GradientStop(lerp(u, ga.pos, gb.pos), mix(ga.color, gb.color, u)) }
                else (if (u < 0.5) a.colors else b.colors),
                opacityStart = lerp(u, a.opacityStart, b.opacityStart),
                opacityEnd = lerp(u, a.opacityEnd, b.opacityEnd),
                attractors = if (a.attractors.size == b.attractors.size)
                    a.attractors.zip(b.attractors).map { (pa, pb) -> ParticleAttractor(lerp(u, pa.x, pb.x), lerp(u, pa.y, pb.y), lerp(u, pa.strength, pb.strength), lerp(u, pa.radius, pb.radius)) }
                else a.attractors,
                floor = if (a.floor != null && b.floor != null) a.floor!!.copy(
                    y = lerp(u, a.floor!!.y, b.floor!!.y), bounce = lerp(u, a.floor!!.bounce, b.floor!!.bounce),
                    friction = lerp(u, a.floor!!.friction, b.floor!!.friction)
                ) else a.floor
            )
        }
    }
}
