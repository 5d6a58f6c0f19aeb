/*
 * Exercises the drawing core on small fixed scenes: polygon booleans measured by area, brush
 * strokes built from samples, region fill inside a closed ring, eraser modes, hit testing on a
 * moved shape, particle counts and rate ramps, and pin warps on shapes, bitmaps and symbol
 * instances. The shared 100x100 square fill and the horizontal line across it at y=50 give most
 * checks known edges, so each expected number comes from those sizes.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Pin
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class DrawJobsTest {
    /**
     * Corner (x, y), then clockwise in screen space with side s; the ring is left open, and
     * callers that need it closed append the first point themselves.
     */
    private fun sq(x: Double, y: Double, s: Double) = listOf(Vec2(x, y), Vec2(x + s, y), Vec2(x + s, y + s), Vec2(x, y + s))
    /**
     * Sums Planar.area over all rings first and takes the absolute value of the total, not of each
     * ring.
     */
    private fun area(rings: List<List<Vec2>>) = abs(rings.sumOf { Planar.area(it) })
    private val square = Fill("f", 0xFF000000.toInt(), PathData.rect(0.0, 0.0, 100.0, 100.0))
    /**
     * A 2-wide black line across the middle of the square, from (0,50) to (100,50), so shapes
     * built from it have both a fill and a stroke.
     */
    private val line = StrokePath("s", 0xFF000000.toInt(), 2.0, PathData.polyline(listOf(Vec2(0.0, 50.0), Vec2(100.0, 50.0)), false))
    private val shape = ShapeElement("e", fills = listOf(square), strokes = listOf(line))

    @Test fun d1PolygonBooleans() {
        // a spans x 0..10 and b spans x 5..15, both over y 0..10, so they overlap in a 5x10 strip
        // of area 50: the union is 100+100-50 = 150, a minus b leaves the 0..5 strip of 50, and
        // the intersection is the strip itself.
        val a = listOf(sq(0.0, 0.0, 10.0)); val b = listOf(sq(5.0, 0.0, 10.0))
        assertEquals(150.0, area(Planar.boolean(a, b, Planar.Companion.Op.UNION)), 1e-6)
        assertEquals(50.0, area(Planar.boolean(a, b, Planar.Companion.Op.DIFFERENCE)), 1e-6)
        assertEquals(50.0, area(Planar.boolean(a, b, Planar.Companion.Op.INTERSECT)), 1e-6)
    }

    @Test fun d2BrushStrokesAndPresets() {
        val sb = StrokeBuilder(BrushSettings.INK)
        // 51 samples from x=0 to x=100 in steps of 2, with pressure rising from 0.2 to 0.2 +
        // 50/62.5 = 1.0 at the last sample.
        for (i in 0..50) sb.add(i * 2.0, 0.0, 0.2 + i / 62.5)
        sb.finishPoints()
        val b = sb.outline().bounds()!!
        // A width over 90 shows the outline spans the 100-unit run; a height over 1 shows it has
        // thickness rather than being a bare line.
        assertTrue(b.right - b.left > 90 && b.bottom - b.top > 1, "outline follows the samples: $b")
        // Each preset gets 41 samples along a diagonal at pressure 0.8, and the check depends on
        // its style: STROKE must give a non-empty outline, STRETCH a non-empty stretched list, and
        // any other style stamps with finalTail = true.
        for (p in BrushSettings.PRESETS) {
            val s = StrokeBuilder(p)
            for (i in 0..40) s.add(i * 3.0, i * 1.0, 0.8)
            s.finishPoints()
            val made = when (p.style) {
                BrushStyle.STROKE -> !s.outline().isEmpty
                BrushStyle.STRETCH -> s.stretched().isNotEmpty()
                else -> s.stamps(finalTail = true).isNotEmpty()
            }
            assertTrue(made, p.id)
        }
    }

    @Test fun d3RegionFill() {
        // The 100x100 square with its first point appended, so the ring is closed.
        val ring = sq(0.0, 0.0, 100.0).let { it + it.first() }
        val area = Rect(-50.0, -50.0, 150.0, 150.0)
        val inside = RegionFill.fill(listOf(ring to 2.0), area, Vec2(50.0, 50.0))
        assertFalse(inside.leaked)
        val b = inside.path!!.bounds()!!
        // The fill must hug the ring's edges at 0 and 100, with a few units of slack on each side.
        assertTrue(b.left in -2.0..5.0 && b.right in 95.0..102.0, "$b")
        val outside = RegionFill.fill(listOf(ring to 2.0), area, Vec2(120.0, 120.0))
        // A seed outside the ring at (120,120) must either produce no path or be flagged as
        // leaked.
        assertTrue(outside.path == null || outside.leaked)
    }

    @Test fun d4EraserModes() {
        // A vertical cut at x=50 from above the square to below it, so it crosses both the fill
        // and the line.
        val cut = listOf(Vec2(50.0, -10.0), Vec2(50.0, 110.0))
        val els = listOf(shape)
        val normal = Eraser.erase(els, cut, 5.0, EraserMode.NORMAL).single() as ShapeElement
        // NORMAL cuts the line into two strokes, one on each side of the cut.
        assertEquals(2, normal.strokes.size)
        // The full square has area 10000, so anything under 9500 shows a band was removed from the
        // fill.
        assertTrue(area(normal.fills.flatMap { it.path.flatten() }) < 9500.0)
        val fills = Eraser.erase(els, cut, 5.0, EraserMode.FILLS).single() as ShapeElement
        // FILLS leaves the stroke list equal to the original and changes only the fills.
        assertEquals(listOf(line), fills.strokes); assertTrue(fills.fills != shape.fills)
        val lines = Eraser.erase(els, cut, 5.0, EraserMode.LINES).single() as ShapeElement
        // LINES is the reverse: the fill list stays the original square and the line splits in
        // two.
        assertEquals(listOf(square), lines.fills); assertEquals(2, lines.strokes.size)
    }

    @Test fun d5HitTesting() {
        // The translation puts the shape over x 200..300, so each probe point below is chosen
        // relative to that box.
        val moved = shape.copy(transform = Affine.translate(200.0, 0.0))
        val lib = Library()
        assertTrue(HitTest.top(listOf(moved), Vec2(220.0, 20.0), lib) is HitTest.Hit.OnFill)
        // (250,53) lies 3 units from the line at y=50 and inside the fill, and it is reported as a
        // stroke hit.
        assertTrue(HitTest.top(listOf(moved), Vec2(250.0, 53.0), lib) is HitTest.Hit.OnStroke)
        // (20,20) is where the shape lies before its transform, so a null result shows the hit
        // test uses the translated position.
        assertNull(HitTest.top(listOf(moved), Vec2(20.0, 20.0), lib))
        assertEquals(moved to square, HitTest.fillAt(listOf(moved), Vec2(290.0, 90.0)))
        // With the stroke removed, the bounds are exactly the square shifted by 200.
        assertEquals(Rect(200.0, 0.0, 300.0, 100.0), HitTest.sceneBounds(moved.copy(strokes = emptyList()), lib))
        // Two barriers are expected from the shape's one fill and one stroke.
        assertEquals(2, HitTest.barriers(listOf(moved)).size)
    }

    @Test fun d6ParticlesAreDeterministicAndCounted() {
        val s = ParticleSettings(rate = 30.0, life = 10.0, lifeVar = 0.0)
        // Two runs with the same inputs give equal lists, so the simulation is repeatable.
        assertEquals(ParticleSim.at(s, 24, 24), ParticleSim.at(s, 24, 24))
        // The counts here fit one second of time: 30 per second plus one at the start gives 31,
        // and with no life variance none has expired.
        assertEquals(31, ParticleSim.at(s, 24, 24).size)
        val burst = s.copy(emitMode = EmitMode.BURST, burstCount = 12)
        assertEquals(12, ParticleSim.at(burst, 30, 24).size)
        val bursts = s.copy(emitMode = EmitMode.BURSTS, burstCount = 5, burstInterval = 0.5)
        // Read as the same one second, bursts at 0, 0.5 and 1.0 give 3 x 5 = 15 particles.
        assertEquals(15, ParticleSim.at(bursts, 24, 24).size)
        // A preset keeps its own cap: fire holds at most 50 particles.
        assertEquals(50, ParticleSim.at(ParticlePresets.byId("fire")!!.settings, 48, 24).size)
        // A smooth key after time 0 keeps its rate until its time and ramps from there, as its settings do.
        val ramp = ParticleTrack(listOf(ParticleTrack.Key(1.0, s.copy(rate = 10.0), true), ParticleTrack.Key(3.0, s, false)))
        // Rate 10 holds from 0 to 1, giving 10; from 1 to 2 it ramps linearly from 10 toward 30
        // and reaches 20, averaging 15, for a total of 25.
        assertEquals(25.0, ramp.emitted(2.0), 1e-9)
        // The 5th particle is due at 5 / 10 = 0.5 while the rate is still flat.
        assertEquals(0.5, ramp.birthTime(5), 1e-9)
        // Consistent with emitted: 25 particles have been born by time 2.0.
        assertEquals(2.0, ramp.birthTime(25), 1e-9)
    }

    @Test fun d7MeshWarps() {
        // The corners are listed top-left, top-right, bottom-left, bottom-right, which is not ring
        // order; index 3 is (100,100).
        val corners = listOf(Vec2(0.0, 0.0), Vec2(100.0, 0.0), Vec2(0.0, 100.0), Vec2(100.0, 100.0))
        // Each pin starts with its current position equal to its rest position, so the warp begins
        // as the identity.
        val warp = Warp(corners.mapIndexed { i, p -> Pin("p$i", p, p) })
        // Only the bottom-right pin moves, 30 units out along each axis.
        val bent = WarpOps.movePin(warp, "p3", Vec2(130.0, 130.0))
        val el = ShapeElement("w", fills = listOf(square), warp = bent)
        // Flattening twice gives every point of the deformed fill's outline as one list.
        val pts = WarpOps.deformed(el).fills.single().path.flatten().flatten()
        assertTrue(Vec2(130.0, 130.0) in pts && Vec2.ZERO in pts, "the pin's corner moves, the far one stays")
        assertTrue(pts.any { it.x > 110.0 && it.y in 40.0..60.0 }, "the side near the pin follows it")
        // The moved part is hit where it now lies, and the mesh maps it back to its rest place.
        assertTrue(HitTest.top(listOf(el), Vec2(120.0, 120.0), Library()) is HitTest.Hit.OnFill)
        val mesh = WarpOps.meshOf(el)!!
        val pos = WarpOps.solve(mesh, bent)
        // solve gives the pin mesh's current positions, and toRest maps the moved corner back to
        // about (100,100), within 0.5.
        val back = WarpOps.toRest(mesh, pos, Vec2(130.0, 130.0))!!
        assertEquals(100.0, back.x, 0.5); assertEquals(100.0, back.y, 0.5)
        // A picture gets a mesh over its pixels; without a warp it gets none.
        val pic = BitmapElement("b", mediaId = "m", warp = bent)
        // For a 100x100 bitmap, the mesh's rest points and the solved positions have the same
        // count, and the last position is the moved corner.
        val (bm, bp) = WarpOps.bitmapMesh(pic, 100, 100)!!
        assertEquals(bm.rest.size, bp.size)
        assertEquals(Vec2(130.0, 130.0), bp.last())
        assertNull(WarpOps.bitmapMesh(pic.copy(warp = null), 100, 100))
        // A symbol instance is bent over its symbol's bounds, and its bounds follow.
        val layer = Layer("l", "L", keyframes = listOf(Keyframe(0, 1, listOf(ShapeElement("in", fills = listOf(square))))))
        val lib = Library(symbols = listOf(Symbol("sym", "S", SymbolType.GRAPHIC, listOf(layer))))
        val inst = InstanceElement("i", symbolId = "sym", warp = bent)
        // whereOn returns a point-mapping function; the symbol's corner (100,100) lands on the
        // pin's new place.
        assertEquals(Vec2(130.0, 130.0), WarpOps.whereOn(inst, lib)(Vec2(100.0, 100.0)))
        // The instance's local bounds stretch to the moved corner's x.
        assertEquals(130.0, HitTest.localBounds(inst, lib)!!.right, 1e-6)
    }

    @Test fun warpStiffnessBonesAndTween() {
        // Pin a stays at the origin, and pin b rests at (100,0) but sits at (100,50).
        val pins = listOf(Pin("a", Vec2(0.0, 0.0), Vec2(0.0, 0.0)), Pin("b", Vec2(100.0, 0.0), Vec2(100.0, 50.0)))
        val el = ShapeElement("w", fills = listOf(square))
        // A stretch by three pins: the loose (affine) fit follows it exactly, the rigid one resists it.
        val stretch = listOf(Pin("a", Vec2.ZERO, Vec2.ZERO), Pin("b", Vec2(100.0, 0.0), Vec2(200.0, 0.0)), Pin("c", Vec2(0.0, 100.0), Vec2(0.0, 100.0)))
        val loose = WarpOps.whereOn(el.copy(warp = Warp(stretch, stiffness = 0.0)))(Vec2(50.0, 50.0))
        // So (50,50) maps to (100,50).
        assertEquals(100.0, loose.x, 1e-6); assertEquals(50.0, loose.y, 1e-6)
        // Full stiffness keeps the point well short of the affine result of 100.
        assertTrue(WarpOps.whereOn(el.copy(warp = Warp(stretch, stiffness = 1.0)))(Vec2(50.0, 50.0)).x < 95.0)
        // With bones a point along the bone between two pins stays on it.
        val boned = WarpOps.whereOn(el.copy(warp = Warp(pins, bones = true)))(Vec2(25.0, 0.0))
        // (25,0) is a quarter of the way along the bone from a to b, so it maps to a quarter of
        // the way from (0,0) to (100,50): (25,12.5).
        assertEquals(25.0, boned.x, 1e-6); assertEquals(12.5, boned.y, 1e-6)
        // Without bones the same point drifts more than half a unit off x=25.
        assertTrue(abs(WarpOps.whereOn(el.copy(warp = Warp(pins)))(Vec2(25.0, 0.0)).x - 25.0) > 0.5)
        // Tweening: a pin present on one side only heads for where its rest point lies on the other.
        val half = WarpOps.between(Warp(pins), null, 0.5, { it }, { it })!!
        assertEquals(Vec2(100.0, 25.0), half.pins[1].pos)
        // With no warp on either side there is nothing to tween, and the result is null.
        assertNull(WarpOps.between(null, null, 0.5, { it }, { it }))
        assertNotNull(WarpOps.between(null, Warp(pins), 0.0, { it }, { it }))
    }
}
