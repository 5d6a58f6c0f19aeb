/*
 * Defines an emission path value whose hash is computed lazily once and then reused.
 */
package app.dalririx.core.model

/**
 * Путь испускания.
 * loops — несколько контуров; closed[i] — замкнут ли контур loops[i].
 * Хеш вычисляется один раз и кешируется.
 */
data class EmitPath(val loops: List<List<Vec2>>, val closed: List<Boolean>) {
    private val h: Int by lazy { loops.hashCode() * 31 + closed.hashCode() }
    override fun hashCode(): Int = h
    /**
     * Compares the cached hashes first, so most unequal paths are rejected before the deep
     * comparison of the point lists.
     */
    override fun equals(other: Any?): Boolean =
        other is EmitPath && other.h == h && other.loops == loops && other.closed == closed
}
