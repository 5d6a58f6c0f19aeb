/*
 * Holds the drawing settings of one vector stroke and resolves its line style, dash and gap into
 * an on/off length list. The outline memo is declared in the class body, so equality and copies
 * ignore it, and a copy starts with no memo.
 */
package app.dalririx.core.model

import kotlin.math.max

/** A single vector stroke. */
data class StrokePath(
    val id: String,
    val color: Int,
    val width: Double,
    val path: PathData,
    /** Role of the stroke. */
    val role: StrokeRole = StrokeRole.LINE,
    /** Stroke opacity multiplier. */
    val opacity: Double = 1.0,
    /** Blend mode for the stroke paint. */
    val blend: BlendMode = BlendMode.NORMAL,
    val cap: LineCap = LineCap.ROUND,
    val join: LineJoin = LineJoin.ROUND,
    /** Variable-width profile. Null = constant width. */
    val profile: List<WidthPoint>? = null,
    /** Stroke-scale behavior. */
    val scale: StrokeScale = StrokeScale.NORMAL,
    /** How the line is drawn. */
    val style: LineStyle = LineStyle.SOLID,
    /** Dash run length. 0 = derive from width. */
    val dash: Double = 0.0,
    /** Gap length between dots/dashes. 0 = derive from width. */
    val gap: Double = 0.0,
) {
    /**
     * Lazily-filled derived-outline cache. Transient and not part of value identity;
     * volatile so concurrent first lookups stay memory-safe.
     */
    @Volatile
    @Transient
    internal var outlineMemo: PathData? = null

    /**
     * Resolved dash pattern for drawing/outline. DASHED is a balanced on/off; DOTTED is a
     * near-zero on-length + a gap, which renders as dots with round caps.
     */
    fun dashPattern(w: Double = width): List<Double>? = when (style) {
        // Unset dash and gap scale with the width: width 2 gives [6.0, 4.0], while width 1 hits
        // the floors and gives [4.0, 3.0].
        LineStyle.DASHED -> listOf(if (dash > 0) dash else max(4.0, w * 3), if (gap > 0) gap else max(3.0, w * 2))
        // The off length adds the width to the gap, so width 2 with no gap set gives [0.001, 4.0].
        LineStyle.DOTTED -> listOf(0.001, (if (gap > 0) gap else w) + w) // on-ish ~0, then gap
        else -> null
    }
}
