/*
 * Builds a fixed synthetic document and times editor operations on it. scene() assembles a dense
 * main layer of wavy grid lines, a ring, tapered pressure strokes and sixty filled blobs, plus
 * four layers of motion strokes, all shaped by wave(). run() wraps that document in an Editor and
 * measures plan building, edge bending, two bucket fills and a stroke commit, in that order, each
 * as a median() of ms() timings. Callers may pass drawFrame to render each plan and progress to
 * receive the share of the five stages completed.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.WidthPoint
import app.dalririx.core.render.RenderOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Synthetic stress scene measuring the editor hot paths. */
object DrawBench {

    const val W = 1280
    const val H = 720
    const val RUNS = 5

    /**
     * Returns n + 1 points from (x0, y0) to (x1, y1), each pushed along the unit normal (-dy, dx)
     * by amp times sin(2πkt), so k counts full waves; the endpoints must differ or the normal
     * length is zero.
     */
    private fun wave(x0: Double, y0: Double, x1: Double, y1: Double, amp: Double, k: Double, n: Int = 60): List<Vec2> =
        (0..n).map { i ->
            val t = i.toDouble() / n
            val dx = x1 - x0; val dy = y1 - y0
            val nx = -dy; val nl = hypot(nx, dx); val w = sin(t * k * 2 * PI) * amp
            Vec2(x0 + dx * t + nx / nl * w, y0 + dy * t + dx / nl * w)
        }

    fun scene(): Document {
        val doc = Document.new("bench-draw", W, H, 24)
        val ink = 0xFF202030.toInt()
        // Dense line art on the main layer: grid of wavy lines + a ring + thick pressure strokes
        val strokes = mutableListOf<StrokePath>()
        for (i in 1..11) { // lines of 60 segments each, modest waviness — a busy outline drawing
            val y = i * 60.0
            // Horizontal lines at y = 60 to 660; with dy = 0 the normal is (0, 1), so the wave
            // moves only y.
            strokes += StrokePath("h$i", ink, 3.0, PathData.polyline(wave(20.0, y, W - 20.0, y, 6.0, 5.0), false))
        }
        for (i in 1..20) {
            val x = i * 61.0
            // Vertical lines at x = 61 to 1220, spanning y = 20 to 700.
            strokes += StrokePath("v$i", ink, 3.0, PathData.polyline(wave(x, 20.0, x, H - 20.0, 5.0, 4.0), false))
        }
        // Closed ring of 160 points, radius 250, around the canvas centre (640, 360).
        val ring = (0 until 160).map { i ->
            val a = 2 * PI * i / 160; Vec2(W / 2 + 250.0 * cos(a), H / 2 + 250.0 * sin(a))
        }
        strokes += StrokePath("c", ink, 4.0, PathData.polyline(ring, closed = true))
        repeat(12) { i ->
            val x = 80.0 + i * 95.0
            // Each pressure stroke starts at x = 80 + 95i, ends 60 further right and has 31
            // points; the width points taper 1, 9, 1 along it.
            strokes += StrokePath("p$i", ink, 6.0, PathData.polyline(wave(x, H - 70.0, i * 95.0 + 140.0, H - 20.0, 4.0, 2.0, 30), false),
                profile = listOf(WidthPoint(0.0, 1.0), WidthPoint(0.5, 9.0), WidthPoint(1.0, 1.0)))
        }
        // Sixty three-lobed blobs in 12 columns by 5 rows, centres 100 apart across and 120 down,
        // radius 22 plus or minus 6.
        val fills = (0 until 60).map { i ->
            val cx = 50.0 + (i % 12) * 100; val cy = 80.0 + (i / 12) * 120
            Fill("f$i", 0xFF000000.toInt() or (0x030201 * i + 0x404060), PathData.polyline((0 until 40).map { j ->
                val a = 2 * PI * j / 40; val r = 22 + 6 * sin(a * 3 + i)
                Vec2(cx + r * cos(a), cy + r * sin(a))
            }, closed = true))
        }
        val main = ShapeElement("main", fills = fills, strokes = strokes)
        // Four more layers of motion strokes
        val others = (1..4).map { L ->
            Layer(id = "l$L", name = "Layer $L", keyframes = listOf(Keyframe(0, 24, listOf(ShapeElement("o$L", strokes = (0 until 25).map { j ->
                val x = 700.0 + j * 22
                // The product with L can pass 24 bits, so it is masked before the opaque alpha
                // byte is set.
                StrokePath("o$L-$j", 0xFF000000.toInt() or (0x305080 * L and 0xFFFFFF), 2.5,
                    PathData.polyline(wave(x, 30.0 + L * 20, x + 60.0, H - 40.0 - L * 20, 10.0, 3.0), false))
            })))))
        }
        // Needs Document.new to give a scene with at least one layer, since first() throws
        // otherwise; the result keeps only the four generated layers followed by the main layer.
        val s0 = doc.scenes.first()
        val mainLayer = s0.layers.first().copy(id = "main", name = "Main",
            keyframes = listOf(Keyframe(0, 24, listOf(main))))
        return doc.copy(scenes = listOf(s0.copy(layers = others + mainLayer)))
    }

    /**
     * Two untimed warm-up calls, then RUNS samples sorted; index RUNS / 2 = 2 is the middle of
     * five.
     */
    private fun median(f: () -> Double): Double {
        repeat(2) { f() }
        val vs = List(RUNS) { f() }.sorted()
        return vs[RUNS / 2]
    }

    private fun ms(f: () -> Unit): Double { val t = System.nanoTime(); f(); return (System.nanoTime() - t) / 1e6 }

    data class Result(
        val frameMs: Double,      // one full-canvas tracing pass
        val bendMs: Double,       // Edge-bend: preview build + full trace per step
        val fillCellMs: Double,   // paint bucket, small closed cell
        val fillBigMs: Double,    // paint bucket, large region
        val strokeMs: Double,     // commit one pressure stroke
    )

    fun run(
        drawFrame: (List<app.dalririx.core.render.DrawOp>) -> Unit = {},
        progress: (Float) -> Unit = {},
    ): Result {
        val e = Editor(scene())
        e.selectLayer("main")
        val opts = RenderOptions()
        // Progress = completed measured stages, fixed total, for a run-time indicator
        val stages = 5f
        var done = 0
        // Five ticks report 0.2, 0.4, 0.6, 0.8 and 1.0.
        fun tick() { done++; progress(done / stages) }
        // Three untimed renders before any measurement.
        repeat(3) {
            val st = e.state
            drawFrame(app.dalririx.core.render.RenderPlan.build(st.doc, st.scene, 0, opts))
        }
        val frameMs = median {
            // Each sample averages ten plan builds; with the default drawFrame nothing is drawn,
            // so only RenderPlan.build is timed.
            ms { repeat(10) { val st = e.state; drawFrame(app.dalririx.core.render.RenderPlan.build(st.doc, st.scene, 0, opts)) } } / 10
        }
        tick()
        e.setSelectSettings(e.state.select.copy(bendMode = BendMode.EDGE))
        val units = e.currentElements()
        // Point 30 of 60 has t = 0.5, where sin(5π) = 0, so the target is about (640, 300), the
        // midpoint of stroke h5.
        val target = wave(20.0, 300.0, W - 20.0, 300.0, 6.0, 5.0)[30]
        val bendMs = median {
            ms { for (k in 1..20) {
                // Offsets grow 1.5 px per step up to 30 px, and the sample time is divided by the
                // 20 steps.
                val bent = e.bentElements(units, target, Vec2(0.0, k * 1.5), 120.0, 8.0)
                val d = e.previewDoc(bent)
                drawFrame(app.dalririx.core.render.RenderPlan.build(d, d.scene(e.state.sceneId), 0, opts))
            } } / 20
        }
        tick()
        // (213, 150) sits between v3 (x = 183), v4 (x = 244), h2 (y = 120) and h3 (y = 180).
        val fillCellMs = median { ms { e.planFill(Vec2(213.0, 150.0)) } }
        tick()
        // (23, 700) lies left of v1 and below h11, at the bottom-left edge of the grid.
        val fillBigMs = median { ms { e.planFill(Vec2(23.0, H - 20.0)) } }
        tick()
        val strokeMs = median {
            val b = StrokeBuilder(BrushSettings.INK.copy(size = 8.0))
            // Building the 121-point stroke stays outside ms, so only commitStroke is timed; undo
            // then returns the document to its prior state for the next sample.
            wave(100.0, 100.0, 1100.0, 600.0, 30.0, 3.0, 120).forEach { b.add(it.x, it.y, 0.8) }
            ms { e.commitStroke(b) }.also { e.undo() }
        }
        tick()
        return Result(frameMs, bendMs, fillCellMs, fillBigMs, strokeMs)
    }
}
