/*
 * Defines the colours of the app's themes and builds whole palettes from a base colour plus an
 * accent. Two fixed palettes and a short preset list cover the built-in looks, and presetOf maps a
 * stored kind, base and accent back to one of those presets. custom picks dark or light polarity
 * from the base and builds surfaces as small mixes of the base. It then runs each foreground
 * colour through ensure so that it meets a contrast ratio against the surfaces it sits on.
 * luminance, contrast and mix are shared helpers used at every step, and all colours are packed
 * ARGB Ints.
 */
package app.dalririx.core.theme

import app.dalririx.core.i18n.Tr
import kotlin.math.abs

/**
 * Every field except dark is a packed ARGB colour. The constructor is positional, so custom must
 * pass its values in exactly this order, where work comes before panel and rail comes after
 * panel2.
 */
data class ThemePalette(
    val dark: Boolean,
    // surfaces
    val bg: Int, val work: Int, val panel: Int, val panel2: Int, val rail: Int, val line: Int,
    // ink
    val text: Int, val muted: Int, val dim: Int, val warn: Int,
    // selection band
    val range: Int, val rangeLine: Int,
    // accent
    val accent: Int, val accentSoft: Int, val onAccent: Int,
    // active selection
    val select: Int, val selectSoft: Int,
    // frame strip
    val frame: Int, val frameEmpty: Int,
    // layer colours
    val classic: Int, val classicLine: Int,
    val shape: Int, val shapeLine: Int,
    val motion: Int, val broken: Int, val brokenLine: Int,
    val motionKey: Int,
    val error: Int,
) {
    companion object {
        /**
         * A fixed dark palette whose accent and bg are also reused by the violet preset.
         */
        val DARK = ThemePalette(
            dark = true,
            bg = 0xFF121219.toInt(), work = 0xFF1D1C24.toInt(), panel = 0xFF1B1A22.toInt(),
            panel2 = 0xFF26252E.toInt(), rail = 0xFF17161D.toInt(), line = 0xFF2D2C36.toInt(),
            text = 0xFFEDECF2.toInt(), muted = 0xFFA6A4B2.toInt(), dim = 0xFF807E8C.toInt(),
            warn = 0xFFFFC04D.toInt(),
            range = 0xFF3F6FB0.toInt(), rangeLine = 0xFF8DB8F2.toInt(),
            accent = DEFAULT_ACCENT, accentSoft = 0xFF2A2747.toInt(), onAccent = 0xFF14102E.toInt(),
            select = 0xFF4FB0FF.toInt(), selectSoft = 0xFF1D2E42.toInt(),
            frame = 0xFF2D2C36.toInt(), frameEmpty = 0xFF201F27.toInt(),
            classic = 0xFF113B3A.toInt(), classicLine = 0xFF52D6C6.toInt(),
            shape = 0xFF45320F.toInt(), shapeLine = 0xFFFFC04D.toInt(),
            motion = 0xFF113B3A.toInt(), broken = 0xFF302F38.toInt(), brokenLine = 0xFF8C8A98.toInt(),
            motionKey = 0xFFFFB547.toInt(),
            error = 0xFFFFB4A8.toInt(),
        )

        val LIGHT = ThemePalette(
            dark = false,
            bg = 0xFFEAE9EF.toInt(), work = 0xFFDDDCE4.toInt(), panel = 0xFFF8F7FA.toInt(),
            panel2 = 0xFFE8E7EE.toInt(), rail = 0xFFF2F1F5.toInt(), line = 0xFFD4D2DC.toInt(),
            text = 0xFF1D1C24.toInt(), muted = 0xFF504E5C.toInt(), dim = 0xFF6B6978.toInt(),
            warn = 0xFF8A5A00.toInt(),
            range = 0xFFB9D6F2.toInt(), rangeLine = 0xFF1F7FD6.toInt(),
            accent = 0xFF6A55E8.toInt(), accentSoft = 0xFFE6E1FB.toInt(), onAccent = 0xFFFFFFFF.toInt(),
            select = 0xFF1F7FD6.toInt(), selectSoft = 0xFFDCEBFA.toInt(),
            frame = 0xFFDAD8E1.toInt(), frameEmpty = 0xFFEFEEF3.toInt(),
            classic = 0xFFC6EEE9.toInt(), classicLine = 0xFF0E7F73.toInt(),
            shape = 0xFFF8E3B8.toInt(), shapeLine = 0xFF9A6200.toInt(),
            motion = 0xFFC6EEE9.toInt(), broken = 0xFFE1E0E7.toInt(), brokenLine = 0xFF6F6D7C.toInt(),
            motionKey = 0xFFB86E00.toInt(),
            error = 0xFFB3261E.toInt(),
        )

        // Built-in presets, each a (base, accent) pair
        val PRESETS: List<ThemePreset> by lazy {
            // The list is built on the first access of PRESETS. The violet entry reuses DARK.bg,
            // and presetOf compares the base only for the CUSTOM entries.
            listOf(
                ThemePreset("violet", Tr("Violet", "Фиалка"), ThemeKind.DARK, DARK.bg, DEFAULT_ACCENT),
                ThemePreset("coral", Tr("Coral", "Коралл"), ThemeKind.CUSTOM, 0xFF15131A.toInt(), 0xFFFF5E78.toInt()),
                ThemePreset("mint", Tr("Mint", "Мята"), ThemeKind.CUSTOM, 0xFF0F1519.toInt(), 0xFF3DD6B5.toInt()),
                ThemePreset("classic", Tr("Classic", "Классика"), ThemeKind.CUSTOM, 0xFF0F1012.toInt(), 0xFFFF6A3D.toInt()),
            )
        }

        /**
         * Equals both DARK.accent and the violet preset's accent.
         */
        const val DEFAULT_ACCENT = 0xFF8B7BFF.toInt()

        // the base only has to match for CUSTOM presets
        fun presetOf(kind: ThemeKind, base: Int, accent: Int): ThemePreset? =
            PRESETS.firstOrNull { preset ->
                preset.kind == kind &&
                    preset.accent == accent &&
                    (kind != ThemeKind.CUSTOM || preset.base == base)
            }

        // Derives a full palette from a base colour and an accent.
        fun custom(base: Int, accent: Int): ThemePalette {
            // opaque forces alpha to 0xFF, so the accent stored in the palette is fully opaque,
            // and so is every colour mixed from the base.
            val b = opaque(base)
            val a = opaque(accent)
            // Polarity follows contrast: the achromatic ink that contrasts most
            // with the base decides between dark and light.
            val darkMode = contrast(0xFFFFFFFF.toInt(), b) >= contrast(0xFF000000.toInt(), b)
            val ink = if (darkMode) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
            // surfaces step toward the ink only while every step keeps 4.7:1 against it,
            // otherwise they step toward the opposite ink
            val toward = if (listOf(0.025, 0.045, 0.06, 0.09).all { contrast(ink, mix(b, ink, it)) >= 4.7 }) ink
                else if (darkMode) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            // For the grey example, a 9% step toward black gives 0xFF747474, which is only about
            // 4.5:1 against black. toward therefore flips to white, and every lift brightens the
            // base. lift(0) is the base itself.
            fun lift(t: Double) = mix(b, toward, t)

            val bg = b
            // surfaces: hairline tonal steps
            val rail = lift(0.025)
            val panel = lift(0.045)
            val work = lift(0.06)
            val panel2 = lift(0.09)
            // At 0.13, line is the strongest surface step, and it also fills the frame slot in the
            // constructor.
            val line = lift(0.13)
            // frameEmpty uses the same 0.06 step as work, so the two are the same colour.
            val frameEmpty = lift(0.06)

            // ink fields, kept readable against every surface
            val textBase = if (darkMode) 0xFFECEDEF.toInt() else 0xFF1C1D21.toInt()
            // ensure starts from textBase and moves it toward the pure ink in 4% steps until it
            // clears 4.5:1 against all five surfaces. If no step clears the ratio, the pure ink is
            // used.
            val text = ensure(textBase, listOf(bg, rail, panel, work, panel2), 4.5, darkMode)
            // muted and dim start as text pulled 30% and 45% toward bg, so they sit below text.
            // ensure then pushes each back only as far as its ratio needs.
            val muted = ensure(mix(text, bg, 0.30), listOf(bg, rail, panel, work, panel2), 4.5, darkMode)
            val dim = ensure(mix(text, bg, 0.45), listOf(bg, rail, panel, work, panel2), 3.0, darkMode)
            val shapeInk = if (darkMode) 0xFFFFC04D.toInt() else 0xFF9A6200.toInt()
            // warn and the shape layer share shapeInk. The shape layer checks it against the shape
            // tint and bg, while warn checks it against the surfaces.
            val warn = ensure(shapeInk, listOf(bg, rail, panel, work, panel2), 3.0, darkMode)

            // selection: one blue, held readable on the panels
            val rangeBase = ensure(if (darkMode) 0xFF5B9BFF.toInt() else 0xFF2F6FE4.toInt(),
                listOf(panel, panel2), 3.0, darkMode)
            // range is only 35% of the way from bg to rangeBase, so rangeLine needs just 1.6:1
            // against that band.
            val range = mix(bg, rangeBase, 0.35)
            val rangeLine = ensure(rangeBase, listOf(range), 1.6, darkMode)

            // The accent itself is never contrast-checked. Only its on-colour is chosen for
            // readability.
            val onAccent = onColor(a)
            val accentSoft = mix(bg, a, 0.20)
            // select reuses rangeBase, so selection and the range band share one blue.
            val select = rangeBase
            val selectSoft = mix(bg, select, 0.18)

            val classicInk = if (darkMode) 0xFF52D6C6.toInt() else 0xFF0E7F73.toInt()
            // Layer fills are tints of their line inks over bg. classicLine and shapeLine must
            // clear 3:1 on both the tint and the plain bg.
            val classic = mix(bg, classicInk, if (darkMode) 0.22 else 0.25)
            val classicLine = ensure(classicInk, listOf(classic, bg), 3.0, darkMode)
            val shape = mix(bg, shapeInk, if (darkMode) 0.22 else 0.25)
            val shapeLine = ensure(shapeInk, listOf(shape, bg), 3.0, darkMode)
            // motion shares classic's fill, and unlike classic it has no line colour of its own.
            val motion = classic
            val broken = lift(0.12)
            val brokenLine = ensure(mix(text, bg, 0.40), listOf(broken), 3.0, darkMode)
            // motionKey is checked only against panel and frameEmpty.
            val motionKey = ensure(if (darkMode) 0xFFFFB547.toInt() else 0xFFB86E00.toInt(),
                listOf(panel, frameEmpty), 3.0, darkMode)
            val error = ensure(if (darkMode) 0xFFFFB4A8.toInt() else 0xFFB3261E.toInt(),
                listOf(bg, rail, panel, work, panel2), 4.5, darkMode)

            // frame receives line here, so both slots hold the same colour.
            return ThemePalette(darkMode, bg, work, panel, panel2, rail, line,
                text, muted, dim, warn,
                range, rangeLine,
                a, accentSoft, onAccent,
                select, selectSoft,
                line, frameEmpty,
                classic, classicLine, shape, shapeLine,
                motion, broken, brokenLine,
                motionKey, error)
        }

        /**
         * Example: for a white accent, white scores 1:1 and black 21:1. 0xFF111111 scores about
         * 18.9:1, so the near-black is returned.
         */
        fun onColor(c: Int): Int {
            val white = 0xFFFFFFFF.toInt()
            val black = 0xFF000000.toInt()
            val forWhite = contrast(white, c)
            val forBlack = contrast(black, c)
            // when black wins, a softer near-black is used if it still clears 4.5
            return when {
                forWhite >= forBlack -> white
                contrast(0xFF111111.toInt(), c) >= 4.5 -> 0xFF111111.toInt()
                else -> black
            }
        }

        // WCAG luminance and contrast, colour mixing
        fun luminance(c: Int): Double {
            fun ch(v: Int): Double {
                // Linearises one sRGB channel in the WCAG relative-luminance way. The shifts read
                // only the low 24 bits, so alpha is ignored.
                val s = v / 255.0
                return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * ch((c shr 16) and 0xFF) + 0.7152 * ch((c shr 8) and 0xFF) + 0.0722 * ch(c and 0xFF)
        }
        /**
         * The result is symmetric in a and b. It runs from 1 for equal luminance up to 21 for
         * black against white (1.05 / 0.05).
         */
        fun contrast(a: Int, b: Int): Double {
            val la = luminance(a); val lb = luminance(b)
            val hi = maxOf(la, lb); val lo = minOf(la, lb)
            return (hi + 0.05) / (lo + 0.05)
        }
        /**
         * t = 0 gives a and t = 1 gives b, and the result's alpha is always 0xFF. Example:
         * mix(black, white, 0.5) rounds each channel from 127.5 to 128, giving 0xFF808080.
         * coerceIn keeps a t outside 0..1 from overflowing a channel.
         */
        fun mix(a: Int, b: Int, t: Double): Int {
            fun ch(shift: Int): Int =
                Math.round(((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).toInt().coerceIn(0, 255)
            return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
        // nudges a colour toward the neutral ink until every pairing clears its ratio
        // or the colour is fully mixed
        private fun ensure(c: Int, against: List<Int>, ratio: Double, darkMode: Boolean): Int {
            val ink = if (darkMode) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
            var t = 0.0
            var out = opaque(c)
            // A colour that already passes is returned unchanged. Each step mixes from the
            // original c rather than from the previous out, so rounding errors do not build up.
            // The t < 1.0 bound stops the loop after about 25 steps.
            while (against.any { contrast(out, it) < ratio } && t < 1.0) {
                t += 0.04
                out = mix(opaque(c), ink, minOf(1.0, t))
            }
            return out
        }
        // circular hue distance in degrees (0..180)
        fun hueDistance(a: Int, b: Int): Double {
            // Computes the HSV hue in degrees from 0 to 360. Any grey (d == 0) gets hue 0, so a
            // grey measures 0 from pure red.
            fun hue(c: Int): Double {
                val r = ((c shr 16) and 0xFF) / 255.0
                val g = ((c shr 8) and 0xFF) / 255.0
                val bch = (c and 0xFF) / 255.0
                val mx = maxOf(r, g, bch); val mn = minOf(r, g, bch)
                val d = mx - mn
                if (d == 0.0) return 0.0
                // When channels tie for the maximum, r is checked first. mod keeps a negative
                // red-sector value positive, so a hue just below red lands near 360.
                return when (mx) {
                    r -> ((g - bch) / d).mod(6.0)
                    g -> (bch - r) / d + 2
                    else -> (r - g) / d + 4
                } * 60
            }
            // Example: red at 0 and blue at 240 differ by 240, which folds to 120.
            val diff = abs(hue(a) - hue(b)) % 360
            return if (diff > 180) 360 - diff else diff
        }
        /**
         * Sets the top byte so the colour is fully opaque while the RGB channels stay unchanged.
         */
        private fun opaque(c: Int): Int = c or 0xFF000000.toInt()
    }
}

/** Maps (kind, base, accent) to a resolved palette. The accent-recolourable
 *  themes (dark/light) rebuild from their base with the chosen accent unless it is the default;
 *  custom uses whatever is in base/accent. */
fun paletteFor(kind: ThemeKind, base: Int, accent: Int): ThemePalette = when (kind) {
    ThemeKind.DARK ->
        if (accent == ThemePalette.DEFAULT_ACCENT) ThemePalette.DARK                          // default accent
        else ThemePalette.DARK.copy(accent = accent, accentSoft = ThemePalette.mix(ThemePalette.DARK.bg, accent, 0.20), onAccent = ThemePalette.onColor(accent))
    ThemeKind.LIGHT ->
        if (accent == ThemePalette.DEFAULT_ACCENT || accent == ThemePalette.LIGHT.accent) ThemePalette.LIGHT
        else ThemePalette.LIGHT.copy(false, accent = accent, accentSoft = ThemePalette.mix(ThemePalette.LIGHT.bg, accent, 0.20), onAccent = ThemePalette.onColor(accent))
    ThemeKind.CUSTOM -> ThemePalette.custom(base, accent)
}
