/*
 * Supported languages with their codes, plus lookups from a system tag or a saved code.
 */
package app.dalririx.core.i18n

/** The languages Anix ships strings for. */
enum class Lang(val code: String, val title: String) {
    EN("en", "English"),
    RU("ru", "Русский");

    companion object {
        /** Auto-pick from a BCP-47/ISO tag. Unknown or null → English. */
        fun fromSystem(code: String?): Lang {
            // Keeps the lowercase primary subtag: "en-US" and "ru_RU" give en and ru.
            val c = code?.lowercase()?.substringBefore('-')?.substringBefore('_')
            return entries.firstOrNull { it.code == c } ?: EN
        }

        /** Parse a persisted override code. Unknown/null → null. */
        fun fromCode(code: String?): Lang? = entries.firstOrNull { it.code == code }
    }
}
