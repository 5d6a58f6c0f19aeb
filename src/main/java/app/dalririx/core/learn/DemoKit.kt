/*
 * Builds ready-made model elements for demo projects: plain shapes, text, symbol instances, layers
 * and tweened layers, plus hand-drawn shapes whose outlines wobble and whose strokes vary in
 * width. The plain builders all go through shape, which uses one PathData for both the fill and
 * the stroke. The hand-drawn path runs from hand through wobble, which first calls densify and
 * then shifts points by noise, and handProfile sets the width along the stroke. Every element,
 * fill, stroke, layer and symbol takes a fresh id from Ids.next, and the prefix marks its kind.
 */
package app.dalririx.core.learn

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Ease
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.WidthPoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Builders for the demo projects: plain and hand-drawn shapes, text, symbols, instances and layers.
 */
object DemoKit {

    /**
     * toInt keeps the low 32 bits of each Long literal, so colours with the top bit set become
     * negative Ints.
     */
    val INK = 0xFF2B2540.toInt()
    val PAPER = 0xFFFFFFFF.toInt()
    val PANEL = 0xFFF4F1FB.toInt()
    val VIOLET = 0xFF7A5CF5.toInt()
    val TRACE = 0xFFB4ACCF.toInt()
    val MUTED = 0xFF6E6787.toInt()
    val SKY = 0xFFBFE3FF.toInt()
    val SUN = 0xFFFFC83D.toInt()
    val GRASS = 0xFF7CCB6B.toInt()
    val HILL = 0xFF5FAE6E.toInt()
    val MOUNTAIN = 0xFF8C95B8.toInt()
    val MOUNTAIN_FAR = 0xFFB5BCD8.toInt()
    val WOOD = 0xFFB07A4A.toInt()
    val RED = 0xFFF0605D.toInt()
    val BLUE = 0xFF5B9BFF.toInt()
    val ORANGE = 0xFFFF9F43.toInt()
    val PINK = 0xFFFF8FC8.toInt()
    val GRAY = 0xFFD9D6E3.toInt()
    val WALL = 0xFFF2E6D0.toInt()
    val SKIN = 0xFFFFD2B0.toInt()

    fun v(x: Double, y: Double) = Vec2(x, y)

    /**
     * Fill and stroke share the same path, and a null colour leaves that list empty. Default
     * arguments such as id are evaluated on each call, so every call draws a new id unless one is
     * passed.
     */
    fun shape(
        path: PathData,
        fill: Int?,
        stroke: Int? = INK,
        width: Double = 3.0,
        id: String = Ids.next("el"),
    ) = ShapeElement(
        id = id,
        fills = if (fill == null) emptyList() else listOf(Fill(id = Ids.next("fl"), color = fill, path = path)),
        strokes = if (stroke == null) emptyList() else listOf(StrokePath(id = Ids.next("st"), color = stroke, width = width, path = path)),
    )

    fun poly(points: List<Vec2>, fill: Int?, stroke: Int? = INK, width: Double = 3.0, id: String = Ids.next("el")) =
        shape(PathData.polyline(points, closed = true), fill, stroke, width, id)

    fun circle(cx: Double, cy: Double, r: Double, fill: Int?, stroke: Int? = INK, width: Double = 3.0, id: String = Ids.next("el")) =
        shape(PathData.ellipsePoly(cx, cy, r, r), fill, stroke, width, id)

    fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double, fill: Int?, stroke: Int? = INK, width: Double = 3.0, id: String = Ids.next("el")) =
        shape(PathData.ellipsePoly(cx, cy, rx, ry), fill, stroke, width, id)

    /** Closed outline with circular corners. */
    fun roundRectPath(x: Double, y: Double, w: Double, h: Double, r: Double): PathData {
        // A zero or negative radius gives a plain rectangle with no corner points.
        if (r <= 0.0) return PathData.rect(x, y, w, h)
        // Caps the radius so opposite corners never overlap. For example, w=40, h=20 and r=15 give
        // rr=10.
        val rr = r.coerceAtMost(minOf(w / 2.0, h / 2.0))
        val out = ArrayList<Vec2>()
        // Each quarter arc adds 7 points, i=0..6, over 90 degrees. The straight sides are the
        // segments that join the end of one arc to the start of the next.
        fun arc(cx: Double, cy: Double, start: Double) {
            for (i in 0..6) {
                val a = start + PI / 2 * i / 6
                out.add(v(cx + rr * cos(a), cy + rr * sin(a)))
            }
        }
        // With y pointing down, the corners run top-right, bottom-right, bottom-left, then
        // top-left. That gives 28 points, which the closed polyline joins back to the first.
        arc(x + w - rr, y + rr, -PI / 2)
        arc(x + w - rr, y + h - rr, 0.0)
        arc(x + rr, y + h - rr, PI / 2)
        arc(x + rr, y + rr, PI)
        return PathData.polyline(out, closed = true)
    }

    fun rect(x: Double, y: Double, w: Double, h: Double, fill: Int?, stroke: Int? = INK, width: Double = 3.0, r: Double = 0.0, id: String = Ids.next("el")) =
        shape(roundRectPath(x, y, w, h, r), fill, stroke, width, id)

    /**
     * Returns 2n points that alternate between the outer and inner radius, PI/n apart. The first
     * point is at -PI/2, which is straight up when y points down. With n=5 that is 10 points, 36
     * degrees apart.
     */
    fun starPoints(cx: Double, cy: Double, ro: Double, ri: Double, n: Int = 5): List<Vec2> =
        (0 until n * 2).map { i ->
            val r = if (i % 2 == 0) ro else ri
            val a = -PI / 2 + i * PI / n
            v(cx + r * cos(a), cy + r * sin(a))
        }

    fun star(cx: Double, cy: Double, ro: Double, ri: Double, fill: Int?, n: Int = 5, stroke: Int? = INK, id: String = Ids.next("el")) =
        poly(starPoints(cx, cy, ro, ri, n), fill, stroke, 3.0, id)

    /**
     * Gives a stroke only, along an open polyline, with no fill.
     */
    fun line(points: List<Vec2>, color: Int = INK, width: Double = 3.0, id: String = Ids.next("el")) =
        ShapeElement(
            id = id,
            strokes = listOf(StrokePath(id = Ids.next("st"), color = color, width = width, path = PathData.polyline(points, closed = false))),
        )

    /** A dashed stroke in the trace colour along [path]. */
    fun trace(path: PathData, width: Double = 3.0) = ShapeElement(
        id = Ids.next("el"),
        strokes = listOf(StrokePath(id = Ids.next("st"), color = TRACE, width = width, path = path, style = LineStyle.DASHED, dash = 10.0, gap = 7.0)),
    )

    fun text(
        x: Double,
        y: Double,
        s: String,
        size: Double = 19.0,
        color: Int = INK,
        box: Double? = null,
        bold: Boolean = false,
        align: TextAlign = TextAlign.LEFT,
    ) = TextElement(
        id = Ids.next("tx"),
        transform = Affine.translate(x, y),
        text = s,
        style = TextStyle(size = size, bold = bold, color = color, lineSpacing = 1.15, align = align),
        boxWidth = box,
    )

    /**
     * The symbol has one layer holding a single keyframe that is one frame long.
     */
    fun symbol(name: String, els: List<Element>, id: String = Ids.next("sym")) = Symbol(
        id = id,
        name = name,
        type = SymbolType.GRAPHIC,
        layers = listOf(Layer(id = Ids.next("ly"), name = "1", keyframes = listOf(Keyframe(start = 0, duration = 1, elements = els)))),
    )

    fun at(x: Double, y: Double, scale: Double = 1.0, rot: Double = 0.0) =
        Affine.translate(x, y) * Affine.rotate(rot) * Affine.scale(scale)

    /**
     * The instance stores only the symbol's id, so the symbol must also be added to the project
     * for the reference to resolve.
     */
    fun inst(sym: Symbol, x: Double, y: Double, scale: Double = 1.0, rot: Double = 0.0, id: String = Ids.next("el")) =
        InstanceElement(id = id, transform = at(x, y, scale, rot), symbolId = sym.id)

    /**
     * The layer's whole content is one keyframe starting at frame 0 and lasting frames frames.
     */
    fun layer(name: String, frames: Int, els: List<Element>, type: LayerType = LayerType.NORMAL, depth: Double = 0.0, locked: Boolean = false) =
        Layer(id = Ids.next("ly"), name = name, type = type, locked = locked, depth = depth, keyframes = listOf(Keyframe(0, frames, els)))

    /**
     * Poses are expected in ascending start order. Each keyframe runs until the next pose starts,
     * and the last one lasts tail frames.
     */
    fun tweened(
        name: String,
        poses: List<Pair<Int, List<Element>>>,
        tail: Int,
        ease: Ease = Ease.LINEAR,
        type: TweenType = TweenType.CLASSIC,
    ) = Layer(
        id = Ids.next("ly"),
        name = name,
        keyframes = poses.mapIndexed { i, (start, els) ->
            val end = if (i + 1 < poses.size) poses[i + 1].first else start + tail
            // Every pose but the last tweens toward the next one. For example, poses at 0 and 12
            // with tail 6 give keyframes (0, 12, tween) and (12, 6, no tween).
            Keyframe(start, end - start, els, tween = if (i < poses.lastIndex) Tween(type, ease) else null)
        },
    )

    /**
     * Lists sky, sun, hill and grass in that order, each positioned as a fraction of the box. Both
     * ground polygons start and end at the bottom corners, so they fill down to the box's lower
     * edge.
     */
    fun landscape(x: Double, y: Double, w: Double, h: Double): List<Element> = listOf(
        rect(x, y, w, h, SKY, stroke = null),
        circle(x + w * 0.78, y + h * 0.28, h * 0.12, SUN, stroke = null),
        poly(listOf(v(x, y + h), v(x, y + h * 0.7), v(x + w * 0.30, y + h * 0.55),
            v(x + w * 0.60, y + h * 0.72), v(x + w, y + h * 0.60), v(x + w, y + h)), HILL, stroke = null),
        poly(listOf(v(x, y + h), v(x, y + h * 0.85), v(x + w * 0.50, y + h * 0.78),
            v(x + w, y + h * 0.88), v(x + w, y + h)), GRASS, stroke = null),
    )

    /** Smooth pseudo-noise built from three sine waves. */
    fun noise(seed: Double, t: Double): Double =
        0.5 * sin(1.7 * t + seed) + 0.3 * sin(3.1 * t + 2.3 * seed) + 0.2 * sin(7.3 * t + 0.7 * seed)

    /** Splits path segments into pieces no longer than about [step]. */
    fun densify(pts: List<Vec2>, closed: Boolean, step: Double = 9.0): List<Vec2> {
        // With fewer than two points there is no segment to split, so the input comes back
        // unchanged.
        if (pts.size < 2) return pts
        val out = ArrayList<Vec2>()
        // A closed outline also splits the segment that wraps from the last point back to the
        // first.
        val last = if (closed) pts.size else pts.size - 1
        for (i in 0 until last) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            // Each segment adds its start point and interior points but not its end point. For
            // example, a length of 30 with step 9 gives 3 pieces, at 0, 1/3 and 2/3 of the way.
            val steps = (a.dist(b) / step).toInt().coerceAtLeast(1)
            for (s in 0 until steps) out.add(v(a.x + (b.x - a.x) * s / steps, a.y + (b.y - a.y) * s / steps))
        }
        // An open line would otherwise lose its final point, since no segment adds its own end.
        if (!closed) out.add(pts.last())
        return out
    }

    /** Shifts each point along its normal by noise over the travelled length; open ends stay in place. */
    fun wobble(pts: List<Vec2>, closed: Boolean, amp: Double, seed: Double): List<Vec2> {
        // Works on the densified points so the offset changes smoothly between the original
        // corners.
        val src = densify(pts, closed)
        var travelled = 0.0
        return src.mapIndexed { i, p ->
            if (i > 0) travelled += p.dist(src[i - 1])
            // The tangent runs from the previous neighbour to the next, with index wrap-around. At
            // the ends of an open line the wrap pairs unrelated points, but those points are
            // returned unmoved anyway.
            val prev = src[(i - 1 + src.size) % src.size]
            val next = src[(i + 1) % src.size]
            val tx = next.x - prev.x
            val ty = next.y - prev.y
            // The floor prevents division by zero when both neighbours fall on the same spot.
            val len = kotlin.math.hypot(tx, ty).coerceAtLeast(1e-9)
            // Noise is sampled by distance along the path, not by point index, so the wiggle looks
            // the same at any point density. The three noise weights add up to 1, so the offset
            // never exceeds amp.
            val n = noise(seed, travelled / 38.0) * amp
            when {
                // Every point is moved along the unit normal (-ty, tx)/len.
                closed -> v(p.x - ty / len * n, p.y + tx / len * n)
                i == 0 || i == src.lastIndex -> p
                else -> v(p.x - ty / len * n, p.y + tx / len * n)
            }
        }
    }

    /** Width profile for hand strokes. Closed shapes stay full width; open scribbles taper slightly. */
    fun handProfile(width: Double, seed: Double, closed: Boolean): List<WidthPoint> =
        (0..8).map { i ->
            val t = i / 8.0
            // Open strokes start at 0.45 of full width and reach full width by t=0.25, where
            // 0.45+2.2*0.25 exceeds 1. They taper the same way toward t=1.
            val taper = if (closed) 1.0 else (0.45 + 2.2 * minOf(t, 1 - t)).coerceAtMost(1.0)
            // (noise+1)/2 lies in 0..1, so the width factor lies between 0.8 and 1.1. For a closed
            // stroke of width 3.2, that gives widths from 2.56 to 3.52.
            WidthPoint(t, (width * taper * (0.8 + 0.3 * ((noise(4.0 + seed, 9 * t) + 1) / 2))))
        }

    fun hand(
        pts: List<Vec2>,
        fill: Int?,
        stroke: Int? = INK,
        width: Double = 3.2,
        seed: Double = 1.0,
        amp: Double = 1.6,
        closed: Boolean = true,
        id: String = Ids.next("el"),
    ): ShapeElement {
        // The same wobbled path serves the fill and the stroke, so they always line up.
        val path = PathData.polyline(wobble(pts, closed, amp, seed), closed)
        return ShapeElement(
            id = id,
            fills = if (fill != null && closed) listOf(Fill(Ids.next("fl"), fill, path)) else emptyList(),
            strokes = if (stroke != null) listOf(
                StrokePath(Ids.next("st"), stroke, width, path, profile = handProfile(width, seed, closed)),
            ) else emptyList(),
        )
    }

    /**
     * Returns n evenly spaced points with no repeated closing point, for use with closed shapes.
     */
    fun ringPoints(cx: Double, cy: Double, rx: Double, ry: Double, n: Int = 40): List<Vec2> =
        (0 until n).map { i -> val a = 2 * PI * i / n; v(cx + rx * cos(a), cy + ry * sin(a)) }

    /**
     * Keeps only the coordinates of Move and Line commands. Any other command kind in the path is
     * dropped.
     */
    fun rectPoints(x: Double, y: Double, w: Double, h: Double, r: Double = 0.0): List<Vec2> =
        roundRectPath(x, y, w, h, r).cmds.mapNotNull { c ->
            when (c) { is PathCmd.Move -> v(c.x, c.y); is PathCmd.Line -> v(c.x, c.y); else -> null }
        }

    /**
     * Gives an open stroke with no fill, whose ends taper and stay in place. Its default seed
     * differs from hand's, so the two defaults do not wobble the same way.
     */
    fun handLine(pts: List<Vec2>, color: Int = INK, width: Double = 3.0, seed: Double = 2.0, amp: Double = 1.2) =
        hand(pts, fill = null, stroke = color, width = width, seed = seed, amp = amp, closed = false)
}
