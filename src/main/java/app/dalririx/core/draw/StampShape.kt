/*
 * Enumerates the brush stamp shapes, from simple dots through custom, each built with a pair of
 * title strings.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.Tr

/** Форма печати кисти. */
enum class StampShape(private val titleTr: Tr) {
    DOT(Tr("Dot", "Точка")),
    LEAF(Tr("Leaf", "Лист")),
    BLADE(Tr("Blade", "Травинка")),
    STAR(Tr("Star", "Звезда")),
    SPARK(Tr("Spark", "Искра")),
    SPLAT(Tr("Splat", "Клякса")),
    DIAMOND(Tr("Diamond", "Ромб")),
    SQUARE(Tr("Square", "Квадрат")),
    CUSTOM(Tr("Custom", "Своя"));
    /**
     * Recomputed through titleTr.get() on every read, never cached.
     */
    val title: String get() = titleTr.get()
}
