/*
 * Lists the two bend modes, edge bend and soft deform, each with a bilingual label that title
 * resolves.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.Tr

/**
 * Режим изгиба:
 *  - EDGE — изгиб ребра;
 *  - SOFT — мягкая деформация.
 */
enum class BendMode(private val titleTr: Tr) {
    EDGE(Tr("Edge bend", "Изгиб ребра")),
    SOFT(Tr("Soft deform", "Мягкая деформация"));

    val title: String get() = titleTr.get()
}
