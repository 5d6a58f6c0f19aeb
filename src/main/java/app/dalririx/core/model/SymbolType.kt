/*
 * The three kinds a library Symbol can be declared as.
 */
package app.dalririx.core.model

enum class SymbolType { MOVIECLIP, GRAPHIC, BUTTON }
