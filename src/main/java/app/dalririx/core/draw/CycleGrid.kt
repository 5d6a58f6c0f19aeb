/*
 * Sorts cycles into a square grid of cells by bounding box when the grid is built; at() then
 * returns one cell's list for the caller to test exactly.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2

/**
     * Uniform grid over the cycles so a point query checks a few candidates
     * instead of scanning every cycle. A cycle is listed in every cell its
     * box overlaps, and each cell lists its cycles in order of increasing area.
     */
internal class CycleGrid(cycles: List<Planar.Cycle>) {
    /**
     * With fewer than 64 cycles, a single cell holds them all; otherwise the grid is 32 by 32.
     */
    private val n = if (cycles.size < 64) 1 else 32
    private val x0 = if (cycles.isEmpty()) 0.0 else cycles.minOf { it.box.left }
    private val y0 = if (cycles.isEmpty()) 0.0 else cycles.minOf { it.box.top }
    /**
     * A span of 320 with n 32 gives cells 10 wide; a zero span uses 1.0 so there is no division by
     * zero.
     */
    private val cw = if (cycles.isEmpty()) 1.0 else (cycles.maxOf { it.box.right } - x0).takeIf { it > 0 }?.let { it / n } ?: 1.0
    private val ch = if (cycles.isEmpty()) 1.0 else (cycles.maxOf { it.box.bottom } - y0).takeIf { it > 0 }?.let { it / n } ?: 1.0
    private val cells: Array<List<Planar.Cycle>> = Array(n * n) { mutableListOf<Planar.Cycle>() } .also { buckets ->
        for (c in cycles.sortedBy { it.area }) {
            for (cy in cy(c.box.top)..cy(c.box.bottom))
                for (cx in cx(c.box.left)..cx(c.box.right)) buckets[cy * n + cx].add(c)
        }
    } .map { it as List<Planar.Cycle> }.toTypedArray()
    /**
     * Coordinates outside the span are clamped to an edge cell: with x0 0 and cw 10, x 45 maps to
     * cell 4 and x 999 maps to cell 31.
     */
    private fun cx(x: Double) = ((x - x0) / cw).toInt().coerceIn(0, n - 1)
    private fun cy(y: Double) = ((y - y0) / ch).toInt().coerceIn(0, n - 1)
    /** Candidate cycles at [p], smallest first (caller still runs containsPoint). */
    fun at(p: Vec2): List<Planar.Cycle> = cells[cy(p.y) * n + cx(p.x)]
}
