package app.dalririx.core.model

/**
 * A filled region. [blend] composites the region over whatever is already painted
 * below it; it defaults to [BlendMode.NORMAL].
 */
data class Fill(
    val id: String,
    val color: Int,
    val path: PathData,
    val opacity: Double = 1.0,
    /** How this region composites over what's already below it. Defaults to [BlendMode.NORMAL]. */
    val blend: BlendMode = BlendMode.NORMAL,
    /**
     * If non-null, the id of the fill this fill is clipped to.
     * `null` means no clip (the default).
     */
    val clipTo: String? = null,
    /**
     * Whether overlapping fills of the same colour, opacity and [blend] may merge.
     * Defaults to `true`.
     */
    val accumulate: Boolean = true,
    /**
     * Fill-rule selection for this fill's region: `false` (the default) for even-odd,
     * `true` for the NonZero fill rule.
     */
    val nonZero: Boolean = false,
    /**
     * An optional gradient shading for this fill, in [path]'s local coordinate space.
     * Non-null means the fill's shape paints with this gradient instead of the flat [color].
     */
    val gradient: Gradient? = null,
    /**
     * An optional bitmap this fill paints instead of the flat [color], which remains
     * the fallback where a bitmap can't be painted.
     */
    val bitmap: BitmapFill? = null
)
