/*
 * Builds identifiers by appending an underscore and six random base-36 characters to the prefix;
 * uniqueness is never checked.
 */
package app.dalririx.core.model

import java.util.Random

/** Ids of the form `prefix_xxxxxx`. */
object Ids {
    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"
    private val rnd = Random()

    fun next(prefix: String): String {
        val sb = StringBuilder(prefix).append('_')
        repeat(6) { sb.append(ALPHABET[rnd.nextInt(36)]) }
        return sb.toString()
    }
}
