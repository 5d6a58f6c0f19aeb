/*
 * Top-level lookups that run any registered observer, then pick English or Russian text from
 * I18n.lang.
 */
@file:JvmName("I18nKt")

package app.dalririx.core.i18n

/** String lookup: picks the string for the current [I18n.lang]. */
fun L(en: String, ru: String): String {
    I18n.observer?.invoke()
    return if (I18n.lang == Lang.RU) ru else en
}

/**
 * Russian plural by three forms: [ru1] for n%10==1 (excluding n%100==11), [ru2] for
 * 2–4 (excluding 12–14), otherwise [ru5]. English collapses to one/other.
 */
fun plural(n: Int, en1: String, enMany: String, ru1: String, ru2: String, ru5: String): String {
    I18n.observer?.invoke()
    val word = if (I18n.lang != Lang.RU) {
        if (n == 1) en1 else enMany
    } else {
        // E.g. 21 → ru1, 111 → ru5 (j100 = 11), 23 → ru2, 13 → ru5; the count is prefixed to the
        // chosen word.
        val j10 = n % 10
        val j100 = n % 100
        when {
            j10 == 1 && j100 != 11 -> ru1
            j10 in 2..4 && (j100 !in 12..14) -> ru2
            else -> ru5
        }
    }
    return "$n $word"
}
