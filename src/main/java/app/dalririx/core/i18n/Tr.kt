/*
 * A text kept in both languages and picked anew on every read, so a label follows a language
 * switch without being rebuilt.
 */
package app.dalririx.core.i18n

/** English and Russian text; [get] gives the one of the current [I18n.lang]. */
class Tr(private val en: String, private val ru: String) {
    fun get(): String = L(en, ru)
}
