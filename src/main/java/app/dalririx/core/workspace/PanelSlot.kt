/*
 * Pairs a panel kind with the dock position it occupies.
 */
package app.dalririx.core.workspace

data class PanelSlot(val kind: PanelKind, val dock: Dock)
