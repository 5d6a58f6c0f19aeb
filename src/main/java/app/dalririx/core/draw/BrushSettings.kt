/*
 * Describes one brush as an immutable set of stroke, tip and stamp parameters, and supplies the
 * fourteen standard presets built from it. Each preset overrides only the fields that differ from
 * the constructor defaults. Each preset also carries an id that is a key in the companion's name
 * table. The presets are gathered into a list of the FILL_BRUSH-kind brushes and a full list that
 * adds the LINE-kind pencil. For display, localized looks a brush's id up in that table and
 * returns a renamed copy only when the stored name differs. Brushes with other ids, or already
 * carrying that name, come back as the same instance.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Tr
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.PaintMode

/**
 * Brush parameters; the companion holds the standard presets.
 *
 * [stabilizer] smooths pointer samples (0 = off).
 */
data class BrushSettings(
    val name: String = L("Ink", "Тушь"),
    val kind: BrushKind = BrushKind.FILL_BRUSH,
    val size: Double = 6.0,
    val opacity: Double = 1.0,        // 0..1
    // Pointer smoothing, 0 = off.
    val stabilizer: Int = 30,
    // Pressure curve gamma.
    val pressureGamma: Double = 1.0,
    val taperStart: Double = 0.15,
    val taperEnd: Double = 0.25,
    val minWidth: Double = 0.15,
    val blend: BlendMode = BlendMode.NORMAL,
    val paintMode: PaintMode = PaintMode.NORMAL,
    /** Guide/rough stroke. */
    val guide: Boolean = false,
    /** LineBrush: if the drawn line closes, the interior becomes a fill. */
    val fillClosed: Boolean = false,
    /** LineBrush + fillClosed: keep the source line after filling. */
    val fillKeepLine: Boolean = true,
    // ── Stamp engine ──
    /** Preset marker; standard presets are looked up by it. */
    val id: String = "",
    val style: BrushStyle = BrushStyle.STROKE,
    val tip: BrushTip = BrushTip.ROUND,
    val tipAngle: Double = 45.0,       // calligraphy nib, degrees
    val pressureSize: Double = 1.0,    // 0..1: how much pressure shrinks the tip
    val roughness: Double = 0.0,       // 0..1: dry texture
    // ── Stamp systems: the full palette (shape / designer) ──
    val stamp: StampShape = StampShape.DOT,
    /** Shape-designer system: the user-drawn multi-colour composite.
     *  Empty = the parametric system above. */
    val stampParts: List<StampPart> = emptyList(),
    /** Tint the composite with the live colour (on) or stamp it in the
     *  ink's own colours (off). */
    val stampTint: Boolean = true,
    /** Stamp size as a fraction of [size] (1 = preset size). */
    val stampScale: Double = 1.0,
    val spacing: Double = 0.5,         // stamps apart, × size
    // Particles.
    val density: Int = 1,
    val scatter: Double = 0.0,         // × size
    val sizeJitter: Double = 0.0,      // ±fraction
    val rotationJitter: Double = 0.0,  // ±degrees
    val hueJitter: Double = 0.0,       // ±degrees
    val brightJitter: Double = 0.0,    // ±fraction
    val opacityJitter: Double = 0.0,   // ±fraction
    val followDirection: Boolean = true, // align to stroke direction
    val stampRotation: Double = 0.0,   // fixed base rotation, degrees
    val stretchWidth: Double = 1.0,    // smear width multiplier
    val asObject: Boolean = false,     // stamp as an object
) {
    // True for every style except STROKE, so PATTERN and STRETCH brushes count as stamped just
    // like STAMP ones; with the default style it is false.
    val isStamped: Boolean get() = style != BrushStyle.STROKE

    companion object {
        /**
         * Only the id is set, so this preset is exactly the default brush: FILL_BRUSH kind, size
         * 6, stabilizer 30, tapers 0.15 and 0.25.
         */
        val INK = BrushSettings(id = "std:ink")
        /**
         * The only LINE-kind preset, which is why FILL_PRESETS leaves it out. Zero tapers and
         * pressureSize 0 mean neither the stroke ends nor pressure shrink its 2-unit tip.
         */
        val PENCIL = BrushSettings(
            id = "std:pencil", name = L("Pencil", "Карандаш"), kind = BrushKind.LINE, size = 2.0,
            stabilizer = 15, taperStart = 0.0, taperEnd = 0.0, pressureSize = 0.0,
        )

        /**
         * This and HIGHLIGHT both paint in INSIDE mode at partial opacity. MULTIPLY here darkens
         * what lies beneath, while SCREEN in HIGHLIGHT lightens it.
         */
        val SHADOW = BrushSettings(id = "std:shadow",
            name = L("Shadow", "Тень"), size = 18.0,
            opacity = 0.4, stabilizer = 20, taperStart = 0.05, taperEnd = 0.1,
            blend = BlendMode.MULTIPLY, paintMode = PaintMode.INSIDE)
        val HIGHLIGHT = BrushSettings(id = "std:highlight",
            name = L("Highlight", "Блик"), size = 12.0, opacity = 0.6,
            blend = BlendMode.SCREEN, paintMode = PaintMode.INSIDE)
        /** 필압에 굵기 반응 없는 균일 스트로크. */
        val EVEN = BrushSettings(id = "std:even",
            name = L("Even", "Ровная"), size = 6.0,
            stabilizer = 30, taperStart = 0.0, taperEnd = 0.0, pressureSize = 0.0,
            tip = BrushTip.FLAT)
        /**
         * roughness 0.55 supplies the dry texture, and pressureSize 0.4 lets pressure shrink the
         * 14-unit tip only partly.
         */
        val CHALK = BrushSettings(id = "std:chalk",
            name = L("Chalk", "Мел"), size = 14.0,
            stabilizer = 25, taperStart = 0.05, taperEnd = 0.08,
            pressureSize = 0.4, roughness = 0.55)
        /**
         * Uses the CALLIGRAPHY tip at 45 degrees, which equals the default tipAngle, with no
         * tapers and pressureSize 0.3.
         */
        val CALLI = BrushSettings(id = "std:calli",
            name = L("Pen", "Перо"), size = 12.0,
            taperStart = 0.0, taperEnd = 0.0,
            tip = BrushTip.CALLIGRAPHY, tipAngle = 45.0, pressureSize = 0.3)
        /**
         * Spacing and scatter are multiples of size. Here stamps fall about 0.35 × 22 = 7.7 units
         * apart, two per step, offset by up to 0.9 × 22 = 19.8. rotationJitter 180 allows any
         * orientation because followDirection is off.
         */
        val FOLIAGE = BrushSettings(id = "std:foliage",
            name = L("Foliage", "Листва"), size = 22.0,
            stabilizer = 10, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STAMP, stamp = StampShape.LEAF,
            spacing = 0.35, density = 2, scatter = 0.9,
            sizeJitter = 0.5, rotationJitter = 180.0, hueJitter = 12.0,
            brightJitter = 0.25, followDirection = false)
        /**
         * Tight spacing of 0.12 × 26 ≈ 3.1 units packs the blades densely, and the small ±14°
         * rotationJitter keeps them roughly upright.
         */
        val GRASS = BrushSettings(id = "std:grass",
            name = L("Grass", "Трава"), size = 26.0,
            stabilizer = 10, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STAMP, stamp = StampShape.BLADE,
            spacing = 0.12, density = 2, scatter = 0.25,
            sizeJitter = 0.5, rotationJitter = 14.0, hueJitter = 8.0,
            brightJitter = 0.2, followDirection = false)
        /**
         * stampScale 0.07 turns the 40-unit size into dots about 2.8 units across. Eight of them
         * land per step every 0.15 × 40 = 6 units, scattered up to 20 units. stabilizer 0 leaves
         * the pointer unsmoothed.
         */
        val SPRAY = BrushSettings(id = "std:spray",
            name = L("Spray", "Спрей"), size = 40.0,
            stabilizer = 0, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STAMP, stamp = StampShape.DOT,
            pressureSize = 0.3, stampScale = 0.07,
            spacing = 0.15, density = 8, scatter = 0.5,
            sizeJitter = 0.6, opacityJitter = 0.3, followDirection = false)
        /**
         * Large sizeJitter (±75%) together with brightness and opacity jitter makes each SPLAT
         * stamp differ from its neighbours.
         */
        val DIRT = BrushSettings(id = "std:dirt",
            name = L("Dirt", "Грязь"), size = 34.0, opacity = 0.85,
            stabilizer = 0, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STAMP, stamp = StampShape.SPLAT,
            spacing = 0.3, density = 3, scatter = 0.8,
            sizeJitter = 0.75, rotationJitter = 180.0,
            brightJitter = 0.3, opacityJitter = 0.35, followDirection = false)
        /**
         * spacing 0.9 × 18 ≈ 16 units keeps stars sparse, while scatter 1.2 lets them land up to
         * about 21.6 units off the path, beyond the brush size.
         */
        val SPARKS = BrushSettings(id = "std:sparks",
            name = L("Sparks", "Искры"), size = 18.0,
            stabilizer = 0, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STAMP, stamp = StampShape.STAR,
            spacing = 0.9, density = 1, scatter = 1.2,
            sizeJitter = 0.6, rotationJitter = 45.0, brightJitter = 0.15,
            followDirection = false)
        /**
         * PATTERN style repeats DIAMOND stamps one size apart, every 16 units. followDirection
         * true, the default, turns each one along the stroke.
         */
        val CHAIN = BrushSettings(id = "std:pattern",
            name = L("Pattern", "Узор"), size = 16.0,
            stabilizer = 30, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.PATTERN, stamp = StampShape.DIAMOND,
            spacing = 1.0, followDirection = true)
        /**
         * STRETCH style with stretchWidth 1.0, the default, uses the LEAF shape without widening
         * it.
         */
        val STROKE_ART = BrushSettings(id = "std:stretch",
            name = L("Hatch", "Штрих"), size = 14.0,
            stabilizer = 30, taperStart = 0.0, taperEnd = 0.0,
            style = BrushStyle.STRETCH, stamp = StampShape.LEAF,
            stretchWidth = 1.0)

        /**
         * Holds every FILL_BRUSH-kind preset in a fixed order, which is the order lists built from
         * it will follow.
         */
        val FILL_PRESETS = listOf(INK, EVEN, CALLI, CHALK, SHADOW, HIGHLIGHT,
            FOLIAGE, GRASS, SPRAY, DIRT, SPARKS, CHAIN, STROKE_ART)
        /**
         * Appends PENCIL last, giving fourteen presets. Each one's id matches an entry in
         * STD_NAMES, so stdName resolves for all of them.
         */
        val PRESETS = FILL_PRESETS + PENCIL

        /** 표준 붓의 UI 표시명 — id 로 고정. */
        private val STD_NAMES = mapOf(
            "std:ink" to Tr("Ink", "Тушь"),
            "std:pencil" to Tr("Pencil", "Карандаш"),
            "std:shadow" to Tr("Shadow", "Тень"),
            "std:highlight" to Tr("Highlight", "Блик"),
            "std:even" to Tr("Even", "Ровная"),
            "std:chalk" to Tr("Chalk", "Мел"),
            "std:calli" to Tr("Pen", "Перо"),
            "std:foliage" to Tr("Foliage", "Листва"),
            "std:grass" to Tr("Grass", "Трава"),
            "std:spray" to Tr("Spray", "Спрей"),
            "std:dirt" to Tr("Dirt", "Грязь"),
            "std:sparks" to Tr("Sparks", "Искры"),
            "std:pattern" to Tr("Pattern", "Узор"),
            "std:stretch" to Tr("Hatch", "Штрих"),
        )

        /** 표준 붓의 현재 로캘 표시명 — 표준 붓이 아니면 null. */
        fun stdName(id: String): String? = STD_NAMES[id]?.get()

        /** 표시용 붓 — 표준 붓은 현재 로캘 이름을 씌운 복사본을 돌려준다. */
        fun localized(b: BrushSettings): BrushSettings =
            stdName(b.id)?.let { n -> if (n != b.name) b.copy(name = n) else b } ?: b
    }
}
