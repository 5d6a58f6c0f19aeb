package app.dalririx.core.theme

/** Maps (kind, base, accent) to a resolved palette. The accent-recolourable
 *  themes (dark/light) rebuild from their base with the chosen accent unless it is the default;
 *  custom uses whatever is in base/accent. */
fun paletteFor(kind: ThemeKind, base: Int, accent: Int): ThemePalette = when (kind) {
    ThemeKind.DARK ->
        if (accent == 0xFF8B7BFF.toInt()) ThemePalette.DARK                                   // default accent
        else ThemePalette.DARK.copy(false, accent = accent, bg = ThemePalette.mix(ThemePalette.DARK.bg, accent, 0.20), onColor = ThemePalette.onColor(accent))
    ThemeKind.LIGHT ->
        if (accent == 0xFF8B7BFF.toInt() || accent == ThemePalette.LIGHT.accent) ThemePalette.LIGHT
        else ThemePalette.LIGHT.copy(false, accent = accent, bg = ThemePalette.mix(ThemePalette.LIGHT.bg, accent, 0.20), onColor = ThemePalette.onColor(accent))
    ThemeKind.CUSTOM -> ThemePalette.custom(base, accent)
}
