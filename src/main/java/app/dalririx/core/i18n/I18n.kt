/*
 * Holds the shared current language and an optional lookup hook.
 */
package app.dalririx.core.i18n

/** Global language state read by [L]/[plural]. */
object I18n {
    @Volatile var lang: Lang = Lang.EN

    /** Invoked on every [L]/[plural] lookup, if registered. */
    @Volatile var observer: (() -> Unit)? = null
}
