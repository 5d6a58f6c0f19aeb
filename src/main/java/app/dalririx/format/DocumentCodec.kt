/*
 * Serialises the document model into JsonValue trees for saving, and reads it back from them.
 * Saving works top-down: documentJson writes the document fields but lists scenes only by id,
 * while sceneJson, symbolJson and libraryJson each produce their own objects.
 * sceneJson and symbolJson descend through layerJson, keyframeJson and elementJson, and
 * elementJson nests the particle and light settings. Each emitter ends with withExtra, which
 * re-attaches keys the model kept in its extra bag, and the *_KEYS sets list the keys each emitter
 * writes so that extraOf can sort everything else into that bag. Many optional fields are written
 * only when they differ from their defaults, and the readers restore those same defaults when a key
 * is absent.
 */
package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BitmapFill
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Bone
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.ColorEffect
import app.dalririx.core.model.ColorMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Element
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.EmitPath
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Guide
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerContent
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LibFolder
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.Lightening
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.LoopSettings
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleAttractor
import app.dalririx.core.model.ParticleBehavior
import app.dalririx.core.model.ParticleCurve
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleForces
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Pin
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Shake
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.SoundSync
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.TourStep
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import app.dalririx.core.model.WidthPoint
import app.dalririx.core.ops.LayerTree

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
                            // Each guide becomes {vertical, pos}. An empty guide list passes null
                            // for the whole key instead of an empty array.
                            JsonValue.Obj().put("vertical", it.vertical).put("pos", it.pos)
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
        .put("registration", jsonArr(listOf(JsonValue.Num(s.registration.x), JsonValue.Num(s.registration.y))))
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
        .put("content", l.content.name.lowercase()).put("opacity", l.opacity)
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
                        .put("joint", jsonArr(listOf(JsonValue.Num(it.joint.x), JsonValue.Num(it.joint.y))))
                        .put("tip", jsonArr(listOf(JsonValue.Num(it.tip.x), JsonValue.Num(it.tip.y))))
                        .put("rest", matrix(it.rest))
                        .put("min", it.minAngle?.let { g -> Math.toDegrees(g) }).put("max", it.maxAngle?.let { g -> Math.toDegrees(g) })
                        .put("locked", if (it.locked) true else null)
                        .put("pinned", if (it.pinned) true else null)
                }
            )
        )
        .put("keyframes", jsonArr(l.keyframes.map { keyframeJson(it) }))
        .withExtra(l.extra)

    /*
     * keyframeJson, particlesJson, particlesFromJson, lightFromJson and elementJson as first written
     * stay out of the build: they write and read the particle and light settings of another model
     * (ParticleAttr, LightAttr, ShadeIn, ShadeKind, ObjectTarget, …) that this project does not have.
     * The keyframeJson, elementJson and particlesJson below, readParticles and readLight write and
     * read the same keys in the model here.
     *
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
    */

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

    /*
     * Converts animation keyframes and their drawable elements into JSON objects for the `.anix`
     * container. A keyframe is serialized by keyframeJson, which calls elementJson for each element,
     * and elementJson dispatches on the element's kind through elementBody. Enum values are written as
     * their lowercased names, colors as hex strings, and transforms as flat number arrays. Many
     * attributes are passed as null when they sit at their defaults, so those keys stay out of the
     * output.
     */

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

    /*
     * Converts light elements to and from JSON while keeping light keys it does not recognise. Both
     * directions share LIGHT_KEYS, which decides which keys are native fields and which travel through
     * extra. lightJson builds the light object from an element. readLight reads an element object that
     * carries an id, a transform and a nested "light" object. Any field that is missing or invalid
     * falls back to a default LightElement, and numbers are clamped to their ranges.
     */

    // ----- Light -----
    // Unknown keys kept in `extra` are written first; native keys then take precedence.
    private fun lightJson(e: LightElement): JsonValue.Obj {
        // Extension keys that match a native name are skipped here, so a stale copy in extra can
        // never override the element's real value.
        val o = JsonValue.Obj()
        (e.extra?.map?.get("light") as? JsonValue.Obj)?.map?.forEach { (k, v) -> if (k !in LIGHT_KEYS) o.put(k, v) }
        // Enums are written as lowercased names, and lightEnum reads them back case-insensitively.
        // The flags castShadows and presetEdited are passed as null when false, and readLight maps
        // a missing flag back to false.
        return o.put("kind", e.kind.name.lowercase())
            .put("color", Colors.toHex(e.color))
            .put("intensity", e.intensity)
            .put("radius", e.radius)
            .put("softness", e.softness)
            .put("cone", e.cone)
            .put("shade", e.shade)
            .put("shadeStrength", e.shadeStrength)
            .put("shadeColor", Colors.toHex(e.shadeColor))
            .put("targets", jsonArr(e.targets.map { t ->
                JsonValue.Obj().put("kind", t.kind.name.lowercase()).put("id", t.id)
                    .put("part", t.part.name.lowercase())
            }))
            .put("exclude", jsonArr(e.exclude.map { JsonValue.Str(it) }))
            .put("castShadows", if (e.castShadows) true else null)
            .put("preset", e.preset)
            .put("presetEdited", if (e.presetEdited) true else null)
    }

    // Case-insensitive enum lookup; falls back to the default when missing or unknown.
    private inline fun <reified T : Enum<T>> lightEnum(s: String?, d: T): T =
        s?.let { v -> enumValues<T>().firstOrNull { it.name.equals(v, ignoreCase = true) } } ?: d

    private fun readLight(o: JsonValue.Obj): LightElement {
        // With no "light" object present, every light field takes its default.
        val light = o.obj("light") ?: JsonValue.Obj()
        // This instance only supplies default values; its id is never used.
        val d = LightElement(id = "")
        // Unknown keys are taken from the raw map before any defaults apply, so they round-trip
        // unchanged.
        val unknown = light.map.filterKeys { it !in LIGHT_KEYS }
        // Values are clamped rather than rejected. For example, intensity 1.5 becomes 1.0, cone 0
        // becomes 1.0 and radius 0.2 becomes 1.0. A missing id gets a fresh one from
        // Ids.next("el").
        return LightElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            kind = lightEnum(light.str("kind"), d.kind),
            color = light.str("color")?.let(Colors::fromHex) ?: d.color,
            intensity = (light.num("intensity") ?: d.intensity).coerceIn(0.0, 1.0),
            radius = (light.num("radius") ?: d.radius).coerceAtLeast(1.0),
            softness = (light.num("softness") ?: d.softness).coerceIn(0.0, 1.0),
            cone = (light.num("cone") ?: d.cone).coerceIn(1.0, 179.0),
            shade = light.bool("shade") ?: d.shade,
            shadeStrength = (light.num("shadeStrength") ?: d.shadeStrength).coerceIn(0.0, 1.0),
            shadeColor = light.str("shadeColor")?.let(Colors::fromHex) ?: d.shadeColor,
            targets = light.arr("targets")?.list?.mapNotNull { v ->
                val t = v as? JsonValue.Obj ?: return@mapNotNull null
                // A target that is not an object, or has no id, is dropped without error.
                val id = t.str("id") ?: return@mapNotNull null
                // A missing or unknown kind or part falls back to OBJECT or ALL.
                LightTarget(
                    kind = lightEnum(t.str("kind"), LightTargetKind.OBJECT),
                    id = id,
                    part = lightEnum(t.str("part"), LightPart.ALL),
                )
            } ?: emptyList(),
            exclude = light.arr("exclude")?.list?.mapNotNull { (it as? JsonValue.Str)?.value } ?: emptyList(),
            castShadows = light.bool("castShadows") ?: false,
            preset = light.str("preset"),
            presetEdited = light.bool("presetEdited") ?: false,
            extra = if (unknown.isEmpty()) null
                else JsonValue.Obj().put("light", JsonValue.Obj().also { o2 -> unknown.forEach { (k, v) -> o2.put(k, v) } }),
        )
    }

    /*
     * Turns particle settings into a JSON object, and rebuilds curves from the flat number arrays that
     * the same codec writes. particlesJson copies any extra keys from the settings and from each
     * behavior first, then adds the named fields. Fields that hold a default value, that are empty, or
     * that the current emit mode does not use are passed as null. Curves round-trip through curveJson
     * and readCurve as alternating x,y numbers.
     */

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

    /*
     * Builds a ParticleSettings value from a parsed JSON object, taking each field when it is present
     * with the expected type and otherwise falling back to a default-constructed ParticleSettings or a
     * fixed constant. Enum values are matched case-insensitively against entry names after passing
     * through snake. Nested arrays and objects are filtered element by element, so a malformed entry
     * is skipped rather than aborting the whole read. Keys outside PARTICLE_KEYS are copied into
     * extra so they survive alongside the typed fields.
     */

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
            step = (o.int("step") ?: defaults.step).coerceIn(1, 3),
            seed = o.int("seed") ?: defaults.seed,
            maxParticles = (o.int("maxParticles") ?: defaults.maxParticles).coerceIn(1, ParticleSettings.MAX_PARTICLES),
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
            burstCount = o.int("burstCount") ?: defaults.burstCount,
            burstInterval = o.num("burstInterval") ?: defaults.burstInterval,
            emitDuration = o.num("emitDuration") ?: defaults.emitDuration,
            // Fields not in PARTICLE_KEYS are kept as they are; everything modelled
            // is read into typed fields above.
            extra = JsonValue.Obj().also { ex -> o.map.filterKeys { it !in PARTICLE_KEYS }.forEach { (k, v) -> ex.put(k, v) } }
                .takeIf { it.map.isNotEmpty() },
        )
    }

    /*
     * Converts model objects to and from a JsonValue tree: instance color effects, filters and eases
     * are written and read field by field, and a Document is rebuilt from its JSON object plus scenes
     * and a library the caller has already decoded. Enum values are written as lowercase names, with
     * camelCase spellings for some easing and loop values. They are read back through enumOf, which
     * turns camelCase into snake_case, matches case-insensitively and falls back to a default. Every
     * reader supplies a default for a missing field, so partial JSON still yields a complete object.
     *
     * Инварианты:
     *  • color: { alpha, mode, rm,gm,bm,am,ro,go,bo,ao } / { alpha, mode, brightness } / { alpha, mode, tint, tintAmount } / { alpha } при отсутствии эффекта.
     *  • Неизвестные поля — passthrough (extra) при round-trip.
     */

    // ── color / filter / ease ───────────────────────────────────────────────
    private fun colorJson(e: InstanceElement): JsonValue.Obj {
        val c = e.color
        // Alpha is written even when there is no effect, so a none color becomes an object holding
        // only alpha.
        val o = JsonValue.Obj().put("alpha", e.alpha)
        if (c.isNone) return o
        o.put("mode", c.mode.name.lowercase())
        when (c.mode) {
            ColorMode.BRIGHTNESS -> o.put("brightness", c.brightness)
            // Every mode other than brightness and tint writes all eight multiplier and offset
            // channels.
            ColorMode.TINT -> o.put("tint", c.tintColor).put("tintAmount", c.tintAmount)
            else -> o.put("rm", c.rm).put("gm", c.gm).put("bm", c.bm).put("am", c.am)
                .put("ro", c.ro).put("go", c.go).put("bo", c.bo).put("ao", c.ao)
        }
        return o
    }
    private fun readColor(o: JsonValue.Obj?): ColorEffect {
        if (o == null) return ColorEffect()
        // A missing or unrecognised mode string yields NONE.
        val mode = enumOf(o.str("mode"), ColorMode.NONE)
        // Missing channels default to multipliers of 1.0 and offsets of 0.0, and a missing tint
        // becomes -1.
        return ColorEffect(mode, o.num("brightness") ?: 0.0, o.int("tint") ?: -1, o.num("tintAmount") ?: 0.0,
            o.num("rm") ?: 1.0, o.num("gm") ?: 1.0, o.num("bm") ?: 1.0, o.num("am") ?: 1.0,
            o.num("ro") ?: 0.0, o.num("go") ?: 0.0, o.num("bo") ?: 0.0, o.num("ao") ?: 0.0)
    }
    private fun filterJson(f: Filter) = JsonValue.Obj()
        .put("type", f.type.name.lowercase()).put("blurX", f.blurX).put("blurY", f.blurY)
        .put("strength", f.strength).put("color", f.color).put("distance", f.distance).put("angle", f.angle)
        .put("inner", f.inner).put("knockout", f.knockout).put("hideObject", f.hideObject).put("quality", f.quality)
        .put("enabled", f.enabled).put("brightness", f.brightness).put("contrast", f.contrast)
        .put("saturation", f.saturation).put("hue", f.hue)
    /**
     * A missing type reads as BLUR, and a filter is enabled unless the JSON says otherwise.
     */
    private fun readFilter(o: JsonValue.Obj) = Filter(
        enumOf(o.str("type"), FilterType.BLUR), o.num("blurX") ?: 5.0, o.num("blurY") ?: 5.0, o.num("strength") ?: 1.0,
        o.int("color") ?: 0xFF000000.toInt(), o.num("distance") ?: 5.0, o.num("angle") ?: 45.0,
        o.bool("inner") ?: false, o.bool("knockout") ?: false, o.bool("hideObject") ?: false, o.int("quality") ?: 2,
        o.bool("enabled") ?: true, o.num("brightness") ?: 0.0, o.num("contrast") ?: 0.0,
        o.num("saturation") ?: 0.0, o.num("hue") ?: 0.0
    )

    private fun easeJson(e: Ease) = JsonValue.Obj().put("preset", easeName(e.preset))
        .put("bezier", e.bezier?.let { jsonArr(it.map { v -> JsonValue.Num(v) }) })
    /**
     * Non-numeric bezier entries are dropped, and a missing array leaves bezier null.
     */
    private fun readEase(e: JsonValue.Obj?) = Ease(
        enumOf(e?.str("preset"), EasePreset.LINEAR),
        e?.arr("bezier")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }
    )
    /**
     * These spellings read back through snake: "easeIn" becomes "ease_In", which matches EASE_IN
     * ignoring case.
     */
    private fun easeName(p: EasePreset) = when (p) {
        EasePreset.EASE_IN -> "easeIn"; EasePreset.EASE_OUT -> "easeOut"; EasePreset.EASE_IN_OUT -> "easeInOut"
        else -> p.name.lowercase()
    }
    private fun loopName(m: LoopMode) = when (m) {
        // "reverseOnce" likewise reads back as "reverse_Once", matching REVERSE_ONCE.
        LoopMode.REVERSE_ONCE -> "reverseOnce"; LoopMode.REVERSE_LOOP -> "reverseLoop"; else -> m.name.lowercase()
    }
    /**
     * A null string or a name matching no constant returns def.
     */
    private inline fun <reified E : Enum<E>> enumOf(s: String?, def: E): E =
        s?.let { snake(it) }?.let { n -> enumValues<E>().firstOrNull { it.name.equals(n, true) } } ?: def

    /** camelCase → snake_case: '_' перед каждой заглавной ASCII-буквой, идущей после строчной. */
    fun snake(s: String): String {
        // Strings with no lower-to-upper boundary, such as "linear" or "EASE_IN", are returned
        // unchanged without copying.
        if ((1 until s.length).none { s[it - 1] in 'a'..'z' && s[it] in 'A'..'Z' }) return s
        val sb = StringBuilder(s.length + 4)
        for (i in s.indices) {
            // For example, "easeInOut" becomes "ease_In_Out", while "URL" has no
            // lowercase-to-uppercase pair and gains no underscore.
            if (i > 0 && s[i - 1] in 'a'..'z' && s[i] in 'A'..'Z') sb.append('_')
            sb.append(s[i])
        }
        return sb.toString()
    }

    // ── document ────────────────────────────────────────────────────────────
    fun readDocument(doc: JsonValue.Obj, scenes: List<Scene>, library: Library): Document {
        val s = doc.obj("settings")
        // Guides whose pos is missing or not finite are skipped, and a guide is vertical unless
        // stated otherwise.
        val guides = s?.arr("guides")?.objs?.mapNotNull { g ->
            val p = g.num("pos")?.takeIf { it.isFinite() } ?: return@mapNotNull null
            Guide(g.bool("vertical") ?: true, p)
        } ?: emptyList()
        // A step without a title is dropped, text defaults to empty, and the other step fields
        // stay null when absent.
        val tour = doc.arr("tour")?.objs?.mapNotNull { t ->
            TourStep(t.str("title") ?: return@mapNotNull null, t.str("text") ?: "", t.int("frame"),
                t.str("layer"), t.str("element"), t.str("tool"), t.bool("cameraView"))
        } ?: emptyList()
        // settings.onionSkin — вложенный объект { before, after, keysOnly, opacity, colorBefore, colorAfter, tint }
        val os = s?.obj("onionSkin")
        // A document with no background string gets -1.
        val background = doc.str("background")?.let { Colors.fromHex(it) } ?: -1
        // A missing id gets a fresh Ids.next("doc") value, and the size defaults to 1920x1080. An
        // fps of 0 becomes 1 and 240 becomes 120. Lightening stays null when absent and otherwise
        // goes through Lightening.clamp. Keys outside DOC_KEYS go to extraOf.
        return Document(
            id = doc.str("id") ?: Ids.next("doc"), name = doc.str("name") ?: L("Untitled", "Без названия"),
            width = doc.int("width") ?: 1920, height = doc.int("height") ?: 1080,
            fps = (doc.int("fps") ?: 24).coerceIn(1, 120), // fps ограничен диапазоном 1..120
            background = background, scenes = scenes, library = library,
            drawingMode = enumOf(s?.str("drawingMode"), DrawingMode.MERGE),
            focalLength = s?.num("focalLength") ?: 120.0,
            onionBefore = os?.int("before") ?: 2,
            onionAfter = os?.int("after") ?: 2,
            onionKeysOnly = os?.bool("keysOnly") ?: false,
            onionOpacity = os?.num("opacity") ?: 0.35,
            onionColorBefore = os?.int("colorBefore") ?: 0xFFE0564B.toInt(),
            onionColorAfter = os?.int("colorAfter") ?: 0xFF3FBF8A.toInt(),
            onionTint = os?.bool("tint") ?: true,
            lightening = s?.int("lightening")?.let { Lightening.clamp(it) },
            guides = guides, tour = tour, extra = extraOf(doc, DOC_KEYS)
        )
    }

    /*
     * Builds scene, symbol, library and layer model objects from parsed JSON objects. Missing keys get
     * defaults, generated ids or fallback names, so partial input still yields complete objects.
     * Scenes and symbols both read their layers through readLayer and pass the list through
     * LayerTree.normalize. Enum fields share one lookup: the stored string is snake-cased, matched
     * ignoring case, and falls back to a fixed default when absent or unrecognized. Keys that no
     * reader handles go to extraOf through the per-type key sets.
     */

    fun readScene(o: JsonValue.Obj): Scene {
        val id = o.str("id") ?: Ids.next("sc")
        val name = o.str("name") ?: L("Scene", "Сцена")
        // Normalization runs only after every layer has been read, so it sees the whole list at
        // once.
        val layers = LayerTree.normalize(o.arr("layers")?.objs?.map { readLayer(it) } ?: emptyList())
        val labels = o.arr("labels")?.objs?.map {
            // A label with no frame lands on frame 0 and a missing name becomes an empty string.
            // The layer reference may stay null.
            FrameLabel(it.int("frame") ?: 0, it.str("name") ?: "", it.str("layer"))
        } ?: emptyList()
        return Scene(id, name, layers, labels, extraOf(o, SCENE_KEYS))
    }

    fun readSymbol(o: JsonValue.Obj): Symbol {
        // Non-numeric entries are silently dropped before the size check below.
        val registration = o.arr("registration")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }
        val id = o.str("id") ?: Ids.next("sy")
        val name = o.str("name") ?: L("Symbol", "Символ")
        // Enum names are matched case-insensitively after snake-casing the stored value.
        val type = o.str("type")?.let { s ->
            val key = snake(s)
            // An unrecognized type string makes firstOrNull return null, which triggers the
            // GRAPHIC fallback.
            SymbolType.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: SymbolType.GRAPHIC
        val layers = LayerTree.normalize(o.arr("layers")?.objs?.map { readLayer(it) } ?: emptyList())
        val folder = o.str("folder")
        // The origin is taken only when exactly two numbers survive. For example, [10, 20] gives
        // Vec2(10, 20), while [10] or [1, 2, 3] gives Vec2.ZERO.
        val origin = if (registration != null && registration.size == 2) {
            Vec2(registration[0], registration[1])
        } else {
            Vec2.ZERO
        }
        return Symbol(id, name, type, layers, folder, origin, extraOf(o, SYMBOL_KEYS))
    }

    /**
     * A null object gives two empty lists, not an error.
     */
    fun readLibraryMeta(o: JsonValue.Obj?): Pair<List<LibFolder>, List<MediaItem>> {
        val folders = o?.arr("folders")?.objs?.map {
            LibFolder(it.str("id") ?: Ids.next("fd"), it.str("name") ?: "")
        } ?: emptyList()
        val media = o?.arr("media")?.objs?.map { m ->
            val id = m.str("id") ?: Ids.next("md")
            val kind = m.str("kind")?.let { s ->
                val key = snake(s)
                MediaKind.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
            } ?: MediaKind.IMAGE
            MediaItem(
                id,
                kind,
                m.str("file") ?: "",
                m.int("width") ?: 0,
                m.int("height") ?: 0,
                (m.num("durationMs") ?: 0.0).toLong(),
                m.str("name") ?: "",
            )
        } ?: emptyList()
        return folders to media
    }

    private fun readLayer(o: JsonValue.Obj): Layer {
        val id = o.str("id") ?: Ids.next("ly")
        val name = o.str("name") ?: L("Layer", "Слой")
        val type = o.str("type")?.let { s ->
            val key = snake(s)
            LayerType.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: LayerType.NORMAL
        val parent = o.str("parent")
        // A missing color key falls back to a fixed default color.
        val color = o.str("color")?.let { Colors.fromHex(it) } ?: 0xFF5B9BFF.toInt()
        val visible = o.bool("visible") ?: true
        val locked = o.bool("locked") ?: false
        val outline = o.bool("outline") ?: false
        val open = o.bool("open") ?: true
        val content = o.str("content")?.let { s ->
            val key = snake(s)
            LayerContent.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: LayerContent.VECTOR
        val opacity = o.num("opacity") ?: 1.0
        val blend = o.str("blend")?.let { s ->
            val key = snake(s)
            BlendMode.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: BlendMode.NORMAL
        // Depth is nested, as in {"depth": {"value": 2.5}}, which gives 2.5. A missing object or
        // value gives 0.0.
        val depth = o.obj("depth")?.num("value") ?: 0.0
        val attachToCamera = o.bool("attachToCamera") ?: false
        val maskedBy = o.str("maskedBy")
        val guidedBy = o.str("guidedBy")
        // Keyframes are sorted by start regardless of file order. sortedWith is stable, so keyframes
        // on the same frame keep their file order.
        val keyframes = o.arr("keyframes")?.objs?.map { readKeyframe(it) }?.sortedWith(DocumentCodecReadLayerComparator()) ?: emptyList()
        // Bones without both a parent and a child layer are dropped; angle limits are stored in degrees.
        val bones = o.arr("bones")?.objs?.mapNotNull { b ->
            fun v(key: String): Vec2? = b.arr(key)?.list
                ?.mapNotNull { (it as? JsonValue.Num)?.value }
                ?.takeIf { it.size >= 2 }
                ?.let { Vec2(it[0], it[1]) }

            val boneId = b.str("id") ?: Ids.next("bn")
            val boneParent = b.str("parent") ?: return@mapNotNull null
            val child = b.str("child") ?: return@mapNotNull null
            // Joint and tip come from v, which needs at least two numbers after dropping
            // non-numbers and uses only the first two. So ["a", 1, 2] gives Vec2(1, 2), and
            // anything shorter gives the origin.
            Bone(
                boneId,
                boneParent,
                child,
                v("joint") ?: Vec2(0.0, 0.0),
                v("tip") ?: Vec2(0.0, 0.0),
                readMatrix(b.arr("rest")),
                b.num("min")?.let { Math.toRadians(it) },
                b.num("max")?.let { Math.toRadians(it) },
                b.bool("locked") ?: false,
                b.bool("pinned") ?: false,
            )
        } ?: emptyList()
        // The arguments are positional, so their order must match Layer's constructor. Keyframes
        // come before bones here, unlike the order of the local values above.
        return Layer(
            id, name, type, parent, color, visible, locked, outline, open, content, opacity, blend, depth,
            attachToCamera, maskedBy, guidedBy, keyframes, bones, extraOf(o, LAYER_KEYS),
        )
    }

    /*
     * Reads animation document JSON into model objects and writes some of them back: keyframes,
     * gradients, elements and warps. Each reader pulls named fields from a JsonValue.Obj, falls back
     * to a fixed default when a field is missing or has the wrong type, and drops malformed list
     * entries instead of failing. readKeyframe passes each entry of its elements array to readElement,
     * and gradientJson and warpJson write the same keys that readGradient and readWarp read back.
     */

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
                    mediaId = s.str("media") ?: "",
                    volume = s.num("volume") ?: 1.0,
                    fadeInMs = s.int("fadeIn") ?: 0,
                    fadeOutMs = s.int("fadeOut") ?: 0,
                    trimStartMs = s.int("trimStart") ?: 0,
                    trimEndMs = s.int("trimEnd"),
                    loops = s.int("loops") ?: 1,
                    sync = s.str("sync")?.let { v -> SoundSync.entries.find { it.name.equals(snake(v), true) } }
                        ?: SoundSync.STREAM,
                    skipFrames = s.int("skip") ?: 0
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

    /*
     * Builds one model element from a parsed JSON object. The "type" string picks shape, bitmap,
     * particles, text, light or instance, and any other or missing type gives null rather than an
     * error. Every field is optional: absent or unmatched values fall back to fixed defaults, and a
     * missing id comes from Ids.next with the prefix "el" for elements, "f" for fills and "s" for
     * strokes. Enum fields pass through snake and are then compared by name ignoring case, so an
     * unknown name silently becomes the default. Transforms and warps for every kind go through
     * readMatrix and readWarp.
     */

    /**
     * Stroke profile numbers are paired in order into WidthPoint(first, second) after non-numbers
     * are dropped: [0, 1, 0.5, 3, 1] gives two points and drops the lone 1, and fewer than two
     * points leaves the profile null. Particle parts skip non-object entries but keep their array
     * index, so an object in the third slot without an id becomes "p3"; an empty result falls back
     * to a single part "p1" read from the "particles" object. Stage is clamped to 0..1 and
     * maxParticles to 1..400, and an offset needs exactly two numbers or is zero. The fill rule is
     * nonzero only for the exact string "nonzero".
     */
    private fun readElementBody(o: JsonValue.Obj): Element? = when (o.str("type") ?: return null) {
        "shape" -> ShapeElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            // Enum names are matched case-insensitively against the snake-cased value.
            mode = o.str("mode")?.let { m -> snake(m).let { k -> DrawingMode.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: DrawingMode.MERGE,
            fills = o.arr("fills")?.objs?.map { f ->
                Fill(
                    id = f.str("id") ?: Ids.next("f"),
                    color = f.obj("paint")?.str("solid")?.let { Colors.fromHex(it) } ?: 0xFF000000.toInt(),
                    path = PathData.parseSvg(f.str("path") ?: ""),
                    opacity = f.num("opacity") ?: 1.0,
                    blend = f.str("blend")?.let { b -> snake(b).let { k -> BlendMode.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: BlendMode.NORMAL,
                    clipTo = f.str("clipTo"),
                    accumulate = f.bool("accumulate") ?: true,
                    nonZero = f.str("rule") == "nonzero",
                    gradient = f.obj("gradient")?.let { readGradient(it) },
                    bitmap = f.obj("bitmap")?.let { b ->
                        b.str("media")?.let { BitmapFill(it, readMatrix(b.arr("transform"))) }
                    }
                )
            } ?: emptyList(),
            strokes = o.arr("strokes")?.objs?.map { s ->
                StrokePath(
                    id = s.str("id") ?: Ids.next("s"),
                    color = s.str("color")?.let { Colors.fromHex(it) } ?: 0xFF000000.toInt(),
                    width = s.num("width") ?: 1.0,
                    path = PathData.parseSvg(s.str("path") ?: ""),
                    role = s.str("role")?.let { r -> snake(r).let { k -> StrokeRole.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: StrokeRole.LINE,
                    opacity = s.num("opacity") ?: 1.0,
                    blend = s.str("blend")?.let { b -> snake(b).let { k -> BlendMode.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: BlendMode.NORMAL,
                    cap = s.str("cap")?.let { c -> snake(c).let { k -> LineCap.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: LineCap.ROUND,
                    join = s.str("join")?.let { j -> snake(j).let { k -> LineJoin.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: LineJoin.ROUND,
                    profile = s.arr("profile")?.let { pa ->
                        pa.list.mapNotNull { (it as? JsonValue.Num)?.value }
                            .chunked(2)
                            .filter { it.size == 2 }
                            .map { (st, w) ->
                                WidthPoint(st, w)
                            }
                            .takeIf { it.size >= 2 }
                    },
                    scale = s.str("scale")?.let { sc -> snake(sc).let { k -> StrokeScale.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: StrokeScale.NORMAL,
                    style = s.str("style")?.let { st -> snake(st).let { k -> LineStyle.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: LineStyle.SOLID,
                    dash = s.num("dash") ?: 0.0,
                    gap = s.num("gap") ?: 0.0
                )
            } ?: emptyList(),
            warp = readWarp(o.obj("warp"))
        )
        "bitmap" -> BitmapElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            mediaId = o.str("media") ?: "",
            warp = readWarp(o.obj("warp"))
        )
        "particles" -> ParticleElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            parts = o.arr("parts")?.list?.mapIndexedNotNull { i, v ->
                (v as? JsonValue.Obj)?.let { p ->
                    ParticlePart(
                        id = p.str("id") ?: "p${i + 1}",
                        name = p.str("name") ?: "",
                        settings = readParticles(p.obj("settings")),
                        offset = p.arr("offset")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }
                            ?.let { if (it.size == 2) Vec2(it[0], it[1]) else Vec2.ZERO }
                            ?: Vec2.ZERO,
                        delay = p.num("delay") ?: 0.0
                    )
                }
            }?.takeIf { it.isNotEmpty() } ?: listOf(
                ParticlePart("p1", "", readParticles(o.obj("particles")))
            ),
            stage = (o.num("stage") ?: 0.0).coerceIn(0.0, 1.0),
            maxParticles = (o.int("maxParticles") ?: 400).coerceIn(1, 400),
            preset = o.str("preset"),
            presetEdited = o.bool("presetEdited") ?: false
        )
        "text" -> TextElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            text = o.str("text") ?: "",
            style = TextStyle(
                font = o.str("font") ?: "sans-serif",
                size = o.num("size") ?: 36.0,
                bold = o.bool("bold") ?: false,
                italic = o.bool("italic") ?: false,
                color = o.str("color")?.let { Colors.fromHex(it) } ?: 0xFF111111.toInt(),
                letterSpacing = o.num("letterSpacing") ?: 0.0,
                lineSpacing = o.num("lineSpacing") ?: 1.0,
                align = when (o.str("align")) {
                    "center" -> TextAlign.CENTER
                    "right" -> TextAlign.RIGHT
                    else -> TextAlign.LEFT
                }
            ),
            boxWidth = o.num("boxWidth"),
            alpha = o.num("alpha") ?: 1.0
        )
        "light" -> readLight(o)
        "instance" -> InstanceElement(
            id = o.str("id") ?: Ids.next("el"),
            transform = readMatrix(o.arr("transform")),
            symbolId = o.str("symbol") ?: "",
            name = o.str("name"),
            loop = o.obj("loop")?.let { lp ->
                LoopSettings(
                    mode = lp.str("mode")?.let { m -> snake(m).let { k -> LoopMode.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: LoopMode.LOOP,
                    firstFrame = lp.int("firstFrame") ?: 0,
                    times = lp.int("times")
                )
            } ?: LoopSettings(),
            alpha = o.obj("color")?.num("alpha") ?: 1.0,
            blend = o.str("blend")?.let { b -> snake(b).let { k -> BlendMode.values().firstOrNull { it.name.equals(k, ignoreCase = true) } } } ?: BlendMode.NORMAL,
            color = readColor(o.obj("color")),
            filters = o.arr("filters")?.objs?.map { readFilter(it) } ?: emptyList(),
            warp = readWarp(o.obj("warp"))
        )
        else -> null
    }
}
