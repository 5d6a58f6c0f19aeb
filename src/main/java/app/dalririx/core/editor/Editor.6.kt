/*
 * Builds a plan that folds the selected drawing objects of the current frame into its drawing, and
 * turns a selection into stamp parts. Merging drops the picked objects from the frame and moves
 * their fills and strokes into frame coordinates. Each piece is then added through mergeDoc on top
 * of the document produced by the previous addition. Stamp extraction renders a scene that holds
 * only the selection, turns fill and stroke draw ops into coloured rings, and rescales them to a
 * unit box centred at zero.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.PolyClip
import app.dalririx.core.draw.StampPart
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan

class Editor internal constructor(initial: Document, path: Path?) {

    /** Смешивать ли цвета при вливании заливок в рисунок. */
    @Volatile var mixColors: Boolean = false

    /**
     * Read by selectionStampParts and commitStroke; it can only be replaced from inside the class.
     */
    var state: EditorState; private set

    /** Построить план «склеить с рисунком». */
    fun planMergeIntoDrawing(st: EditorState): DrawPlan {
        // Every plan carries the original document, layer and frame; a null doc together with an
        // error string means nothing can be applied.
        fun plan(doc: Document?, error: String? = null) = DrawPlan(st.doc, st.layerId, st.frame, doc, error)
        // A non-null result from canDrawOn stops planning and becomes the plan's error.
        canDrawOn(st)?.let { return plan(null, it) }
        val kf = TimelineOps.keyframeAt(st.layer, st.frame)
        // Only OBJECT-mode shapes that are both selected and in the keyframe at this frame are
        // merged; other selected elements stay where they are.
        val picked = (kf?.elements ?: emptyList()).filter { it.id in st.selection && it is ShapeElement && it.mode == DrawingMode.OBJECT }.map { it as ShapeElement }
        if (picked.isEmpty()) {
            return plan(null,
                L("Select a drawing object (a stamp brush stroke or an object)", "Выделите объект рисования (мазок кисти-штампа или объект)"))
        }
        // Убираем выбранные объекты из кадра.
        var state = st.copy(doc = withElements(st) { els -> els.filter { e -> picked.none { it.id == e.id } } })
        // Заливки выбранных объектов вместе с их трансформом и обводки, уже перенесённые
        // в координаты кадра.
        val fills = picked.flatMap { el -> el.fills.map { it to el.transform } }
        // Stroke paths are baked into frame space here, while fills keep their transform
        // separately so mergeFills can also move their gradients.
        val strokes = picked.flatMap { el -> el.strokes.map { sp -> sp.copy(path = sp.path.transformed(el.transform)) } }
        return plan(mergeFills(state, fills, strokes))
    }

    /** Части штампа из выделенных элементов текущего кадра: контуры приведены к единичному
     *  габариту с центром в нуле, цвет учитывает прозрачность. null — в выделении нечего
     *  штамповать. */
    fun selectionStampParts(): List<StampPart>? {
        if (state.selection.isEmpty()) return null
        val scene = state.scene
        val layer = state.layer
        val els = (TimelineOps.keyframeAt(layer, state.frame)?.elements ?: emptyList())
            .filter { it.id in state.selection }
        if (els.isEmpty()) return null
        // Сцена, в которой остался один видимый слой с одним кадром — только выделенные элементы.
        val only = layer.copy(parentId = null, visible = true, maskId = null, keyframes = listOf(Keyframe(start = 0, duration = 1, elements = els)))
        val scenes = state.doc.scenes.map { if (it.id == scene.id) it.copy(layers = listOf(only)) else it }
        val sc = state.doc.copy(scenes = scenes)
        // Рендерим такую сцену в операции рисования.
        val ops = RenderPlan.build(sc, sc.scene(scene.id), 0, RenderOptions())
        val drafts = ArrayList<Pair<Int, List<List<Vec2>>>>()
        for (op in ops) when (op) {
            is DrawOp.FillOp -> {
                val rings = op.path.flatten().filter { it.size >= 3 }
                // Opacity is folded into the colour's alpha, e.g. alpha 0.8 with opacity 0.5 gives
                // 0.4; nonzero fills are reoriented first.
                if (rings.isNotEmpty()) drafts += Colors.withAlpha(op.color, Colors.alpha(op.color) * op.opacity) to (if (op.nonZero) Stamps.orient(rings) else rings)
            }
            // Обводка штампуется полосой по своему контуру; направляющие пропускаются.
            is DrawOp.StrokeOp -> if (!op.guide) for (p in op.path.flatten()) if (p.size >= 2) {
                // Half the stroke width on each side of the path yields a band of the full width.
                val band = PolyClip.strokeOutline(p, op.width / 2)
                if (band.size >= 3) drafts += Colors.withAlpha(op.color, Colors.alpha(op.color) * op.opacity) to listOf(band)
            }
            else -> {}
        }
        if (drafts.isEmpty()) return null
        // Общий габарит всего выделения: масштаб к единице по большей стороне, центр в нуле.
        val allPts = drafts.flatMap { d -> d.second.flatten() }
        val minX = allPts.minOf { it.x }; val maxX = allPts.maxOf { it.x }
        val minY = allPts.minOf { it.y }; val maxY = allPts.maxOf { it.y }
        // For a selection 200 wide and 50 tall, s = 0.005, so x spans -0.5..0.5 and y spans
        // -0.125..0.125; the 1e-6 floor avoids division by zero when all points coincide.
        val s = 1.0 / maxOf(maxX - minX, maxY - minY, 1e-6)
        val ox = (minX + maxX) / 2; val oy = (minY + maxY) / 2
        return drafts.map { (color, rings) ->
            val moved = Stamps.orient(rings.map { r -> r.map { p -> Vec2((p.x - ox) * s, (p.y - oy) * s) } })
            StampPart(Stamps.partSvg(moved), color)
        }
    }

    /** Вливает заливки (каждую со своим трансформом) и затем обводки в документ по одной
     *  через mergeDoc. */
    private fun mergeFills(st0: EditorState, fills: List<Pair<Fill, Affine>>, strokes: List<StrokePath>): Document {
        var doc = st0.doc
        // Каждое вливание идёт поверх документа, собранного предыдущими.
        var built = st0
        for ((f, m) in fills) {
            val shifted = f.path.transformed(m)
            val flat = shifted.flatten().filter { it.size >= 3 }
            // Nonzero fills are unioned into plain rings, which is why the copy below sets nonZero
            // to false.
            val rings = if (f.nonZero) unionMany(flat) else Planar.normalize(flat)
            if (rings.isEmpty()) continue
            val id = Ids.next("fl")
            val p = ExactFill.toPath(rings)
            val g = f.gradient
            // The fill's transform is composed with the existing gradient matrix, so the gradient
            // follows the fill into frame space.
            val movedG = g?.copy(matrix = m * g.matrix)
            val filled = f.copy(id = id, path = p, nonZero = false, gradient = movedG)
            doc = mergeDoc(built) { els -> MergeOps.addFill(els, filled, mixColors = mixColors) }
            // The next addition must see this result, otherwise each merge would start from the
            // original frame and drop the earlier ones.
            built = built.copy(doc = doc)
        }
        // Затем обводки — тем же способом, каждая с новым id.
        for (sp in strokes) {
            doc = mergeDoc(built) { els -> MergeOps.addStroke(els, sp.copy(id = Ids.next("st"))) }
            built = built.copy(doc = doc)
        }
        return doc
    }

    /** Объединяет кольца по правилу NONZERO. Кольцо с положительной площадью открывает
     *  группу, следующие за ним остальные кольца (дыры) попадают в ту же группу. */
    private fun unionMany(rings: List<List<Vec2>>): List<List<Vec2>> {
        val groups = ArrayList<MutableList<List<Vec2>>>()
        for (r in rings) {
            // The first ring always opens a group, even with negative area; areas +, -, + give two
            // groups, [A, B] and [C].
            if (groups.isEmpty() || Planar.area(r) > 0) groups.add(mutableListOf(r))
            else groups.last().add(r)
        }
        return unionUnits(groups)
    }

    /** До 4000 групп — одна нормализация NONZERO; больше — сортировка, деление пополам
     *  и объединение половин. */
    private fun unionUnits(units: List<List<List<Vec2>>>): List<List<Vec2>> {
        // Groups are never split, so a ring and its holes are normalised together.
        if (units.size <= 4000) return Planar.normalizeNonZero(units.flatten())
        // Sorting by the leftmost x of each group's first ring keeps the two halves mostly apart
        // in space; 9000 groups split into 4500 each, and then into 2250.
        val sorted = units.sortedBy { it[0].minOf { p -> p.x } }
        val mid = sorted.size / 2
        val l = unionUnits(sorted.subList(0, mid))
        val r = unionUnits(sorted.subList(mid, sorted.size))
        return Planar.boolean(l, r, Planar.Companion.Op.UNION)
    }

    /** Завершает мазок кисти и коммитит в документ. */
    fun commitStroke(b: StrokeBuilder) {
        // The plan is built against the current state and applied in the same call.
        applyDraw(planStroke(b, state))
    }

}
