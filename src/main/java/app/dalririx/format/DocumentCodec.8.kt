/*
 * Reads animation document JSON into model objects and writes some of them back: keyframes,
 * gradients, elements and warps. Each reader pulls named fields from a JsonValue.Obj, falls back
 * to a fixed default when a field is missing or has the wrong type, and drops malformed list
 * entries instead of failing. readKeyframe passes each entry of its elements array to readElement,
 * and gradientJson and warpJson write the same keys that readGradient and readWarp read back.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Element
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Pin
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.Shake
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.SoundSync
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp

object DocumentCodec {

    /**
     * Top-level keyframe keys that readKeyframe reads by name; the set is handed to extraOf
     * together with the keyframe object.
     */
    private val KEY_KEYS = setOf("start", "duration", "elements", "blank", "camera", "note", "shake", "sound", "tween")

    /**
     * Builds a Keyframe with defaults for every absent field, so an empty object yields start 0,
     * duration 1, no elements and no tween, camera, shake or sound.
     */
    private fun readKeyframe(o: JsonValue.Obj): Keyframe {
        val tw = o.obj("tween")?.let { t ->
            val ej = t.obj("ease")
            // The type string is passed through snake and then matched case-insensitively against
            // enum names; an unknown or missing type becomes CLASSIC.
            val type = t.str("type")?.let { s ->
                TweenType.entries.find { it.name.equals(snake(s), true) }
            } ?: TweenType.CLASSIC
            val ease = readEase(ej)
            // An unknown or missing rotate direction becomes AUTO.
            val rot = t.obj("rotate")?.str("dir")?.let { s ->
                Rotation.entries.find { it.name.equals(snake(s), true) }
            } ?: Rotation.AUTO
            val turns = t.obj("rotate")?.int("turns") ?: 0
            val orient = t.bool("orientToPath") ?: false
            // Keys are the lowercased TweenProp names; properties without an entry are left out of
            // the map, and a missing block gives an empty map.
            val propEases = t.obj("propEases")?.let { pe ->
                TweenProp.entries.mapNotNull { p -> pe.obj(p.name.lowercase())?.let { p to readEase(it) } }.toMap()
            }.orEmpty()
            Tween(
                type,
                ease,
                rot,
                turns,
                orient,
                propEases
            )
        }
        val cam = o.obj("camera")?.let { c ->
            val ctr = c.arr("center")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }.orEmpty()
            CameraState(
                ctr.getOrElse(0) { 0.0 },
                ctr.getOrElse(1) { 0.0 },
                c.num("zoom") ?: 1.0,
                Math.toRadians(c.num("rotation") ?: 0.0),
                c.str("tint")?.let { Colors.fromHex(it) },
                c.num("blur") ?: 0.0,
                c.num("brightness") ?: 0.0,
                c.str("tintColor")?.let { Colors.fromHex(it) } ?: 0xFF000000.toInt(),
                c.num("tintAmount") ?: 0.0,
                c.num("vignette") ?: 0.0,
                c.str("vignetteColor")?.let { Colors.fromHex(it) } ?: 0xFF000000.toInt()
            )
        }
        // Every shake field defaults to 0.0.
        val shake = o.obj("shake")?.let {
            Shake(
                it.num("amplitude") ?: 0.0,
                it.num("frequency") ?: 0.0,
                it.num("decay") ?: 0.0
            )
        }
        return Keyframe(
            o.int("start") ?: 0,
            maxOf(1, o.int("duration") ?: 1),
            o.arr("elements")?.objs?.mapNotNull { readElement(it) } ?: emptyList(),
            tw,
            cam,
            shake,
            o.str("note"),
            o.obj("sound")?.let { s ->
                SoundClip(
                    media = s.str("media") ?: "",
                    volume = s.num("volume") ?: 1.0,
                    fadeIn = s.int("fadeIn") ?: 0,
                    fadeOut = s.int("fadeOut") ?: 0,
                    trimStart = s.int("trimStart") ?: 0,
                    trimEnd = s.int("trimEnd"),
                    loops = s.int("loops") ?: 1,
                    sync = s.str("sync")?.let { v -> SoundSync.entries.find { it.name.equals(snake(v), true) } }
                        ?: SoundSync.STREAM,
                    skip = s.int("skip") ?: 0
                )
            },
            extraOf(o, KEY_KEYS)
        )
    }

    /**
     * Each stop is written as a [position, hex colour] pair, the exact shape readGradient accepts.
     */
    fun gradientJson(g: Gradient) = JsonValue.Obj()
        .put("kind", g.kind.name.lowercase())
        .put(
            "stops",
            jsonArr(g.stops.map { jsonArr(listOf(JsonValue.Num(it.pos), JsonValue.Str(Colors.toHex(it.color)))) })
        )
        .put("m", matrix(g.matrix))

    fun readGradient(o: JsonValue.Obj): Gradient? {
        // A stop is kept only if its first entry is a number and its second a string; anything
        // else is skipped.
        val stops = o.arr("stops")?.list?.mapNotNull { sv ->
            val a = (sv as? JsonValue.Arr)?.list
            val p = (a?.getOrNull(0) as? JsonValue.Num)?.value
            val c = (a?.getOrNull(1) as? JsonValue.Str)?.value
            if (p != null && c != null) GradientStop(
                p,
                Colors.fromHex(c)
            ) else null
        }.orEmpty()
        // A gradient with no usable stops is read as null.
        if (stops.isEmpty()) return null
        return Gradient(
            if (o.str("kind") == "radial") GradientKind.RADIAL else GradientKind.LINEAR,
            stops,
            readMatrix(o.arr("m"))
        )
    }

    private fun readMatrix(a: JsonValue.Arr?): Affine =
        Affine.fromList(a?.list?.mapNotNull { (it as? JsonValue.Num)?.value }.orEmpty())

    internal fun readElement(o: JsonValue.Obj): Element? {
        val base = readElementBody(o) ?: return null
        // The pivot is applied only when exactly two numbers remain after filtering; any other
        // count keeps the body's own pivot.
        val withPivot = o.arr("pivot")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }?.let { p ->
            if (p.size == 2) base.withPivot(Vec2(p[0], p[1])) else base
        } ?: base
        // With no extra data the element is returned with just its pivot applied.
        val extra = extraOf(o, ELEMENT_KEYS) ?: return withPivot
        return when (withPivot) {
            is ShapeElement -> withPivot.copy(extra = extra)
            is InstanceElement -> withPivot.copy(extra = extra)
            is BitmapElement -> withPivot.copy(extra = extra)
            is TextElement -> withPivot.copy(extra = extra)
            is ParticleElement -> withPivot.copy(extra = extra)
            // Unknown keys are merged; keys already in the light's extra take precedence.
            is LightElement -> withPivot.copy(extra = JsonValue.Obj().also { ex ->
                extra.map.forEach { (k, v) -> ex.put(k, v) }
                // These puts run second, so for a shared key they overwrite the value copied from
                // extra.
                withPivot.extra?.map?.forEach { (k, v) -> ex.put(k, v) }
            })
        }
    }

    /**
     * Each pin stores its rest point as rx/ry and its current point as x/y; bones is set to null
     * unless true.
     */
    private fun warpJson(w: Warp) = JsonValue.Obj()
        .put("stiffness", w.stiffness)
        .put("bones", if (w.bones) true else null)
        .put(
            "pins",
            jsonArr(w.pins.map { p ->
                JsonValue.Obj().put("id", p.id).put("rx", p.rest.x).put("ry", p.rest.y)
                    .put("x", p.pos.x).put("y", p.pos.y)
            })
        )

    private fun readWarp(o: JsonValue.Obj?): Warp? {
        if (o == null) return null
        val pins = o.arr("pins")?.objs?.mapNotNull { p ->
            val rx = p.num("rx") ?: return@mapNotNull null
            val ry = p.num("ry") ?: return@mapNotNull null
            Pin(
                p.str("id") ?: Ids.next("pin"),
                Vec2(
                    rx,
                    ry
                ),
                Vec2(p.num("x") ?: rx, p.num("y") ?: ry)
            )
        }.orEmpty()
        // Stiffness defaults to 1.0 and is clamped to [0, 1], so 1.7 becomes 1.0 and -0.2 becomes
        // 0.0.
        return Warp(pins, (o.num("stiffness") ?: 1.0).coerceIn(0.0, 1.0), o.bool("bones") ?: false)
    }
}
