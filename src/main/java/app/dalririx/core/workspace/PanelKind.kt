package app.dalririx.core.workspace

/** A dockable panel; [of] looks one up by its code. */
enum class PanelKind(val code: String) { TOOL("tool"), COLOR("color"), PROPS("props"), LIBRARY("library"), SPRITES("sprites");
    companion object { fun of(c: String?) = entries.firstOrNull { it.code == c } } }
