/*
 * Builds one model element from a parsed JSON object. The "type" string picks shape, bitmap,
 * particles, text, light or instance, and any other or missing type gives null rather than an
 * error. Every field is optional: absent or unmatched values fall back to fixed defaults, and a
 * missing id comes from Ids.next with the prefix "el" for elements, "f" for fills and "s" for
 * strokes. Enum fields pass through snake and are then compared by name ignoring case, so an
 * unknown name silently becomes the default. Transforms and warps for every kind go through
 * readMatrix and readWarp.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BitmapFill
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.LoopSettings
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.WidthPoint

// This file holds the part of DocumentCodec that turns one JSON object into an element,
// choosing the element kind from its "type" field. It relies on these members declared elsewhere:
//   private fun readLight(o: JsonValue.Obj): LightElement
//   private fun readParticles(o: JsonValue.Obj?): ParticleSettings
//   private fun readColor(o: JsonValue.Obj?): ColorEffect
//   private fun readFilter(o: JsonValue.Obj): Filter
//   fun snake(s: String): String
//   fun readGradient(o: JsonValue.Obj): Gradient
//   private fun readMatrix(a: JsonValue.Arr?): Affine
//   private fun readWarp(o: JsonValue.Obj?): Warp
object DocumentCodec {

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
            media = o.str("media") ?: "",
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
            content = o.str("text") ?: "",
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
