/*
 * Holds a particle effect as an ordered list of emitter parts, where the first part is the primary
 * one that the single-settings accessors read and write. Edits return copies with one part's
 * settings replaced by index. Bounds come from mapping each part's emit shape to a rectangle,
 * shifting it by the part's offset and unioning the results.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/** Particle effect element made of one or more emitter parts. */
data class ParticleElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val parts: List<ParticlePart> = listOf(ParticlePart(id = "p1")),
    val stage: Double = 0.0,
    val maxParticles: Int = 400,
    /** Optional preset id the effect was created from. */
    val preset: String? = null,
    val presetEdited: Boolean = false,
    override val pivot: Vec2? = null,
    override val extra: JsonValue.Obj? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)

    override fun withPivot(p: Vec2?) = copy(pivot = p)

    /** Convenience for editing the primary (first) part. */
    val settings: ParticleSettings get() = parts.first().settings

    fun withSettings(s: ParticleSettings) = withPartSettings(0, s)

    /**
     * An index outside the list matches no part, so the copy keeps every part unchanged.
     */
    fun withPartSettings(index: Int, s: ParticleSettings) = copy(
        parts = parts.mapIndexed { i, p -> if (i == index) p.copy(settings = s) else p },
    )

    /**
     * An out-of-range index reads the first part's settings instead.
     */
    fun partSettings(index: Int): ParticleSettings = parts.getOrElse(index) { parts.first() }.settings

    /** Element-local bounds: the union of every part's emit-shape bounds (at least 14 in each
     *  direction), each shifted by the part's offset. */
    fun localBounds(): Rect =
        parts.map { part ->
            val s = part.settings
            val off = part.offset
            val shape = when (s.shape) {
                EmitShape.POINT -> Rect(-14.0, -14.0, 14.0, 14.0)
                EmitShape.LINE -> {
                    // A line spans shapeSize horizontally, so half goes to each side; for example,
                    // shapeSize 60 gives x from -30 to 30, with the height fixed at ±14.
                    val r = maxOf(s.shapeSize / 2, 14.0)
                    Rect(-r, -14.0, r, 14.0)
                }
                EmitShape.CIRCLE -> {
                    // For a circle, shapeSize is used as the radius and is not halved as the line
                    // length is.
                    val r = maxOf(s.shapeSize, 14.0)
                    Rect(-r, -r, r, r)
                }
                // Missing or empty path falls back to the 14px square.
                EmitShape.PATH -> {
                    // All loops are flattened so the box covers every point of every loop.
                    val pts = s.emitPath?.loops?.flatten()
                    if (pts.isNullOrEmpty()) Rect(-14.0, -14.0, 14.0, 14.0)
                    else Rect(pts.minOf { it.x }, pts.minOf { it.y }, pts.maxOf { it.x }, pts.maxOf { it.y })
                        .union(Rect(-14.0, -14.0, 14.0, 14.0))
                }
            }
            Rect(shape.left + off.x, shape.top + off.y, shape.right + off.x, shape.bottom + off.y)
        }.reduce { a, b -> a.union(b) }

    companion object {
        fun single(id: String, transform: Affine, s: ParticleSettings, preset: String? = null) =
            ParticleElement(
                id = id,
                transform = transform,
                parts = listOf(ParticlePart("p1", "", s)),
                preset = preset,
            )
    }
}
