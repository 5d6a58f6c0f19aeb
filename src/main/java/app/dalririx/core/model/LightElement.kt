/*
 * Holds one light as an immutable value: every change, whether a new transform, pivot, blended
 * settings or copied preset, yields a new instance through copy. lerp blends only color and the
 * five numeric settings; kind, shade, castShadows, ids, targets and preset come from this element,
 * not from b. settingsOnly strips identity and placement, and withSettingsOf does the reverse
 * merge, taking everything else from s while keeping castShadows from this element and resetting
 * presetEdited to false.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * Light source element.
 */
data class LightElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,

    /** Kind of light source. */
    val kind: LightKind = LightKind.POINT,

    /** Packed ARGB color. */
    val color: Int = DEFAULT_COLOR,

    val intensity: Double = 0.7,

    val radius: Double = 320.0,

    val softness: Double = 0.6,

    val cone: Double = 50.0,

    val shade: Boolean = false,

    val shadeStrength: Double = 0.45,

    /** Packed ARGB shade color. */
    val shadeColor: Int = DEFAULT_SHADE,

    val targets: List<LightTarget> = emptyList(),

    /** Ids of excluded elements. */
    val exclude: List<String> = emptyList(),

    val castShadows: Boolean = false,

    /** Id of the preset the settings came from, if any. */
    val preset: String? = null,

    val presetEdited: Boolean = false,

    override val pivot: Vec2? = null,
    override val extra: JsonValue.Obj? = null,
) : Element() {

    /**
     * Both overrides return copies and leave this instance unchanged; all other fields carry over.
     */
    override fun withTransform(t: Affine): LightElement = copy(transform = t)
    override fun withPivot(p: Vec2?): LightElement = copy(pivot = p)

    /** Local bounds of the icon, centered on the origin. */
    fun localBounds(): Rect = Rect(-ICON, -ICON, ICON, ICON)

    /** Linearly interpolates the colors and numeric settings towards [b]. */
    fun lerp(b: LightElement, t: Double): LightElement = copy(
        color = Colors.lerp(color, b.color, t),
        intensity = lerpValue(t, intensity, b.intensity),
        radius = lerpValue(t, radius, b.radius),
        softness = lerpValue(t, softness, b.softness),
        cone = lerpValue(t, cone, b.cone),
        shadeStrength = lerpValue(t, shadeStrength, b.shadeStrength),
        shadeColor = Colors.lerp(shadeColor, b.shadeColor, t),
    )

    /**
     * True when any entry in targets has this id; exclude is not checked here, and an empty list
     * always gives false.
     */
    fun targets(id: String): Boolean = targets.any { it.id == id }

    /** Render settings only, without identity, transform, targets or preset. */
    fun settingsOnly(): LightElement = copy(
        id = "settings",
        transform = Affine.IDENTITY,
        targets = emptyList(),
        exclude = emptyList(),
        preset = null,
        presetEdited = false,
        pivot = null,
        extra = null,
    )

    /** Takes the light settings of [s] while keeping this element's identity, placement and targets. */
    fun withSettingsOf(s: LightElement, preset: String?): LightElement =
        s.copy(id = id, transform = transform, targets = targets, exclude = exclude, castShadows = castShadows, preset = preset, presetEdited = false, pivot = pivot, extra = extra)

    /**
     * No clamping: with radius 320 and 400, t = 0.5 gives 360, while t = 2 extrapolates to 480.
     */
    private fun lerpValue(t: Double, a: Double, b: Double): Double = a + (b - a) * t

    companion object {
        /** Half size of the icon bounds in local units. */
        const val ICON = 14.0

        /**
         * The hex literal is above Int.MAX_VALUE, so Kotlin reads it as a Long; toInt keeps its
         * low 32 bits as the packed ARGB value.
         */
        val DEFAULT_COLOR: Int = 0xFFFFD98A.toInt()
        val DEFAULT_SHADE: Int = 0xFF1C1230.toInt()
    }
}
