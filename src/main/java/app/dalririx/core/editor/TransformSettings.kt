package app.dalririx.core.editor

/** Transform-tool options. */
data class TransformSettings(
    val keepRatio: Boolean = false,
)
