/*
 * Checks a bounded undo/redo history of whole Document snapshots. Callers push the state from
 * before each edit; undo and redo take the current state and hand back the neighbouring one, and
 * return null when that side is empty. A push after an undo empties the redo side.
 */
package app.dalririx.core.history

import app.dalririx.core.model.Document
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryTest {
    @Test
    fun `J3 undo and redo of document snapshots, bounded, new edit drops redo`() {
        val a = Document.new("a", 100, 100, 24)
        val b = a.copy(name = "b"); val c = a.copy(name = "c")
        val h = History(limit = 2)
        assertFalse(h.canUndo); assertNull(h.undo(a))
        h.push(a); h.push(b)                           // edits a → b → c
        assertEquals(b, h.undo(c)); assertEquals(a, h.undo(b))
        assertFalse(h.canUndo); assertTrue(h.canRedo)
        assertEquals(b, h.redo(a)); assertEquals(c, h.redo(b)); assertNull(h.redo(c))
        h.undo(c); h.push(b)                           // a new edit discards the redo chain
        assertFalse(h.canRedo)
        // Before these pushes the undo side holds a and b. With limit 2, each push past two drops
        // the oldest entry, leaving c and c, so two undos empty it.
        h.push(c); h.push(c)                           // limit 2 drops the oldest
        h.undo(c); h.undo(c)
        assertFalse(h.canUndo)
        h.clear(); assertFalse(h.canRedo)
    }
}
