/*
 * Holds a preset's identity and colours; title and palette() are recomputed on every access.
 */
package app.dalririx.core.theme

import app.dalririx.core.i18n.Tr

data class ThemePreset(val id: String, val name: Tr, val kind: ThemeKind, val base: Int, val accent: Int) {
    val title get() = name.get()
    fun palette(): ThemePalette = paletteFor(kind, base, accent)
}
