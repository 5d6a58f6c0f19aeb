/*
 * Converts light elements to and from JSON while keeping light keys it does not recognise. Both
 * directions share LIGHT_KEYS, which decides which keys are native fields and which travel through
 * extra. lightJson builds the light object from an element. readLight reads an element object that
 * carries an id, a transform and a nested "light" object. Any field that is missing or invalid
 * falls back to a default LightElement, and numbers are clamped to their ranges.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Ids
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind

// This file is part 3 of 9 of the DocumentCodec class. It holds the code that converts
// light elements to and from their JSON form. The rest of the class is in other parts.
// Used here, declared in other parts:
//   private fun readMatrix(a: JsonValue.Arr): Affine
object DocumentCodec {

    // Fields the codec owns natively; everything else on the light object is an
    // unknown extension and survives in LightElement.extra.
    private val LIGHT_KEYS = setOf("kind", "color", "intensity", "radius", "softness", "cone",
        "shade", "shadeStrength", "shadeColor", "targets", "exclude", "castShadows", "preset", "presetEdited")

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

}
