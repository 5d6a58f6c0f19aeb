/*
 * Finds the boundary of the closed area around a seed point, using body outlines and open strokes
 * as walls. region collects the barriers into four parallel lists and adds connector segments that
 * bridge free stroke ends. It then builds a planar subdivision, takes the face that contains the
 * seed and traces its edges. It also reports which owners' arcs border that face. refine cuts such
 * a result down to raster contours and their grown outlines, and toPath turns the rings into
 * move/line/close commands.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.distToSegment
import kotlin.math.abs
import kotlin.math.floor

/**
 * Точная заливка замкнутой области: границы тел и штрихов режутся планарным
 * разбиением, берётся область вокруг сида. Свободные концы открытых штрихов,
 * не дотянувшиеся до соседей, достраиваются коннекторами.
 */
object ExactFill {

  /**
   * rings are the traced boundary and owners are the ids of input barriers whose arcs border the
   * region; path and area are recomputed on every access.
   */
  data class Result(val rings: List<List<Vec2>>, val owners: Set<Int>) {
    val path: PathData get() = toPath(rings)
    val area: Double get() = rings.sumOf { Planar.area(it) }
  }

  /** Граница замкнутой области вокруг [seed] либо null. [gap] — наибольший зазор,
   *  который закрывают коннекторы (к нему прибавляются полуширины штрихов). */
  fun region(barriers: List<Barrier>, seed: Vec2, gap: Double): Result? {
    // The four lists stay parallel, so index i describes the same arc in each; connectors are
    // appended after all input arcs.
    val arcs = ArrayList<List<Vec2>>()
    val closed = ArrayList<Boolean>()
    val owner = ArrayList<Int>()
    val halo = ArrayList<Double>()
    for (b in barriers) {
      when (b) {
        // Штрих — открытая полилиния; его ширина учитывается только при поиске коннекторов.
        is Barrier.Stroke -> if (b.poly.size >= 2) {
          arcs.add(b.poly); closed.add(false); owner.add(b.owner); halo.add(b.width)
        }
        is Barrier.Body -> for (ring in b.polys)
          if (ring.size >= 3) { arcs.add(ring); closed.add(true); owner.add(b.owner); halo.add(0.0) }
      }
    }
    if (arcs.isEmpty()) return null
    // Taken before connectors are added, so any source index below inputArcCount is an input arc.
    val inputArcCount = arcs.size
    for (c in connectors(arcs, closed, halo, gap)) {
      arcs.add(c); closed.add(false); owner.add(-1); halo.add(0.0)
    }                      // коннекторы никому не принадлежат
    val planar = Planar.build(arcs, closed)
    val region = planar.regionAt(seed)
    // A seed in the unbounded face is not enclosed by anything, so there is no fill.
    if (region == planar.infinite) return null
    val faces = BooleanArray(planar.regionCount).also { it[region] = true }
    val boundary = planar.boundary(faces)
    if (boundary.isEmpty()) return null
    val borderOwners = planar.boundarySources(faces)
      .filter { it < inputArcCount }.map { owner[it] }.filter { it >= 0 }.toSet()
    return Result(boundary, borderOwners)
  }

  /** Уточняет точную заливку по растровой маске: остаются области внутри [exact],
   *  которые лежат в [raster] либо в его контуре, расширенном на [grow]. */
  fun refine(exact: Result, raster: List<List<Vec2>>, grow: Double = 2.5): Result {
    // Each raster ring is closed by repeating its first point, then outlined with width grow.
    val strokes = raster.map { PolyClip.strokeOutline(it + it.first(), grow) }
    val rings = exact.rings + raster + strokes
    val planar = Planar.build(rings, List(rings.size) { true })
    val ge = RingIndex(exact.rings)
    val gr = RingIndex(raster)
    val gs = strokes.map { RingIndex(listOf(it)) }
    // A face is kept if it is inside exact by even-odd, and also inside the raster by even-odd or
    // inside a stroke outline by nonzero winding.
    val keep = planar.regionsWhere { p ->
      ge.evenOdd(p.x, p.y) && (gr.evenOdd(p.x, p.y) || gs.any { it.winding(p.x, p.y) != 0 })
    }
    val traced = planar.boundary(keep)
    // If no face survives, exact is returned unchanged; owners always come from exact.
    return if (traced.isEmpty()) exact else Result(traced, exact.owners)
  }

  fun toPath(rings: List<List<Vec2>>): PathData {
    val cmds = ArrayList<PathCmd>()
    for (ring in rings) {
      if (ring.size < 3) continue
      cmds.add(PathCmd.Move(ring[0].x, ring[0].y))
      for (i in 1 until ring.size) cmds.add(PathCmd.Line(ring[i].x, ring[i].y))
      cmds.add(PathCmd.Close)
    }
    return PathData(cmds)
  }

  fun bounds(rings: List<List<Vec2>>): Rect? = Rect.of(rings.flatten())

  /**
   * Edge j→i runs from the previous vertex, wrapping to the last one. Upward crossings with p on
   * the left add 1 and downward crossings with p on the right subtract 1; for the CCW unit square
   * and p=(0.5,0.5), only edge (1,0)→(1,1) counts, giving 1.
   */
  fun winding(ring: List<Vec2>, p: Vec2): Int {
    var w = 0
    var j = ring.size - 1
    for (i in ring.indices) {
      val pi = ring[i]; val pj = ring[j]
      val cross = (pi.x - pj.x) * (p.y - pj.y) - (p.x - pj.x) * (pi.y - pj.y)
      if (pj.y <= p.y) { if (pi.y > p.y && cross > 0) w++ }
      else { if (pi.y <= p.y && cross < 0) w-- }
      j = i
    }
    return w
  }

  /** Отрезки, соединяющие свободные концы открытых линий с ближайшим отрезком в
   *  пределах зазора; конец, уже касающийся другой линии, пропускается. */
  private fun connectors(arcs: List<List<Vec2>>, closed: List<Boolean>, halo: List<Double>,
                         gap: Double): List<List<Vec2>> {
    if (gap <= 0.0) return emptyList()
    // arc is the length along the line from its start to point a.
    data class Seg(val a: Vec2, val b: Vec2, val poly: Int, val arc: Double)
    val segs = ArrayList<Seg>()
    for ((ai, ring) in arcs.withIndex()) {
      var s = 0.0
      for (i in 1 until ring.size) { segs.add(Seg(ring[i - 1], ring[i], ai, s)); s += ring[i - 1].dist(ring[i]) }
      if (closed[ai] && ring.size >= 3) segs.add(Seg(ring.last(), ring.first(), ai, s))
    }
    if (segs.isEmpty()) return emptyList()
    // Грид вместо перебора всех пар отрезков.
    // Ячейка ≥ кандидатного радиуса поиска → любой сосед всегда рядом.
    val maxW = halo.maxOrNull() ?: 0.0
    // With gap 8 and widest stroke 4, cell = max(8, 12)·2 = 24.
    val cell = maxOf(8.0, gap + maxW) * 2
    // cx goes in the high 32 bits and cy in the low 32; the mask stops a negative cy from filling
    // the high bits.
    fun key(cx: Int, cy: Int) = (cx.toLong() shl 32) or (cy.toLong() and 0xFFFFFFFFL)
    val grid = HashMap<Long, MutableList<Int>>()
    for ((i, s) in segs.withIndex()) {
      // A segment is listed in every cell its bounding box touches.
      val cx0 = floor(minOf(s.a.x, s.b.x) / cell).toInt(); val cx1 = floor(maxOf(s.a.x, s.b.x) / cell).toInt()
      val cy0 = floor(minOf(s.a.y, s.b.y) / cell).toInt(); val cy1 = floor(maxOf(s.a.y, s.b.y) / cell).toInt()
      for (cx in cx0..cx1) for (cy in cy0..cy1)
        grid.getOrPut(key(cx, cy)) { mutableListOf() }.add(i)
    }
    val lenArc = arcs.map { ring -> (1 until ring.size).sumOf { ring[it - 1].dist(ring[it]) } }
    val out = ArrayList<List<Vec2>>()
    for ((ai, ring) in arcs.withIndex()) {
      // Skips bodies and strokes whose two ends meet within 0.001.
      if (closed[ai] || ring.size < 2 || ring.first().dist(ring.last()) < 0.001) continue
      for (end in 0..1) {
        val tip = if (end == 0) ring.first() else ring.last()
        val tipArc = if (end == 0) 0.0 else lenArc[ai]
        // Радиус поиска: зазор плюс полуширина своего штриха и полуширина самого широкого.
        val reach = gap + halo[ai] / 2 + maxW / 2
        val cx0 = floor((tip.x - reach) / cell).toInt(); val cx1 = floor((tip.x + reach) / cell).toInt()
        val cy0 = floor((tip.y - reach) / cell).toInt(); val cy1 = floor((tip.y + reach) / cell).toInt()
        var nearest: Vec2? = null; var bestD = Double.MAX_VALUE; var blocked = false
        val seen = HashSet<Int>()
        outer@ for (cx in cx0..cx1) for (cy in cy0..cy1) {
          val cand = grid[key(cx, cy)] ?: continue
          for (si in cand) {
            // Отрезки своей же линии возле этого конца не считаются.
            if (!seen.add(si)) continue; val s = segs[si]; if (s.poly == ai
              && minOf(abs(s.arc - tipArc), abs(s.arc + s.a.dist(s.b) - tipArc)) < 2 * reach + 2) continue
            val d = distToSegment(tip, s.a, s.b)
            // An end that already touches a segment gets no connector.
            if (d < 0.001) { blocked = true; break@outer }
            // Acceptance uses the target's own width, while maxW only widens the search area.
            if (d <= gap + halo[ai] / 2 + halo[s.poly] / 2 && d < bestD) {
              bestD = d; nearest = closest(tip, s.a, s.b)
            }
          }
        }
        if (!blocked && nearest != null) out.add(listOf(tip, nearest))
      }
    }
    return out
  }

  private fun closest(p: Vec2, a: Vec2, b: Vec2): Vec2 {
    val dx = b.x - a.x; val dy = b.y - a.y; val len2 = dx * dx + dy * dy
    if (len2 < 1e-12) return a
    // Projects p onto the line and clamps it to the segment; a degenerate segment returns a.
    val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
    return Vec2(a.x + dx * t, a.y + dy * t)
  }
}
