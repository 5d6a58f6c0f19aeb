/*
 * Data key naming a layer or object by id, with a part defaulting to ALL.
 */
package app.dalririx.core.model

data class LightTarget(
    val kind: LightTargetKind,
    val id: String,
    val part: LightPart = LightPart.ALL,
)
