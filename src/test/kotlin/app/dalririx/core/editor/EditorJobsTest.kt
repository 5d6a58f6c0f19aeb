/*
 * Drives the Editor through its drawing jobs on a blank 400x300 document: tool settings, brush,
 * line and shape commits in merge and object modes, the paint bucket and ink bottle, erasing,
 * selection and gestures, transforms, point and node editing, undo with merged steps, and
 * free-version limits. Fill and erase work in two steps: a plan is built from the current state
 * and then applied, so an old plan can meet a changed document. Results are read back through
 * shapes(), which keeps only the ShapeElements among currentElements(). ProLimits.onProNeeded is
 * reset after each test because one test replaces it.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.model.Document
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorJobsTest {
    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()

    private fun editor() = Editor(Document.new("t", 400, 300, 24))
    private fun shapes(e: Editor) = e.currentElements().filterIsInstance<ShapeElement>()
    private fun v(x: Number, y: Number) = Vec2(x.toDouble(), y.toDouble())

    @AfterEach
    fun quiet() { ProLimits.onProNeeded = {} }

    @Test
    fun `ED1 tools and settings`() {
        val e = editor()
        e.setTool(Tool.LINE)
        e.setLineProps(width = 5.0, cap = LineCap.SQUARE)
        // The stops are given out of order (0.8, then 0.2) to show they are stored sorted by
        // position.
        e.setGradientStops(listOf(GradientStop(0.8, red), GradientStop(0.2, blue)))
        e.setLassoMode(LassoMode.POLYGON)
        e.setSelectSettings(SelectSettings(additive = true))
        e.setStrokeColor(red)
        val s = e.state
        assertEquals(Tool.LINE, s.tool)
        // One line width for the line, ink, shape and pencil tools.
        assertEquals(listOf(5.0, 5.0, 5.0, 5.0), listOf(s.line.width, s.ink.width, s.shape.strokeWidth, s.pencil.size))
        assertEquals(LineCap.SQUARE, s.ink.cap)
        assertEquals(listOf(0.2, 0.8), s.gradientStops.map { it.pos })
        assertEquals(LassoMode.POLYGON, s.lasso)
        assertTrue(s.select.additive)
        assertEquals(red, s.strokeColor)
    }

    @Test
    fun `ED2 brush, line and shapes, merged or as objects`() {
        val e = editor()
        val b = StrokeBuilder(BrushSettings.INK)
        // 21 samples from x=20 to x=120 along y=40, all at full pressure.
        for (i in 0..20) b.add(20.0 + i * 5, 40.0, 1.0)
        e.commitStroke(b)
        e.commitLine(v(20, 100), v(200, 100))
        // Merge drawing: the brush fill and the line land in one drawing.
        assertEquals(1, shapes(e).size)
        assertTrue(shapes(e)[0].fills.isNotEmpty() && shapes(e)[0].strokes.isNotEmpty())
        e.setObjectDrawing(true)
        // After switching to object drawing, the rectangle becomes its own shape with one fill and
        // one stroke.
        e.commitShape(v(50, 150), v(150, 250), ellipse = false)
        val obj = shapes(e).last()
        assertEquals(2, shapes(e).size)
        assertEquals(1, obj.fills.size)
        assertEquals(1, obj.strokes.size)
    }

    @Test
    fun `ED3 paint bucket fills a closed outline and recolours, gradient paint, ink bottle`() {
        val e = editor()
        // An outline-only rectangle gives the bucket a closed region with no fill in it yet.
        e.setShapeSettings(ShapeSettings(filled = false))
        e.commitShape(v(100, 100), v(200, 200), ellipse = false)
        e.setFillColor(red)
        // The centre of the outline has no fill, so the plan is a new fill.
        val plan = e.planFill(v(150, 150))
        assertTrue(plan is Editor.FillPlan.NewFill, "$plan")
        assertTrue(e.applyFill(plan))
        val fill = shapes(e).flatMap { it.fills }.single()
        assertEquals(red, fill.color)
        // A click on that fill now recolours it with the gradient paint.
        e.setFillPaint(FillPaint.LINEAR)
        val again = e.planFill(v(150, 150))
        // The same point now lands on a fill, so the plan is a recolour, and LINEAR paint gives
        // the fill a gradient.
        assertTrue(again is Editor.FillPlan.Recolor)
        e.applyFill(again)
        assertNotNull(shapes(e).flatMap { it.fills }.single().gradient)
        // A stale plan does nothing.
        assertFalse(e.applyFill(plan))
        // The ink bottle outlines a fill.
        val e2 = editor()
        e2.setShapeSettings(ShapeSettings(stroked = false))
        e2.commitShape(v(100, 100), v(200, 200), ellipse = false)
        assertTrue(shapes(e2).single().strokes.isEmpty())
        // inkAt returns true and adds an outline stroke to the stroke-less fill.
        assertTrue(e2.inkAt(v(150, 150)))
        assertTrue(shapes(e2).single().strokes.isNotEmpty())
    }

    @Test
    fun `ED4 eraser cuts through a drawing`() {
        val e = editor()
        // The rectangle spans x 100..300 and y 100..200.
        e.commitShape(v(100, 100), v(300, 200), ellipse = false)
        // 21 points along x=200 from y=80 to y=220, crossing the rectangle's full height.
        val plan = e.planErase((0..20).map { v(200, 80 + it * 7) }, e.state)
        assertNotNull(plan.elements)
        assertTrue(e.applyErase(plan))
        // The swept band is gone from the rectangle; the rest stays.
        val fills = shapes(e).flatMap { it.fills }
        assertFalse(fills.any { it.path.contains(v(200, 150)) })
        // The cut runs through x=200 only, so points at x=120 and x=280 are still filled.
        assertTrue(fills.any { it.path.contains(v(120, 150)) } && fills.any { it.path.contains(v(280, 150)) })
        // Whole objects: a drag across two rectangles takes both and keeps the third.
        val o = editor()
        o.setObjectDrawing(true)
        // Three 60x60 object squares at x 20, 120 and 220, all over y 20..80.
        for (x in listOf(20, 120, 220)) o.commitShape(v(x, 20), v(x + 60, 80), ellipse = false)
        o.setEraser(o.state.eraser.copy(mode = EraserMode.OBJECTS))
        // The drag at y=50 from x=10 to x=150 crosses the first square (20..80) and the second
        // (120..180), but not the third.
        assertTrue(o.applyErase(o.planErase(listOf(v(10, 50), v(150, 50)), o.state)))
        // The only fill left starts at (220,20), the third square.
        assertEquals(listOf(v(220, 20)), shapes(o).map { it.fills.single().path.bounds()!!.let { b -> v(b.left, b.top) } })
    }

    @Test
    fun `ED5 selection by click, rectangle and lasso, and the select gesture`() {
        val e = editor()
        e.setObjectDrawing(true)
        // Object a covers 20..60; ellipse b covers 200..260.
        e.commitShape(v(20, 20), v(60, 60), ellipse = false)
        e.commitShape(v(200, 200), v(260, 260), ellipse = true)
        // The ids come back in creation order, a then b.
        val (a, b) = shapes(e).map { it.id }
        assertTrue(e.selectAt(v(40, 40)))
        assertEquals(setOf(a), e.state.selection)
        e.selectRect(v(0, 0), v(300, 300))
        assertEquals(setOf(a, b), e.state.selection)
        e.clearSelection()
        // The polygon encloses only the ellipse's box.
        e.selectPolygon(listOf(v(180, 180), v(280, 180), v(280, 280), v(180, 280)))
        assertEquals(setOf(b), e.state.selection)
        // A drag from empty canvas draws a marquee that picks what it covers.
        val g = SelectGesture(e)
        // A press on empty canvas at (10,10) starts a marquee.
        assertEquals(SelectGesture.Kind.MARQUEE, g.down(v(10, 10), 4.0, 8.0, 10.0))
        g.move(v(70, 70), 10.0)
        g.up(2.0, 60.0, 4.0)
        // The marquee from (10,10) to (70,70) covers a at 20..60 and misses b.
        assertEquals(setOf(a), e.state.selection)
        assertTrue(e.hasSelection)
    }

    @Test
    fun `ED6 move, nudge, transform, rotate and pivot`() {
        val e = editor()
        e.setObjectDrawing(true)
        e.commitShape(v(20, 20), v(60, 60), ellipse = false)
        val g = SelectGesture(e)
        // A press on the object starts a move.
        assertEquals(SelectGesture.Kind.MOVE, g.down(v(40, 40), 4.0, 2.0, 10.0))
        g.move(v(140, 40), 10.0)
        g.up(2.0, 60.0, 4.0)
        // The drag adds 100 in x, so the left edge goes from 20 to 120.
        assertEquals(120.0, e.selectionBounds()!!.left, 1e-6)
        e.nudge(1.0, 0.0); e.nudge(1.0, 0.0)
        // Two 1-unit nudges take it from 120 to 122.
        assertEquals(122.0, e.selectionBounds()!!.left, 1e-6)
        // Only the width changes, from 40 to 80; the height stays 40.
        e.setSelectionBox(w = 80.0)
        assertEquals(80.0, e.selectionBounds()!!.let { it.right - it.left }, 1e-6)
        e.setPivot(v(122, 20))
        assertEquals(122.0, e.pivotOfSelection()!!.x, 1e-6)
        e.rotateSelection(90.0)
        val r = e.selectionBounds()!!
        // A 90-degree turn of the 80x40 box makes it 40 wide.
        assertEquals(40.0, r.right - r.left, 1e-6)
    }

    @Test
    fun `ED7 point editing, node drag, bend, width and line clean-up`() {
        val e = editor()
        e.commitLine(v(100, 100), v(300, 100))
        val sh = shapes(e).single()
        // The subselect pick targets the line; a point is added, made smooth and removed.
        e.setTool(Tool.SUBSELECT)
        assertTrue(e.selectAt(v(200, 100)))
        assertNotNull(e.state.pointTarget)
        e.updateLayer(e.state.layerId) { it.copy(locked = true) }
        assertFalse(e.addPointAt(v(150, 101), 4.0))
        // On a locked layer the add is refused and the editor reports MSG_LOCKED.
        assertEquals(Editor.MSG_LOCKED, e.state.message)
        e.updateLayer(e.state.layerId) { it.copy(locked = false) }
        // (150,101) is one unit from the line, within the 4-unit reach, so a point is added there.
        assertTrue(e.addPointAt(v(150, 101), 4.0))
        // A second add one unit from the new point is refused.
        assertFalse(e.addPointAt(v(150, 100), 4.0))
        // Point 0, the line's start, cannot be deleted.
        assertFalse(e.deletePoint(0))
        assertTrue(e.togglePointCorner(1))
        assertTrue(e.deletePoint(1))
        // After deleting point 1, the line's path has two commands.
        assertEquals(2, shapes(e).single().strokes.single().path.cmds.size)
        // The select tool drags the end node and bends the edge.
        e.setTool(Tool.SELECT)
        // Leaving subselect clears the point target.
        assertNull(e.state.pointTarget)
        // nodeAt finds the end node (300,100) from 2 units away and returns it as the pair's
        // second value.
        assertEquals(v(300, 100), e.nodeAt(v(298, 101), 4.0)!!.second)
        // The end node is dragged by (0,50), so the line now ends at (300,150).
        e.dragNode(sh.id, v(300, 100), v(0, 50))
        assertTrue(shapes(e).single().strokes.single().path.flatten().flatten().any { it.dist(v(300, 150)) < 1e-6 })
        // Bending at (200,125) with an upward pull of 40 lifts part of the edge above y=90.
        e.bend(v(200, 125), v(0, -40), 60.0)
        val bent = shapes(e).single().strokes.single().path
        assertTrue(bent.flatten().flatten().any { it.y < 90 })
        // Width tool: a grab in the middle thickens the line there.
        val grab = e.widthGrab(v(100, 100), 4.0)!!
        // A drag from the grab at (100,100) down to (100,115) gives the stroke a width profile.
        e.applyWidth(grab, v(100, 115))
        assertNotNull(shapes(e).single().strokes.single().profile)
        // Simplify drops the many points of the bend again.
        e.select(setOf(sh.id))
        // A loose tolerance of 50 leaves fewer commands than the bent path had.
        assertTrue(e.simplifySelection(tol = 50.0))
        assertTrue(shapes(e).single().strokes.single().path.cmds.size < bent.cmds.size)
        // A smooth ring has no node where its path starts: a bend turns it about the point halfway
        // round, and simplify keeps a ring with that one node.
        e.setObjectDrawing(true)
        // The ellipse spans x 150..250 and y 180..280, with its centre at (200,230).
        e.commitShape(v(150, 180), v(250, 280), ellipse = true)
        // No node sits at the ellipse's right-hand extreme (250,230).
        assertNull(e.nodeAt(v(250, 230), 4.0))
        e.bend(v(200, 280), v(0, 20), 60.0)
        // After a bend at the bottom point (200,280), a node appears at the top (200,180), halfway
        // round.
        assertNotNull(e.nodeAt(v(200, 180), 4.0))
        e.select(setOf(shapes(e).last().id))
        assertTrue(e.simplifySelection())
        // The simplified ring still encloses its centre.
        assertTrue(shapes(e).last().fills.single().path.contains(v(200, 230)))
        // Lines to fills turns the picked line into a fill and keeps a picked guide stroke.
        val path = PathData.polyline(listOf(v(0, 0), v(50, 0)), closed = false)
        val lines = ShapeElement("ls", strokes = listOf(StrokePath("ln", -1, 4.0, path),
            StrokePath("gd", -1, 4.0, path, role = StrokeRole.GUIDE)))
        // Both ids are picked; the plain line becomes a fill and the GUIDE-role stroke stays a
        // stroke.
        val filled = ContourOps.linesToFills(lines, setOf("ln", "gd"))
        assertEquals(listOf("gd"), filled.strokes.map { it.id })
        assertEquals(1, filled.fills.size)
        // A line of two parts takes no point on the step from one part to the next.
        val twoParts = editor()
        twoParts.commitLine(v(100, 100), v(300, 100))
        twoParts.updateLayer(twoParts.state.layerId) { l ->
            TimelineOps.editElements(l, 0) { els -> els.map { sh -> (sh as ShapeElement).copy(strokes = sh.strokes.map {
                // A second run from (300,200) back to (100,200) is appended to the stroke's
                // commands, so the path jumps from (300,100) to (300,200).
                it.copy(path = PathData(it.path.cmds + PathData.polyline(listOf(v(300, 200), v(100, 200)), false).cmds))
            }) } }
        }
        twoParts.setTool(Tool.SUBSELECT)
        assertTrue(twoParts.selectAt(v(200, 100)))
        // (300,150) lies on that jump between the runs, and no point is added there.
        assertFalse(twoParts.addPointAt(v(300, 150), 4.0))
    }

    @Test
    fun `moved parts of a drawing settle back into it`() {
        val e = editor()
        e.setShapeSettings(ShapeSettings(stroked = false))
        // Two stroke-less squares at x 100..150 and 200..250, both drawn in merge mode into one
        // drawing.
        e.commitShape(v(100, 100), v(150, 150), ellipse = false)
        e.commitShape(v(200, 100), v(250, 150), ellipse = false)
        assertTrue(e.selectAt(v(120, 120)))
        // Moving the first square 90 right puts it at 190..240, overlapping the second, but it is
        // still a separate fill.
        e.moveSelection(90.0, 0.0)
        assertEquals(2, shapes(e).single().fills.size)
        // The next pick settles the moved fill: it joins the fill it now overlaps.
        e.selectAt(v(10, 10))
        // The next pick merges the overlapping pair into one fill.
        assertEquals(1, shapes(e).single().fills.size)
    }

    @Test
    fun `paint bucket with no fill removes the fill, and on a locked layer only reports`() {
        val e = editor()
        e.commitShape(v(100, 100), v(200, 200), ellipse = false)
        e.setFillPaint(FillPaint.NONE)
        // With NONE paint, the bucket on the fill removes it.
        assertTrue(e.applyFill(e.planFill(v(150, 150))))
        assertTrue(shapes(e).single().fills.isEmpty())
        e.updateLayer(e.state.layerId) { it.copy(locked = true) }
        val doc = e.state.doc
        assertTrue(e.applyFill(e.planFill(v(150, 150))))
        assertEquals(Editor.MSG_LOCKED, e.state.message)
        // On a locked layer applyFill still returns true, but it only sets the message, and the
        // document is the same object as before.
        assertTrue(doc === e.state.doc)
    }

    @Test
    fun `ED20 undo and redo`() {
        val e = editor()
        e.commitLine(v(10, 10), v(100, 10))
        e.nudge(0.0, 0.0)
        // canUndo is true once the line commit and the zero nudge have run.
        assertTrue(e.state.canUndo)
        e.commitLine(v(10, 50), v(100, 50))
        e.undo()
        // Undo removes the second line, leaving one stroke in the shared drawing.
        assertEquals(1, shapes(e).single().strokes.size)
        assertTrue(e.state.canRedo)
        e.redo()
        assertEquals(2, shapes(e).single().strokes.size)
        e.undo(); e.undo()
        assertTrue(shapes(e).isEmpty())
        // Two more undos remove the first line, and the history is empty again.
        assertFalse(e.state.canUndo)
        // Repeated merge keys make one step.
        e.setSelectSettings(SelectSettings())
        e.commitLine(v(10, 10), v(100, 10))
        e.select(setOf(shapes(e).single().id))
        // Three nudges of 1 give tx=3, and one undo returns to 0, so the nudges form one step.
        repeat(3) { e.nudge(1.0, 0.0) }
        val moved = { shapes(e).single().transform.tx }
        assertEquals(3.0, moved(), 1e-6)
        e.undo()
        assertEquals(0.0, moved(), 1e-6)
    }

    @Test
    fun `ED21 free version limits a second light or particle source and downgrades export`() {
        val heard = mutableListOf<ProFeature>()
        ProLimits.onProNeeded = { heard += it }
        val e = editor()
        // The first emitter and the first light are allowed; a second of each returns null.
        assertNotNull(e.addEmitter(v(50, 50)))
        assertNull(e.addEmitter(v(150, 50)))
        assertNotNull(e.addLight(v(50, 150)))
        assertNull(e.addLight(v(150, 150)))
        // Particle parts are a fine setting.
        e.select(setOf(e.currentElements().first { it is app.dalririx.core.model.ParticleElement }.id))
        e.addParticlePart("b")
        // Adding a part in the free version is refused, so the emitter keeps its single part.
        assertEquals(1, e.selectedEmitter!!.parts.size)
        // Each refusal reports its feature once, in the order the calls were made.
        assertEquals(listOf(ProFeature.PARTICLE_SOURCES, ProFeature.LIGHT_SOURCES, ProFeature.PARTICLE_SETTINGS), heard)
        val out = ProLimits.effectiveExport(ExportSettings(fps = 60, transparent = true), 3840, 2160, 60)
        // A 60 fps transparent export comes back at 30 fps with transparency off.
        assertEquals(30, out.fps)
        assertFalse(out.transparent)
        assertNotEquals(ExportSettings(fps = 60, transparent = true), out)
    }
}
