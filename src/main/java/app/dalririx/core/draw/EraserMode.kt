/*
 * Lists the eraser modes, each with localized long and short labels resolved through Tr.get on
 * every access.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.Tr

/** Eraser modes. */
enum class EraserMode(private val titleTr: Tr, private val shortTr: Tr) {
    OBJECTS(Tr("Whole objects", "Объекты целиком"), Tr("Objects", "Объекты")),
    NORMAL(Tr("Erasing brush", "Стирающая кисть"), Tr("Brush", "Кисть")),
    FILLS(Tr("Fills only", "Только заливки"), Tr("Fills", "Заливки")),
    LINES(Tr("Lines only", "Только линии"), Tr("Lines", "Линии"));

    val title: String
        get() = titleTr.get()

    val short: String
        get() = shortTr.get()
}
