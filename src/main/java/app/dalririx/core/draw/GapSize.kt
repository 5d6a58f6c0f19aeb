/*
 * Preset gap thresholds for fill closing, each pairing a pixel value with a two-language label
 * that title resolves through Tr.get.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.Tr

/** Величина зазоров, которые закрывает заливка: [px] — порог в пикселях,
 *  [title] — подпись для выбора. */
enum class GapSize(val px: Double, private val titleTr: Tr) {
  NONE(0.6, Tr("Don't close", "Не закрывать")),
  SMALL(3.0, Tr("Small", "Маленькие")),
  MEDIUM(8.0, Tr("Medium", "Средние")),
  LARGE(16.0, Tr("Large", "Большие"));

  val title: String get() = titleTr.get()
}
