/*
 * Converts model objects to and from a JsonValue tree: instance color effects, filters and eases
 * are written and read field by field, and a Document is rebuilt from its JSON object plus scenes
 * and a library the caller has already decoded. Enum values are written as lowercase names, with
 * camelCase spellings for some easing and loop values. They are read back through enumOf, which
 * turns camelCase into snake_case, matches case-insensitively and falls back to a default. Every
 * reader supplies a default for a missing field, so partial JSON still yields a complete object.
 */
package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.ColorEffect
import app.dalririx.core.model.ColorMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import app.dalririx.core.model.Guide
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Library
import app.dalririx.core.model.Lightening
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.Scene
import app.dalririx.core.model.TourStep

/**
 * JSON codec ANIXPack : model <-> JsonValue.
 *
 * Инварианты:
 *  • color: { alpha, mode, rm,gm,bm,am,ro,go,bo,ao } / { alpha, mode, brightness } / { alpha, mode, tint, tintAmount } / { alpha } при отсутствии эффекта.
 *  • Неизвестные поля — passthrough (extra) при round-trip.
 */
class DocumentCodec {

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
    private companion object {
        /** Известные ключи document (passthrough = всё прочее). */
        val DOC_KEYS = setOf("id", "name", "width", "height", "fps", "background", "scenes", "settings", "tour")
    }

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

}
