/*
 * Holds the library's symbols, media and folders, with symbol lookup by id.
 */
package app.dalririx.core.model

/**
 * The document's library: reusable symbols, imported media, and the folders that
 * organize them.
 */
data class Library(
  val symbols: List<Symbol> = emptyList(),
  val media: List<MediaItem> = emptyList(),
  val folders: List<LibFolder> = emptyList(),
) {
  /**
   * Returns the first symbol with the id, so duplicates resolve to the earliest, or null when none
   * matches.
   */
  fun symbol(id: String): Symbol? = symbols.firstOrNull { it.id == id }
}
