/*
 * Bends shapes, pictures and symbol instances by their warp pins. Each pin pairs a rest point with
 * the point it has been dragged to, both in the element's local space, and the deformation is a
 * moving-least-squares fit through all pins: every point follows the pins near it most. Warp
 * stiffness blends the loose affine fit (0, which may shear and stretch) into the rigid one (1,
 * which only turns and moves). With bones set, consecutive pins are also joined by straight
 * bones, sampled as extra pins, so the drawing along each bone stays on it. A Mesh is a triangle
 * grid over the element's rest bounds: solve moves its vertices, the renderer draws pictures and
 * grouped instances through it (tex = rest, pos = solved), and toRest maps a point back.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Library
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Pin
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import app.dalririx.core.model.lerp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

/** Pin-driven mesh warps: deformation, meshes, pin edits and warp tweening. */
object WarpOps {

    /** Grid cells along the longer side of a mesh. */
    private const val CELLS = 16

    /** Extra pins sampled inside each bone between two consecutive pins. */
    private const val BONE_SAMPLES = 8

    /**
     * Triangle mesh over an element's rest bounds.
     *
     * @property rest vertex rest positions, in the element's local space.
     * @property tris three vertex indices per triangle.
     */
    class Mesh(val rest: List<Vec2>, val tris: IntArray) {
        val triangleCount: Int get() = tris.size / 3
    }

    // The last deformed shape, matched by identity: hit tests and frames ask for the same one often.
    @Volatile private var memo: Pair<ShapeElement, ShapeElement>? = null

    /**
     * The shape with its warp applied to every fill and stroke path (and each gradient, through the
     * local fit at its origin). A shape without a warp, or whose pins all rest, is returned as is;
     * the warp itself is kept on the result.
     */
    fun deformed(e: ShapeElement): ShapeElement {
        val w = e.warp?.takeIf { it.moved } ?: return e
        memo?.let { if (it.first === e) return it.second }
        val f = mapping(w)
        // Long straight segments are split so they bend too; the step follows the mesh cell size.
        val step = restBounds(e)?.let { max(it.width, it.height) / CELLS / 2 } ?: 1.0
        val out = e.copy(
            fills = e.fills.map { fl ->
                fl.copy(
                    path = bend(fl.path, f, step),
                    gradient = fl.gradient?.let { it.copy(matrix = localFit(f, it.matrix.tx, it.matrix.ty) * it.matrix) },
                )
            },
            strokes = e.strokes.map { it.copy(path = bend(it.path, f, step)) },
        )
        memo = e to out
        return out
    }

    /** A grid mesh over the shape's rest paths (widened by half the widest stroke), or null for an empty shape. */
    fun meshOf(e: ShapeElement): Mesh? = restBounds(e)?.let { grid(it) }

    /** The mesh vertices moved by the warp [w], in the order of [Mesh.rest]. */
    fun solve(m: Mesh, w: Warp): List<Vec2> {
        val f = mapping(w)
        return m.rest.map(f)
    }

    /**
     * The rest position of [p], a point on the deformed mesh whose vertices stand at [pos]:
     * barycentric weights in the first deformed triangle holding it, applied to the rest vertices.
     * Null when no triangle holds the point.
     */
    fun toRest(m: Mesh, pos: List<Vec2>, p: Vec2): Vec2? = locate(m.tris, pos, p, m.rest)

    /** Mesh over the picture's pixel rectangle with its solved vertices; null without a warp or size. */
    fun bitmapMesh(e: BitmapElement, width: Int, height: Int): Pair<Mesh, List<Vec2>>? {
        val w = e.warp ?: return null
        if (width <= 0 || height <= 0) return null
        val m = grid(Rect(0.0, 0.0, width.toDouble(), height.toDouble()))
        return m to solve(m, w)
    }

    /** Mesh over the instance's symbol bounds with its solved vertices; null without a warp or bounds. */
    fun instanceMesh(e: InstanceElement, library: Library): Pair<Mesh, List<Vec2>>? {
        val w = e.warp ?: return null
        val m = grid(HitTest.instanceBounds(e, library) ?: return null)
        return m to solve(m, w)
    }

    /** The warp with pin [pinId] dragged to [local]; its rest point stays. An unknown id changes nothing. */
    fun movePin(w: Warp, pinId: String, local: Vec2): Warp =
        w.copy(pins = w.pins.map { if (it.id == pinId) it.copy(pos = local) else it })

    /**
     * Warp between [a] (t = 0) and [b] (t = 1). Pins are matched by id. A pin found on one side only
     * goes to where its rest point lies on the other side: [fa] and [fb] map a rest point to its
     * place under each side's warp. Stiffness is blended, bones come from [a] when it exists.
     * Null when both sides are null.
     */
    fun between(a: Warp?, b: Warp?, t: Double, fa: (Vec2) -> Vec2, fb: (Vec2) -> Vec2): Warp? {
        if (a == null && b == null) return null
        val pa = a?.pins.orEmpty()
        val pb = b?.pins.orEmpty()
        val byIdB = pb.associateBy { it.id }
        val idsA = pa.map { it.id }.toSet()
        val pins = pa.map { p ->
            val q = byIdB[p.id]
            if (q != null) Pin(p.id, lerp(p.rest, q.rest, t), lerp(p.pos, q.pos, t))
            else Pin(p.id, p.rest, lerp(p.pos, fb(p.rest), t))
        } + pb.filter { it.id !in idsA }.map { q -> Pin(q.id, q.rest, lerp(fa(q.rest), q.pos, t)) }
        val sa = a?.stiffness ?: b!!.stiffness
        val sb = b?.stiffness ?: sa
        return Warp(pins, sa + (sb - sa) * t, a?.bones ?: b!!.bones)
    }

    /** Where a rest point of the shape lies under its warp (itself without one). */
    fun whereOn(e: ShapeElement): (Vec2) -> Vec2 = e.warp?.let { mapping(it) } ?: { it }

    /** Where a rest point of the instance lies under its warp, through the mesh it is drawn with. */
    fun whereOn(e: InstanceElement, library: Library): (Vec2) -> Vec2 {
        val w = e.warp ?: return { it }
        return instanceMesh(e, library)?.let { (m, pos) -> through(m, pos, w) } ?: mapping(w)
    }

    /** Where a rest pixel point of the picture lies under its warp, through the mesh it is drawn with. */
    fun whereOn(e: BitmapElement, width: Int, height: Int): (Vec2) -> Vec2 {
        val w = e.warp ?: return { it }
        return bitmapMesh(e, width, height)?.let { (m, pos) -> through(m, pos, w) } ?: mapping(w)
    }

    // ── Deformation ───────────────────────────────────────────────────────────

    /**
     * The deformation of [w] as a point map. Weights fall with the squared distance to each pin's
     * rest point, and a point on a rest point goes exactly to that pin.
     */
    private fun mapping(w: Warp): (Vec2) -> Vec2 {
        if (!w.moved) return { it }
        val handles = handles(w)
        val s = w.stiffness.coerceIn(0.0, 1.0)
        return { v -> fit(handles, s, v) }
    }

    /** Pins as (rest, pos) pairs, plus the samples inside each bone when bones are on. */
    private fun handles(w: Warp): List<Pair<Vec2, Vec2>> {
        val out = w.pins.map { it.rest to it.pos }.toMutableList()
        if (w.bones) for (i in 0 until w.pins.size - 1) {
            val p = w.pins[i]; val q = w.pins[i + 1]
            for (k in 1 until BONE_SAMPLES) {
                val t = k.toDouble() / BONE_SAMPLES
                out += lerp(p.rest, q.rest, t) to lerp(p.pos, q.pos, t)
            }
        }
        return out
    }

    /** Moving-least-squares fit at [v]: the affine result blended towards the rigid one by [stiffness]. */
    private fun fit(h: List<Pair<Vec2, Vec2>>, stiffness: Double, v: Vec2): Vec2 {
        if (h.isEmpty()) return v
        val wt = DoubleArray(h.size)
        var sw = 0.0; var px = 0.0; var py = 0.0; var qx = 0.0; var qy = 0.0
        for (i in h.indices) {
            val (p, q) = h[i]
            val d2 = (p.x - v.x) * (p.x - v.x) + (p.y - v.y) * (p.y - v.y)
            if (d2 < 1e-18) return q
            wt[i] = 1.0 / d2
            sw += wt[i]; px += wt[i] * p.x; py += wt[i] * p.y; qx += wt[i] * q.x; qy += wt[i] * q.y
        }
        // Weighted centroids p* and q*; the hatted values below are taken relative to them.
        px /= sw; py /= sw; qx /= sw; qy /= sw
        var mu = 0.0; var dot = 0.0; var crs = 0.0
        var a11 = 0.0; var a12 = 0.0; var a22 = 0.0
        var b11 = 0.0; var b12 = 0.0; var b21 = 0.0; var b22 = 0.0
        for (i in h.indices) {
            val (p, q) = h[i]
            val ux = p.x - px; val uy = p.y - py; val wx = q.x - qx; val wy = q.y - qy; val k = wt[i]
            mu += k * (ux * ux + uy * uy)
            dot += k * (ux * wx + uy * wy); crs += k * (ux * wy - uy * wx)
            a11 += k * ux * ux; a12 += k * ux * uy; a22 += k * uy * uy
            b11 += k * ux * wx; b12 += k * ux * wy; b21 += k * uy * wx; b22 += k * uy * wy
        }
        val dx = v.x - px; val dy = v.y - py
        // All rest points in one place: only the shift is known.
        if (mu < 1e-12) return Vec2(dx + qx, dy + qy)
        // Rigid: the rotation part of the best similarity (dot, crs), unscaled.
        val len = hypot(dot, crs)
        val rigid = if (len < 1e-12) Vec2(dx + qx, dy + qy)
        else Vec2((dx * dot - dy * crs) / len + qx, (dx * crs + dy * dot) / len + qy)
        if (stiffness >= 1.0) return rigid
        // Affine: M = A⁻¹B on row vectors. Rest points on one line leave A singular, and the
        // similarity fit stands in for it.
        val det = a11 * a22 - a12 * a12
        val loose = if (abs(det) < 1e-9 * (a11 + a22) * (a11 + a22)) {
            Vec2((dx * dot - dy * crs) / mu + qx, (dx * crs + dy * dot) / mu + qy)
        } else {
            val m11 = (a22 * b11 - a12 * b21) / det; val m12 = (a22 * b12 - a12 * b22) / det
            val m21 = (a11 * b21 - a12 * b11) / det; val m22 = (a11 * b22 - a12 * b12) / det
            Vec2(dx * m11 + dy * m21 + qx, dx * m12 + dy * m22 + qy)
        }
        return lerp(loose, rigid, stiffness)
    }

    /** Maps rest points through the mesh (as it is drawn); points off the mesh take the direct fit. */
    private fun through(m: Mesh, pos: List<Vec2>, w: Warp): (Vec2) -> Vec2 {
        val f = mapping(w)
        return { p -> locate(m.tris, m.rest, p, pos) ?: f(p) }
    }

    /** Local affine fit of [f] around (cx, cy), by central differences. */
    private fun localFit(f: (Vec2) -> Vec2, cx: Double, cy: Double): Affine {
        val h = 1.0
        val c = f(Vec2(cx, cy))
        val ex = f(Vec2(cx + h, cy)) - f(Vec2(cx - h, cy))
        val ey = f(Vec2(cx, cy + h)) - f(Vec2(cx, cy - h))
        val a = ex.x / (2 * h); val b = ex.y / (2 * h); val cc = ey.x / (2 * h); val d = ey.y / (2 * h)
        return Affine(a, b, cc, d, c.x - (a * cx + cc * cy), c.y - (b * cx + d * cy))
    }

    /** The path with curves made into lines, lines longer than [step] split, and every point mapped by [f]. */
    private fun bend(path: PathData, f: (Vec2) -> Vec2, step: Double): PathData {
        val out = ArrayList<PathCmd>()
        var cur = Vec2.ZERO; var start = Vec2.ZERO
        for (c in path.refined().cmds) when (c) {
            is PathCmd.Move -> { cur = Vec2(c.x, c.y); start = cur; f(cur).let { out += PathCmd.Move(it.x, it.y) } }
            is PathCmd.Line -> {
                val end = Vec2(c.x, c.y)
                val n = ceil(cur.dist(end) / step).toInt().coerceIn(1, 256)
                for (i in 1..n) f(lerp(cur, end, i.toDouble() / n)).let { out += PathCmd.Line(it.x, it.y) }
                cur = end
            }
            PathCmd.Close -> { out += PathCmd.Close; cur = start }
            // refined() leaves no curves.
            is PathCmd.Quad, is PathCmd.Cubic -> Unit
        }
        return PathData(out)
    }

    // ── Meshes ────────────────────────────────────────────────────────────────

    /** Bounds of the shape's rest paths, widened by half the widest stroke (at least one unit). */
    private fun restBounds(e: ShapeElement): Rect? {
        val b = (e.fills.map { it.path } + e.strokes.map { it.path })
            .mapNotNull { it.bounds() }.reduceOrNull { x, y -> x.union(y) } ?: return null
        return b.inflate(max(1.0, e.strokes.maxOfOrNull { it.width / 2 } ?: 0.0))
    }

    /** A grid of [CELLS] cells along the longer side of [r], two triangles a cell. */
    private fun grid(r: Rect): Mesh {
        val size = max(r.width, r.height)
        val nx = if (size <= 0.0) 1 else ceil(CELLS * r.width / size).toInt().coerceAtLeast(1)
        val ny = if (size <= 0.0) 1 else ceil(CELLS * r.height / size).toInt().coerceAtLeast(1)
        val rest = ArrayList<Vec2>((nx + 1) * (ny + 1))
        for (j in 0..ny) for (i in 0..nx) rest += Vec2(r.left + r.width * i / nx, r.top + r.height * j / ny)
        val tris = IntArray(nx * ny * 6)
        var k = 0
        for (j in 0 until ny) for (i in 0 until nx) {
            val v = j * (nx + 1) + i
            tris[k++] = v; tris[k++] = v + 1; tris[k++] = v + nx + 1
            tris[k++] = v + 1; tris[k++] = v + nx + 2; tris[k++] = v + nx + 1
        }
        return Mesh(rest, tris)
    }

    /**
     * Finds the first triangle of [from] holding [p] and applies its barycentric weights to [to];
     * points on a shared edge count as inside. Null when none holds it.
     */
    private fun locate(tris: IntArray, from: List<Vec2>, p: Vec2, to: List<Vec2>): Vec2? {
        for (t in 0 until tris.size / 3) {
            val ia = tris[t * 3]; val ib = tris[t * 3 + 1]; val ic = tris[t * 3 + 2]
            val a = from[ia]; val b = from[ib]; val c = from[ic]
            val den = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y)
            if (abs(den) < 1e-12) continue
            val wa = ((b.y - c.y) * (p.x - c.x) + (c.x - b.x) * (p.y - c.y)) / den
            val wb = ((c.y - a.y) * (p.x - c.x) + (a.x - c.x) * (p.y - c.y)) / den
            val wc = 1 - wa - wb
            if (wa < -1e-9 || wb < -1e-9 || wc < -1e-9) continue
            return Vec2(
                to[ia].x * wa + to[ib].x * wb + to[ic].x * wc,
                to[ia].y * wa + to[ib].y * wb + to[ic].y * wc,
            )
        }
        return null
    }
}
