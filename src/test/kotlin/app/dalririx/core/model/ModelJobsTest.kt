/*
 * Checks the core model types with worked numbers: document creation and lookup, id generation,
 * affine matrices, colours, gradients, colour effects and filters. It also checks paths
 * round-tripping through SVG path text, with bounds, hit tests and distances. near compares
 * doubles and points with a 1e-9 tolerance, since matrix and trig results are not exact.
 */
package app.dalririx.core.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.PI

class ModelJobsTest {
    private fun near(e: Double, a: Double) = assertEquals(e, a, 1e-9)
    private fun near(e: Vec2, a: Vec2) { near(e.x, a.x); near(e.y, a.y) }

    @Test
    fun `M1 new document, scene lookup, symbols and ids`() {
        val doc = Document.new("d", 640, 480, 500)
        // The requested 500 fps comes back as 120.
        assertEquals(120, doc.fps)
        val scene = doc.scenes.single()
        // A new document has one scene, and its one layer holds a single one-frame keyframe at
        // frame 0.
        assertEquals(listOf(0 to 1), scene.layers.single().keyframes.map { it.start to it.duration })
        val sym = Symbol("sym_1", "S", SymbolType.values().first(), emptyList())
        val d2 = doc.copy(library = Library(symbols = listOf(sym)))
        assertEquals(scene, d2.scene(scene.id))
        // scene() also resolves symbol ids, and an unknown id falls back to the document's scene
        // instead of failing.
        assertEquals("S", d2.scene("sym_1").name)
        assertEquals(scene.id, d2.scene("nothing").id)
        assertTrue(d2.isSymbol("sym_1")); assertFalse(d2.isSymbol(scene.id))
        // Ids are the prefix, an underscore and six lowercase base-36 characters, and two calls
        // give different ids.
        assertTrue(Ids.next("ly").matches(Regex("ly_[0-9a-z]{6}")))
        assertNotEquals(Ids.next("x"), Ids.next("x"))
    }

    @Test
    fun `M2 affine compose, apply, inverse, decompose and list`() {
        val m = Affine.translate(10.0, 5.0) * Affine.rotate(PI / 2) * Affine.scale(2.0)
        // scale first, then rotate a quarter turn (y down), then translate
        near(Vec2(10.0, 7.0), m.apply(Vec2(1.0, 0.0)))
        near(Vec2(1.0, 0.0), m.inverse().apply(Vec2(10.0, 7.0)))
        val d = m.decompose()
        near(10.0, d.tx); near(5.0, d.ty); near(2.0, d.sx); near(2.0, d.sy); near(PI / 2, d.rotation); near(0.0, d.skew)
        // skewed and mirrored matrices survive decompose → compose
        val s = Affine(1.0, 0.5, 0.8, -2.0, 3.0, 4.0)
        // Each of the six matrix entries must come back within 1e-9, including a negative d, which
        // needs a mirror in the decomposition.
        s.decompose().compose().toList().zip(s.toList()).forEach { (a, b) -> near(b, a) }
        assertEquals(s, Affine.fromList(s.toList()))
        // An empty list gives the identity.
        assertEquals(Affine.IDENTITY, Affine.fromList(emptyList()))
        assertEquals(Affine.scale(3.0, 2.0), Affine.scale(3.0, 2.0).inverse().inverse())
    }

    @Test
    fun `M3 colours, gradients and effects`() {
        // The ARGB int 0x80FF0000 is written as #RRGGBBAA, so alpha 80 moves to the end.
        assertEquals("#FF000080", Colors.toHex(0x80FF0000.toInt()))
        assertEquals(0x80FF0000.toInt(), Colors.fromHex("#FF000080"))
        // Halfway between 0 and 255 is 127.5 per channel, which comes out as 0x80.
        assertEquals(0xFF808080.toInt(), Colors.lerp(0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0.5))
        // An overshooting ease clamps each channel instead of wrapping it.
        assertEquals(0xFFFF0000.toInt(), Colors.lerp(0xFF0000FF.toInt(), 0xFFFF0000.toInt(), 1.09))
        val g = Gradient(GradientKind.LINEAR, Gradient.DEFAULT_STOPS)
        assertEquals(0xFF808080.toInt(), g.colorAt(0.5))
        val fit = g.fittedTo(Rect(0.0, 0.0, 100.0, 40.0)).matrix
        // Fitted to a 100×40 box, gradient point (1,0) lands at (100,20): the right edge at mid
        // height.
        near(Vec2(100.0, 20.0), fit.apply(Vec2(1.0, 0.0)))
        val mid = Gradient.lerp(g, null, 0.5, 0, 0xFF000000.toInt())!!
        assertEquals(0xFF808080.toInt(), mid.colorAt(0.0))
        val bright = ColorEffect(mode = ColorMode.BRIGHTNESS, brightness = 0.5)
        // Brightness 0.5 halves each colour multiplier and adds 0.5 × 255 = 127.5 as an offset,
        // leaving alpha untouched.
        assertEquals(listOf(0.5, 0.5, 0.5, 1.0, 127.5, 127.5, 127.5, 0.0), bright.transform().toList())
        assertEquals(0.25, ColorEffect.lerp(ColorEffect(), bright, 0.5).brightness)
        assertEquals(50.0, Filter.lerp(listOf(Filter.adjustColor()), listOf(Filter.adjustColor(hue = 100.0)), 0.5)[0].hue)
        assertNull(CameraState(0.0, 0.0).colorTransform())
        // Camera brightness −0.5 leaves a first multiplier of 0.5.
        assertEquals(0.5, CameraState(0.0, 0.0, brightness = -0.5).colorTransform()!![0])
        assertEquals(50, Lightening.clamp(65))
    }

    @Test
    fun `M4 paths round trip through SVG, flatten, bound and hit`() {
        val p = PathData.parseSvg("M0 0 L10 0 Q10 10 5 10 C2 10 0 5 0 0 Z")
        assertEquals(5, p.cmds.size)
        // Printing gives back the exact input text, so parse and print round-trip.
        assertEquals("M0 0 L10 0 Q10 10 5 10 C2 10 0 5 0 0 Z", p.toSvg())
        assertEquals(p, PathData.parseSvg(p.toSvg()))
        // The parser takes a minus sign as a separator (1.5-2), exponent notation (3e1 = 30) and
        // commas. A second pair after M acts as a line, so the result is an open two-point
        // polyline.
        assertEquals(PathData.parseSvg("M1.5-2 3e1,4"), PathData.polyline(listOf(Vec2(1.5, -2.0), Vec2(30.0, 4.0)), false))
        val r = PathData.rect(0.0, 0.0, 10.0, 20.0)
        assertEquals(Rect(0.0, 0.0, 10.0, 20.0), r.bounds())
        assertTrue(r.contains(Vec2(5.0, 5.0))); assertFalse(r.contains(Vec2(15.0, 5.0)))
        // (15,5) lies 5 to the right of the rectangle's right edge at x = 10.
        assertEquals(5.0, r.distanceTo(Vec2(15.0, 5.0)))
        assertEquals(Rect(10.0, 0.0, 20.0, 20.0), r.transformed(Affine.translate(10.0, 0.0)).bounds())
        // An outer ellipse of radius 10 plus an inner polygon of radius 5 give two subpaths.
        val ring = PathData(PathData.ellipse(0.0, 0.0, 10.0, 10.0).cmds + PathData.ellipsePoly(0.0, 0.0, 5.0, 5.0).cmds)
        assertFalse(ring.contains(Vec2(0.0, 0.0)))           // even-odd hole
        assertTrue(ring.contains(Vec2(7.5, 0.0)))
        // Flattening gives one point list per subpath.
        assertEquals(2, ring.flatten().size)
        val b = ring.bounds()!!
        // Bounds span −10..10 on both axes, and bottom is the larger y.
        near(-10.0, b.left); near(10.0, b.bottom)
    }
}
