/*
 * Turns particle settings into a JSON object, and rebuilds curves from the flat number arrays that
 * the same codec writes. particlesJson copies any extra keys from the settings and from each
 * behavior first, then adds the named fields. Fields that hold a default value, that are empty, or
 * that the current emit mode does not use are passed as null. Curves round-trip through curveJson
 * and readCurve as alternating x,y numbers.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Colors
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.ParticleCurve
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Vec2

/**
 * Stateless: every function works only on its arguments, so calls need no order.
 */
object DocumentCodec {

    /**
     * Behavior params go through toSortedMap, so their keys come out in the same order whatever
     * the map's own order. Only the modes that use a burst field get it: BURST gets burstCount but
     * a null burstInterval, BURSTS gets both, and DURATION gets only emitDuration. Each emitPath
     * loop is flattened to x,y numbers, and closed is a separate array of flags kept in step with
     * loops.
     */
    private fun particlesJson(s: ParticleSettings) =
        JsonValue.Obj().apply { s.extra?.map?.forEach { (k, v) -> put(k, v) } }
            .put("look", s.look.name.lowercase())
            .put("shape", s.shape.name.lowercase())
            .put("shapeSize", s.shapeSize).put("rate", s.rate).put("life", s.life)
            .put("lifeVar", s.lifeVar).put("speed", s.speed).put("speedVar", s.speedVar)
            .put("direction", s.direction).put("spread", s.spread)
            .put("forces", JsonValue.Obj()
                .put("gravity", s.forces.gravity)
                .put("windX", s.forces.windX)
                .put("windY", s.forces.windY)
                .put("drag", s.forces.drag)
                .put("turbulence", s.forces.turbulence)
                .put("turbulenceScale", s.forces.turbulenceScale))
            .put("sizeStart", s.sizeStart).put("sizeEnd", s.sizeEnd).put("sizeVar", s.sizeVar)
            .put("stretch", if (s.stretch > 0) s.stretch else null)
            .put("colors", jsonArr(s.colors.map { jsonArr(listOf(JsonValue.Num(it.pos), JsonValue.Str(Colors.toHex(it.color)))) }))
            .put("opacityStart", s.opacityStart).put("opacityEnd", s.opacityEnd)
            .put("step", s.step).put("seed", s.seed).put("maxParticles", s.maxParticles)
            .put("behaviors", if (s.behaviors.isEmpty()) null
                else jsonArr(s.behaviors.map { b ->
                    JsonValue.Obj().apply { b.raw?.map?.forEach { (k, v) -> put(k, v) } }.put("kind", b.kind)
                        .apply { b.params.toSortedMap().forEach { (k, v) -> put(k, v) } }
                }))
            .put("trail", if (s.trail) true else null)
            .put("spriteSymbol", s.spriteSymbol)
            .put("spriteTint", if (s.spriteTint) true else null)
            .put("emitPath", s.emitPath?.let { p ->
                JsonValue.Obj()
                    .put("loops", jsonArr(p.loops.map { loop ->
                        jsonArr(loop.flatMap { v -> listOf(JsonValue.Num(v.x), JsonValue.Num(v.y)) })
                    }))
                    .put("closed", jsonArr(p.closed.map { JsonValue.Bool(it) }))
            })
            .put("emitPathMode", if (s.emitPathMode == EmitPathMode.EDGE) null else s.emitPathMode.name.lowercase())
            .put("attractors", if (s.attractors.isEmpty()) null
                else jsonArr(s.attractors.map { a ->
                    JsonValue.Obj().put("x", a.x).put("y", a.y)
                        .put("strength", a.strength).put("radius", a.radius)
                }))
            .put("floor", s.floor?.let {
                // The floor mode is written as its lowercased enum name, like look, shape and the
                // emit modes.
                JsonValue.Obj().put("y", it.y).put("mode", it.mode.name.lowercase())
                    .put("bounce", it.bounce).put("friction", it.friction)
            })
            .put("sizeCurve", s.sizeCurve?.let { curveJson(it) })
            .put("opacityCurve", s.opacityCurve?.let { curveJson(it) })
            .put("tempoCurve", s.tempoCurve?.let { curveJson(it) })
            .put("emitMode", if (s.emitMode == EmitMode.CONTINUOUS) null else s.emitMode.name.lowercase())
            .put("burstCount", if (s.emitMode == EmitMode.BURST || s.emitMode == EmitMode.BURSTS) s.burstCount else null)
            .put("burstInterval", if (s.emitMode == EmitMode.BURSTS) s.burstInterval else null)
            .put("emitDuration", if (s.emitMode == EmitMode.DURATION) s.emitDuration else null)

    /** A curve as flat x,y values. Read by [readCurve]. */
    private fun curveJson(c: ParticleCurve) = jsonArr(c.points.flatMap { p ->
        listOf(JsonValue.Num(p.x), JsonValue.Num(p.y))
    })

    /** Rebuild a curve from flat x,y values; null unless at least one whole point. */
    private fun readCurve(a: JsonValue.Arr?): ParticleCurve? {
        // Non-numeric entries are dropped before pairing, which shifts the pairing of later
        // values. For example, [0, "a", 1, 2, 3] becomes [0, 1, 2, 3], giving points (0,1) and
        // (2,3).
        val vals = a?.list?.mapNotNull { (it as? JsonValue.Num)?.value } ?: return null
        // A trailing odd value is discarded: [0, 1, 0.5] gives the single point (0,1). [5] gives
        // no whole point, so the result is null rather than an empty curve.
        return ParticleCurve(vals.chunked(2).filter { it.size == 2 }
            .map { (x, y) -> Vec2(x, y) }.takeIf { it.isNotEmpty() } ?: return null)
    }

}
