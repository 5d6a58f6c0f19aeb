/*
 * Converts brush presets between BrushSettings and JSON objects, and wraps them in either a
 * single-preset envelope or a library envelope. Writing goes from toJson into writeFile or
 * writeLibrary, which add format and version tags and encode the text. Reading goes the other way:
 * readFile looks at the root keys and either decodes one "brush" object or hands the whole text to
 * readLibrary. readLibrary then runs fromJson on each entry. The codec keeps no state, so calls
 * can come in any order.
 */
package app.dalririx.format

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.StampPart
import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.PaintMode

/**
 * Brush files (.stoonbrush).
 *
 * Every field is read with a default, so a file that lacks a field still
 * loads. Colors are stored as hex, enums by name; an unknown name falls
 * back to the default instead of refusing the whole preset.
 */
object BrushCodec {

    /**
     * Written as the format tag of single-preset files; readFile picks its path from the "brush"
     * and "brushes" keys and never checks this tag or the version.
     */
    const val FORMAT = "stoon-brush"
    const val EXT = "stoonbrush"

    /**
     * An empty stampParts is passed as null rather than an empty array; fromJson turns a missing
     * array back into an empty list, so the empty case still round-trips. A part color is written
     * as hex, or null when the part has none.
     */
    fun toJson(b: BrushSettings): JsonValue.Obj = JsonValue.Obj()
        .put("id", b.id)
        .put("name", b.name)
        .put("kind", b.kind.name)
        .put("style", b.style.name)
        .put("size", b.size)
        .put("opacity", b.opacity)
        .put("stabilizer", b.stabilizer)
        .put("pressureGamma", b.pressureGamma)
        .put("taperStart", b.taperStart)
        .put("taperEnd", b.taperEnd)
        .put("minWidth", b.minWidth)
        .put("blend", b.blend.name)
        .put("paintMode", b.paintMode.name)
        .put("tip", b.tip.name)
        .put("tipAngle", b.tipAngle)
        .put("pressureSize", b.pressureSize)
        .put("roughness", b.roughness)
        .put("stamp", b.stamp.name)
        .put("stampTint", b.stampTint)
        .put("stampScale", b.stampScale)
        .put("stampParts", if (b.stampParts.isEmpty()) null else jsonArr(b.stampParts.map { part ->
            JsonValue.Obj().put("svg", part.svg).put("color", part.color?.let(Colors::toHex))
        }))
        .put("spacing", b.spacing)
        .put("density", b.density)
        .put("scatter", b.scatter)
        .put("sizeJitter", b.sizeJitter)
        .put("rotationJitter", b.rotationJitter)
        .put("hueJitter", b.hueJitter)
        .put("brightJitter", b.brightJitter)
        .put("opacityJitter", b.opacityJitter)
        .put("followDirection", b.followDirection)
        .put("stampRotation", b.stampRotation)
        .put("stretchWidth", b.stretchWidth)
        .put("asObject", b.asObject)
        .put("fillClosed", b.fillClosed)
        .put("fillKeepLine", b.fillKeepLine)

    /**
     * Matching is exact and case-sensitive: for BlendMode, "normal" finds no constant and yields
     * d, just as a null string does.
     */
    private inline fun <reified E : Enum<E>> enumOrDefault(s: String?, d: E): E =
        s?.let { n -> enumValues<E>().find { it.name == n } } ?: d

    fun fromJson(o: JsonValue.Obj): BrushSettings {
        val d = BrushSettings()  // source of default values for missing fields
        // Defaults come from two sources: most are read from d, but blend, paintMode, fillClosed,
        // fillKeepLine, roughness, stampTint, stampScale, the jitters, scatter, followDirection,
        // stampRotation, stretchWidth and asObject use literals here. Changing those defaults in
        // BrushSettings will not change what a file missing these fields loads as.
        return BrushSettings(
            id = o.str("id") ?: "",
            name = o.str("name") ?: L("Brush", "Кисть"),
            kind = enumOrDefault(o.str("kind"), d.kind),
            style = enumOrDefault(o.str("style"), d.style),
            size = o.num("size") ?: d.size,
            opacity = o.num("opacity") ?: d.opacity,
            stabilizer = o.int("stabilizer") ?: d.stabilizer,
            pressureGamma = o.num("pressureGamma") ?: d.pressureGamma,
            taperStart = o.num("taperStart") ?: d.taperStart,
            taperEnd = o.num("taperEnd") ?: d.taperEnd,
            minWidth = o.num("minWidth") ?: d.minWidth,
            blend = enumOrDefault(o.str("blend"), BlendMode.NORMAL),
            paintMode = enumOrDefault(o.str("paintMode"), PaintMode.NORMAL),
            fillClosed = o.bool("fillClosed") ?: false,
            fillKeepLine = o.bool("fillKeepLine") ?: true,
            tip = enumOrDefault(o.str("tip"), d.tip),
            tipAngle = o.num("tipAngle") ?: d.tipAngle,
            pressureSize = o.num("pressureSize") ?: d.pressureSize,
            roughness = o.num("roughness") ?: 0.0,
            stamp = enumOrDefault(o.str("stamp"), d.stamp),
            stampParts = o.arr("stampParts")?.list?.mapNotNull { element ->
                val part = element as? JsonValue.Obj ?: return@mapNotNull null
                // A stamp part without an "svg" string is dropped from the list, while a missing
                // color only leaves that part's color null.
                val svg = part.str("svg") ?: return@mapNotNull null
                StampPart(svg, part.str("color")?.let(Colors::fromHex))
            } ?: emptyList(),
            stampTint = o.bool("stampTint") ?: true,
            stampScale = o.num("stampScale") ?: 1.0,
            spacing = o.num("spacing") ?: d.spacing,
            density = o.int("density") ?: d.density,
            scatter = o.num("scatter") ?: 0.0,
            sizeJitter = o.num("sizeJitter") ?: 0.0,
            rotationJitter = o.num("rotationJitter") ?: 0.0,
            hueJitter = o.num("hueJitter") ?: 0.0,
            brightJitter = o.num("brightJitter") ?: 0.0,
            opacityJitter = o.num("opacityJitter") ?: 0.0,
            followDirection = o.bool("followDirection") ?: true,
            stampRotation = o.num("stampRotation") ?: 0.0,
            stretchWidth = o.num("stretchWidth") ?: 1.0,
            asObject = o.bool("asObject") ?: false,
        )
    }

    /** A whole collection of presets — the library format. */
    fun writeLibrary(list: List<BrushSettings>): String =
        JsonValue.Obj()
            .put("format", "stoon-brushes")
            .put("version", 1)
            .put("brushes", jsonArr(list.map { toJson(it) }))
            .encode(true)

    /**
     * Read a library. Anything that is not a JSON object gives an empty
     * list; presets that cannot be read are skipped.
     */
    fun readLibrary(text: String): List<BrushSettings> {
        // A root that is not an object gives an empty list instead of an exception, unlike
        // readFile.
        val root = Json.parse(text) as? JsonValue.Obj ?: return emptyList()
        return root.arr("brushes")?.list?.mapNotNull { element ->
            val obj = element as? JsonValue.Obj ?: return@mapNotNull null
            // runCatching catches any exception from fromJson, so one broken preset drops only
            // itself; the remaining presets keep their file order.
            runCatching { fromJson(obj) }.getOrNull()
        } ?: emptyList()
    }

    /** A single-preset file. */
    fun writeFile(b: BrushSettings): String =
        JsonValue.Obj()
            .put("format", FORMAT)
            .put("version", 1)
            .put("brush", toJson(b))
            .encode(true)

    /**
     * Accepts both the single-preset and the library format. A single preset
     * comes back as a one-element list. Throws on a file that is neither.
     */
    fun readFile(text: String): List<BrushSettings> {
        val root = Json.parse(text) as? JsonValue.Obj
            ?: throw IllegalArgumentException(L("This is not a brush file", "Это не файл кисти"))
        // "brush" is checked first, so a file that has both keys loads as a single preset. Errors
        // from fromJson are not caught here.
        root.obj("brush")?.let { return listOf(fromJson(it)) }
        // Checking for the array here makes an object with neither key throw, where readLibrary
        // would have returned an empty list.
        if (root.arr("brushes") == null)
            throw IllegalArgumentException(L("This is not a SymoToon brush file", "Это не файл кисти SymoToon"))
        // The text is parsed again inside readLibrary, and unreadable entries are skipped, so a
        // library whose entries all fail comes back empty.
        return readLibrary(text)
    }
}
