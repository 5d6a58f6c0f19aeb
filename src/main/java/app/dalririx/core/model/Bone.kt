package app.dalririx.core.model

/**
 * A bone turning element [child] about [joint] (in [parent]'s local space); [tip] is in the child's
 * local space and [rest] is the child's transform relative to the parent. Angle limits are in radians.
 */
data class Bone(
    val id: String,
    val parent: String,
    val child: String,
    val joint: Vec2,
    val tip: Vec2,
    val rest: Affine,
    val minAngle: Double? = null,
    val maxAngle: Double? = null,
    val locked: Boolean = false,
    val pinned: Boolean = false,
)
