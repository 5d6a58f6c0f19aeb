/*
 * Lists the two rounding looks for a bend, each with a bilingual label that title resolves on
 * every read.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.Tr

/** Вид скругления при изгибе: плавный или угловатый. */
enum class BendLook(private val titleTr: Tr) {
    SMOOTH(Tr("Smooth curve", "Плавное скругление")),
    ANGULAR(Tr("Angular curve", "Угловатое скругление"));

    val title: String get() = titleTr.get()
}
