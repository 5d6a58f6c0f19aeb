/*
 * Defines eight fixed light settings, each wrapped in a Preset with an id and a two-language name.
 * The list is built once, on first access to ALL, and never changes afterwards; byId scans it in
 * order and returns the first match. Every settings element uses the id "settings", the same id
 * settingsOnly gives. Any field not passed keeps its LightElement default, so castShadows is false
 * throughout.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.Tr

/**
 * Built-in named light presets.
 */
object LightPresets {

    /**
     * As a data class, equality compares id, name and settings together, not id alone.
     */
    data class Preset(val id: String, val name: Tr, val settings: LightElement) {
        /**
         * Not stored: each read calls name.get() again, so the text follows whatever that call
         * returns at the time.
         */
        val title: String
            get() = name.get()
    }

    /** Built-in presets, created lazily. */
    val ALL: List<Preset> by lazy {
        // The capacity 8 matches the eight add calls; their order is the order of ALL and the
        // order byId searches.
        buildList(8) {
            // SUN kind with no radius or cone given, so those stay at the defaults 320 and 50.
            add(
                Preset(
                    "sun",
                    Tr("Sun", "Солнце"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.SUN,
                        color = 0xFFFFF1D0L.toColorInt(),
                        intensity = 0.55,
                        softness = 0.5,
                        shade = true,
                        shadeStrength = 0.45,
                        shadeColor = 0xFF2A2440.toColorInt(),
                    ),
                ),
            )
            add(
                Preset(
                    "sunset",
                    Tr("Sunset", "Закат"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.SUN,
                        color = 0xFFFF9A5A.toColorInt(),
                        intensity = 0.6,
                        softness = 0.7,
                        shade = true,
                        shadeStrength = 0.55,
                        shadeColor = 0xFF3A1F4A.toColorInt(),
                    ),
                ),
            )
            // No shadeColor is passed, so this preset, like candle and stage, shades with
            // DEFAULT_SHADE.
            add(
                Preset(
                    "lamp",
                    Tr("Lamp", "Лампа"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.POINT,
                        color = 0xFFFFE2A8.toColorInt(),
                        intensity = 0.7,
                        radius = 380.0,
                        softness = 0.6,
                        shade = true,
                        shadeStrength = 0.35,
                    ),
                ),
            )
            // Radius 200 is the smallest of the point presets, against 300 for neon, 380 for lamp
            // and 450 for fire.
            add(
                Preset(
                    "candle",
                    Tr("Candle", "Свеча"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.POINT,
                        color = 0xFFFFB860.toColorInt(),
                        intensity = 0.65,
                        radius = 200.0,
                        softness = 0.8,
                        shade = true,
                        shadeStrength = 0.3,
                    ),
                ),
            )
            add(
                Preset(
                    "fire",
                    Tr("Warm fire", "Тёплый огонь"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.POINT,
                        color = 0xFFFF7A2E.toColorInt(),
                        intensity = 0.8,
                        radius = 450.0,
                        softness = 0.75,
                        shade = true,
                        shadeStrength = 0.45,
                        shadeColor = 0xFF2A1020.toColorInt(),
                    ),
                ),
            )
            // shade is left false, so the default shadeStrength 0.45 and DEFAULT_SHADE are carried
            // but shading is off.
            add(
                Preset(
                    "neon",
                    Tr("Neon", "Неон"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.POINT,
                        color = 0xFFFF3EC8.toColorInt(),
                        intensity = 0.75,
                        radius = 300.0,
                        softness = 0.5,
                    ),
                ),
            )
            add(
                Preset(
                    "moon",
                    Tr("Moon", "Луна"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.SUN,
                        color = 0xFFAFC8FF.toColorInt(),
                        intensity = 0.35,
                        softness = 0.4,
                        shade = true,
                        shadeStrength = 0.5,
                        shadeColor = 0xFF0B1A3A.toColorInt(),
                    ),
                ),
            )
            // The only SPOT preset, and the only one that sets cone, narrowing it from the default
            // 50 to 34.
            add(
                Preset(
                    "stage",
                    Tr("Stage spotlight", "Прожектор сцены"),
                    LightElement(
                        id = "settings",
                        kind = LightKind.SPOT,
                        color = 0xFFFFF6E0.toColorInt(),
                        intensity = 0.85,
                        radius = 900.0,
                        softness = 0.3,
                        cone = 34.0,
                        shade = true,
                        shadeStrength = 0.4,
                    ),
                ),
            )
        }
    }

    /** Finds a preset by id, or null if there is none. */
    fun byId(id: String): Preset? = ALL.firstOrNull { it.id == id }
}

/**
 * Private to this file: narrows a Long ARGB literal to Int by keeping its low 32 bits; the shade
 * literals without an L suffix are already Long because they exceed Int.MAX_VALUE.
 */
private fun Long.toColorInt(): Int = toInt()
