/*
 * Serialises the document model into JsonValue trees for saving, and rebuilds particle and light
 * settings from JSON. Saving works top-down: documentJson writes the document fields but lists
 * scenes only by id, while sceneJson, symbolJson and libraryJson each produce their own objects.
 * sceneJson and symbolJson descend through layerJson, keyframeJson and elementJson, and
 * elementJson nests the particle and light settings. Each emitter ends with withExtra, which
 * re-attaches keys the model kept in its extra bag, and the *_KEYS sets list the keys each emitter
 * writes so that extraOf can sort everything else into that bag. Many optional fields are written
 * only when they differ from their defaults, and particlesFromJson and lightFromJson restore those
 * same defaults when a key is absent.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleAttr
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeMode
import app.dalririx.core.model.Symbol

/**
 * Converts the document model to JSON and back. Keys the model doesn't know are carried through
 * unchanged.
 */
object DocumentCodec {
    /**
     * Known document / scene keys. Any key NOT in these sets is a feature we don't (yet) model — we carry it
     * verbatim and write it back, so a save never strips a setting this tool version doesn't know about.
     */
    private val DOC_KEYS = setOf("id", "name", "width", "height", "fps", "background", "scenes", "settings", "tour")
    /**
     * Like the other key sets, each entry matches a key the corresponding emitter writes (here
     * sceneJson). A key is therefore either produced by the codec or carried through extra. Any
     * key added to an emitter must be added here as well, or extraOf would also copy it into the
     * extra bag.
     */
    private val SCENE_KEYS = setOf("id", "name", "labels", "layers")
    /**
     * Matches symbolJson's keys, including registration, which is written as a two-number [x, y]
     * array.
     */
    private val SYMBOL_KEYS = setOf("id", "name", "type", "folder", "registration", "layers")
    /**
     * Matches layerJson's keys. depth, bones and keyframes are listed as whole keys, so their
     * nested objects are produced by the codec rather than merged from extra.
     */
    private val LAYER_KEYS = setOf(
        "id", "name", "type", "parent", "color", "visible", "locked", "outline", "open", "content",
        "opacity", "blend", "depth", "attachToCamera", "maskedBy", "guidedBy", "bones", "keyframes",
    )
    /**
     * Keys of a keyframe object as keyframeJson writes them. Optional keys such as camera, note
     * and shake still belong here even when a given keyframe leaves them out.
     */
    private val KEY_KEYS = setOf("start", "duration", "elements", "blank", "camera", "note", "shake", "sound", "tween")
    /**
     * Matches elementJson one for one. Particle and light settings sit under the particles and
     * light keys, while maxParticles, preset and presetEdited are written at element level beside
     * them.
     */
    private val ELEMENT_KEYS = setOf(
        "id", "type", "mode", "transform", "fills", "strokes", "warp", "pivot", "symbol", "name", "loop",
        "color", "blend", "filters", "media", "text", "font", "size", "bold", "italic", "letterSpacing",
        "lineSpacing", "align", "boxWidth", "alpha", "particles", "parts", "stage", "maxParticles", "preset",
        "presetEdited", "light",
    )

    /** Collect the unknown keys (key → raw JSON) of [o] against [known] — the lossless-preservation bag. */
    private fun extraOf(o: JsonValue.Obj, known: Set<String>): JsonValue.Obj? {
        // filterKeys keeps the source order, and the copy gives the bag a map of its own, separate
        // from o. Example: a scene {"id": …, "name": …, "grid": {…}} checked against SCENE_KEYS
        // leaves {"grid": {…}}.
        val m = o.map.filterKeys { it !in known }
        // An empty result returns null instead of an empty object, so a model with nothing unknown
        // holds no bag and withExtra then adds nothing.
        return if (m.isEmpty()) null else JsonValue.Obj(LinkedHashMap(m))
    }

    /** Re-attach carried-through unknown keys onto an output object; keys already set win. */
    private fun JsonValue.Obj.withExtra(x: JsonValue.Obj?): JsonValue.Obj {
        // Mutates and returns the receiver, so it can end a put chain. The bag holds only keys
        // outside the matching *_KEYS set, so a clash arises only if a set and its emitter drift
        // apart; in that case the value already in the map is kept and the carried one is dropped.
        // A null bag leaves the object unchanged.
        if (x != null) for ((k, v) in x.map) if (k !in map) map[k] = v
        return this
    }

    // ── save (emit) ──────────────────────────────────────────────────────────
    fun documentJson(d: Document) = JsonValue.Obj()
        .put("id", d.id).put("name", d.name)
        .put("width", d.width).put("height", d.height).put("fps", d.fps)
        .put("background", Colors.toHex(d.background))
        .put("scenes", jsonArr(d.scenes.map { JsonValue.Str(it.id) }))
        .put(
            "settings", JsonValue.Obj()
                .put("drawingMode", d.drawingMode.name.lowercase()).put("focalLength", d.focalLength)
                .put(
                    "onionSkin", JsonValue.Obj().put("before", d.onionBefore).put("after", d.onionAfter)
                        .put("keysOnly", d.onionKeysOnly).put("opacity", d.onionOpacity)
                        .put("colorBefore", d.onionColorBefore).put("colorAfter", d.onionColorAfter)
                        .put("tint", d.onionTint)
                )
                .put("lightening", d.lightening)
                .put(
                    "guides", if (d.guides.isEmpty()) null else jsonArr(
                        d.guides.map {
                            // Each guide becomes {vertical, pos}, with pos widened to a Double. An
                            // empty guide list passes null for the whole key instead of an empty
                            // array.
                            JsonValue.Obj().put("vertical", it.vertical).put("pos", it.pos.toDouble())
                        }
                    )
                )
        )
        .put(
            "tour", if (d.tour.isEmpty()) null else jsonArr(
                d.tour.map {
                    // One object per tour step, with every field passed straight through. As with
                    // guides, the tour key itself gets null when there are no steps.
                    JsonValue.Obj().put("title", it.title).put("text", it.text).put("frame", it.frame)
                        .put("layer", it.layer).put("element", it.element).put("tool", it.tool).put("cameraView", it.cameraView)
                }
            )
        )
        .withExtra(d.extra)

    /**
     * Written separately from documentJson, which records only the scene ids, in order. Each scene
     * carries its frame labels and its full layer stack through layerJson, followed by its own
     * extra keys.
     */
    fun sceneJson(s: Scene) = JsonValue.Obj()
        .put("id", s.id).put("name", s.name)
        .put(
            "labels", jsonArr(
                s.labels.map {
                    // The label's layerId is written under the shorter key layer.
                    JsonValue.Obj().put("frame", it.frame).put("name", it.name).put("layer", it.layerId)
                }
            )
        )
        .put("layers", jsonArr(s.layers.map { layerJson(it) }))
        .withExtra(s.extra)

    /** A symbol's own document: its metadata plus its full layers. */
    fun symbolJson(s: Symbol) = JsonValue.Obj().put("id", s.id).put("name", s.name)
        .put("type", s.type.name.lowercase()).put("folder", s.folder)
        .put("registration", jsonArr(listOf(JsonValue.Num(s.registration.x.toDouble()), JsonValue.Num(s.registration.y.toDouble()))))
        .put("layers", jsonArr(s.layers.map { layerJson(it) }))
        .withExtra(s.extra)

    /** The library manifest: folders, symbol entries and media items (an empty media name is omitted). */
    fun libraryJson(l: Library) = JsonValue.Obj()
        .put("folders", jsonArr(l.folders.map { JsonValue.Obj().put("id", it.id).put("name", it.name) }))
        .put(
            "symbols", jsonArr(
                l.symbols.map { JsonValue.Obj().put("id", it.id).put("name", it.name).put("folder", it.folder) }
            )
        )
        .put(
            "media", jsonArr(
                l.media.map {
                    // Media kind becomes its lowercased enum name, and file, width, height and
                    // durationMs pass straight through. There is one object per item, in library
                    // order.
                    JsonValue.Obj().put("id", it.id).put("kind", it.kind.name.lowercase()).put("file", it.file)
                        .put("width", it.width).put("height", it.height).put("durationMs", it.durationMs)
                        .put("name", it.name.ifEmpty { null })
                }
            )
        )

    /**
     * Enums (type, content, blend) are written as lowercased names and the colour as hex. depth is
     * wrapped as {value, keepSize}, with keepSize always true. bones is null when the layer has
     * none, while keyframes is always an array, possibly empty, with each entry built by
     * keyframeJson.
     */
    private fun layerJson(l: Layer) = JsonValue.Obj()
        .put("id", l.id).put("name", l.name).put("type", l.type.name.lowercase())
        .put("parent", l.parent).put("color", Colors.toHex(l.color))
        .put("visible", l.visible).put("locked", l.locked).put("outline", l.outline).put("open", l.open)
        .put("content", l.content.name.lowercase()).put("opacity", l.opacity.toDouble())
        .put("blend", l.blend.name.lowercase())
        .put("depth", JsonValue.Obj().put("value", l.depth).put("keepSize", true))
        .put("attachToCamera", l.attachToCamera).put("maskedBy", l.maskedBy).put("guidedBy", l.guidedBy)
        .put(
            "bones", if (l.bones.isEmpty()) null else jsonArr(
                l.bones.map {
                    // joint and tip become two-number arrays, and rest goes through matrix. Angle
                    // limits pass through Math.toDegrees, which takes radians, so a minAngle of
                    // π/2 is written as 90; a null limit stays null. locked and pinned are written
                    // only as true, otherwise null.
                    JsonValue.Obj().put("id", it.id).put("parent", it.parent).put("child", it.child)
                        .put("joint", jsonArr(listOf(JsonValue.Num(it.joint.x.toDouble()), JsonValue.Num(it.joint.y.toDouble()))))
                        .put("tip", jsonArr(listOf(JsonValue.Num(it.tip.x.toDouble()), JsonValue.Num(it.tip.y.toDouble()))))
                        .put("rest", matrix(it.rest))
                        .put("min", it.minAngle?.let { g -> Math.toDegrees(g) }).put("max", it.maxAngle?.let { g -> Math.toDegrees(g) })
                        .put("locked", if (it.locked) true else null)
                        .put("pinned", if (it.pinned) true else null)
                }
            )
        )
        .put("keyframes", jsonArr(l.keyframes.map { keyframeJson(it) }))
        .withExtra(l.extra)

    /**
     * start, duration and blank are always written. camera uses jsonTrue only when set, and an
     * empty note becomes null. shake is dropped only when amount and speed are both exactly 0f, so
     * amount 0 with speed 2 still writes {amount: 0.0, speed: 2.0}. Elements follow in keyframe
     * order, built by elementJson.
     */
    private fun keyframeJson(k: Keyframe) = JsonValue.Obj()
        .put("start", k.start).put("duration", k.duration).put("blank", k.blank)
        .put("camera", if (k.camera) jsonTrue else null).put("note", k.note.ifEmpty { null })
        .put(
            "shake", if (k.shake.amount == 0f && k.shake.speed == 0f) null
            else JsonValue.Obj().put("amount", k.shake.amount.toDouble()).put("speed", k.shake.speed.toDouble())
        )
        .put("sound", k.sound.name.lowercase())
        .put("tween", k.tween.name.lowercase())
        .put("elements", jsonArr(k.elements.map { elementJson(it) }))
        .withExtra(k.extra)

    /** Particle settings; most fields are written only when they differ from their defaults. */
    private fun particlesJson(p: app.dalririx.core.model.ParticleAttr) = JsonValue.Obj()
        .put("look", p.look.name.lowercase()).put("shape", p.shape.name.lowercase())
        .put("shapeSize", p.shapeSize.toDouble()).put("rate", p.rate.toDouble())
        .put("life", p.life.toDouble()).put("lifeVar", p.lifeVar.toDouble())
        .put("speed", p.speed.toDouble()).put("speedVar", p.speedVar.toDouble())
        .put("direction", p.direction.toDouble())
        .put("spread", p.spread.toDouble()).put("forces", jsonArr(p.forces.map { JsonValue.Str(it.name.lowercase()) }))
        // written compactly — only when they depart from their defaults.
        .put("sizeStart", if (p.sizeStart != 1f) p.sizeStart.toDouble() else null)
        .put("sizeEnd", if (p.sizeEnd != 1f) p.sizeEnd.toDouble() else null)
        .put("sizeVar", if (p.sizeVar != 0f) p.sizeVar.toDouble() else null)
        .put("stretch", if (p.stretch != 0f) p.stretch.toDouble() else null)
        .put("colors", p.colors.takeIf { it.isNotEmpty() }?.let { jsonArr(it.map { c -> JsonValue.Str(Colors.toHex(c)) }) })
        .put("opacityStart", if (p.opacityStart != 1f) p.opacityStart.toDouble() else null)
        .put("opacityEnd", if (p.opacityEnd != 1f) p.opacityEnd.toDouble() else null)
        .put("step", if (p.step) true else null)
        .put("seed", if (p.seed != 0) p.seed.toDouble() else null)
        .put("maxParticles", if (p.maxParticles != 10000) p.maxParticles.toDouble() else null)
        .put("behaviors", if (p.behaviors.isEmpty()) null else jsonArr(p.behaviors.map { b ->
            JsonValue.Obj().put("kind", b.kind.name.lowercase()).put("amount", b.amount.toDouble())
                .put("fromFrame", b.fromFrame).put("toFrame", b.toFrame.takeIf { t -> t >= 0 }?.toDouble())
                .put("symbolId", b.symbolId.takeIf { s -> s.isNotEmpty() })
        }))
        .put("trail", if (p.trail.count > 0) JsonValue.Obj().put("count", p.trail.count).put("light", p.trail.light.toDouble()).put("fade", p.trail.fade.toDouble()).put("thick", p.trail.thick.toDouble()) else null)
        .put("spriteSymbol", p.spriteSymbolId.takeIf { it.isNotEmpty() })
        .put("spriteTint", if (p.spriteTint.toDouble() != 1.0) p.spriteTint.toDouble() else null)
        .put("emitPath", p.emitPathLayerId.takeIf { it.isNotEmpty() }?.let { id ->
            JsonValue.Obj().put("id", id).put("mode", if (p.emitPathMode == app.dalririx.core.model.EmitPathMode.EDGE) "edge" else "vertex")
        })
        .put("attractors", p.attractors.takeIf { it.isNotEmpty() }?.let {
            // Every attractor is written with all five fields, and the key gets null when the list
            // is empty. The dropped defaults in this function must stay in step with
            // particlesFromJson. sizeStart, sizeEnd, opacityStart and opacityEnd are dropped at 1,
            // maxParticles at 10000, burstCount at 20 and burstInterval at 10. A curve is dropped
            // when every point equals 1, so an empty curve is dropped too and reads back as [1].
            jsonArr(it.map { a -> JsonValue.Obj().put("x", a.x).put("y", a.y).put("strength", a.strength).put("radius", a.radius).put("absorb", a.absorb) })
        })
        .put("floor", if (p.floor != 0f) p.floor.toDouble() else null)
        // omitted at defaults
        .put("sizeCurve", if (p.sizeCurve.all { y -> y == 1f }) null else jsonArr(p.sizeCurve.map { JsonValue.Num(it.toDouble()) }))
        .put("opacityCurve", if (p.opacityCurve.all { y -> y == 1f }) null else jsonArr(p.opacityCurve.map { JsonValue.Num(it.toDouble()) }))
        .put("tempoCurve", if (p.tempoCurve.all { y -> y == 1f }) null else jsonArr(p.tempoCurve.map { JsonValue.Num(it.toDouble()) }))
        .put("emitMode", if (p.emitMode == app.dalririx.core.model.EmitMode.BURST) "burst" else null)
        .put("burstCount", if (p.burstCount != 20) p.burstCount.toDouble() else null)
        .put("burstInterval", if (p.burstInterval != 10) p.burstInterval.toDouble() else null)
        .put("emitDuration", if (p.emitDuration != 0) p.emitDuration.toDouble() else null)

    /** Inverse of [particlesJson] — defaults mirror the nullable fields so a sparse file decodes to a full brush. */
    private fun particlesFromJson(o: JsonValue.Obj): app.dalririx.core.model.ParticleAttr {
        // Core emission fields are read with num and no fallback. Every key particlesJson may drop
        // is read with numOr, using the same default it was dropped at. look matches by lowercased
        // name and falls back to MOTES. shape uppercases the stored name for valueOf, and
        // runCatching turns an unknown name into POINT. mapNotNull skips unrecognised or
        // non-string forces and colours, and toSet collapses repeated forces.
        val working = app.dalririx.core.model.ParticleAttr(
            look = app.dalririx.core.model.ParticleAttr.Look.entries.firstOrNull { e -> e.name.lowercase() == o.str("look") } ?: app.dalririx.core.model.ParticleAttr.Look.MOTES,
            shape = runCatching { app.dalririx.core.model.EmitShape.valueOf(o.str("shape", app.dalririx.core.model.EmitShape.POINT.name).uppercase()) }.getOrDefault(app.dalririx.core.model.EmitShape.POINT),
            shapeSize = o.num("shapeSize").toFloat(),
            rate = o.num("rate").toFloat(), life = o.num("life").toFloat(), lifeVar = o.num("lifeVar").toFloat(),
            speed = o.num("speed").toFloat(), speedVar = o.num("speedVar").toFloat(), direction = o.num("direction").toFloat(),
            spread = o.num("spread").toFloat(),
            forces = o.arr("forces")?.items?.mapNotNull { f ->
                app.dalririx.core.model.EmitForce.entries.firstOrNull { e -> e.name.lowercase() == (f as? JsonValue.Str)?.value }
            }?.toSet() ?: emptySet(),
            sizeStart = o.numOr("sizeStart", 1.0).toFloat(),
            sizeEnd = o.numOr("sizeEnd", 1.0).toFloat(),
            sizeVar = o.numOr("sizeVar", 0.0).toFloat(),
            stretch = o.numOr("stretch", 0.0).toFloat(),
            colors = o.arr("colors")?.items?.mapNotNull { c -> (c as? JsonValue.Str)?.value?.let { Colors.fromHex(it) } } ?: emptyList(),
            opacityStart = o.numOr("opacityStart", 1.0).toFloat(),
            opacityEnd = o.numOr("opacityEnd", 1.0).toFloat(),
            step = o.bool("step"),
            seed = o.numOr("seed", 0.0).toInt(),
            maxParticles = o.numOr("maxParticles", 10_000.0).toInt(),
            behaviors = o.arr("behaviors")?.items?.mapNotNull { e ->
                val b = e as? JsonValue.Obj ?: return@mapNotNull null
                // Entries that aren't objects are skipped. An unknown kind falls back to ATTRACT
                // and a missing amount to 10. A missing toFrame becomes -1, matching
                // particlesJson, which writes toFrame only when it is 0 or more.
                app.dalririx.core.model.ParticleBehavior(
                    kind = app.dalririx.core.model.BehaviorKind.entries.firstOrNull { k -> k.name.lowercase() == b.str("kind") } ?: app.dalririx.core.model.BehaviorKind.ATTRACT,
                    amount = b.numOr("amount", 10.0).toFloat(),
                    fromFrame = b.numOr("fromFrame", 0.0).toInt(),
                    toFrame = b.int("toFrame") ?: -1,
                    symbolId = b.str("symbolId"),
                )
            } ?: emptyList(),
            trail = o.obj("trail")?.let { t ->
                app.dalririx.core.model.TrailStyle(count = t.numOr("count", 0.0).toInt(), light = t.numOr("light", 0.5).toFloat(), fade = t.numOr("fade", 0.8).toFloat(), thick = t.numOr("thick", 0.4).toFloat())
            } ?: app.dalririx.core.model.TrailStyle(),
            spriteSymbolId = o.str("spriteSymbol"),
            spriteTint = o.numOr("spriteTint", 1.0).toFloat(),
            emitPathLayerId = o.obj("emitPath")?.str("id") ?: "",
            emitPathMode = if (o.obj("emitPath")?.str("mode") == "edge") app.dalririx.core.model.EmitPathMode.EDGE else app.dalririx.core.model.EmitPathMode.VERTEX,
            attractors = o.arr("attractors")?.items?.mapNotNull { e ->
                val a = e as? JsonValue.Obj ?: return@mapNotNull null
                // A missing radius defaults to 200, the other attractor numbers default to 0, and
                // absorb comes from bool. Below, each curve keeps only its numeric items, and an
                // array that ends up empty is treated like an absent one, giving the flat curve
                // [1]. emitMode is BURST only for the exact string burst and OVER otherwise.
                app.dalririx.core.model.Attractor(x = a.numOr("x", 0.0).toFloat(), y = a.numOr("y", 0.0).toFloat(), strength = a.numOr("strength", 0.0).toFloat(), radius = a.numOr("radius", 200.0).toFloat(), absorb = a.bool("absorb"))
            } ?: emptyList(),
            floor = o.numOr("floor", 0.0).toFloat(),
            // absent → flat curves and OVER emit.
            sizeCurve = o.arr("sizeCurve")?.items?.mapNotNull { (it as? JsonValue.Num)?.toFloat() }?.takeIf { cv -> cv.isNotEmpty() } ?: listOf(1f),
            opacityCurve = o.arr("opacityCurve")?.items?.mapNotNull { (it as? JsonValue.Num)?.toFloat() }?.takeIf { cv -> cv.isNotEmpty() } ?: listOf(1f),
            tempoCurve = o.arr("tempoCurve")?.items?.mapNotNull { (it as? JsonValue.Num)?.toFloat() }?.takeIf { cv -> cv.isNotEmpty() } ?: listOf(1f),
            emitMode = if (o.str("emitMode") == "burst") app.dalririx.core.model.EmitMode.BURST else app.dalririx.core.model.EmitMode.OVER,
            burstCount = o.numOr("burstCount", 20.0).toInt(),
            burstInterval = o.numOr("burstInterval", 10.0).toInt(),
            emitDuration = o.numOr("emitDuration", 0.0).toInt(),
        )
        // derive the preset from the decoded values; nothing counts as edited.
        val look = app.dalririx.core.model.ParticleBrushStylePreset.findLook(working.look)
        // The preset is never read back from the particle object. Each part is looked up from the
        // decoded values, and a part with no match falls back to the default used below: MOTES,
        // POINT, no forces, PLAIN.
        val shapeStyle = app.dalririx.core.model.ParticleBrushStylePreset.findShape(working.shape)
        // Force matching is given the whole decoded set of forces, not a single force.
        val force = app.dalririx.core.model.ParticleBrushStylePreset.findForce(working.forces)
        // Exposure is matched from the colour list together with the start and end opacity.
        // presetEdited is then a fresh default ParticlePresetEdited, so after loading no part is
        // marked edited.
        val exposure = app.dalririx.core.model.ParticleBrushStylePreset.findExposure(working.colors, working.opacityStart, working.opacityEnd)
        return working.copy(
            preset = app.dalririx.core.model.ParticlePresetSet(
                look = look?.preset ?: app.dalririx.core.model.ParticleAttr.Look.MOTES,
                shape = shapeStyle?.preset ?: app.dalririx.core.model.EmitShape.POINT,
                force = force?.preset ?: emptySet(),
                exposure = exposure?.preset ?: app.dalririx.core.model.ParticleExposureKind.PLAIN,
            ),
            presetEdited = app.dalririx.core.model.ParticlePresetEdited(),
        )
    }

    /** A light from sparse JSON in the `light` key; absent fields take their defaults. */
    private fun JsonValue.Obj.lightFromJson(): app.dalririx.core.model.LightAttr {
        // Enum keys go through valueOf on the uppercased string inside runCatching, so an unknown
        // name falls back to the default instead of throwing. Numbers missing from the object take
        // the defaults given here, such as radius 240 and cone 60. The nested shade object is
        // preferred. When it is absent, the flat shadeKind, shadeStrength and shadeColor keys are
        // read instead, and that branch leaves castShadows at the ShadeIn default.
        val l = app.dalririx.core.model.LightAttr(
            kind = runCatching { app.dalririx.core.model.LightKind.valueOf(str("kind", app.dalririx.core.model.LightKind.POINT.name).uppercase()) }
                .getOrDefault(app.dalririx.core.model.LightKind.POINT),
            color = Colors.fromHex(str("color", "#ffffffff")),
            intensity = numOr("intensity", 1.0).toFloat(),
            radius = numOr("radius", 240.0).toFloat(),
            softness = numOr("softness", 1.0).toFloat(),
            cone = numOr("cone", 60.0).toFloat(),
            shade = obj("shade")?.let { s ->
                app.dalririx.core.model.ShadeIn(
                    kind = runCatching { app.dalririx.core.model.ShadeKind.valueOf(s.str("kind", app.dalririx.core.model.ShadeKind.OFF.name).uppercase()) }
                        .getOrDefault(app.dalririx.core.model.ShadeKind.OFF),
                    strength = s.numOr("strength", 0.9).toFloat(),
                    color = Colors.fromHex(s.str("color", "#000000ff")),
                    castShadows = s.bool("castShadows"),
                )
            } ?: app.dalririx.core.model.ShadeIn(
                // legacy flat fields
                kind = runCatching { app.dalririx.core.model.ShadeKind.valueOf(str("shadeKind", app.dalririx.core.model.ShadeKind.OFF.name).uppercase()) }
                    .getOrDefault(app.dalririx.core.model.ShadeKind.OFF),
                strength = numOr("shadeStrength", 0.9).toFloat(),
                color = Colors.fromHex(str("shadeColor", "#000000ff")),
            ),
            targetsObjects = obj("targets")?.let {
                // Each target flag comes from bool on the targets object; with no targets object,
                // the default ObjectTarget is used. exclude keeps only string items, and a missing
                // array gives an empty list. The derived preset stays null when nothing matches.
                app.dalririx.core.model.ObjectTarget(
                    particles = it.bool("particles"), gems = it.bool("gems"),
                    drawings = it.bool("drawings"), symbols = it.bool("symbols"),
                )
            } ?: app.dalririx.core.model.ObjectTarget(),
            excludeIds = arr("exclude")?.items
                ?.mapNotNull { (it as? JsonValue.Str)?.value } ?: emptyList(),
        )
        // the preset is not stored; derive it from the decoded values.
        return l.copy(preset = app.dalririx.core.model.LightStylePreset.findByAttr(l)?.preset)
    }

    /**
     * shapeMode OBJECT writes object, and every other mode writes merge. Empty strings (symbol,
     * name, media, text, font) become null. loop is written only when it isn't LOOP, bold and
     * italic only when true, and stage only when its spec differs from StageSpec.DEFAULT. Particle
     * settings nest under particles, but their preset and presetEdited are written here as
     * formatted strings. The element-level maxParticles appears only above ParticleAttr.MAX_CAP,
     * so MAX_CAP + 1 is written but MAX_CAP is not.
     */
    private fun elementJson(e: Element) = JsonValue.Obj()
        .put("id", e.id).put("type", e.type.name.lowercase())
        .put("mode", if (e.shapeMode == ShapeMode.OBJECT) "object" else "merge")
        .put("transform", matrix(e.transform)).put("fills", jsonArr(e.fills.map { fillJson(it) }))
        .put("strokes", jsonArr(e.strokes.map { strokeJson(it) }))
        .put("warp", e.warp.name.lowercase())
        .put("pivot", jsonArr(listOf(JsonValue.Num(e.pivotX.toDouble()), JsonValue.Num(e.pivotY.toDouble()))))
        .put("symbol", e.symbolId.ifEmpty { null }).put("name", e.name.ifEmpty { null })
        .put("loop", if (e.loopMode != app.dalririx.core.model.SymbolLoopMode.LOOP) e.loopMode.name.lowercase() else null)
        .put("color", Colors.toHex(e.color)).put("blend", e.blendMode.name.lowercase())
        .put("filters", jsonArr(e.filters.map { f -> JsonValue.Obj().put("kind", f.kind.name.lowercase()).put("amount", f.amount.toDouble()).put("color", Colors.toHex(f.color)) }))
        .put("media", e.mediaId.ifEmpty { null })
        .put("text", e.text.ifEmpty { null }).put("font", e.font.ifEmpty { null }).put("size", e.textSize.toDouble())
        .put("bold", if (e.bold) true else null).put("italic", if (e.italic) true else null)
        .put("letterSpacing", e.letterSpacing.toDouble()).put("lineSpacing", e.lineSpacing.toDouble())
        .put("align", e.align.name.lowercase()).put("boxWidth", e.boxWidth.toDouble())
        .put("alpha", e.alpha.toDouble())
        .put("particles", e.particles?.let { particlesJson(it) })
        .put("parts", e.parts.ifEmpty { null }?.let { jsonArr(it.map { p -> JsonValue.Obj().put("attach", p.attachLayerId).put("at", jsonArr(listOf(JsonValue.Num(p.lx.toDouble()), JsonValue.Num(p.ly.toDouble())))).put("scale", p.scale.toDouble()).put("rot", p.rot.toDouble()) }) })
        .put("stage", if (e.stage.spec == app.dalririx.core.model.StageSpec.DEFAULT) null else JsonValue.Obj().put("anchor", e.stage.anchorKey).put("fit", e.stage.fit.name.lowercase()).put("stageClip", e.stage.stageClip).put("groundY", e.stage.groundY))
        // written only when the particle count goes above the cap
        .put("maxParticles", on(e.particles != null && (e.particles?.maxParticles ?: 0) > ParticleAttr.MAX_CAP) { JsonValue.Num((e.particles?.maxParticles ?: 0).toDouble()) })
        .put("preset", e.particles?.preset?.let { JsonValue.Str(app.dalririx.core.model.ParticlePresetSet.format(it)) })
        .put("presetEdited", e.particles?.presetEdited?.let { JsonValue.Str(app.dalririx.core.model.ParticlePresetEdited.format(it)) })
        .put("light", e.light?.let { lightJson(it) })
        .withExtra(e.extra)

    /** Known light fields — everything else is carried verbatim. */
    private val LIGHT_KEYS = setOf(
        "kind", "color", "intensity", "radius", "softness", "cone", "shade",
        "shadeStrength", "shadeColor", "targets", "exclude", "castShadows", "preset", "presetEdited",
    )

    /** Known particle fields — everything else is carried verbatim. */
    private val PARTICLE_KEYS = setOf(
        "look", "shape", "shapeSize", "rate", "life", "lifeVar", "speed", "speedVar",
        "direction", "spread", "forces", "sizeStart", "sizeEnd", "sizeVar", "stretch",
        "colors", "opacityStart", "opacityEnd", "step", "seed", "maxParticles",
        "behaviors", "trail", "spriteSymbol", "spriteTint", "emitPath", "emitPathMode", "attractors", "floor",
        "sizeCurve", "opacityCurve", "tempoCurve",
        "emitMode", "burstCount", "burstInterval", "emitDuration",
    )

}
