/*
 * Finds what lies under a scene-space point and builds snap barriers; nothing is stored between
 * calls. `top` and `fillAt` walk elements from last to first, so the element drawn on top is
 * tested first. Each one maps the point into the element's local space with the inverse transform
 * before testing it. `localBounds`, `sceneBounds`, `instanceBounds` and `symbolBounds` compute
 * extents, and the last two call each other through nested instances with a depth cap. `barriers`
 * goes the other way, pushing shape geometry out into scene space as flattened polylines.
 */
package app.dalririx.core.draw

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps

/** Geometric hit testing in scene art space (what's under the pointer, and
 *  snap barriers). Each point is mapped into the element's local space
 *  through the inverse of its transform. */
object HitTest {

    /**
     * Every hit carries the element, and stroke and fill hits also carry the matched path, taken
     * from the original undeformed shape where possible.
     */
    sealed class Hit {
        abstract val element: Element
        data class OnFill(override val element: ShapeElement, val fill: Fill) : Hit()
        data class OnStroke(override val element: ShapeElement, val stroke: StrokePath) : Hit()
        data class OnInstance(override val element: InstanceElement) : Hit()
        data class OnBitmap(override val element: BitmapElement) : Hit()
        data class OnText(override val element: TextElement) : Hit()
        /** Particle emitter — selectable as a whole object. */
        data class OnParticles(override val element: ParticleElement) : Hit()
        /** 2D light — selectable as a whole object. */
        data class OnLight(override val element: LightElement) : Hit()
    }

    /** Top-most element under point p. Within a shape, strokes win over fills.
     * A particle/light emitter is hit on its whole logical rect. */
    fun top(
        elements: List<Element>,
        p: Vec2,
        library: Library,
        tolerance: Double = 6.0,
        at: At? = null
    ): Hit? {
        // The last list entry is topmost, so the first match returned is the visible one.
        for (el in elements.asReversed()) {
            val local = el.transform.inverse().apply(p)
            when (el) {
                is ShapeElement -> {
                    // Testing uses the warped geometry, but the returned stroke or fill is looked
                    // up by id in the original element, falling back to the deformed one if no id
                    // matches.
                    val wel = WarpOps.deformed(el)
                    // Strokes are checked before fills, so an outline wins over the body under it.
                    // A stroke with width 4 and tolerance 6 is hit within 8 units of its path.
                    wel.strokes.asReversed().firstOrNull { s ->
                        s.path.distanceTo(local) <= s.width / 2 + tolerance
                    }?.let { return Hit.OnStroke(el, el.strokes.firstOrNull { s -> s.id == it.id } ?: it) }
                    // Fills get no tolerance; the point must lie inside the path.
                    wel.fills.asReversed().firstOrNull { f -> f.path.contains(local) }
                        ?.let { return Hit.OnFill(el, el.fills.firstOrNull { f -> f.id == it.id } ?: it) }
                }
                is InstanceElement -> {
                    // An instance whose bounds come out null can never be hit.
                    instanceBounds(el, library, at)?.inflate(tolerance)?.let { b ->
                        if (b.contains(local)) return Hit.OnInstance(el)
                    }
                }
                is BitmapElement -> {
                    // A bitmap whose media id is missing from the library is never hit; otherwise
                    // warped bounds are preferred over the full image rectangle.
                    library.media.find { it.id == el.mediaId }?.let { m ->
                        val b = localBounds(el, library) ?: Rect(0.0, 0.0, m.width.toDouble(), m.height.toDouble())
                        if (b.contains(local)) return Hit.OnBitmap(el)
                    }
                }
                is TextElement -> {
                    // Text is hit on its measured box from the local origin, widened by the
                    // tolerance.
                    val size = TextMetrics.size(el)
                    if (Rect(0.0, 0.0, size.first, size.second).inflate(tolerance).contains(local)) {
                        return Hit.OnText(el)
                    }
                }
                is ParticleElement -> {
                    // Whole-emitter hit on its logical rect (tolerance for edge clicks).
                    if (el.localBounds().inflate(tolerance).contains(local)) {
                        return Hit.OnParticles(el)
                    }
                }
                is LightElement -> {
                    if (el.localBounds().inflate(tolerance).contains(local)) {
                        return Hit.OnLight(el)
                    }
                }
            }
        }
        return null
    }

    /** Top-most (element, fill) whose normal fill contains p (for paint bucket). */
    fun fillAt(elements: List<Element>, p: Vec2): Pair<ShapeElement, Fill>? {
        for (el in elements.asReversed()) {
            if (el !is ShapeElement) continue
            val local = el.transform.inverse().apply(p)
            // Only normal-blend fills of shapes count, and strokes are ignored, so non-shape
            // elements and strokes never stop the search.
            el.fills.asReversed().firstOrNull {
                it.blend == BlendMode.NORMAL && it.path.contains(local)
            }?.let { return el to it }
        }
        return null
    }

    /** Element-local bounds. For instances: current symbol frame bounds (fallback across frames). */
    fun localBounds(e: Element, library: Library, at: At? = null): Rect? {
        // A shape whose paths give no bounds yields null, as does a bitmap with unknown media.
        return when (e) {
            is ShapeElement -> {
                // Bounds of the deformed fill and stroke paths.
                val dw = WarpOps.deformed(e)
                (dw.fills.map { it.path } + dw.strokes.map { it.path })
                    .mapNotNull { it.bounds() }.reduceOrNull { a, b -> a.union(b) }
            }
            is InstanceElement -> {
                // The warp mesh replaces the symbol bounds only when the warp has been moved; its
                // points (the pair's second value) set the rectangle.
                val mesh = e.warp?.takeIf { it.moved }?.let { WarpOps.instanceMesh(e, library) }
                mesh?.let { Rect.of(it.second) } ?: instanceBounds(e, library, at)
            }
            is BitmapElement -> (library.media.find { it.id == e.mediaId } ?: return null)
                .let { m ->
                    val mesh = e.warp?.takeIf { w -> w.moved }
                        ?.let { WarpOps.bitmapMesh(e, m.width, m.height) }
                    if (mesh != null) Rect.of(mesh.second)
                    else Rect(0.0, 0.0, m.width.toDouble(), m.height.toDouble())
                }
            is TextElement -> {
                val s = TextMetrics.size(e)
                Rect(0.0, 0.0, s.first, s.second)
            }
            // Logical extents of the emitter / light.
            is ParticleElement -> e.localBounds()
            is LightElement -> e.localBounds()
        }
    }

    /** Bounds in scene art space (local bounds through transform). */
    fun sceneBounds(e: Element, library: Library, at: At? = null): Rect? {
        // Mapping all four corners means a rotated element gets the larger axis-aligned box around
        // the turned rectangle.
        val b = localBounds(e, library, at) ?: return null
        return Rect.of(listOf(
            Vec2(b.left, b.top), Vec2(b.right, b.top),
            Vec2(b.right, b.bottom), Vec2(b.left, b.bottom),
        ).map { e.transform.apply(it) })
    }

    /** Current-frame bounds of an instance. */
    fun instanceBounds(e: InstanceElement, library: Library, at: At? = null, depth: Int = 0): Rect? {
        // The depth cap ends recursion through instances nested more than eight levels deep,
        // including a symbol that contains itself.
        if (depth > 8) return null
        val sym = library.symbol(e.symbolId) ?: return null
        // Without a playback position the loop's first frame is wrapped into the symbol length. A
        // first frame of -3 with length 10 gives ((-3 % 10) + 10) % 10 = 7. Length is at least 1
        // to avoid a zero modulus.
        val f = if (at != null) FrameEvaluator.symbolFrame(e, at.keyStart, at.frame, sym)
        else {
            val n = e.loop.firstFrame; val len = maxOf(1, sym.length)
            ((n % len) + len) % len
        }
        // If the chosen frame has nothing drawable, frames are scanned in order, and null comes
        // back if none has bounds.
        symbolBounds(sym, f, library, depth)?.let { return it }
        // fallback: first frame that has any bounds
        return (0 until sym.length).asSequence()
            .mapNotNull { symbolBounds(sym, it, library, depth) }.firstOrNull()
    }

    /**
     * Start of the containing keyframe and the frame being evaluated, passed to
     * `FrameEvaluator.symbolFrame`.
     */
    data class At(val keyStart: Int, val frame: Int)

    private fun symbolBounds(sym: Symbol, f: Int, library: Library, depth: Int): Rect? {
        var u: Rect? = null
        for (layer in sym.layers) {
            // Folder, guide, mask, camera and hidden layers add nothing to a symbol's extent.
            if (layer.type == LayerType.FOLDER || layer.type == LayerType.GUIDE ||
                layer.type == LayerType.MASK || layer.type == LayerType.CAMERA || !layer.visible
            ) continue
            // A layer with no keyframe at this frame is skipped.
            val kf = TimelineOps.keyframeAt(layer, f) ?: continue
            for (re in FrameEvaluator.elementsAt(layer, f, library)) {
                // Nested instances are timed from this layer's keyframe start and go one level
                // deeper.
                val lb = if (re.element is InstanceElement) {
                    instanceBounds(re.element, library, At(kf.start, f), depth + 1)
                } else localBounds(re.element, library)
                val b = lb ?: continue
                // Corner order does not matter here, since only the box around the mapped points
                // is kept.
                val world = Rect.of(listOf(
                    Vec2(b.left, b.top), Vec2(b.right, b.bottom),
                    Vec2(b.right, b.top), Vec2(b.left, b.bottom)
                ).map { re.element.transform.apply(it) }) ?: continue
                // The first box seeds the union, and later boxes widen it.
                u = u?.union(world) ?: world
            }
        }
        return u
    }

    /** Snap barriers from flattened scene-space polylines. */
    fun barriers(elements: List<Element>, withOwners: Boolean = true): List<Barrier> {
        val out = ArrayList<Barrier>()
        elements.forEachIndexed { i, raw ->
            val owner = if (withOwners) i else -1
            val el = if (raw is ShapeElement) WarpOps.deformed(raw) else raw
            if (el is ShapeElement) {
                // The identity check skips rebuilding paths that would come out unchanged.
                val identity = el.transform == Affine.IDENTITY
                for (st in el.strokes) {
                    var p = st.path
                    if (!identity) p = p.transformed(el.transform)
                    // Each flattened polyline of a stroke becomes its own barrier and keeps the
                    // stroke width.
                    for (c in p.flatten()) out.add(Barrier.Stroke(c, st.width, owner))
                }
                // Enclosed bodies: only normal-blend, unclipped fills
                for (f in el.fills) {
                    if (f.blend != BlendMode.NORMAL) continue
                    if (f.clipTo != null) continue
                    var p = f.path
                    if (!identity) p = p.transformed(el.transform)
                    // Polylines with fewer than three points enclose no area and are dropped, and
                    // a fill adds a body only if at least one loop remains.
                    val loops = p.flatten().filter { it.size >= 3 }
                    if (loops.isNotEmpty()) out.add(Barrier.Body(loops, owner))
                }
            }
        }
        return out
    }
}
