/*
 * Lists the fill paint kinds; title calls titleTr.get() on every read instead of caching a string.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.Tr

enum class FillPaint(private val titleTr: Tr) {
    SOLID(Tr("Solid", "Сплошной")),
    LINEAR(Tr("Linear", "Линейный")),
    RADIAL(Tr("Radial", "Радиальный")),
    NONE(Tr("None", "Нет"));

    val title: String get() = titleTr.get()
}
