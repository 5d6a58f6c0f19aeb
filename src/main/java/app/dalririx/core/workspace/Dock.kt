/*
 * Maps dock positions to string codes; of() returns def for null or unknown codes.
 */
package app.dalririx.core.workspace

enum class Dock(val code: String) { LEFT("left"), RIGHT("right"), BOTTOM("bottom"), TOP("top"), HIDDEN("hidden");
    companion object { fun of(c: String?, def: Dock) = entries.firstOrNull { it.code == c } ?: def } }
