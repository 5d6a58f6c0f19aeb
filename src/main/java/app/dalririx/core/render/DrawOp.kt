/*
 * Defines the resolved draw operations a renderer walks in order: fills, strokes, bitmaps and text
 * carry their own geometry, paint, layer and element ids. Clip and group scopes are split into
 * push and pop ops. Because ClipPop and GroupPop are data-free singletons, each can only be paired
 * with an earlier push by its position in the op sequence. ParticleBatch packs many particles into
 * parallel primitive arrays and builds the equivalent individual ops only when expand is first
 * called.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Filter
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Vec2

/**
 * A single resolved draw operation.
 */
sealed class DrawOp {
    /**
     * Every op exposes blend and opacity, so a consumer can read them without matching on the
     * subtype; the scope markers fix them at NORMAL and 1.0.
     */
    abstract val blend: BlendMode
    abstract val opacity: Double

    /**
     * Both a solid color and an optional gradient are stored; nonZero, gradient and light default
     * to off or absent.
     */
    data class FillOp(
        val path: PathData,
        val color: Int,
        override val opacity: Double,
        override val blend: BlendMode,
        val clip: PathData? = null,
        val layerId: String,
        val elementId: String,
        val nonZero: Boolean = false,
        val gradient: Gradient? = null,
        val light: Boolean = false,
    ) : DrawOp()

    /**
     * Cap and join default to ROUND; dash, gradient, hairline and light default to absent or
     * false, while guide has no default and must be given.
     */
    data class StrokeOp(
        val path: PathData,
        val color: Int,
        val width: Double,
        override val opacity: Double,
        override val blend: BlendMode,
        val guide: Boolean,
        val layerId: String,
        val elementId: String,
        val cap: LineCap = LineCap.ROUND,
        val join: LineJoin = LineJoin.ROUND,
        val dash: List<Double>? = null,
        val hairline: Boolean = false,
        val gradient: Gradient? = null,
        val light: Boolean = false,
    ) : DrawOp()

    /**
     * Unlike fills, strokes and text, blend here defaults to NORMAL, and mesh is optional.
     */
    data class BitmapOp(
        val mediaId: String,
        val transform: Affine,
        override val opacity: Double,
        override val blend: BlendMode = BlendMode.NORMAL,
        val layerId: String,
        val elementId: String,
        val mesh: BitmapMesh? = null,
    ) : DrawOp()

    /**
     * boxWidth is nullable, so text may be laid out without a box width.
     */
    data class TextOp(
        val text: String,
        val style: TextStyle,
        val boxWidth: Double?,
        val transform: Affine,
        override val opacity: Double,
        override val blend: BlendMode,
        val layerId: String,
        val elementId: String,
    ) : DrawOp()

    /**
     * A clip scope holds several paths but no layer or element ids.
     */
    data class ClipPush(
        val paths: List<PathData>,
    ) : DrawOp() {
        // Getters return constants, so no backing field is stored.
        override val blend: BlendMode get() = BlendMode.NORMAL
        override val opacity: Double get() = 1.0
    }

    object ClipPop : DrawOp() {
        override val blend: BlendMode get() = BlendMode.NORMAL
        override val opacity: Double get() = 1.0
    }

    /**
     * color is optional, filters is required but may be empty.
     */
    data class GroupPush(
        val color: List<Double>?,
        val filters: List<Filter>,
        override val opacity: Double,
        override val blend: BlendMode,
        val layerId: String,
        val elementId: String,
        val mesh: BitmapMesh? = null,
    ) : DrawOp()

    object GroupPop : DrawOp() {
        override val blend: BlendMode get() = BlendMode.NORMAL
        override val opacity: Double get() = 1.0
    }

    /**
     * A batch of particles stored as flat primitive channels, one entry per particle.
     * [exact] yields the equivalent individual ops, returned by [expand].
     */
    class ParticleBatch internal constructor(
        /** Unit-square particles when true; sprite-sized particles otherwise. */
        val soft: Boolean,
        val gradient: Boolean,
        /** Six affine coefficients per particle, particle-major. */
        val matrices: DoubleArray,
        /** Per particle colour. */
        val colors: IntArray,
        /** Per particle alpha. */
        val alphas: DoubleArray,
        /** Per particle tint flag. */
        val tinted: BooleanArray,
        /** Per particle sprite frame index. */
        val frames: IntArray,
        val sprite: SpriteSource?,
        override val blend: BlendMode,
        val layerId: String,
        val elementId: String,
        private val exact: () -> List<DrawOp>,
    ) : DrawOp() {
        /**
         * The batch as a whole is opaque; per-particle transparency lives in alphas.
         */
        override val opacity: Double get() = 1.0
        /**
         * count comes from alphas alone, so the other per-particle arrays must have at least count
         * entries, and matrices at least six times that.
         */
        val count: Int get() = alphas.size

        // Computed on first use.
        private val expanded: List<DrawOp> by lazy(exact)
        /**
         * Returns the same cached list on every call; exact runs at most once.
         */
        fun expand(): List<DrawOp> = expanded
        /**
         * Coefficients are particle-major, e.g. particle 2 starts at offset 12 and uses entries 12
         * to 17.
         */
        fun matrix(i: Int): Affine {
            val o = i * 6
            return Affine(
                matrices[o], matrices[o + 1], matrices[o + 2],
                matrices[o + 3], matrices[o + 4], matrices[o + 5],
            )
        }

        /**
         * Bounding box of every particle's four corners mapped through its own affine.
         * Null when the batch is empty.
         */
        fun bounds(): Rect? {
            // Returning early also keeps an empty batch from touching sprite.
            if (count == 0) return null
            val x0: Double; val y0: Double; val x1: Double; val y1: Double
            // Soft particles span the square from -1 to 1; others span 0 to the sprite size, so
            // non-soft batches need a sprite or the !! throws.
            if (soft) { x0 = -1.0; y0 = -1.0; x1 = 1.0; y1 = 1.0 } else {
                val s = sprite!!; x0 = 0.0; y0 = 0.0; x1 = s.width; y1 = s.height
            }
            // Sized for exactly four corners per particle.
            val corners = ArrayList<Vec2>(count * 4)
            for (j in 0 until count) {
                val m = matrix(j)
                corners.add(m.apply(Vec2(x0, y0)))
                corners.add(m.apply(Vec2(x1, y0)))
                corners.add(m.apply(Vec2(x0, y1)))
                corners.add(m.apply(Vec2(x1, y1)))
            }
            return Rect.of(corners)
        }
    }

    /**
     * Sprite used by a particle batch; [frameOps] produces the ops for a given frame.
     */
    class SpriteSource(
        val key: Any,
        val width: Double,
        val height: Double,
        val frameCount: Int,
        val frameOps: (Int, Boolean) -> List<DrawOp>,
    )
}
