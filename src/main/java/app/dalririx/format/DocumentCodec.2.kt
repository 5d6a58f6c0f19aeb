/*
 * Converts animation keyframes and their drawable elements into JSON objects for the `.anix`
 * container. A keyframe is serialized by keyframeJson, which calls elementJson for each element,
 * and elementJson dispatches on the element's kind through elementBody. Enum values are written as
 * their lowercased names, colors as hex strings, and transforms as flat number arrays. Many
 * attributes are passed as null when they sit at their defaults, so those keys stay out of the
 * output.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2

/**
 * Codec for the `.anix` document format.
 *
 * Turns the document model into the JSON `.anix` container. Optional attributes
 * are left off the output while they hold their default values.
 */
object DocumentCodec {

    /**
     * Builds one keyframe object: timing first, then the element list, then the optional tween,
     * camera, shake, note and sound sections, and finally the keyframe's extra fields.
     */
    private fun keyframeJson(k: Keyframe): JsonValue.Obj {
        val o = JsonValue.Obj()
            .put("start", k.start).put("duration", k.duration)
            .put("elements", jsonArr(k.elements.map(::elementJson)))
        // The blank flag is written only when there is no camera. A blank keyframe that carries a
        // camera is stored without `blank`, and the camera block alone marks it.
        if (k.isBlank && k.camera == null) o.put("blank", true)
        // Rotation direction and turn count go into one nested `rotate` object. Each curve,
        // including the overall ease, is converted by easeJson.
        k.tween?.let { t ->
            o.put("tween", JsonValue.Obj()
                .put("type", t.type.name.lowercase())
                .put("ease", easeJson(t.ease))
                .put("rotate", JsonValue.Obj().put("dir", t.rotate.name.lowercase()).put("turns", t.turns))
                .put("orientToPath", t.orientToPath)
                // Per-property easing overrides; omitted when there are none.
                .put("propEases", if (t.propEases.isEmpty()) null else JsonValue.Obj().apply {
                    // Each key is the lowercased property enum name, so two properties whose names
                    // differ only in case would write the same key.
                    for ((prop, curve) in t.propEases) put(prop.name.lowercase(), easeJson(curve))
                }))
        }
        // Rotation is held in radians and converted on output, so a rotation of PI/2 is written as
        // 90.0. Each color is tied to its strength: `tintColor` appears only when `tintAmount` is
        // above zero, and `vignetteColor` only when `vignette` is above zero. An unused color is
        // never written on its own.
        k.camera?.let { c ->
            o.put("camera", JsonValue.Obj()
                .put("center", jsonArr(listOf(JsonValue.Num(c.cx), JsonValue.Num(c.cy))))
                .put("zoom", c.zoom)
                .put("rotation", Math.toDegrees(c.rotation))    // stored in degrees
                // Camera FX — omitted when inert.
                .put("tint", c.tint?.let { Colors.toHex(it) })
                .put("blur", c.blur.takeIf { it > 0.0 })
                .put("brightness", c.brightness.takeIf { it != 0.0 })
                // Screen tint layer — omitted when off, like the other FX.
                .put("tintColor", if (c.tintAmount > 0.0) Colors.toHex(c.tintColor) else null)
                .put("tintAmount", c.tintAmount.takeIf { it > 0.0 })
                // Vignette strength + color; omitted when off.
                .put("vignette", c.vignette.takeIf { it > 0.0 })
                .put("vignetteColor", if (c.vignette > 0.0) Colors.toHex(c.vignetteColor) else null))
        }
        // When a shake is present, all three parameters are written with no default check.
        k.shake?.let { s ->
            o.put("shake", JsonValue.Obj()
                .put("amplitude", s.amplitude).put("frequency", s.frequency).put("decay", s.decay))
        }
        // The note is passed as it is, with no default test, unlike the camera FX fields.
        o.put("note", k.note)
        // The millisecond-valued properties are written under keys without an `Ms` suffix. The
        // sync mode is written as its lowercased enum name.
        k.sound?.let { a ->
            o.put("sound", JsonValue.Obj()
                .put("media", a.mediaId).put("volume", a.volume)
                .put("fadeIn", a.fadeInMs).put("fadeOut", a.fadeOutMs)
                .put("trimStart", a.trimStartMs).put("trimEnd", a.trimEndMs)
                .put("loops", a.loops)
                .put("sync", a.sync.name.lowercase()).put("skip", a.skipFrames))
        }
        // Extra fields are merged last, after every known key has been set.
        o.withExtra(k.extra)
        return o
    }

    /**
     * Flattens the affine transform into a numeric array, in the order Affine.toList returns.
     */
    private fun matrix(m: Affine): JsonValue.Arr =
        jsonArr(m.toList().map { JsonValue.Num(it) })

    /** Per-kind body first, then the shared `pivot`, then [withExtra] adds the extra fields. */
    internal fun elementJson(e: Element): JsonValue.Obj {
        // Kind-specific keys come from elementBody. This function then adds only what every
        // element kind shares.
        val o = elementBody(e)
        // A pivot is written as a two-number array [x, y], and only when one is set.
        e.pivot?.let { o.put("pivot", jsonArr(listOf(JsonValue.Num(it.x), JsonValue.Num(it.y)))) }
        return o.withExtra(e.extra)
    }

    /**
     * Because this `when` is used as an expression and has no else branch, Kotlin requires it to
     * cover every Element kind. A new kind will not compile until it gets a branch here. The type
     * tags are written literally, and the particle kind uses the plural "particles". For fills,
     * only the nonzero winding rule is written, so an absent `rule` means even-odd. Strokes with
     * NORMAL scale and SOLID style leave those keys out.
     */
    private fun elementBody(e: Element): JsonValue.Obj = when (e) {
        is ShapeElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "shape")
            .put("mode", e.mode.name.lowercase())
            .put("transform", matrix(e.transform))
            .put("fills", jsonArr(e.fills.map { f ->
                JsonValue.Obj().put("id", f.id)
                    .put("paint", JsonValue.Obj().put("solid", Colors.toHex(f.color)))
                    .put("opacity", f.opacity).put("blend", f.blend.name.lowercase())
                    .put("clipTo", f.clipTo).put("accumulate", f.accumulate)
                    .put("rule", if (f.nonZero) "nonzero" else null)   // evenodd (absent) = default
                    .put("gradient", f.gradient?.let(::gradientJson))
                    .put("bitmap", f.bitmap?.let {
                        // A bitmap fill stores its media id together with its own matrix. That
                        // matrix is separate from the element's transform.
                        JsonValue.Obj().put("media", it.mediaId).put("transform", matrix(it.matrix))
                    })
                    .put("path", f.path.toSvg())
            }))
            .put("strokes", jsonArr(e.strokes.map { s ->
                JsonValue.Obj().put("id", s.id).put("color", Colors.toHex(s.color))
                    .put("width", s.width).put("cap", s.cap.name.lowercase())
                    .put("join", s.join.name.lowercase()).put("role", s.role.name.lowercase())
                    .put("opacity", s.opacity).put("blend", s.blend.name.lowercase())
                    .put("path", s.path.toSvg())
                    .put("scale", if (s.scale == StrokeScale.NORMAL) null else s.scale.name.lowercase())
                    .put("profile", s.profile?.let {
                        // A width profile is flattened to alternating t and width numbers. For
                        // example, the points (0, 1) and (1, 3) become [0, 1, 1, 3].
                        JsonValue.Arr(it.flatMap { v -> listOf(JsonValue.Num(v.t), JsonValue.Num(v.width)) }.toMutableList())
                    })
                    // Line style, dash and gap are omitted at their defaults.
                    .put("style", if (s.style == LineStyle.SOLID) null else s.style.name.lowercase())
                    .put("dash", s.dash.takeIf { it > 0.0 })
                    .put("gap", s.gap.takeIf { it > 0.0 })
            }))
            .put("warp", e.warp?.let(::warpJson))
        is InstanceElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "instance")
            .put("symbol", e.symbolId).put("name", e.name)
            .put("transform", matrix(e.transform))
            .put("loop", JsonValue.Obj()
                .put("mode", loopName(e.loop.mode)).put("firstFrame", e.loop.firstFrame)
                .put("times", e.loop.times))
            .put("color", colorJson(e))
            .put("blend", e.blend.name.lowercase())
            // Filters omitted when empty; warp omitted when null.
            .put("filters", if (e.filters.isEmpty()) null else
                JsonValue.Arr(e.filters.map(::filterJson).toMutableList()))
            .put("warp", e.warp?.let(::warpJson))
        is BitmapElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "bitmap")
            .put("media", e.mediaId)
            .put("transform", matrix(e.transform))
            .put("warp", e.warp?.let(::warpJson))
        is TextElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "text")
            .put("transform", matrix(e.transform))
            .put("text", e.text)
            .put("font", e.style.font)
            .put("size", e.style.size)
            .put("bold", e.style.bold)
            .put("italic", e.style.italic)
            .put("color", Colors.toHex(e.style.color))
            .put("letterSpacing", e.style.letterSpacing)
            .put("lineSpacing", e.style.lineSpacing)
            .put("align", e.style.align.name.lowercase())
            .put("boxWidth", e.boxWidth)
            .put("alpha", if (e.alpha == 1.0) null else e.alpha)
        is ParticleElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "particles")
            .put("transform", matrix(e.transform))
            .put("particles", particlesJson(e.settings))
            .put("parts", jsonArr(e.parts.map { p ->
                JsonValue.Obj()
                    .put("id", p.id)
                    .put("name", p.name.ifEmpty { null })
                    .put("offset", if (p.offset == Vec2.ZERO) null
                        else jsonArr(listOf(JsonValue.Num(p.offset.x), JsonValue.Num(p.offset.y))))
                    .put("delay", if (p.delay == 0.0) null else p.delay)
                    .put("settings", particlesJson(p.settings))
            }))
            // Stage omitted at its default.
            .put("stage", if (e.stage == 0.0) null else e.stage)
            // Particle budget omitted at the default of 400.
            .put("maxParticles", if (e.maxParticles == 400) null else e.maxParticles)
            // Named preset and edited flag — omitted when absent.
            .put("preset", e.preset)
            .put("presetEdited", if (e.presetEdited) true else null)
        is LightElement -> JsonValue.Obj()
            .put("id", e.id).put("type", "light")
            .put("transform", matrix(e.transform))
            .put("light", lightJson(e))
    }
}
