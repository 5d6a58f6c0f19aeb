/*
 * Checks theme presets and palettes: the first preset returns the shared DARK object itself, and a
 * preset is found again from its kind, base and accent. Recolouring DARK keeps its background and
 * derives the accent colours from the chosen accent.
 */
package app.dalririx.core.theme

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThemeTest {
    @Test
    fun `C4 presets and palettes`() {
        assertSame(ThemePalette.DARK, ThemePalette.PRESETS.first().palette())
        val coral = ThemePalette.PRESETS.first { it.id == "coral" }
        assertEquals(coral, ThemePalette.presetOf(ThemeKind.CUSTOM, coral.base, coral.accent))
        val custom = coral.palette()
        assertTrue(custom.dark)
        assertTrue(ThemePalette.contrast(custom.text, custom.bg) >= 4.5)
        // A near-white base with a blue accent gives a light palette.
        assertFalse(ThemePalette.custom(0xFFF4F4F4.toInt(), 0xFF3366FF.toInt()).dark)
    }

    @Test
    fun `a recoloured dark palette stays dark with its own accent`() {
        val green = 0xFF22CC55.toInt()
        // The chosen accent is still combined with DARK's background, so darkness follows the
        // kind.
        val p = paletteFor(ThemeKind.DARK, 0, green)
        assertTrue(p.dark)
        assertEquals(ThemePalette.DARK.bg, p.bg)
        assertEquals(green, p.accent)
        assertEquals(ThemePalette.onColor(green), p.onAccent)
        assertEquals(ThemePalette.mix(ThemePalette.DARK.bg, green, 0.20), p.accentSoft)
        assertFalse(paletteFor(ThemeKind.LIGHT, 0, green).dark)
    }
}
