package app.dalririx.core.theme

/**
 * 테마 종류 태그.
 */
enum class ThemeKind(val code: String) {
    DARK("dark"),
    LIGHT("light"),
    CUSTOM("custom");

    companion object {
        /**
         * Case-sensitive exact match on code; null or unknown values such as "Dark" fall back to
         * DARK.
         */
        fun of(code: String?): ThemeKind =
            entries.firstOrNull { it.code == code } ?: DARK
    }
}
