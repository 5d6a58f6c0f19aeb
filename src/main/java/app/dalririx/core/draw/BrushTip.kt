/*
 * Lists the three brush tip shapes, each with its title text.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.Tr

/** The shape of the tip a brush stroke is drawn with, with a localized title. */
enum class BrushTip(private val titleTr: Tr) {
    ROUND(Tr("Round", "Круглый")),
    FLAT(Tr("Flat", "Плоский")),
    CALLIGRAPHY(Tr("Calligraphy", "Каллиграфия"));

    /**
     * The title is read through titleTr.get() on each access and is not stored.
     */
    val title: String get() = titleTr.get()
}
