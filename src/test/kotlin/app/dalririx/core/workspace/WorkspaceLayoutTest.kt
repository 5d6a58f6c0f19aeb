/*
 * Checks workspace layouts. A preset is edited by moving and reordering tabs, which clears its
 * preset name. Dock widths are capped. fit drops docks that leave too little room, and layouts
 * survive JSON round trips in their normalized form.
 */
package app.dalririx.core.workspace

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class WorkspaceLayoutTest {
    @Test
    fun `C5 presets, edits, fit and JSON`() {
        val l = WorkspaceLayout.ANIMATION
        assertEquals(listOf(PanelKind.LIBRARY, PanelKind.SPRITES), l.tabsIn(Dock.LEFT))
        // The offset -5 from third place lands at the front, so reordering past the start stops at
        // index 0.
        val moved = l.move(PanelKind.COLOR, Dock.LEFT).reorder(PanelKind.COLOR, -5)
        assertEquals(listOf(PanelKind.COLOR, PanelKind.LIBRARY, PanelKind.SPRITES), moved.tabsIn(Dock.LEFT))
        assertNull(moved.preset)
        // Asking 500 keeps 420, the cap for the left dock.
        assertEquals(420, moved.withSize(Dock.LEFT, 500).leftWidth)
        assertThrows(IllegalArgumentException::class.java) { l.move(PanelKind.TOOL, Dock.TOP) }
        // 800 wide: tools 60, two rails 112, both side docks open leave too little, the first goes.
        val both = WorkspaceLayout.STANDARD.move(PanelKind.LIBRARY, Dock.LEFT)
        val open = both.fit(800, 900, listOf(Dock.LEFT to PanelKind.LIBRARY, Dock.RIGHT to PanelKind.TOOL))
        assertEquals(mapOf(Dock.RIGHT to PanelKind.TOOL), open)
        val back = WorkspaceLayout.parse(moved.toJson().encode())
        assertEquals(moved.normalized(), back)
        assertEquals(listOf(moved.normalized()), WorkspaceLayout.parseList(WorkspaceLayout.encodeList(listOf(moved))))
        // A JSON array gives null rather than an exception.
        assertNull(WorkspaceLayout.parse("[1]"))
    }
}
