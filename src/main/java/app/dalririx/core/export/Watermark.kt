/*
 * Produces the draw operations for a badge in the canvas's bottom-right corner: a translucent
 * rounded panel, three offset strokes of a curved mark and a filled word outline. Every size
 * derives from one unit u taken from the shorter canvas side, and both lazily parsed templates are
 * placed with scale-and-translate transforms.
 */
package app.dalririx.core.export

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.PathData
import app.dalririx.core.render.DrawOp
import kotlin.math.max
import kotlin.math.min

/**
 * Local watermark generator: a rounded badge with the "S" mark and the word mark,
 * placed in the bottom-right corner of the canvas.
 */
object Watermark {
    const val ACCENT = 0xFF8B7BFF.toInt()

    /**
     * Word width in path units, scaled by capScale into the badge width.
     */
    private const val WORD_WIDTH = 5.0522
    /**
     * The word outline's highest points reach y = -0.7275, so u / CAP scales it to a pixel cap
     * height of u.
     */
    private const val CAP = 0.7275

    // Word mark outline in cap-height units (baseline at y = 0).
    private val WORD by lazy { PathData.parseSvg(
        "M0.3296 0.0117 C0.5088 0.0117 0.6182 -0.0747 0.6182 -0.2148 C0.6182 -0.3242 0.5493 -0.3882 0.394 -0.4209 L0.3242 -0.436 C0.2349 -0.4556 0.1987 -0.4805 0.1987 -0.5254 C0.1987 -0.5786 0.251 -0.6157 0.3252 -0.6157 C0.4033 -0.6157 0.4546 -0.5732 0.46 -0.5044 L0.6006 -0.5044 C0.5962 -0.6509 0.4922 -0.7393 0.3247 -0.7393 C0.1592 -0.7393 0.0483 -0.6504 0.0483 -0.5181 C0.0483 -0.4141 0.1182 -0.3472 0.2622 -0.3159 L0.3389 -0.2993 C0.4312 -0.2793 0.4692 -0.252 0.4692 -0.2051 C0.4692 -0.1484 0.4141 -0.1118 0.3306 -0.1118 C0.2373 -0.1118 0.1812 -0.1587 0.1792 -0.2388 L0.0342 -0.2388 C0.0342 -0.0806 0.1431 0.0117 0.3296 0.0117 Z " +
        "M0.7158 0.2041 L0.811 0.2041 C0.8911 0.2041 0.9409 0.1655 0.9736 0.0796 L1.2007 -0.5156 L1.0513 -0.5156 L0.9644 -0.2607 C0.9521 -0.2241 0.9409 -0.1865 0.9297 -0.1494 C0.9189 -0.1865 0.9072 -0.2236 0.8955 -0.2607 L0.8091 -0.5156 L0.6582 -0.5156 L0.8564 -0.002 L0.8423 0.0356 C0.8286 0.0752 0.8154 0.0903 0.7812 0.0903 L0.7158 0.0903 Z " +
        "M1.2568 0 L1.4009 0 L1.4009 -0.3042 C1.4009 -0.3706 1.4419 -0.4077 1.4932 -0.4077 C1.5435 -0.4077 1.5786 -0.373 1.5786 -0.3193 L1.5786 0 L1.7173 0 L1.7173 -0.3105 C1.7173 -0.3682 1.752 -0.4077 1.8076 -0.4077 C1.8569 -0.4077 1.895 -0.3774 1.895 -0.3154 L1.895 0 L2.0386 0 L2.0386 -0.3418 C2.0386 -0.46 1.9648 -0.5264 1.8657 -0.5264 C1.791 -0.5264 1.7275 -0.4888 1.7007 -0.4258 C1.6792 -0.4888 1.6211 -0.5264 1.5518 -0.5264 C1.4863 -0.5264 1.4263 -0.4927 1.3955 -0.4229 L1.3955 -0.5156 L1.2568 -0.5156 Z " +
        "M2.3799 0.0117 C2.5366 0.0117 2.6421 -0.0957 2.6421 -0.2573 C2.6421 -0.4189 2.5366 -0.5273 2.3799 -0.5273 C2.2236 -0.5273 2.1182 -0.4189 2.1182 -0.2573 C2.1182 -0.0957 2.2236 0.0117 2.3799 0.0117 Z M2.3799 -0.105 C2.3101 -0.105 2.2632 -0.1616 2.2632 -0.2573 C2.2632 -0.3535 2.3105 -0.4106 2.3799 -0.4106 C2.4497 -0.4106 2.4971 -0.3535 2.4971 -0.2573 C2.4971 -0.1616 2.4502 -0.105 2.3799 -0.105 Z " +
        "M2.6924 -0.5986 L2.9131 -0.5986 L2.9131 0 L3.0635 0 L3.0635 -0.5986 L3.2837 -0.5986 L3.2837 -0.7275 L2.6924 -0.7275 Z " +
        "M3.5957 0.0117 C3.7524 0.0117 3.8579 -0.0957 3.8579 -0.2573 C3.8579 -0.4189 3.7524 -0.5273 3.5957 -0.5273 C3.4395 -0.5273 3.334 -0.4189 3.334 -0.2573 C3.334 -0.0957 3.4395 0.0117 3.5957 0.0117 Z M3.5957 -0.105 C3.5259 -0.105 3.479 -0.1616 3.479 -0.2573 C3.479 -0.3535 3.5264 -0.4106 3.5957 -0.4106 C3.6655 -0.4106 3.7129 -0.3535 3.7129 -0.2573 C3.7129 -0.1616 3.666 -0.105 3.5957 -0.105 Z " +
        "M4.1763 0.0117 C4.333 0.0117 4.4385 -0.0957 4.4385 -0.2573 C4.4385 -0.4189 4.333 -0.5273 4.1763 -0.5273 C4.02 -0.5273 3.9146 -0.4189 3.9146 -0.2573 C3.9146 -0.0957 4.02 0.0117 4.1763 0.0117 Z M4.1763 -0.105 C4.1064 -0.105 4.0596 -0.1616 4.0596 -0.2573 C4.0596 -0.3535 4.1069 -0.4106 4.1763 -0.4106 C4.2461 -0.4106 4.2935 -0.3535 4.2935 -0.2573 C4.2935 -0.1616 4.2466 -0.105 4.1763 -0.105 Z " +
        "M4.6616 -0.2866 C4.6616 -0.3667 4.7031 -0.4023 4.7627 -0.4023 C4.8228 -0.4023 4.8574 -0.3657 4.8574 -0.2964 L4.8574 0 L5.001 0 L5.001 -0.3228 C5.001 -0.4531 4.9302 -0.5264 4.8203 -0.5264 C4.7461 -0.5264 4.6938 -0.4932 4.6592 -0.4346 L4.6592 -0.5156 L4.5176 -0.5156 L4.5176 0 L4.6616 0 Z"
    ) }

    private val S by lazy { PathData.parseSvg(
        "M70 30 C42 22 30 48 52 54 C74 60 66 86 36 80"
    ) }

    fun ops(w: Int, h: Int): List<DrawOp> {
        val side = min(w, h).toDouble()
        // At least 11 px, which wins below a shorter side of 275; a 1920×1080 canvas gives u =
        // 43.2.
        val u = max(11.0, side * 0.04) // cap height of the word mark
        val capScale = u / CAP
        val sx = u * 0.62
        val sSize = u * 1.55
        // Maps 62 template units onto sSize; for u = 43.2, sScale ≈ 1.08 and sW ≈ 49.7.
        val sScale = sSize / 62
        val sW = 46 * sScale
        val gap = u * 0.45
        // Padding sx on both ends; continuing the example, capScale ≈ 59.4, the word takes ≈ 300
        // px, logoW ≈ 423 and logoH ≈ 96.4.
        val logoW = sx + sW + gap + WORD_WIDTH * capScale + sx
        val logoH = sSize + sx * 1.1
        val margin = side * 0.03
        // On 1920×1080 the panel starts near (1465, 951); a canvas smaller than the badge makes x
        // or y negative.
        val x = w - margin - logoW
        val y = h - margin - logoH
        val out = ArrayList<DrawOp>()
        // Radius 0.3·logoH stays below half of either side, so roundRect's corners never overlap.
        val panel = roundRect(x, y, logoW, logoH, logoH * 0.3)
        out += DrawOp.FillOp(panel, 0xFF121219.toInt(), 0.55, BlendMode.NORMAL, null, "watermark", "watermark")
        val contentX = x + sx
        // Puts template x = 30 on contentX; sTop likewise puts template y = 20 at the top of the
        // vertically centred mark box.
        val sLeft = contentX - 30 * sScale
        val sTop = y + (logoH - sSize) / 2 - 20 * sScale
        // Three offset strokes of the "S" mark with rising opacity form a motion trail.
        for ((offset, alpha) in listOf(-5.0 to 0.25, -2.5 to 0.5, 0.0 to 1.0)) {
            // Each copy shifts offset·sScale right and 0.4 of that down, so fainter copies sit up
            // and to the left, and the opaque one is added last.
            val sPose = Affine(sScale, 0.0, 0.0, sScale, sLeft + offset * sScale, sTop + offset * 0.4 * sScale)
            out += DrawOp.StrokeOp(S.transformed(sPose), ACCENT, sScale * 11.0, alpha, BlendMode.NORMAL, false, "watermark", "watermark")
        }
        // Baseline at mid-panel plus u/2 centres capitals of height u; x starts after the mark
        // width and gap.
        out += DrawOp.FillOp(WORD.transformed(Affine(capScale, 0.0, 0.0, capScale, contentX + sW + gap, y + logoH / 2 + u / 2)), 0xFFF2F1F6.toInt(), 0.96, BlendMode.NORMAL, null, "watermark", "watermark", true)
        return out
    }

    private fun roundRect(x: Double, y: Double, w: Double, h: Double, r: Double): PathData {
        // 0.5523·r is the usual cubic Bézier handle length for a quarter-circle arc.
        val k = 0.5523 * r
        // Runs clockwise in y-down coordinates from the top edge, each side a line then a cubic
        // corner.
        return PathData.parseSvg(
            "M${x + r},$y L${x + w - r},$y C${x + w - r + k},$y ${x + w},${y + r - k} ${x + w},${y + r} " +
                "L${x + w},${y + h - r} C${x + w},${y + h - r + k} ${x + w - r + k},${y + h} ${x + w - r},${y + h} " +
                "L${x + r},${y + h} C${x + r - k},${y + h} $x,${y + h - r + k} $x,${y + h - r} " +
                "L$x,${y + r} C$x,${y + r - k} ${x + r - k},$y ${x + r},$y Z"
        )
    }
}
