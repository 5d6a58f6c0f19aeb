/*
 * Keeps bounded undo and redo stacks of whole Document snapshots; callers push the old state
 * before each edit and hand in the current state when stepping, replacing their document with the
 * returned one.
 */
package app.dalririx.core.history

import app.dalririx.core.model.Document
import kotlin.collections.ArrayDeque

/**
 * Bounded undo/redo over whole-document snapshots.
 */
class History(private val limit: Int = 200) {
    private val past = ArrayDeque<Document>()
    private val future = ArrayDeque<Document>()

    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()

    /** Record [before] as the state to return to. Call right before applying an edit. */
    fun push(before: Document) {
        past.addLast(before)
        // Drops the oldest snapshot past limit; any new edit discards the redo chain.
        if (past.size > limit) past.removeFirst()
        future.clear()
    }

    /** Step back. Returns the document to restore, parking [current] for redo. */
    fun undo(current: Document): Document? {
        // Null leaves both stacks unchanged.
        val prev = past.removeLastOrNull() ?: return null
        future.addLast(current)
        return prev
    }

    fun redo(current: Document): Document? {
        val next = future.removeLastOrNull() ?: return null
        past.addLast(current)
        return next
    }

    fun clear() { past.clear(); future.clear() }
}
