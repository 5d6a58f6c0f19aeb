/*
 * Works out what a layer or scene shows at one frame from the keyframes around it: it finds the
 * keyframe covering the frame and checks whether its tween can run. It then blends the element
 * transforms, colours, filters, warps, lights and rig bones toward the next keyframe. Element
 * pairing (pairs), pivot lookup (pivotOf) and matrix blending (interpolate) feed elementsAt, while
 * tweenState gates it and also drives the timeline messages from tweenProblem. Separately,
 * symbolFrame maps elapsed time onto a symbol's own timeline, and cameraAt with cameraMatrix turn
 * camera keyframes plus shake and depth parallax into a view matrix. The object holds no state, so
 * calls may come in any order.
 */
package app.dalririx.core.eval

import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.WarpOps
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.ColorEffect
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Filter
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.lerp
import app.dalririx.core.ops.TimelineOps
import kotlin.math.PI
import kotlin.math.max

/**
 * Evaluating the frame: position and transform of each element —
 * interpolation between keyframes; everything in between is computed on the fly.
 */
object FrameEvaluator {

    /** Element with its rendering opacity. */
    data class Resolved(val element: Element, val alpha: Double = 1.0)

    /** Tween state: NONE / OK / NO_END_KEY / INCOMPATIBLE. */
    enum class TweenState { NONE, OK, NO_END_KEY, INCOMPATIBLE }

    /** Checks the tween: how the animation between the keyframe and the next one works. */
    fun tweenState(layer: Layer, kf: Keyframe): TweenState {
        // A missing tween gives NONE; a missing following keyframe gives NO_END_KEY before the
        // tween type is looked at, so an unfinished tween is reported that way whatever the keys
        // contain.
        val t = kf.tween ?: return TweenState.NONE
        val next = TimelineOps.nextKeyframe(layer, kf) ?: return TweenState.NO_END_KEY
        return when (t.type) {
            // Shape tweens depend only on whether Morph accepts the two element lists.
            TweenType.SHAPE -> if (Morph.morphable(kf.elements, next.elements)) TweenState.OK else TweenState.INCOMPATIBLE
            TweenType.MOTION, TweenType.CLASSIC -> {
                // Motion and classic tweens are OK when both keys carry a camera or when at least
                // one element pair matches; otherwise INCOMPATIBLE.
                val camOk = kf.camera != null && next.camera != null
                if (camOk || pairs(kf.elements, next.elements).isNotEmpty()) TweenState.OK else TweenState.INCOMPATIBLE
            }
        }
    }

    /** Checks the tween: returns a message for the timeline, or null if everything is fine. */
    fun tweenProblem(layer: Layer, kf: Keyframe): String? {
        // No tween means no message, even before the state is computed; next is fetched here
        // because the shape message needs to know whether the next key is empty.
        val tween = kf.tween ?: return null
        val next = TimelineOps.nextKeyframe(layer, kf)
        // OK and NONE produce no message.
        return when (tweenState(layer, kf)) {
            FrameEvaluator.TweenState.OK, FrameEvaluator.TweenState.NONE -> null
            FrameEvaluator.TweenState.NO_END_KEY -> L(
                "The animation is waiting for the next keyframe: add a key further on this layer and it will run up to it.",
                "Анимация ждёт следующий ключевой кадр: добавьте ключ дальше на этом слое, и она пойдёт до него.",
            )
            FrameEvaluator.TweenState.INCOMPATIBLE -> when (tween.type) {
                TweenType.SHAPE ->
                    if (kf.elements.isEmpty() || (next?.elements.orEmpty()).isEmpty()) {
                        L("One of the keys is empty: draw a shape in both keys.",
                            "В одном из ключей пусто: нарисуйте фигуру в обоих ключах.")
                    } else {
                        L("Shape animation works with drawings. The key has a symbol or image: for those choose “Motion animation”.",
                            "Анимация формы работает с нарисованным. В ключе символ или картинка, для них выберите «Анимацию движения».")
                    }
                else -> L("Motion animation moves the same object. The keys have no object in common:",
                    "Анимация движения двигает один и тот же объект. В ключах нет общего объекта:") + " " +
                    L("make the drawing a symbol (or use “Shape animation” for drawings).",
                        "сделайте рисунок символом (или используйте «Анимацию формы» для нарисованного).")
            }
        }
    }

    /**
     * Matches elements between two keyframes: by id, and if that fails — by symbol;
     * a single element on each side is matched when both are of the same kind.
     * Every element of [b] is matched at most once.
     */
    fun pairs(a: List<Element>, b: List<Element>): List<Pair<Element, Element>> {
        // Holds ids from b that are already taken, so each element of b is paired at most once;
        // elements of a are not tracked.
        val used = mutableSetOf<String>()
        val result = mutableListOf<Pair<Element, Element>>()
        for (e in a) {
            // An id match is tried first.
            var match: Element? = b.firstOrNull { it.id == e.id && it.id !in used }
            // For instances without an id match, the first unused instance of the same symbol in b
            // is taken; e.g. a=[x of S] and b=[y of S, z of S] gives (x, y).
            if (match == null && e is InstanceElement) {
                match = b.firstOrNull {
                    it is InstanceElement && it.symbolId == e.symbolId && it.id !in used
                }
            }
            // Last resort, only when each key holds exactly one element: the same Kotlin class is
            // enough and ids are ignored, e.g. two ShapeElements with different ids pair up.
            if (match == null && a.size == 1 && b.size == 1 && e::class == b[0]::class && b[0].id !in used) {
                match = b[0]
            }
            // Elements of a with no partner are left out, and the result keeps the order of a.
            if (match != null) {
                used.add(match.id)
                result.add(e to match)
            }
        }
        return result
    }

    /** Elements of the given frame with an interpolated transform between keyframes. */
    fun elementsAt(layer: Layer, frame: Int, library: Library? = null): List<Resolved> {
        // A frame with no keyframe shows nothing.
        val kf = TimelineOps.keyframeAt(layer, frame) ?: return emptyList()
        // The untouched keyframe content, each with the default alpha 1.0, returned whenever
        // interpolation cannot run.
        val base = kf.elements.map { Resolved(it) }
        // Interpolation runs only from a non-empty keyframe with a valid tween,
        // and not on the keyframe's own first frame.
        val tween = kf.tween ?: return base
        if (kf.elements.isEmpty()) return base
        if (tweenState(layer, kf) != TweenState.OK) return base
        // On the keyframe's own first frame the stored elements are shown exactly.
        if (frame == kf.start) return base
        // The !! relies on tweenState having returned OK, which it only does when a next keyframe
        // exists.
        val next = TimelineOps.nextKeyframe(layer, kf)!!
        // Linear progress through the keyframe, e.g. start 10, duration 20, frame 15 gives 0.25.
        val raw = (frame - kf.start).toDouble() / kf.duration
        val e = Easing.apply(tween.ease, raw) // overall ease — warps, morph and rig
        // Each property runs through its own easing curve from tween.easeOf, all from the same raw
        // progress, so position can ease while rotation stays linear.
        val eMove = Easing.apply(tween.easeOf(TweenProp.POSITION), raw) // position
        val eRot = Easing.apply(tween.easeOf(TweenProp.ROTATION), raw)  // rotation
        val eSca = Easing.apply(tween.easeOf(TweenProp.SCALE), raw)     // scale (size)
        val eCol = Easing.apply(tween.easeOf(TweenProp.COLOR), raw)     // color (transparency + color effect)
        val eFlt = Easing.apply(tween.easeOf(TweenProp.FILTERS), raw)   // filters
        return when (tween.type) {
            TweenType.SHAPE -> {
                // Warps are baked into shapes first so the morph runs on the deformed geometry;
                // the blended shape takes the id of the first element of this key and replaces all
                // of them.
                val mixed = Morph.at(
                    kf.elements.deformedElements(), next.elements.deformedElements(),
                    e, kf.elements.first().id,
                )
                listOf(Resolved(mixed))
            }
            TweenType.MOTION, TweenType.CLASSIC -> {
                // Maps each element id of this key to its partner in the next key; elements with
                // no partner are shown as stored.
                val nextById = pairs(kf.elements, next.elements).associate { it.first.id to it.second }
                val resolved = kf.elements.map { el ->
                    val target = nextById[el.id] ?: return@map Resolved(el)
                    // Rotation and scale happen around the center of the element's drawing.
                    val pivot = pivotOf(el, library)
                    // Position, rotation and scale each advance by their own eased progress,
                    // around the element's pivot.
                    val moved = el.withTransform(interpolate(el.transform, target.transform, eMove, eRot, eSca, tween, pivot))
                    // Alpha, color, filters, warps and lights are interpolated inside the element itself.
                    val interpolated = when {
                        // Alpha and colour effect follow the colour progress, filters follow the
                        // filter progress, and warps follow the overall ease.
                        moved is InstanceElement && target is InstanceElement -> {
                            val from = el as InstanceElement
                            moved.copy(
                                alpha = lerp(from.alpha, target.alpha, eCol),
                                color = ColorEffect.lerp(moved.color, target.color, eCol),
                                filters = Filter.lerp(moved.filters, target.filters, eFlt),
                                // Warps are blended through each instance's own mapping;
                                // without a library the points are used as they are.
                                warp = if (moved.warp != null || target.warp != null) WarpOps.between(
                                    from.warp, target.warp, e,
                                    library?.let { WarpOps.whereOn(from, it) } ?: { it },
                                    library?.let { WarpOps.whereOn(target, it) } ?: { it },
                                ) else moved.warp,
                            )
                        }
                        // Shape warps need no library; their mapping comes from the shapes
                        // themselves.
                        moved is ShapeElement && target is ShapeElement && (moved.warp != null || target.warp != null) -> {
                            val from = el as ShapeElement
                            moved.copy(
                                warp = WarpOps.between(
                                    from.warp, target.warp, e,
                                    WarpOps.whereOn(from), WarpOps.whereOn(target),
                                ),
                            )
                        }
                        moved is BitmapElement && target is BitmapElement && (moved.warp != null || target.warp != null) -> {
                            // Both warps are mapped with the picture's size; if the picture
                            // is not in the library, the points are used as they are.
                            val from = el as BitmapElement
                            // The picture is looked up by the mediaId of this key's bitmap, and
                            // its size maps both sides' warps.
                            val item = library?.media?.find { it.id == moved.mediaId }
                            moved.copy(
                                warp = WarpOps.between(
                                    from.warp, target.warp, e,
                                    item?.let { WarpOps.whereOn(from, it.width, it.height) } ?: { it },
                                    item?.let { WarpOps.whereOn(target, it.width, it.height) } ?: { it },
                                ),
                            )
                        }
                        // Light interpolates between key frames like the rest.
                        moved is LightElement && target is LightElement -> moved.lerp(target, eCol)
                        else -> moved
                    }
                    // Every branch keeps the default alpha of 1.0; instance transparency lives in
                    // the element's own alpha.
                    Resolved(interpolated)
                }
                // Rigging: the bones move between keyframes by interpolation, and each binding
                // pulls its element behind. Elements are looked up by id among the interpolated ones.
                if (layer.type == LayerType.RIG && layer.bones.isNotEmpty()) {
                    // Lets Rig work on the interpolated elements rather than the raw keyframe
                    // ones.
                    val resolvedById = resolved.associate { it.element.id to it.element }
                    // Rig.between receives the bones, both keys' elements and the overall ease;
                    // the callback swaps in the interpolated element by id, falling back to the
                    // raw one.
                    Rig.between(layer.bones, kf.elements, next.elements, e) { el, _ -> resolvedById[el.id] ?: el }
                        .map { rigged ->
                            val interpolated = resolvedById[rigged.id]
                            Resolved(
                                if (interpolated != null && interpolated !== rigged && interpolated is InstanceElement) {
                                    // The rig gives the transform; frame, color and warp
                                    // stay those of the interpolated instance.
                                    interpolated.copy(transform = rigged.transform)
                                } else rigged,
                            )
                        }
                } else resolved
            }
        }
    }

    /** Shapes with their warp applied, for morphing; other elements as they are. */
    private fun List<Element>.deformedElements(): List<Element> = map {
        // Warps are baked into shapes so the morph sees the deformed outline.
        if (it is ShapeElement) WarpOps.deformed(it) else it
    }

    /**
     * The rotation point of an element: its own [Element.pivot], otherwise the center of its bounds:
     * for a shape the union of the bounds of its fill and stroke paths, for other elements their
     * local bounds from the library. Without bounds — zero. Local coordinates of the element.
     */
    fun pivotOf(e: Element, library: Library?): Vec2 {
        // An explicit pivot always wins.
        e.pivot?.let { return it }
        // Shape paths without bounds are skipped, and a shape with no bounded path gives null.
        val box: Rect? = when (e) {
            is ShapeElement -> (e.fills.map { it.path } + e.strokes.map { it.path })
                .mapNotNull { it.bounds() }
                .reduceOrNull { a, b -> a.union(b) }
            else -> library?.let { HitTest.localBounds(e, it) }
        }
        // With no bounds the pivot is the element's local origin.
        val b = box ?: return Vec2.ZERO
        // E.g. left 0, right 100, top 20, bottom 60 gives a pivot of (50, 40).
        return Vec2((b.left + b.right) / 2.0, (b.top + b.bottom) / 2.0)
    }

    /** Tween between two transforms around [pivot], with one progress [t] for all parts. */
    fun interpolate(a: Affine, b: Affine, t: Double, tween: Tween?, pivot: Vec2): Affine =
        interpolate(a, b, t, t, t, tween, pivot)

    /**
     * Affine tween between two keyframes around the point [pivot] (local coordinates).
     * [pivot] itself moves linearly between its positions in [a] and [b] (by [tPos]);
     * rotation (by [tRot]) and scale/skew (by [tScale]) happen around it.
     */
    fun interpolate(
        a: Affine, b: Affine, tPos: Double, tRot: Double, tScale: Double, tween: Tween?, pivot: Vec2,
    ): Affine {
        // Where the pivot sits in parent space at each key.
        val p = a.apply(pivot)
        val q = b.apply(pivot)
        // The matrix part around (0,0) — everything except the translation.
        val body = interpolate(a.copy(tx = 0.0, ty = 0.0), b.copy(tx = 0.0, ty = 0.0), tRot, tScale, tween)
        // The pivot moves in a straight line by the position progress.
        val pos = Vec2(lerp(p.x, q.x, tPos), lerp(p.y, q.y, tPos))
        // Moves the pivot to the origin, applies the blended rotation, scale and skew, then places
        // it at the blended position. E.g. pivot (10,0), a identity, b translate(100,0), t 0.5:
        // p=(10,0), q=(110,0), pos=(60,0), giving translate(50,0).
        return Affine.translate(pos.x, pos.y) * body.copy(tx = 0.0, ty = 0.0) * Affine.translate(-pivot.x, -pivot.y)
    }

    /** Tween between two transforms around the origin, with one progress [t] for all parts. */
    fun interpolate(a: Affine, b: Affine, t: Double, tween: Tween? = null): Affine =
        interpolate(a, b, t, t, tween, t)

    /**
     * Interpolates the decomposed parts: rotation takes the shortest path unless the tween
     * sets a direction (CW/CCW with extra full turns, NONE keeps the start rotation).
     */
    private fun interpolate(a: Affine, b: Affine, tRot: Double, tScale: Double, tween: Tween?, tPos: Double = 0.0): Affine {
        // Both matrices are split into translation, scale, rotation and skew so each part can be
        // blended on its own.
        val da = a.decompose()
        val db = b.decompose()
        var dr = db.rotation - da.rotation
        // Brings the rotation difference into [-π, π], e.g. 170° to -170° gives +20° rather than
        // -340°.
        while (dr > PI) dr -= 2 * PI
        while (dr < -PI) dr += 2 * PI
        // Turn direction along the tween: CW/CCW/NONE,
        // turns — number of full turns on top of the shortest path.
        if (tween != null) when (tween.rotate) {
            // CW forces a non-negative difference and adds full turns: a -90° difference with
            // turns 1 becomes 270° + 360° = 630°. CCW mirrors this with negative values.
            Rotation.CW -> { if (dr < 0) dr += 2 * PI; dr += tween.turns * 2 * PI }
            Rotation.CCW -> { if (dr > 0) dr -= 2 * PI; dr -= tween.turns * 2 * PI }
            // NONE holds the start rotation for the whole tween; any other value keeps the
            // shortest path.
            Rotation.NONE -> dr = 0.0
            else -> Unit
        }
        // Scale and skew share the scale progress; skew also takes its shortest wrapped
        // difference.
        val out = Affine.Decomposed(
            tx = lerp(da.tx, db.tx, tPos), ty = lerp(da.ty, db.ty, tPos),
            sx = lerp(da.sx, db.sx, tScale), sy = lerp(da.sy, db.sy, tScale),
            rotation = da.rotation + dr * tRot,
            skew = da.skew + wrapPi(db.skew - da.skew) * tScale,
        )
        // Rebuilds the matrix from the blended parts.
        return out.compose()
    }

    /** Wraps an angle into (-π, π]. */
    private fun wrapPi(x: Double): Double {
        var r = x
        while (r > PI) r -= 2 * PI
        // The lower bound is open, so -π becomes π; 3π/2 becomes -π/2.
        while (r <= -PI) r += 2 * PI
        return r
    }

    /**
     * Takes the 8-bit channel starting at bit k.
     */
    private fun channel(c: Int, k: Int): Int = (c shr k) and 0xFF

    /**
     * Linear blending of two ARGB colors per channel: alpha, red, green and blue
     * are blended separately, rounded and masked to 8 bits.
     */
    fun lerpColor(a: Int, b: Int, t: Double): Int {
        // Each channel is rounded on its own, e.g. 0 to 255 at t 0.5 gives 127.5, rounded to 128;
        // the mask keeps the result within 8 bits, so a t outside 0..1 wraps instead of spilling
        // into the next channel.
        fun mix(k: Int): Int =
            Math.round(lerp(channel(a, k).toDouble(), channel(b, k).toDouble(), t)).toInt() and 0xFF
        // Puts the channels back in ARGB order.
        return (mix(24) shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /**
     * Symbol time: which frame of the symbol's own timeline an instance shows, given the time
     * since the start of its keyframe. Looping modes wrap around the symbol length, the others
     * are clamped to it; reverse modes count backwards from the first frame.
     */
    fun symbolFrame(inst: InstanceElement, keyStart: Int, frame: Int, symbol: Symbol): Int {
        // A length of at least 1 keeps mod and clamping valid for an empty symbol.
        val len = max(1, symbol.length)
        val first = inst.loop.firstFrame // the frame of the symbol's timeline the instance starts from
        val elapsed = frame - keyStart   // the time the instance has been “alive”
        // MovieClip always loops independently, but starts from first.
        val mode = if (symbol.type == SymbolType.MOVIECLIP) LoopMode.LOOP else inst.loop.mode
        return when (mode) {
            // mod stays non-negative, e.g. len 10, first 3, elapsed 12 gives 5.
            LoopMode.LOOP -> (first + elapsed).mod(len)
            // Holds on the last frame, e.g. len 10, first 3, elapsed 12 gives 9.
            LoopMode.ONCE -> minOf(first + elapsed, len - 1).coerceAtLeast(0)
            LoopMode.TIMES -> {
                // Plays n passes (1 if unset), then holds the last frame: with len 10, n 2, first
                // 0, elapsed 15 gives 5 and elapsed 20 gives 9.
                val n = inst.loop.times ?: 1
                val raw = (first + elapsed).coerceAtLeast(0)
                if (raw < n * len) raw.mod(len) else len - 1
            }
            // A fixed frame that ignores elapsed time.
            LoopMode.SINGLE -> first.coerceIn(0, len - 1)
            // Counts down and stops at frame 0, e.g. first 5, elapsed 7 gives 0.
            LoopMode.REVERSE_ONCE -> (first - elapsed).coerceIn(0, len - 1)
            // Counts down and wraps, e.g. first 2, elapsed 5, len 10 gives 7.
            LoopMode.REVERSE_LOOP -> (first - elapsed).mod(len)
        }
    }

    /** Camera at frame T: the first visible camera layer, between keyframes — interpolated. */
    fun cameraAt(scene: Scene, frame: Int): CameraState? {
        // Only the first visible camera layer counts; with none there is no camera.
        val layer = scene.layers.firstOrNull { it.type == LayerType.CAMERA && it.visible } ?: return null
        val kf = TimelineOps.keyframeAt(layer, frame) ?: return null
        // A keyframe without camera data gives no camera, even if an earlier key had one.
        val from = kf.camera ?: return null
        val tween = kf.tween
        val next = TimelineOps.nextKeyframe(layer, kf)?.camera
        // Blends whenever a tween and a next camera exist; the tween type and tweenState are not
        // consulted, and the overall ease alone drives every value.
        var cam = if (tween != null && next != null) {
            val e = Easing.apply(tween.ease, (frame - kf.start).toDouble() / kf.duration)
            // Arguments are positional, and tint is copied from the start key without blending.
            CameraState(
                lerp(from.cx, next.cx, e), lerp(from.cy, next.cy, e),
                lerp(from.zoom, next.zoom, e), lerp(from.rotation, next.rotation, e),
                from.tint, lerp(from.blur, next.blur, e),
                lerp(from.brightness, next.brightness, e),
                // Color tint: smoothly fade in/out via the amount, and the hue blends from the visible one.
                tintColor = when {
                    // When one side's tint is practically off, the other side's hue is used
                    // throughout, so fading in never passes through a hidden colour; e.g. amount 0
                    // to 0.5 red stays red while the amount rises.
                    from.tintAmount <= 0.001 -> next.tintColor
                    next.tintAmount <= 0.001 -> from.tintColor
                    else -> Colors.lerp(from.tintColor, next.tintColor, e)
                },
                tintAmount = lerp(from.tintAmount, next.tintAmount, e),
                // Vignette: same pattern as tint.
                vignette = lerp(from.vignette, next.vignette, e),
                vignetteColor = when {
                    // Vignette colour follows the same rule, keyed on the vignette strength.
                    from.vignette <= 0.001 -> next.vignetteColor
                    next.vignette <= 0.001 -> from.vignetteColor
                    else -> Colors.lerp(from.vignetteColor, next.vignetteColor, e)
                },
            )
        } else from
        // Additive shake: a damped wobble from the keyframe time, added to the position.
        kf.shake?.let { sh ->
            val t = (frame - kf.start) / 24.0 // seconds from the beginning of the keyframe (at 24 fps)
            // Amplitude decays exponentially, e.g. decay 1 at t 0.5 s scales it by e^-2 ≈ 0.135.
            val amp = sh.amplitude * kotlin.math.exp(-sh.decay * t * 4)
            // Shake is added to both blended and static cameras; y uses 1.37 times the frequency
            // and a phase of 1 so the two axes do not move in lockstep.
            cam = cam.copy(
                cx = cam.cx + amp * kotlin.math.sin(2 * PI * sh.frequency * t),
                cy = cam.cy + amp * kotlin.math.sin(2 * PI * sh.frequency * t * 1.37 + 1.0),
            )
        }
        return cam
    }

    /**
     * The camera is global: rotate/scale around the center of the scene.
     * [cam] = null or [attached] — identity.
     */
    fun cameraMatrix(doc: Document, cam: CameraState?, depth: Double, attached: Boolean): Affine {
        // Attached layers ignore the camera entirely.
        if (cam == null || attached) return Affine.IDENTITY
        // Parallax: elements at depth follow the camera's offset, rotation and zoom less.
        // factor = 1 — whole camera, 0 — not affected.
        val f = depthFactor(depth, doc.focalLength)
        val cx = doc.width / 2.0
        val cy = doc.height / 2.0
        // The camera's offset from the scene centre, scaled by depth; e.g. cx 100 right of centre
        // shifts content by 100 at f 1 and by 50 at f 0.5.
        val dx = (cam.cx - cx) * f
        val dy = (cam.cy - cy) * f
        // Reading right to left: offset content by the scaled camera shift, scale and rotate about
        // the scene centre, then restore the centre; zoom 2 at f 0.5 scales by 1.5.
        return Affine.translate(cx, cy) *
            Affine.rotate(-cam.rotation * f) *
            Affine.scale(1.0 + (cam.zoom - 1.0) * f) *
            Affine.translate(-cx - dx, -cy - dy)
    }

    /** Parallax coefficient: 1/(1+d/focalLength) ∈ (0,1] for d ≥ 0; 100 when depth + focal ≤ 1e-6. */
    fun depthFactor(depth: Double, focal: Double): Double {
        val denom = depth + focal
        // E.g. focal 1000: depth 0 gives 1 and depth 1000 gives 0.5; negative depths give values
        // above 1, and a denominator at or below 1e-6 returns 100 instead of dividing.
        return if (denom <= 1e-6) 100.0 else focal / denom
    }
}
