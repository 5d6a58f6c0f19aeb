/*
 * Checks the render pipeline. RenderPlan.build turns a document, scene and frame into a flat list
 * of DrawOps in scene coordinates, with clip and group pushes around masked or tinted content. Its
 * options switch lights, guides, camera, tint and particle batching. Lighting.apply adds overlay
 * fills to a built list, ColorPick reads a colour back from a list at a point, and PixelFilters
 * works on raw ARGB pixel arrays. The helpers build 200×100 one-scene documents whose layers each
 * hold one ten-frame key, so frame 5 shows everything.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.ColorEffect
import app.dalririx.core.model.ColorMode
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RenderJobsTest {
    /**
     * Opaque ARGB colours; toInt keeps the bit pattern, so these are negative Ints.
     */
    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()
    private val green = 0xFF00FF00.toInt()

    /**
     * A shape moved to (x,y) with one s×s square fill at its origin, whose fill id is the element
     * id plus "-f".
     */
    private fun box(id: String, x: Double, y: Double, s: Double, color: Int) =
        ShapeElement(id, Affine.translate(x, y), fills = listOf(Fill("$id-f", color, PathData.rect(0.0, 0.0, s, s))))

    /**
     * Every element sits in one keyframe starting at frame 0 and lasting 10 frames.
     */
    private fun layer(id: String, vararg els: app.dalririx.core.model.Element, type: LayerType = LayerType.NORMAL,
                      visible: Boolean = true, maskedBy: String? = null) =
        Layer(id, id, type = type, visible = visible, maskedBy = maskedBy, keyframes = listOf(Keyframe(0, 10, els.toList())))

    /**
     * Layers are passed top first; R1 shows that the last one listed draws first.
     */
    private fun doc(vararg layers: Layer, symbols: List<Symbol> = emptyList()) =
        Document("d", "d", 200, 100, 24, scenes = listOf(Scene("s", "s", layers.toList())), library = Library(symbols))

    /**
     * Only fill and stroke ops have a path; any other op gives null.
     */
    private fun bounds(op: DrawOp) = when (op) {
        is DrawOp.FillOp -> op.path.bounds()
        is DrawOp.StrokeOp -> op.path.bounds()
        else -> null
    }

    @Test
    fun `R1 frame gives ops in scene space, layer order, masks, groups, particles and lights`() {
        // The 10×10 square moved to (100,50) spans 100..110 by 50..60 in scene space.
        val sq = ShapeElement("sq", Affine.translate(100.0, 50.0),
            fills = listOf(Fill("f", red, PathData.rect(0.0, 0.0, 10.0, 10.0))),
            strokes = listOf(StrokePath("s", blue, 2.0, PathData.rect(0.0, 0.0, 10.0, 10.0))))
        val sym = Symbol("sym", "S", SymbolType.GRAPHIC, listOf(layer("sl", box("in", 0.0, 0.0, 10.0, red))))
        val tint = ColorEffect(ColorMode.TINT, tintColor = blue, tintAmount = 0.5)
        val inst = InstanceElement("inst", Affine.translate(5.0, 5.0), "sym", color = tint)
        // The light targets layer "top", so only that layer's content gets overlays.
        val light = LightElement("L", Affine.translate(90.0, 40.0), targets = listOf(LightTarget(LightTargetKind.LAYER, "top")))
        val pe = ParticleElement.single("pe", Affine.translate(50.0, 50.0), ParticleSettings())
        val d = doc(
            layer("top", sq, light),
            layer("hidden", box("h", 0.0, 0.0, 5.0, red), visible = false),
            layer("mask", box("m", 0.0, 0.0, 50.0, red), type = LayerType.MASK),
            layer("masked", inst, maskedBy = "mask"),
            layer("fx", pe),
            layer("bottom", box("under", 0.0, 0.0, 200.0, green)),
            symbols = listOf(sym),
        )
        val ops = RenderPlan.build(d, d.scenes[0], 5, RenderOptions())
        // Ops of other kinds map to null, so the indexOf checks below compare only fills, strokes
        // and group pushes.
        val ids = ops.map { (it as? DrawOp.FillOp)?.elementId ?: (it as? DrawOp.StrokeOp)?.elementId ?: (it as? DrawOp.GroupPush)?.elementId }
        // Bottom layer first, the top layer's fill and stroke last, in scene coordinates.
        assertEquals("under", ids.first())
        // A lit element appears twice with the same id, so !light picks the base fill rather than
        // its bloom.
        val fill = ops.filterIsInstance<DrawOp.FillOp>().single { it.elementId == "sq" && !it.light }
        assertEquals(Rect(100.0, 50.0, 110.0, 60.0), fill.path.bounds())
        assertEquals(2.0, ops.filterIsInstance<DrawOp.StrokeOp>().single { it.elementId == "sq" && !it.light }.width)
        assertTrue(ids.indexOf("under") < ids.indexOf("pe") && ids.indexOf("pe") < ids.indexOf("sq"))
        // Hidden layers and the mask's own shapes draw nothing.
        assertFalse("h" in ids || "m" in ids)
        // The masked instance: clip, tint group, its shape moved by the instance, pops.
        val c = ops.indexOfFirst { it is DrawOp.ClipPush }
        // The mask layer's 50×50 box becomes the clip path instead of being drawn.
        assertEquals(Rect(0.0, 0.0, 50.0, 50.0), (ops[c] as DrawOp.ClipPush).paths.single().bounds())
        val g = ops[c + 1] as DrawOp.GroupPush
        // The instance's tint becomes the group's colour transform, as a list.
        assertEquals(tint.transform().toList(), g.color)
        // The symbol's 10×10 box at its origin is moved by the instance's (5,5), giving 5..15.
        assertEquals(Rect(5.0, 5.0, 15.0, 15.0), bounds(ops[c + 2]))
        assertEquals(listOf(DrawOp.GroupPop, DrawOp.ClipPop), ops.subList(c + 3, c + 5))
        // Particles and the light's bloom on the lit layer.
        assertTrue(ids.count { it == "pe" } > 0)
        // Blooms are fills flagged light and drawn with additive blend.
        assertTrue(ops.any { it is DrawOp.FillOp && it.light && it.blend == BlendMode.ADD && it.elementId == "sq" })
        assertTrue(RenderPlan.build(d, d.scenes[0], 5, RenderOptions(lights = false)).none { it is DrawOp.FillOp && it.light })
    }

    @Test
    fun `guides, camera and batched particles follow the options`() {
        val guide = ShapeElement("g", strokes = listOf(StrokePath("gs", red, 1.0, PathData.rect(0.0, 0.0, 5.0, 5.0),
            role = app.dalririx.core.model.StrokeRole.GUIDE)))
        val cam = Layer("cam", "cam", type = LayerType.CAMERA, keyframes = listOf(Keyframe(0, 10, camera = CameraState(110.0, 50.0, brightness = 0.5))))
        val pe = ParticleElement.single("pe", Affine.translate(50.0, 50.0), ParticleSettings())
        val d = doc(cam, layer("a", box("b", 0.0, 0.0, 10.0, red), guide), layer("gl", box("gb", 0.0, 0.0, 5.0, red), type = LayerType.GUIDE), layer("fx", pe))
        val plain = RenderPlan.build(d, d.scenes[0], 5, RenderOptions())
        // By default, guide strokes are drawn with the guide flag set, and guide-layer shapes are
        // drawn too.
        assertTrue(plain.any { it is DrawOp.StrokeOp && it.guide } && plain.any { it is DrawOp.FillOp && it.elementId == "gb" })
        val noGuides = RenderPlan.build(d, d.scenes[0], 5, RenderOptions(showGuides = false, showGuideLayers = false))
        assertTrue(noGuides.none { it is DrawOp.StrokeOp && it.guide || it is DrawOp.FillOp && it.elementId == "gb" })
        // The camera 10 px right of centre moves content 10 px left and brightens the frame.
        val viewed = RenderPlan.build(d, d.scenes[0], 5, RenderOptions(applyCamera = true))
        // The stage centre is (100,50), so a camera at (110,50) shifts content by −10. Box b moves
        // from 0..10 to −10..0.
        assertEquals(Rect(-10.0, 0.0, 0.0, 10.0), viewed.filterIsInstance<DrawOp.FillOp>().first { it.elementId == "b" }.path.bounds())
        // The camera's brightness wraps the frame in a group that is the first op.
        assertEquals(CameraState(0.0, 0.0, brightness = 0.5).colorTransform(), (viewed.first() as DrawOp.GroupPush).color)
        // A batch expands to exactly the unbatched particle ops.
        val batched = RenderPlan.build(d, d.scenes[0], 5, RenderOptions(batchParticles = true))
        val batch = batched.filterIsInstance<DrawOp.ParticleBatch>().single()
        // Expanding the batch gives the same particle fills, in the same order, as the unbatched
        // plan.
        assertEquals(plain.filter { it is DrawOp.FillOp && it.elementId == "pe" }, batch.expand())
        assertEquals(plain, batched.expandParticles())
        // trailing particles keep the emitter's scale
        fun widths(trail: Boolean) = doc(layer("fx", ParticleElement.single("pe", Affine.scale(3.0), ParticleSettings(trail = trail))))
            .let { t -> RenderPlan.build(t, t.scenes[0], 5, RenderOptions()) }.filterIsInstance<DrawOp.FillOp>().map { Math.round(it.path.bounds()!!.width) }
        assertEquals(widths(false), widths(true))
        // a delayed part's trailing particles stay where the emitter was at their birth (x 120..130)
        val moving = ParticleElement("pe", parts = listOf(ParticlePart("p", settings = ParticleSettings(trail = true, speed = 0.0), delay = 0.5)))
        val path = Layer("fx", "fx", keyframes = listOf(Keyframe(0, 24, listOf(moving), tween = Tween(TweenType.MOTION)),
            Keyframe(24, 1, listOf(moving.copy(transform = Affine.translate(240.0, 0.0))))))
        // At 24 fps a delay of 0.5 is frame 12. The tween moves 240 px over 24 frames, 10 per
        // frame, so particles born at frames 12 and 13 sit at x 120..130, past the 100 checked
        // below.
        val trail = doc(path).let { t -> RenderPlan.build(t, t.scenes[0], 13, RenderOptions()) }.filterIsInstance<DrawOp.FillOp>()
        assertTrue(trail.isNotEmpty() && trail.all { it.path.bounds()!!.left > 100.0 })
        // a solid tint paints batched dots flat, as their expanded ops are
        assertFalse(RenderPlan.build(d, d.scenes[0], 5, RenderOptions(batchParticles = true, tint = red)).filterIsInstance<DrawOp.ParticleBatch>().single().gradient)
    }

    @Test
    fun `particle chains span adjacent keys and visibility follows parents`() {
        val s1 = ParticleSettings(rate = 10.0)
        val s2 = ParticleSettings(rate = 50.0)
        val k0 = Keyframe(0, 10, listOf(ParticleElement.single("pe", Affine.IDENTITY, s1)), tween = Tween(TweenType.MOTION))
        val k1 = Keyframe(10, 10, listOf(ParticleElement.single("pe", Affine.IDENTITY, s2)))
        val k2 = Keyframe(20, 10)
        val l = Layer("l", "l", keyframes = listOf(k0, k1, k2))
        // k0 tweens into k1 and both hold emitter "pe", so the chain is those two. The empty k2 is
        // left out.
        assertEquals(listOf(k0, k1), RenderPlan.particleChain(l, k1, "pe"))
        val track = RenderPlan.particleTracks(listOf(k0, k1), k1.elements[0] as ParticleElement, 10).single()
        // The first key is smooth because it tweens on, and the last is not.
        assertEquals(listOf(0.0 to true, 1.0 to false), track.keys.map { it.time to it.smooth })
        // Halfway along, the rate is 10 + (50 − 10) × 0.5 = 30.
        assertEquals(30.0, track.settingsAt(0.5).rate, 1e-9)
        val folder = Layer("f", "f", type = LayerType.FOLDER, visible = false)
        val child = Layer("c", "c", parent = "f")
        val sc = Scene("s", "s", listOf(folder, child))
        // A hidden folder hides its child even though the child is visible itself.
        assertFalse(RenderPlan.isLayerVisible(sc, child))
        assertTrue(RenderPlan.isLayerVisible(sc.copy(layers = listOf(folder.copy(visible = true), child)), child))
    }

    @Test
    fun `R2 lighting adds blooms that colour pick skips`() {
        val rect = PathData.rect(0.0, 0.0, 100.0, 100.0)
        // One opaque red 100×100 fill with no gradient, tagged with ids "a" and "e".
        val ops = listOf(DrawOp.FillOp(rect, red, 1.0, BlendMode.NORMAL, null, "a", "e"))
        val ctx = Lighting.Ctx(ops)
        // A shade light on object "e" adds two overlays: an additive bloom and a multiplied shade.
        ctx.lights += Lighting.At(LightElement("L", targets = listOf(LightTarget(LightTargetKind.OBJECT, "e")), shade = true), Affine.translate(0.0, 50.0), 1.0)
        val lit = Lighting.apply(ops, ctx)
        assertEquals(listOf(BlendMode.NORMAL, BlendMode.ADD, BlendMode.MULTIPLY), lit.map { it.blend })
        assertTrue(lit.drop(1).all { it is DrawOp.FillOp && it.light && it.gradient != null })
        // Picking inside the square skips the light overlays and returns the base red fill.
        // Outside the square, at x = 150, nothing is hit and the background is reported.
        assertEquals(ColorPick.Picked(red, ColorPick.Kind.FILL), ColorPick.at(lit, Vec2(50.0, 50.0), -1))
        assertEquals(ColorPick.Kind.BACKGROUND, ColorPick.at(lit, Vec2(150.0, 50.0), -1).kind)
        // An excluded object gets no overlay.
        val ex = Lighting.Ctx(ops).also { it.lights += Lighting.At(ctx.lights[0].e.copy(exclude = listOf("a")), Affine.IDENTITY, 1.0) }
        assertEquals(ops, Lighting.apply(ops, ex))
        // Gradient colour at a point, and a clip that misses hides the fill.
        val g = Gradient(GradientKind.LINEAR, listOf(GradientStop(0.0, red), GradientStop(1.0, blue)), Affine(50.0, 0.0, 0.0, 50.0, 50.0, 0.0))
        // Under scale 50 and shift 50, x = 100 maps to unit 1, the blue end.
        assertEquals(blue, ColorPick.gradientAt(g, Vec2(100.0, 0.0)))
        val clipped = listOf(DrawOp.ClipPush(listOf(PathData.rect(0.0, 0.0, 10.0, 10.0)))) + ops + DrawOp.ClipPop
        // The clip covers only 0..10, so (50,50) falls outside it and the fill under it is not
        // picked.
        assertEquals(ColorPick.Kind.BACKGROUND, ColorPick.at(clipped, Vec2(50.0, 50.0), -1).kind)
        // A bitmap mesh maps the drawn point back to the texture.
        val mesh = BitmapMesh(floatArrayOf(0f, 0f, 10f, 0f, 0f, 10f), floatArrayOf(0f, 0f, 20f, 0f, 0f, 20f), shortArrayOf(0, 1, 2))
        // Point (10,4) in the drawn triangle (0,0),(20,0),(0,20) lies at 0.5 and 0.2 along its
        // edges. In the triangle (0,0),(10,0),(0,10) that is (5,2), the only point where the
        // lookup answers green.
        val pick = ColorPick.at(listOf(DrawOp.BitmapOp("img", Affine.IDENTITY, 1.0, layerId = "a", elementId = "b", mesh = mesh)), Vec2(10.0, 4.0), -1) { _, x, y ->
            if (Math.abs(x - 5.0) < 1e-6 && Math.abs(y - 2.0) < 1e-6) green else null
        }
        assertEquals(ColorPick.Picked(green, ColorPick.Kind.IMAGE), pick)
    }

    @Test
    fun `R3 pixel filters blur, shadow and adjust colour`() {
        val w = 7
        // A 7×7 transparent image with one opaque white pixel at the centre (3,3).
        val src = IntArray(w * w).also { it[3 * w + 3] = -1 }
        val blurred = PixelFilters.apply(src, w, w, listOf(Filter(FilterType.BLUR, blurX = 2.0, blurY = 2.0, quality = 1)), 1.0)
        // Blur spreads alpha into the right-hand neighbour and lowers the centre below full alpha.
        assertTrue(blurred[3 * w + 4] ushr 24 > 0 && blurred[3 * w + 3] ushr 24 < 255)
        val shadow = PixelFilters.apply(src, w, w, listOf(Filter(FilterType.DROP_SHADOW, blurX = 0.0, blurY = 0.0, distance = 2.0, angle = 0.0)), 1.0)
        // A distance of 2 at angle 0 puts opaque black two pixels to the right, at (5,3), while
        // the source pixel stays white on top.
        assertEquals(0xFF000000.toInt(), shadow[3 * w + 5])
        assertEquals(-1, shadow[3 * w + 3])
        assertEquals(4, PixelFilters.margin(listOf(Filter(FilterType.BLUR, blurX = 2.0, blurY = 1.0)), 1.0))
        val grey = PixelFilters.apply(intArrayOf(red), 1, 1, listOf(Filter.adjustColor(saturation = -100.0)), 1.0)[0]
        // Full desaturation makes red equal blue, and the result differs from pure red.
        assertEquals((grey shr 16) and 0xFF, grey and 0xFF)
        assertNotEquals(red, grey)
        // 50% black (alpha 0x80 = 128) over white leaves 255 × (255 − 128) / 255 = 127, or 0x7F,
        // per channel, with full alpha.
        assertEquals(0xFF7F7F7F.toInt(), PixelFilters.over(0x80000000.toInt(), -1))
    }
}
