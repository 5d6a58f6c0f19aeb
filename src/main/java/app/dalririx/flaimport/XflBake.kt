/*
 * Converts a document's rig layers and its particle and light content into plain keyframes and
 * symbols, and reports each lossy conversion through the note callback in Russian and English.
 * prepare sends every scene and symbol through bakeLayers. bakeLayers flattens rig layers with
 * bakeRig and hands any layer holding particles or lights to bakeFx. bakeFx renders the layer
 * frame by frame, turns draw ops into elements with toElement, and uses lightOps to approximate
 * lights as radial glows. The budget, sunNoted and newSymbols fields keep accumulating across
 * every prepare call on the same instance.
 */
package app.dalririx.flaimport

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.LoopSettings
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import java.util.TreeMap
import kotlin.math.cos
import kotlin.math.sin

/** Bakes rig poses to keyframes and particles/light to frames. */
class XflBake(private val note: (ru: String, en: String) -> Unit) {

    /**
     * Makes the sun note appear once per instance rather than once per sun light.
     */
    private var sunNoted = false
    /**
     * Effect symbols created by bakeFx, collected here until prepare appends them to the library.
     */
    private val newSymbols = mutableListOf<Symbol>()
    /**
     * Elements bakeFx may still emit, shared by every layer of every scene and symbol. When it
     * reaches zero, later frames are skipped and truncation is noted.
     */
    private var budget = MAX_SHAPES

    /** Bakes all scenes and symbols; effect symbols created along the way are
     *  appended to the library. Returns the document itself when nothing changed. */
    fun prepare(doc: Document): Document {
        // Scenes are baked before symbols, so scenes draw on the shared budget first.
        val scenes = doc.scenes.map { s ->
            s.copy(layers = bakeLayers(doc, s.name, s.layers))
        }
        val symbols = doc.library.symbols.map { sym ->
            sym.copy(layers = bakeLayers(doc, sym.name, sym.layers))
        }
        // Compares the lists with equals, so a document with nothing to bake comes back as the
        // same instance.
        if (newSymbols.isEmpty() && scenes == doc.scenes && symbols == doc.library.symbols
        ) return doc
        // New effect symbols go after the existing library symbols.
        return doc.copy(scenes = scenes, library = doc.library.copy(symbols = symbols + newSymbols))
    }

    private fun bakeLayers(doc: Document, ownerName: String, layers: List<Layer>): List<Layer> {
        val out = ArrayList<Layer>(layers.size)
        for (raw in layers) {
            // The rig is flattened first, so the effect scan below sees the baked keyframes.
            var l = if (raw.type == LayerType.RIG) bakeRig(doc, raw) else raw
            // Particle/light elements move to synthesized effect layers placed
            // before the layer; the layer itself keeps everything else.
            firstFx@ for (kf in l.keyframes) {
                if (kf.elements.isEmpty()) continue
                for (el in kf.elements) {
                    if (el is ParticleElement || el is LightElement) {
                        // Effect layers are added before the source layer, so they come ahead of
                        // it in the output list.
                        out += bakeFx(doc, ownerName, l)
                        // Strips particles and lights from every keyframe, because their rendered
                        // frames now live in the effect symbols.
                        l = l.copy(keyframes = l.keyframes.map { k ->
                            k.copy(elements = k.elements.filter {
                                it !is ParticleElement && it !is LightElement
                            })
                        })
                        break@firstFx
                    }
                }
            }
            out += l
        }
        return out
    }

    /** Rig -> ordinary keyframes; tweened poses are written frame by frame. */
    private fun bakeRig(doc: Document, l: Layer): Layer {
        // A rig without bones is only retyped, and no note is emitted for it.
        if (l.bones.isEmpty()) return l.copy(type = LayerType.NORMAL)
        var expandedTweens = false
        val ks = ArrayList<Keyframe>()
        for (kf in l.keyframes) {
            // Only tweened, non-empty keyframes longer than one frame are expanded. For example,
            // start 10 and duration 4 give four one-frame keyframes at frames 10 to 13.
            if (kf.tween != null && kf.duration > 1 && kf.elements.isNotEmpty()) {
                expandedTweens = true
                for (f in kf.start until kf.end) {
                    // The pose is evaluated on the original rig layer, bones included.
                    val elems = FrameEvaluator.elementsAt(l, f, doc.library).map { it.element }
                    // Note and sound are kept only on the first expanded frame, so each fires
                    // once.
                    ks += Keyframe(
                        start = f, duration = 1, elements = elems,
                        note = if (f == kf.start) kf.note else null,
                        sound = if (f == kf.start) kf.sound else null,
                    )
                }
            } else ks += kf
        }
        note(
            if (expandedTweens) "Кости рига не выгружаются: движение между позами записано кадр за кадром"
            else "Кости рига не выгружаются: позы записаны обычными ключевыми кадрами",
            if (expandedTweens) "Rig bones are not exported: movement between poses is written frame by frame"
            else "Rig bones are not exported: poses are written as regular keyframes",
        )
        // The bones are dropped along with the rig type.
        return l.copy(type = LayerType.NORMAL, bones = emptyList(), keyframes = ks)
    }

    /** Light + particles as graphic symbols "Эффекты · ..." (one per blend mode),
     *  each placed on its own layer for the timeline. */
    private fun bakeFx(doc: Document, ownerName: String, layer: Layer): List<Layer> {
        // total is the layer's frame count. A layer with zero length yields no effect layers.
        val total = layer.end
        if (total <= 0) return emptyList()
        // Host layer keeps only particles, with neutral display settings.
        val host = layer.copy(
            type = LayerType.NORMAL, parent = null, visible = true, opacity = 1.0,
            blend = BlendMode.NORMAL, depth = 0.0, attachToCamera = false, maskedBy = null,
            keyframes = layer.keyframes.map { kf ->
                kf.copy(kf.start, kf.duration, kf.elements.filterIsInstance<ParticleElement>(), kf.tween,
                    null, null, null, null)
            },
        )
        val hasParticles = host.keyframes.any { it.elements.isNotEmpty() }
        // A throwaway scene holding only the host layer lets RenderPlan draw the particles alone.
        val scene = Scene("bake", ownerName, listOf(host))
        // Guide strokes and guide layers are turned off so that only content ops are returned.
        val opts = RenderOptions(showGuides = false, showGuideLayers = false)
        // Per blend mode: frame -> elements drawn on that frame.
        val byBlend = LinkedHashMap<BlendMode, TreeMap<Int, MutableList<Element>>>()
        var sawLight = false
        var truncated = false
        for (f in 0 until total) {
            // The budget is checked once per frame, so a frame can overshoot it. With a budget of
            // 5 and a frame of 12 ops, all 12 are kept, the budget drops to -7, and the next frame
            // stops the loop.
            if (budget <= 0) { truncated = true; break }
            val ops = ArrayList<DrawOp>()
            if (hasParticles) ops += RenderPlan.build(doc, scene, f, opts)
            // Lights are read from the original layer, since the host has none.
            for (e in FrameEvaluator.elementsAt(layer, f, doc.library).map { it.element }) {
                if (e is LightElement) {
                    val lightOps = lightOps(e)
                    if (lightOps != null) { sawLight = true; ops += lightOps }
                }
            }
            for (op in ops) {
                // Ops that toElement rejects are skipped and cost no budget.
                val (blend, el) = toElement(op) ?: continue
                // The TreeMap keeps frames in ascending order for keyframe building. The
                // LinkedHashMap keeps blend modes in first-seen order, which sets the order of the
                // effect layers.
                byBlend.getOrPut(blend) { TreeMap() }
                    .getOrPut(f) { ArrayList() } += el
                budget--
            }
        }
        if (hasParticles) note(
            "Частицы записаны обычными кадрами (в символе «Эффекты»): настройки излучателя в файле недоступны",
            "Particles are written as regular frames (in an “Effects” symbol): emitter settings are not available in the file",
        )
        if (sawLight) note(
            "Свет записан приближённо: мягким свечением, без освещения объектов и теней",
            "Light is approximated as a soft glow, without lighting objects and shadows",
        )
        if (truncated) note(
            "Частицы и свет записаны не полностью: слишком много кадров и частиц",
            "Particles and light were written partially: too many frames and particles",
        )
        // Blend is carried by the instance, not by the stored elements, so each blend mode gets
        // its own symbol and layer.
        return byBlend.map { (blend, perFrame) ->
            val keyframes = ArrayList<Keyframe>()
            // Each drawn frame becomes a one-frame keyframe holding that frame's elements.
            for ((f, els) in perFrame) {
                keyframes += Keyframe(f, 1, els)
            }
            val last = keyframes.lastOrNull()
            // Example: with total 48 and the last drawn frame at 39, last.end is 40, so an empty
            // tail keyframe starts at 40 and lasts 8 frames. With no drawn frames, the tail covers
            // the whole length.
            if (last == null || last.end < total) {
                val tailStart = last?.end ?: 0
                keyframes += Keyframe(tailStart, total - tailStart)   // empty tail keeps the length
            }
            val syId = Ids.next("sy")
            // NORMAL adds no suffix; any other mode appends its lowercase name.
            val suffix = if (blend == BlendMode.NORMAL) "" else " · ${blend.name.lowercase()}"
            newSymbols += Symbol(
                syId, "Эффекты · ${layer.name}$suffix", SymbolType.GRAPHIC,
                listOf(Layer(Ids.next("ly"), "Кадры", keyframes = keyframes)),
            )
            // The instance loops from the symbol's first frame, so symbol time follows the
            // timeline.
            val instance = InstanceElement(
                Ids.next("el"), Affine.IDENTITY, syId, null, LoopSettings(LoopMode.LOOP, 0), blend = blend)
            // The effect layer takes the source layer's parent, visibility, lock, opacity, blend
            // and mask, and holds one keyframe spanning all total frames.
            Layer(
                Ids.next("ly"), "${layer.name} · эффекты", parent = layer.parent,
                color = layer.color, visible = layer.visible, locked = layer.locked,
                opacity = layer.opacity, blend = layer.blend, maskedBy = layer.maskedBy,
                keyframes = listOf(Keyframe(0, total, listOf(instance)))
            )
        }
    }

    /** Draw op -> element, preserving blend. */
    private fun toElement(op: DrawOp): Pair<BlendMode, Element>? = when (op) {
        is DrawOp.FillOp -> {
            // Fills with empty paths are dropped. Color, opacity, winding rule and gradient are
            // carried over.
            if (op.path.isEmpty) null else op.blend to ShapeElement(
                Ids.next("el"), Affine.IDENTITY, DrawingMode.OBJECT,
                listOf(Fill(Ids.next("f"), op.color, op.path, opacity = op.opacity,
                    nonZero = op.nonZero, gradient = op.gradient)),
            )
        }
        is DrawOp.StrokeOp ->
            if (op.guide || op.path.isEmpty) null else op.blend to ShapeElement(
                Ids.next("el"), Affine.IDENTITY, DrawingMode.OBJECT,
                strokes = listOf(StrokePath(Ids.next("s"), op.color, op.width, op.path,
                    opacity = op.opacity, cap = op.cap, join = op.join)),
            )
        is DrawOp.BitmapOp ->
            op.blend to BitmapElement(Ids.next("el"), op.transform, op.mediaId)
        is DrawOp.TextOp ->
            op.blend to TextElement(Ids.next("tx"), op.transform, op.text,
                op.style, op.boxWidth, op.opacity)
        else -> null
    }

    /**
     * Returns null for a sun light, for a radius under 1 after scaling, or for non-positive
     * intensity.
     */
    private fun lightOps(e: LightElement): List<DrawOp>? {
        if (e.kind == LightKind.SUN) {
            if (!sunNoted) {
                sunNoted = true
                note("Направленный свет (солнце) не перенесён",
                    "Directional light (sun) was not exported")
            }
            return null
        }
        // The center is where the transform maps the origin, which is its translation.
        val center = e.transform.apply(Vec2.ZERO)
        // Radius scaled by the transform's scale.
        val scale = kotlin.math.hypot(e.transform.a, e.transform.b).takeIf { it > 1e-6 } ?: 1.0
        // Example: radius 40 at scale 0.5 gives r=20.
        val r = (e.radius * scale).takeIf { it >= 1.0 && e.intensity > 0.0 } ?: return null
        // Alpha is capped at 0.8. Intensity 0.5 gives 0.4, so the stops are 0.4, 0.2 and 0.
        val a = e.intensity.coerceIn(0.0, 1.0) * 0.8
        // Keeps the low 24 color bits and forces the top byte to FF, so alpha comes only from the
        // gradient stops.
        val base = e.color and 0x00FFFFFF or (0xFF shl 24)
        // The transform scales the unit radial gradient by r and moves it onto the center.
        val gradient = Gradient(
            kind = GradientKind.RADIAL,
            stops = listOf(
                GradientStop(0.0, Colors.withAlpha(base, a)),
                GradientStop(0.45, Colors.withAlpha(base, a * 0.5)),
                GradientStop(1.0, Colors.withAlpha(base, 0.0)),
            ),
            matrix = Affine(r, 0.0, 0.0, r, center.x, center.y),
        )
        val shape = if (e.kind == LightKind.SPOT) {
            // The spot points along the transform's rotation. A cone of 60° gives a half-angle of
            // 30°, and the cone is clamped to the range 5° to 170°.
            val dir = kotlin.math.atan2(e.transform.b, e.transform.a)
            val half = Math.toRadians(e.cone.coerceIn(5.0, 170.0) / 2.0)
            val pts = ArrayList<Vec2>().apply {
                add(center)
                // Seventeen arc points from dir-half to dir+half, plus the center, form a closed
                // wedge.
                for (i in 0..16) {
                    val ang = dir - half + 2 * half * i / 16
                    add(Vec2(center.x + cos(ang) * r, center.y + sin(ang) * r))
                }
            }
            PathData.polyline(pts, closed = true)
        } else PathData.ellipse(center.x, center.y, r, r)
        // ADD blend lightens what lies beneath, which puts every light in a separate ADD effect
        // symbol.
        val fill = DrawOp.FillOp(shape, base, 1.0,
            BlendMode.ADD, null, "", e.id, gradient = gradient)
        return listOf(fill)
    }

    /**
     * Caps the total number of elements the effect baking emits for one instance.
     */
    companion object { const val MAX_SHAPES = 30000 }
}
