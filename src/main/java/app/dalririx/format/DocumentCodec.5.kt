/*
 * Builds a ParticleSettings value from a parsed JSON object, taking each field when it is present
 * with the expected type and otherwise falling back to a default-constructed ParticleSettings or a
 * fixed constant. Enum values are matched case-insensitively against entry names after passing
 * through snake. Nested arrays and objects are filtered element by element, so a malformed entry
 * is skipped rather than aborting the whole read. Keys outside PARTICLE_KEYS are copied into
 * unknown so they survive alongside the typed fields.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Colors
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.EmitPath
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.ParticleAttractor
import app.dalririx.core.model.ParticleBehavior
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleForces
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Vec2

// This file is one part of the DocumentCodec object; it shows only the particle
// settings reader, which turns a JSON object into a ParticleSettings value.
// Members used here but declared elsewhere in the object:
//   private val PARTICLE_KEYS: Set<String>
//   private fun readCurve(a: JsonValue.Arr?): ParticleCurve?
//   fun snake(s: String): String
object DocumentCodec {

    /**
     * A null object yields plain defaults, so a document without a particle block still produces
     * usable settings.
     */
    private fun readParticles(o: JsonValue.Obj?): ParticleSettings {
        // Most fields fall back to this instance, but forces, stretch, trail, spriteTint,
        // emitPathMode, emitMode, attractors and floor use literal constants or empty values
        // instead.
        val defaults = ParticleSettings()
        if (o == null) return defaults
        // Force fields are read from the nested forces block.
        val forces = o.obj("forces")
        // Each colour stop must be an array whose first element is a number and whose second is a
        // string, so [[0,"#fff"],[1]] gives one stop. If no stop survives, defaults.colors is used
        // through ifEmpty further down.
        val colors = o.arr("colors")?.list?.mapNotNull { stop ->
            val pair = (stop as? JsonValue.Arr)?.list ?: return@mapNotNull null
            val t = (pair.getOrNull(0) as? JsonValue.Num)?.value ?: return@mapNotNull null
            val hex = (pair.getOrNull(1) as? JsonValue.Str)?.value ?: return@mapNotNull null
            GradientStop(t, Colors.fromHex(hex))
        } ?: emptyList()
        // step and maxParticles are clamped after the fallback is applied, so defaults are clamped
        // too. For example, maxParticles 1000 becomes 400, and 0 becomes 1.
        return ParticleSettings(
            look = o.str("look")?.let { n -> ParticleLook.entries.firstOrNull { it.name.equals(snake(n), true) } } ?: defaults.look,
            shape = o.str("shape")?.let { n -> EmitShape.entries.firstOrNull { it.name.equals(snake(n), true) } } ?: defaults.shape,
            shapeSize = o.num("shapeSize") ?: defaults.shapeSize,
            rate = o.num("rate") ?: defaults.rate,
            life = o.num("life") ?: defaults.life,
            lifeVar = o.num("lifeVar") ?: defaults.lifeVar,
            speed = o.num("speed") ?: defaults.speed,
            speedVar = o.num("speedVar") ?: defaults.speedVar,
            direction = o.num("direction") ?: defaults.direction,
            spread = o.num("spread") ?: defaults.spread,
            forces = ParticleForces(
                gravity = forces?.num("gravity") ?: 0.0,
                windX = forces?.num("windX") ?: 0.0,
                windY = forces?.num("windY") ?: 0.0,
                drag = forces?.num("drag") ?: 0.0,
                turbulence = forces?.num("turbulence") ?: 0.0,
                turbulenceScale = forces?.num("turbulenceScale") ?: 80.0,
            ),
            sizeStart = o.num("sizeStart") ?: defaults.sizeStart,
            sizeEnd = o.num("sizeEnd") ?: defaults.sizeEnd,
            sizeVar = o.num("sizeVar") ?: defaults.sizeVar,
            stretch = o.num("stretch") ?: 0.0,
            colors = colors.ifEmpty { defaults.colors },
            opacityStart = o.num("opacityStart") ?: defaults.opacityStart,
            opacityEnd = o.num("opacityEnd") ?: defaults.opacityEnd,
            step = (o.int_("step") ?: defaults.step).coerceIn(1, 3),
            seed = o.int_("seed") ?: defaults.seed,
            maxParticles = (o.int_("maxParticles") ?: defaults.maxParticles).coerceIn(1, 400),
            behaviors = o.arr("behaviors")?.list?.mapNotNull { b ->
                val bo = b as? JsonValue.Obj ?: return@mapNotNull null
                // A behavior without a string kind is dropped, because kind is what identifies it.
                val kind = bo.str("kind") ?: return@mapNotNull null
                // Fields are split by type, so {"kind":"spin","rate":2,"axis":"z"} gives nums
                // {rate=2.0} and extra {axis:"z"}.
                val nums = bo.map.filter { (k, v) -> k != "kind" && v is JsonValue.Num }
                    .mapValues { (it.value as JsonValue.Num).value }
                // Non-numeric fields would be dropped by the all-num map; re-attach them.
                val extra = bo.map.filter { (k, v) -> k != "kind" && v !is JsonValue.Num }
                    .takeIf { it.isNotEmpty() }
                    ?.let { em -> JsonValue.Obj().also { o -> em.forEach { (k, v) -> o.put(k, v) } } }
                // extra stays null when every non-kind field is numeric.
                ParticleBehavior(kind, nums, extra)
            } ?: emptyList(),
            trail = o.bool("trail") ?: false,
            spriteSymbol = o.str("spriteSymbol"),
            spriteTint = o.bool("spriteTint") ?: false,
            emitPath = o.obj("emitPath")?.let { ep ->
                val loops = ep.arr("loops")?.list?.mapNotNull { lj ->
                    (lj as? JsonValue.Arr)?.list
                        ?.mapNotNull { (it as? JsonValue.Num)?.value }
                        ?.chunked(2)?.filter { it.size == 2 }?.map { Vec2(it[0], it[1]) }
                } ?: emptyList()
                // Any closed entry that is not a boolean counts as false.
                val closed = ep.arr("closed")?.list?.map { (it as? JsonValue.Bool)?.value ?: false } ?: emptyList()
                // Within each loop, non-number coordinates are removed before pairing, and an odd
                // trailing value is dropped, so [1,2,3] yields the single point (1,2). closed is
                // then padded or truncated with false to match the number of loops. No EmitPath is
                // built when there are no loops.
                loops.takeIf { it.isNotEmpty() }?.let { EmitPath(it, it.indices.map { i -> closed.getOrElse(i) { false } }) }
            },
            emitPathMode = o.str("emitPathMode")?.let { n -> EmitPathMode.entries.firstOrNull { it.name.equals(snake(n), true) } } ?: EmitPathMode.EDGE,
            attractors = o.arr("attractors")?.objs?.map {
                // Each attractor field has its own default: position (0,0), strength 400 and
                // radius 200.
                ParticleAttractor(it.num("x") ?: 0.0, it.num("y") ?: 0.0, it.num("strength") ?: 400.0, it.num("radius") ?: 200.0)
            } ?: emptyList(),
            floor = o.obj("floor")?.let {
                // floor is null when the key is absent. Otherwise y defaults to 100, bounce to 0.5
                // and friction to 0.3, and a missing or unrecognised mode becomes BOUNCE.
                ParticleFloor(it.num("y") ?: 100.0, it.str("mode")?.let { m -> FloorMode.entries.firstOrNull { fm -> fm.name.equals(snake(m), true) } } ?: FloorMode.BOUNCE, it.num("bounce") ?: 0.5, it.num("friction") ?: 0.3)
            },
            sizeCurve = readCurve(o.arr("sizeCurve")),
            opacityCurve = readCurve(o.arr("opacityCurve")),
            tempoCurve = readCurve(o.arr("tempoCurve")),
            emitMode = o.str("emitMode")?.let { n -> EmitMode.entries.firstOrNull { it.name.equals(snake(n), true) } } ?: EmitMode.CONTINUOUS,
            burstCount = o.int_("burstCount") ?: defaults.burstCount,
            burstInterval = o.num("burstInterval") ?: defaults.burstInterval,
            emitDuration = o.num("emitDuration") ?: defaults.emitDuration,
            // Fields not in PARTICLE_KEYS are kept as they are; everything modelled
            // is read into typed fields above.
            unknown = JsonValue.Obj().also { ex -> o.map.filterKeys { it !in PARTICLE_KEYS }.forEach { (k, v) -> ex.put(k, v) } }
                .takeIf { it.map.isNotEmpty() },
        )
    }

}
