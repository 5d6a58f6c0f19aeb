/*
 * Builds draggable editor handles for a particle emitter and turns a drag of one handle back into
 * updated settings. local places each handle in emitter space from the settings, and scene moves
 * those handles into scene space through the part offset and the element transform. drag inverts
 * the same geometry for one handle kind and returns a modified copy of the settings.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.ParticleAttractor
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

object ParticleHandles {
    /** Kinds of interaction handle on a particle emitter. */
    enum class H { DIRECTION, SPREAD_A, SPREAD_B, SIZE, ATTRACTOR, ATTRACTOR_RADIUS, FLOOR }

    data class Handle(val h: H, val pos: Vec2, val index: Int = 0)

    /**
     * Half the speed, clamped to 20..600, so speed 100 gives 50 and speed 2000 gives 600; drag's
     * DIRECTION case doubles the pointer distance back into speed, so the two only round-trip
     * inside the clamp.
     */
    fun arrowLen(s: ParticleSettings) = (s.speed * 0.5).coerceIn(20.0, 600.0)

    fun local(s: ParticleSettings): List<Handle> {
        val dirR = Math.toRadians(s.direction)
        val len = arrowLen(s)
        /**
         * Half the clamped spread, so the two spread handles sit symmetrically on either side of
         * the direction, at 60% of the arrow length.
         */
        val spreadRad = Math.toRadians(s.spread.coerceIn(0.0, 360.0) / 2.0)
        val arcLen = len * 0.6
        val out = mutableListOf(
            Handle(H.DIRECTION, Vec2(kotlin.math.cos(dirR) * len, kotlin.math.sin(dirR) * len)),
            Handle(H.SPREAD_A, Vec2(kotlin.math.cos(dirR - spreadRad) * arcLen, kotlin.math.sin(dirR - spreadRad) * arcLen)),
            Handle(H.SPREAD_B, Vec2(kotlin.math.cos(dirR + spreadRad) * arcLen, kotlin.math.sin(dirR + spreadRad) * arcLen)),
        )
        when (s.shape) {
            EmitShape.LINE -> out += Handle(H.SIZE, Vec2(s.shapeSize / 2.0, 0.0))
            EmitShape.CIRCLE -> {
                // The CIRCLE size handle points opposite the emission direction at distance
                // shapeSize, so it never coincides with the direction handle.
                val perp = dirR + Math.PI
                out += Handle(H.SIZE, Vec2(kotlin.math.cos(perp) * s.shapeSize, kotlin.math.sin(perp) * s.shapeSize))
            }
            EmitShape.POINT, EmitShape.PATH -> {}
        }
        s.attractors.forEachIndexed { i, a ->
            out += Handle(H.ATTRACTOR, Vec2(a.x, a.y), i)
            // The radius handle sits at x + radius from the attractor, and index ties both handles
            // to the attractor's list position.
            out += Handle(H.ATTRACTOR_RADIUS, Vec2(a.x + a.radius, a.y), i)
        }
        s.floor?.let { out += Handle(H.FLOOR, Vec2(0.0, it.y)) }
        return out
    }

    /** Scene-space handles for one part of a particle element (offset by the part). */
    fun scene(e: ParticleElement, part: Int = 0): List<Handle> {
        // An out-of-range part index falls back to the first part, and an element with no parts
        // throws from first().
        val p = e.parts.getOrNull(part) ?: e.parts.first()
        return local(p.settings).map { Handle(it.h, e.transform.apply(it.pos + p.offset), it.index) }
    }

    /** Apply a drag of [h] to settings; returns the updated settings. [index] targets a
     *  specific attractor for the per-attractor kinds. [lp] is element-local. */
    fun drag(s: ParticleSettings, h: H, lp: Vec2, index: Int = 0): ParticleSettings = when (h) {
        H.DIRECTION -> {
            val deg = Math.toDegrees(atan2(lp.y, lp.x))
            s.copy(direction = deg, speed = (lp.length() * 2.0))
        }
        H.SPREAD_A, H.SPREAD_B -> {
            // The pointer angle relative to the direction is wrapped into -180..180: pointer 350°
            // with direction 10° gives -20 and spread 40, not 680.
            var a = Math.toDegrees(atan2(lp.y, lp.x)) - s.direction
            while (a > 180) a -= 360
            while (a < -180) a += 360
            s.copy(spread = (2.0 * abs(a)).coerceIn(0.0, 360.0))
        }
        H.SIZE -> when (s.shape) {
            // The LINE handle sits at half the length on x, so the size is twice |x|, and y is
            // ignored.
            EmitShape.LINE -> s.copy(shapeSize = 2.0 * abs(lp.x))
            EmitShape.CIRCLE -> s.copy(shapeSize = lp.length())
            EmitShape.POINT, EmitShape.PATH -> s
        }
        H.ATTRACTOR -> s.copy(attractors = s.attractors.mapIndexed { i, a -> if (i == index) a.copy(x = lp.x, y = lp.y) else a })
        H.ATTRACTOR_RADIUS -> s.copy(attractors = s.attractors.mapIndexed { i, a ->
            if (i == index) a.copy(radius = maxOf(5.0, hypot(lp.x - a.x, lp.y - a.y))) else a
        })
        H.FLOOR -> {
            val f = s.floor
            // A drag on the floor handle with no floor set leaves the settings unchanged.
            if (f != null) s.copy(floor = f.copy(y = lp.y)) else s
        }
    }
}
