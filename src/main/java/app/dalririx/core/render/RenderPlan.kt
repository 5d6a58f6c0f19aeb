package app.dalririx.core.render

import app.dalririx.core.audio.RenderVisibility
import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.draw.ParticleTrack
import app.dalririx.core.draw.WarpOps
import app.dalririx.core.draw.WidthProfile
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokeRole
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Expands particle batches back into ordinary draw ops; returns the list
 * unchanged when it contains none.
 */
fun List<DrawOp>.expandParticles(): List<DrawOp> =
    if (none { it is DrawOp.ParticleBatch }) this
    else flatMap { if (it is DrawOp.ParticleBatch) it.expand() else listOf(it) }

/**
 * The render pipeline: one frame of a scene as draw ops in scene coordinates, painted in list
 * order. Layers paint from the last in the list (bottom) to the first (top); inside a layer the
 * elements, and inside a shape its fills and then its strokes, paint in list order.
 */
object RenderPlan {

    /** Particle soft dot: the unit circle, mapped per particle. */
    private val UNIT = PathData.ellipse(0.0, 0.0, 1.0, 1.0)

    /** Draw ops of [scene] at [frame]. */
    fun build(doc: Document, scene: Scene, frame: Int, opts: RenderOptions): List<DrawOp> {
        val out = ArrayList<DrawOp>()
        val ctx = if (opts.lights) Lighting.Ctx(out) else null
        val cam = if (opts.applyCamera) FrameEvaluator.cameraAt(scene, frame) else null
        val b = Builder(doc, opts, out, ctx)
        b.layers(scene.layers, frame, opts.alpha, null, 0) { l ->
            if (opts.applyCamera) FrameEvaluator.cameraMatrix(doc, cam, l.depth, l.attachToCamera) else Affine.IDENTITY
        }
        val lit = if (ctx != null && ctx.lights.isNotEmpty()) Lighting.apply(out, ctx) else out
        return if (cam != null && opts.cameraEffects && cam.hasEffects) cameraEffects(doc, cam, lit) else lit
    }

    /** The layer and every parent up its chain are visible. */
    fun isLayerVisible(scene: Scene, layer: Layer): Boolean = RenderVisibility.visible(scene.layers, layer)

    /**
     * The run of adjacent keyframes of [layer] that carry the particle element [elementId],
     * including [k], in timeline order; particle time counts from its first keyframe.
     */
    fun particleChain(layer: Layer, k: Keyframe, elementId: String): List<Keyframe> {
        fun carries(kf: Keyframe) = kf.elements.any { it.id == elementId && it is ParticleElement }
        val chain = ArrayDeque(listOf(k))
        var p = k
        while (chain.size < layer.keyframes.size) {
            p = layer.keyframes.firstOrNull { it !== p && it.end == p.start && carries(it) } ?: break
            chain.addFirst(p)
        }
        var n = k
        while (chain.size < layer.keyframes.size) {
            n = TimelineOps.nextKeyframe(layer, n)?.takeIf { it !== n && carries(it) } ?: break
            chain.addLast(n)
        }
        return chain.toList()
    }

    /**
     * One settings track per part of [pe]: a key per keyframe of [chain] at its time from the
     * chain start, eased towards the next key when the keyframe has a tween.
     */
    fun particleTracks(chain: List<Keyframe>, pe: ParticleElement, fps: Int): List<ParticleTrack> =
        pe.parts.indices.map { i ->
            ParticleTrack(chain.map { kf ->
                val own = kf.elements.firstOrNull { it.id == pe.id } as? ParticleElement ?: pe
                ParticleTrack.Key((kf.start - chain[0].start).toDouble() / fps, own.partSettings(i), kf.tween != null)
            })
        }

    /** Camera colour, blur and vignette over the whole frame. */
    private fun cameraEffects(doc: Document, cam: CameraState, ops: List<DrawOp>): List<DrawOp> {
        val out = ArrayList<DrawOp>(ops.size + 3)
        val blur = if (cam.blur > 0.05) listOf(Filter(FilterType.BLUR, blurX = cam.blur, blurY = cam.blur)) else emptyList()
        out += DrawOp.GroupPush(cam.colorTransform(), blur, 1.0, BlendMode.NORMAL, "camera", "camera")
        out += ops
        out += DrawOp.GroupPop
        if (cam.vignette > 0.001) {
            // Clear over the middle, darkening to the vignette colour at the corners.
            val w = doc.width.toDouble(); val h = doc.height.toDouble()
            val r = hypot(w, h) / 2
            val edge = Colors.withAlpha(cam.vignetteColor, cam.vignette.coerceIn(0.0, 1.0))
            val g = Gradient(
                GradientKind.RADIAL,
                listOf(GradientStop(0.0, edge and 0x00FFFFFF), GradientStop(0.5, edge and 0x00FFFFFF), GradientStop(1.0, edge)),
                Affine(r, 0.0, 0.0, r, w / 2, h / 2),
            )
            out += DrawOp.FillOp(PathData.rect(0.0, 0.0, w, h), edge, 1.0, BlendMode.NORMAL, null, "camera", "vignette", gradient = g)
        }
        return out
    }

    /** Emits the ops of one build into [out], collecting lights and owner ranges into [ctx]. */
    private class Builder(val doc: Document, val opts: RenderOptions, val out: MutableList<DrawOp>, val ctx: Lighting.Ctx?) {
        val fps = doc.fps.coerceAtLeast(1)
        private val sprites = HashMap<String, Sprite?>()

        /** Paints [ls] bottom to top; [base] gives each layer's matrix, [owner] the scene layer id. */
        fun layers(ls: List<Layer>, frame: Int, alpha: Double, owner: String?, depth: Int, base: (Layer) -> Affine) {
            for (layer in ls.asReversed()) {
                if (!drawn(ls, layer)) continue
                val lid = owner ?: layer.id
                val m = base(layer)
                val mask = layer.maskedBy?.let { id -> ls.firstOrNull { it.id == id && it.type == LayerType.MASK } }
                if (mask != null) out += DrawOp.ClipPush(maskPaths(mask, frame, base(mask), depth))
                val group = layer.blend != BlendMode.NORMAL
                if (group) out += DrawOp.GroupPush(null, emptyList(), layer.opacity, layer.blend, lid, "")
                content(layer, frame, m, if (group) alpha else alpha * layer.opacity, lid, depth)
                if (group) out += DrawOp.GroupPop
                if (mask != null) out += DrawOp.ClipPop
            }
        }

        private fun drawn(ls: List<Layer>, l: Layer): Boolean = when (l.type) {
            LayerType.FOLDER, LayerType.CAMERA, LayerType.AUDIO, LayerType.MASK -> false
            LayerType.GUIDE -> opts.showGuideLayers && RenderVisibility.visible(ls, l)
            else -> RenderVisibility.visible(ls, l)
        }

        /** The mask layer's fills at [frame], as clip paths. */
        private fun maskPaths(mask: Layer, frame: Int, m: Affine, depth: Int): List<PathData> {
            val tmp = ArrayList<DrawOp>()
            Builder(doc, opts.copy(tint = null), tmp, null).content(mask, frame, m, 1.0, mask.id, depth)
            return tmp.filterIsInstance<DrawOp.FillOp>().map { it.path }
        }

        fun content(layer: Layer, frame: Int, m: Affine, alpha: Double, lid: String, depth: Int) {
            val kf = TimelineOps.keyframeAt(layer, frame) ?: return
            for (r in FrameEvaluator.elementsAt(layer, frame, doc.library)) element(layer, kf, frame, r.element, m, alpha * r.alpha, lid, depth)
        }

        private fun paint(c: Int): Int = opts.tint?.let { Colors.withAlpha(it, Colors.alpha(c)) } ?: c

        private fun element(layer: Layer, kf: Keyframe, frame: Int, e: Element, m: Affine, alpha: Double, lid: String, depth: Int) {
            when (e) {
                is ShapeElement -> shape(WarpOps.deformed(e), m, alpha, lid)
                is TextElement -> out += DrawOp.TextOp(
                    e.text, if (opts.tint != null) e.style.copy(color = paint(e.style.color)) else e.style,
                    e.boxWidth, m * e.transform, alpha * e.alpha, BlendMode.NORMAL, lid, e.id,
                )
                is BitmapElement -> {
                    val media = doc.library.media.find { it.id == e.mediaId }
                    val mesh = if (media != null && e.warp?.moved == true) WarpOps.bitmapMesh(e, media.width, media.height)?.let { (mesh, pos) ->
                        bitmapMesh(mesh, pos, Affine.IDENTITY)
                    } else null
                    out += DrawOp.BitmapOp(e.mediaId, m * e.transform, alpha, BlendMode.NORMAL, lid, e.id, mesh)
                }
                is InstanceElement -> instance(kf, frame, e, m, alpha, lid, depth)
                is ParticleElement -> particles(layer, kf, frame, e, m, alpha, lid, depth)
                is LightElement -> ctx?.lights?.add(Lighting.At(e, m * e.transform, alpha))
            }
        }

        private fun shape(s: ShapeElement, m: Affine, alpha: Double, lid: String) {
            val mm = m * s.transform
            val paths = s.fills.associate { it.id to it.path }
            for (f in s.fills) {
                out += DrawOp.FillOp(
                    f.path.transformed(mm), paint(f.color), f.opacity * alpha, f.blend,
                    f.clipTo?.let { paths[it]?.transformed(mm) }, lid, s.id, f.nonZero,
                    if (opts.tint == null) f.gradient?.let { it.copy(matrix = mm * it.matrix) } else null,
                )
            }
            for (st in s.strokes) {
                val guide = st.role == StrokeRole.GUIDE
                if (guide && !opts.showGuides) continue
                val k = widthScale(st.scale, mm)
                val prof = st.profile
                if (prof != null) {
                    // A width profile has no single width: it paints as its filled outline.
                    val outline = st.outlineMemo ?: PathData(st.path.flatten().filter { it.size >= 2 }
                        .map { WidthProfile.outline(it, prof, st.width) }.filter { it.size >= 3 }
                        .flatMap { PathData.polyline(it, true).cmds }).also { st.outlineMemo = it }
                    out += DrawOp.FillOp(outline.transformed(mm), paint(st.color), st.opacity * alpha, st.blend, null, lid, s.id, nonZero = true)
                } else out += DrawOp.StrokeOp(
                    st.path.transformed(mm), paint(st.color), st.width * k, st.opacity * alpha, st.blend, guide, lid, s.id,
                    st.cap, st.join, st.dashPattern()?.map { it * k }, hairline = st.width <= 0.0,
                )
            }
        }

        /** How much a stroke thickens under [m], following its scale mode. */
        private fun widthScale(mode: StrokeScale, m: Affine): Double = when (mode) {
            StrokeScale.NORMAL -> sqrt(abs(m.a * m.d - m.b * m.c))
            StrokeScale.NONE -> 1.0
            StrokeScale.HORIZONTAL -> hypot(m.a, m.b)
            StrokeScale.VERTICAL -> hypot(m.c, m.d)
        }

        private fun instance(kf: Keyframe, frame: Int, e: InstanceElement, m: Affine, alpha: Double, lid: String, depth: Int) {
            if (depth >= opts.maxSymbolDepth) return
            val sym = doc.library.symbol(e.symbolId) ?: return
            val sf = FrameEvaluator.symbolFrame(e, kf.start, frame, sym)
            val mm = m * e.transform
            val from = out.size
            if (e.needsGroup) {
                val mesh = if (e.warp?.moved == true) WarpOps.instanceMesh(e, doc.library)?.let { (mesh, pos) -> bitmapMesh(mesh, pos, mm) } else null
                out += DrawOp.GroupPush(
                    if (e.color.isNone) null else e.color.transform().toList(), e.filters.filter { it.enabled },
                    alpha * e.alpha, e.blend, lid, e.id, mesh,
                )
                layers(sym.layers, sf, 1.0, lid, depth + 1) { mm }
                out += DrawOp.GroupPop
            } else layers(sym.layers, sf, alpha * e.alpha, lid, depth + 1) { mm }
            ctx?.owners?.add(Lighting.Range(e.id, from, out.size))
        }

        /** A warp mesh as a texture mesh: rest points are the texture, [pos] the drawn points, both through [m]. */
        private fun bitmapMesh(mesh: WarpOps.Mesh, pos: List<Vec2>, m: Affine): BitmapMesh {
            val tex = FloatArray(pos.size * 2)
            val at = FloatArray(pos.size * 2)
            for (i in pos.indices) {
                val r = m.apply(mesh.rest[i]); val p = m.apply(pos[i])
                tex[i * 2] = r.x.toFloat(); tex[i * 2 + 1] = r.y.toFloat()
                at[i * 2] = p.x.toFloat(); at[i * 2 + 1] = p.y.toFloat()
            }
            return BitmapMesh(tex, at, ShortArray(mesh.triangleCount * 3) { mesh.tris[it].toShort() })
        }

        private fun particles(layer: Layer, kf: Keyframe, frame: Int, pe: ParticleElement, m: Affine, alpha: Double, lid: String, depth: Int) {
            val chain = particleChain(layer, kf, pe.id)
            val start = chain.first().start
            val tracks = if (chain.size > 1) particleTracks(chain, pe, fps) else null
            // Trailing particles stay where the emitter was at their birth.
            val shift = ParticleSim.stageShift(pe)
            val at = HashMap<Int, Affine>()
            val place = { t: Double ->
                val f = maxOf(start, start + Math.floor((t - shift) * fps).toInt())
                m * at.getOrPut(f) {
                    FrameEvaluator.elementsAt(layer, f, doc.library).firstOrNull { it.element.id == pe.id }?.element?.transform ?: pe.transform
                }
            }
            val local = m * pe.transform
            val from = out.size
            ParticleSim.effectAt(pe, frame - start, fps, tracks, place).forEachIndexed { i, group ->
                val ps = group.filter { it.alpha > 0.0 }
                if (ps.isEmpty()) return@forEachIndexed
                val s = pe.partSettings(i)
                val sprite = if (s.look == ParticleLook.SPRITE) s.spriteSymbol?.takeIf { depth < opts.maxSymbolDepth }?.let { id -> sprites.getOrPut(id) { doc.library.symbol(id)?.let { sprite(it, depth + 1) } } } else null
                val mats = ps.map { p ->
                    // World-space (trailing) particles still take the emitter's scale.
                    val k = if (p.world) sqrt(abs(local.a * local.d - local.b * local.c)) else 1.0
                    val base = if (p.world) Affine.translate(p.x, p.y) * Affine.scale(k) else local * Affine.translate(p.x, p.y)
                    val v = hypot(p.vx, p.vy) / maxOf(k, 1e-9)
                    val turn = if (s.stretch > 0 && v > 1e-6) Affine.rotate(atan2(p.vy, p.vx)) else Affine.rotate(Math.toRadians(p.angle))
                    // Stretch smears a particle along its motion over one frame.
                    val sx = if (s.stretch > 0 && v > 1e-6 && p.size > 1e-9) 1 + s.stretch * v / (fps * 2 * p.size) else 1.0
                    if (sprite == null) base * turn * Affine.scale(p.size * sx, p.size)
                    else {
                        val k = 2 * p.size / maxOf(sprite.width, sprite.height, 1e-9)
                        base * turn * Affine.scale(k * sx, k) * Affine.translate(-sprite.width / 2, -sprite.height / 2)
                    }
                }
                val frames = IntArray(ps.size) { if (sprite == null) 0 else (ps[it].k % sprite.frameCount).toInt() }
                val exact = {
                    val ops = ArrayList<DrawOp>()
                    for ((j, p) in ps.withIndex()) {
                        if (sprite == null) {
                            val c = paint(p.color)
                            val g = if (opts.tint == null) Gradient(GradientKind.RADIAL, listOf(GradientStop(0.0, c), GradientStop(1.0, c and 0x00FFFFFF)), mats[j]) else null
                            ops += DrawOp.FillOp(UNIT.transformed(mats[j]), c, p.alpha * alpha, BlendMode.NORMAL, null, lid, pe.id, gradient = g)
                        } else {
                            val o = if (s.spriteTint) opts.copy(tint = p.color, lights = false) else opts.copy(lights = false)
                            Builder(doc, o, ops, null).layers(sprite.sym.layers, frames[j], p.alpha * alpha, lid, sprite.depth) { mats[j] * sprite.origin }
                        }
                    }
                    ops
                }
                if (opts.batchParticles) {
                    val mm = DoubleArray(ps.size * 6)
                    for (j in ps.indices) mats[j].toList().forEachIndexed { q, x -> mm[j * 6 + q] = x }
                    out += DrawOp.ParticleBatch(
                        sprite == null, sprite == null && opts.tint == null, mm, IntArray(ps.size) { paint(ps[it].color) },
                        DoubleArray(ps.size) { ps[it].alpha * alpha }, BooleanArray(ps.size) { sprite != null && s.spriteTint },
                        frames, sprite?.source, BlendMode.NORMAL, lid, pe.id, exact,
                    )
                } else out += exact()
            }
            ctx?.owners?.add(Lighting.Range(pe.id, from, out.size))
        }

        /** A sprite symbol laid out from 0 to its size, with [origin] moving its bounds there. */
        private inner class Sprite(val sym: Symbol, box: Rect, val depth: Int) {
            val width = maxOf(box.width, 1e-9)
            val height = maxOf(box.height, 1e-9)
            val frameCount = maxOf(1, sym.length)
            val origin = Affine.translate(-box.left, -box.top)
            val source = DrawOp.SpriteSource(sym.id, width, height, frameCount) { f, tinted ->
                val ops = ArrayList<DrawOp>()
                val o = if (tinted) opts.copy(tint = WHITE, lights = false) else opts.copy(lights = false)
                Builder(doc, o, ops, null).layers(sym.layers, f, 1.0, "sprite", depth) { origin }
                ops
            }
        }

        private fun sprite(sym: Symbol, depth: Int): Sprite? {
            // The box holds every frame, so a sprite keeps one size as it animates.
            val ops = ArrayList<DrawOp>()
            val b = Builder(doc, opts.copy(lights = false), ops, null)
            for (f in 0 until sym.length) b.layers(sym.layers, f, 1.0, "sprite", depth) { Affine.IDENTITY }
            val box = ops.mapNotNull {
                when (it) {
                    is DrawOp.FillOp -> it.path.bounds()
                    is DrawOp.StrokeOp -> it.path.bounds()?.inflate(it.width / 2)
                    else -> null
                }
            }.reduceOrNull { a, c -> a.union(c) } ?: return null
            return Sprite(sym, box, depth)
        }
    }

    private const val WHITE = 0xFFFFFFFF.toInt()
}
