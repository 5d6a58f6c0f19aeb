/*
 * Pure operations on a flat list of layers that encodes a tree through each layer's parent and
 * maskedBy ids, with maskedBy taking precedence as the tree edge. The queries (depth, descendants,
 * visibleRows) find ancestors by linear lookup and cap their walks at 64 steps, so a broken chain
 * cannot hang them. The edits (move, step, delete) always build and return a list rather than
 * changing the input. move checks canMove first, and both rely on context to choose the new parent
 * and mask. normalize rebuilds any input into the shape the other operations assume: valid links,
 * no cycles, and each subtree stored right after its root.
 */
package app.dalririx.core.ops

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType

/**
 * Все операции над деревом слоёв (папки и маски).
 * Операции чистые: принимают список и возвращают результат, не изменяя входной.
 */
object LayerTree {

    /** Уровень слоя [l] от корня (корневой = 0). Цикл (не больше 64 шагов) или
     * неизвестный parent обрывают подсчёт — возвращается сколько насчитали. */
    fun depth(layers: List<Layer>, l: Layer): Int {
        var d = 0
        // The walk starts at the parent, so a root gets 0. An id not found in the list still
        // counts as one level before the walk stops, so a layer whose parent is missing gets depth
        // 1.
        var cur = treeParent(l)
        var guard = 0
        // The guard limits the walk to 64 steps, so a cycle yields at most 64 instead of looping
        // forever.
        while (cur != null && guard++ < 64) {
            d++
            cur = layers.firstOrNull { it.id == cur }?.let { treeParent(it) }
        }
        return d
    }

    /** Наибольшая допустимая вложенность при перемещении. */

    const val MAX_DEPTH = 8

    /** Родитель [l] в дереве: маска, если слой замаскирован (`maskedBy`),
     *  иначе `parent`. */
    fun treeParent(l: Layer): String? = l.maskedBy ?: l.parent

    /** Может ли [l] содержать других слоёв?
     * Папки и маски могут. Обычные/направляющие слои — нет. */
    fun isContainer(l: Layer): Boolean = l.type == LayerType.FOLDER || l.type == LayerType.MASK

    /** Все потомки слоя с [id] (дети, их дети, ...) — в порядке хранения. */
    fun descendants(layers: List<Layer>, id: String): List<Layer> {
        // The set grows by repeated full scans until a pass adds nothing, so descendants are found
        // whatever their list order. A chain of k levels needs about k+1 passes.
        val set = mutableSetOf(id)
        var changed = true
        while (changed) {
            changed = false
            for (l in layers) {
                if (l.id !in set && treeParent(l) in set) { set.add(l.id); changed = true }
            }
        }
        // Filtering the input keeps storage order and leaves out [id] itself.
        return layers.filter { it.id != id && it.id in set }
    }

    /** Видимые строки: слои, у которых каждый найденный предок отмечен
     * `open`. Закрытая папка скрывает всё своё содержимое. */
    fun visibleRows(layers: List<Layer>): List<Layer> = layers.filter { l ->
        var cur = treeParent(l)
        var guard = 0
        while (cur != null && guard++ < 64) {
            // An unknown ancestor ends the walk and the layer stays visible. Only a found ancestor
            // with open false hides it.
            val p = layers.firstOrNull { it.id == cur } ?: break
            if (!p.open) return@filter false
            cur = treeParent(p)
        }
        true
    }

    /** Насколько глубоко поддерево под [id] (1 = только дети, 0 = пустая). */
    private fun height(layers: List<Layer>, id: String): Int {
        val desc = descendants(layers, id)
        if (desc.isEmpty()) return 0
        // For example, a root at depth 2 whose deepest descendant is at depth 5 has height 3. A
        // missing root is treated as depth 0.
        val root = layers.firstOrNull { it.id == id }?.let { depth(layers, it) } ?: 0
        return desc.maxOf { depth(layers, it) } - root
    }

    /** Можно ли переместить [id] к [targetId] на место [place]?
     * Возвращает текст ошибки или null, если можно. */
    fun canMove(layers: List<Layer>, id: String, targetId: String, place: Place): String? {
        if (id == targetId) return L("It's the same layer", "Это тот же слой")
        val dragged = layers.firstOrNull { it.id == id } ?: return L("Layer not found", "Слой не найден")
        val target = layers.firstOrNull { it.id == targetId } ?: return L("Layer not found", "Слой не найден")
        // Dropping onto one of the dragged layer's own descendants is refused, since it would
        // create a cycle.
        if (descendants(layers, id).any { it.id == targetId }) return L("A folder can't be put inside itself", "Нельзя положить папку внутрь самой себя")
        val (np, nm) = context(target, place)
        if (place == Place.INSIDE && !isContainer(target)) return L("You can only put things inside a folder or a mask", "Внутрь можно положить только в папку или маску")
        // Any placement that yields a mask admits only NORMAL or GUIDE layers, including BEFORE or
        // AFTER next to an already masked layer.
        if (nm != null && dragged.type != LayerType.NORMAL && dragged.type != LayerType.GUIDE) return L("Only a normal layer can go under a mask", "Под маску можно положить только обычный слой")
        // The new root sits one level below the mask if there is one, else one below the folder,
        // else at 0. For example, INSIDE a folder at depth 6 gives 7, and a dragged subtree of
        // height 2 then reaches 9 > MAX_DEPTH and is refused.
        val newRootDepth = if (nm != null) layers.firstOrNull { it.id == nm }?.let { depth(layers, it) + 1 } ?: 0 else layers.firstOrNull { it.id == np }?.let { depth(layers, it) + 1 } ?: 0
        return if (newRootDepth + height(layers, id) > MAX_DEPTH) L("Nesting is too deep (more than 8 levels)", "Слишком глубокая вложенность (больше 8 уровней)") else null
    }

    /** Пара (parent, maskedBy), которую получает слой, положенный к [t] на [place]:
     *  - `BEFORE`/`AFTER` — соседним слоем рядом с [t];
     *  - `INSIDE` → становится дочерним папки или маскируемым маски. */
    private fun context(t: Layer, place: Place): Pair<String?, String?> {
        if (place == Place.INSIDE && t.type == LayerType.FOLDER) return t.id to null
        // Going inside a mask keeps the mask's folder as parent and links the layer to the mask
        // through maskedBy.
        if (place == Place.INSIDE && t.type == LayerType.MASK) return t.parent to t.id
        // BEFORE and AFTER copy the target's links exactly, so a layer placed next to a masked
        // layer becomes masked too.
        return t.parent to t.maskedBy
    }

    /**
     * Перемещает [id] (со всеми потомками) к [targetId] на место [place].
     * Возвращает новый список или исходный, если [canMove] возражает.
     */
    fun move(layers: List<Layer>, id: String, targetId: String, place: Place): List<Layer> {
        // Because canMove has passed, the first calls below find their layers, and the target is
        // never in the carried block.
        if (canMove(layers, id, targetId, place) != null) return layers
        val target = layers.first { it.id == targetId }
        val dragged = layers.first { it.id == id }
        val block = listOf(dragged) + descendants(layers, id)
        val carriedIds = block.map { it.id }.toSet()
        val rest = layers.filter { it.id !in carriedIds }.toMutableList()
        val (np, nm) = context(target, place)
        val root = block.first().copy(parent = np, maskedBy = nm)
        // Layers masked by a moving mask follow it to its new folder. Other descendants keep their
        // links, since their ancestors move with them.
        val kids = block.drop(1).map { if (it.maskedBy == root.id) it.copy(parent = root.parent) else it }
        val moved = listOf(root) + kids
        var idx = rest.indexOfFirst { it.id == targetId }
        when (place) {
            Place.BEFORE -> {}
            // Skipping the target's whole subtree in the remaining list makes the block land after
            // that subtree, not between the target and its children. This relies on descendants
            // following their root, as normalize arranges.
            Place.AFTER -> idx += 1 + descendants(rest, targetId).size
            // INSIDE inserts directly after the container, making the block its first stored
            // child.
            Place.INSIDE -> idx += 1
        }
        // The clamp keeps the insertion index within 0..size.
        rest.addAll(idx.coerceIn(0, rest.size), moved)
        return rest
    }

    /** Сдвигает слой на шаг вверх или вниз среди его соседей.
     * Если сдвигать некуда, возвращает исходный список. */
    fun step(layers: List<Layer>, id: String, up: Boolean): List<Layer> {
        val l = layers.firstOrNull { it.id == id } ?: return layers
        // Siblings share one tree parent, so layers under a mask are reordered among themselves,
        // apart from the mask's folder siblings.
        val sibs = layers.filter { treeParent(it) == treeParent(l) }
        val i = sibs.indexOfFirst { it.id == id }
        val j = if (up) i - 1 else i + 1
        // At either end there is no neighbour and the list comes back unchanged. Otherwise move
        // may still return it unchanged if canMove refuses.
        val swapT = sibs.getOrNull(j) ?: return layers
        return move(layers, id, swapT.id, if (up) Place.BEFORE else Place.AFTER)
    }

    /** Удаляет [id] (с потомками, если [withContent]). Оставшиеся дети и
     * замаскированные им слои переходят к его родителю. Если не осталось
     * ни одного слоя, возвращает исходный список. */
    fun delete(layers: List<Layer>, id: String, withContent: Boolean): List<Layer> {
        val gone = layers.firstOrNull { it.id == id } ?: return layers
        val removeIds = if (withContent) descendants(layers, id).map { it.id }.toSet() + id else setOf(id)
        // Without withContent, only direct links to [id] are rewritten: masked layers are unmasked
        // and take its parent, and plain children take its parent. Deeper layers keep pointing at
        // those children. ifEmpty means deleting the last layer has no effect.
        return layers.filter { it.id !in removeIds }.map { l ->
            if (l.maskedBy == id) l.copy(parent = gone.parent, maskedBy = null)
            else if (l.parent == id) l.copy(parent = gone.parent)
            else l
        }.ifEmpty { layers }
    }

    /**
     * Приводит дерево к согласованному виду: `maskedBy` указывает только на
     * маску и только у обычных/направляющих слоёв, `parent` — только на папку;
     * циклы разрываются, а слои упорядочиваются так, что дети идут сразу
     * за родителем.
     */
    fun normalize(layers: List<Layer>): List<Layer> {
        // Lookups use the input layers, not the partly fixed ones, so each layer is judged by its
        // neighbours' original types and links. With repeated ids, the last one wins.
        val byId = layers.associateBy { it.id }
        // 1. Маска в роли `parent` превращается в `maskedBy`, а `parent`
        // переходит на родителя маски; `parent`, не указывающий на папку, сбрасывается.
        // 2. `maskedBy` остаётся только у обычных/направляющих слоёв под маской,
        // и тогда `parent` берётся от маски (если это папка).
        val normalized = layers.map { l ->
            var np = l.parent
            var m = l.maskedBy
            val p = np?.let { byId[it] }
            if (p != null && p.type == LayerType.MASK) {
                // For example, a NORMAL layer whose parent is a mask and which has no maskedBy
                // becomes masked by it and moves to the mask's parent. A folder under a mask only
                // moves up.
                if (m == null && (l.type == LayerType.NORMAL || l.type == LayerType.GUIDE)) m = p.id
                np = p.parent?.takeIf { byId[it]?.type == LayerType.FOLDER }
            } else if (p == null || p.type != LayerType.FOLDER) {
                np = null
            }
            val mask = m?.let { byId[it] }
            // maskedBy survives only if it names an existing MASK and the layer is NORMAL or
            // GUIDE.
            if (mask == null || mask.type != LayerType.MASK || (l.type != LayerType.NORMAL && l.type != LayerType.GUIDE)) m = null
            // A masked layer takes the mask's parent only when that parent is a folder, otherwise
            // null, so a masked layer and its mask share a folder.
            val newParent = if (m != null) byId[m]?.parent?.takeIf { byId[it]?.type == LayerType.FOLDER } else np
            // Unchanged layers keep the same instance.
            if (newParent == l.parent && m == l.maskedBy) l else l.copy(parent = newParent, maskedBy = m)
        }
        // 3. Слои в цикле поднимаются к корню.
        val acyclic = normalized.map { l ->
            if (inCycle(normalized, l)) l.copy(parent = null, maskedBy = null) else l
        }
        // Порядок: каждый слой сразу за своим родителем, потомки подряд;
        // корни (и сироты) — в исходном порядке.
        val out = ArrayList<Layer>(acyclic.size)
        val emitted = HashSet<String>()
        fun emit(l: Layer) {
            // The emitted set stops repeats, so only the first layer with a given id is output.
            if (!emitted.add(l.id)) return
            out.add(l)
            acyclic.filter { treeParent(it) == l.id }.forEach { emit(it) }
        }
        // Roots are layers whose tree parent is null or absent from the list. Each is emitted in
        // input order, followed depth-first by its subtree in input order.
        acyclic.filter { l -> treeParent(l)?.let { p -> acyclic.any { it.id == p } } != true }.forEach { emit(it) }
        // Слои, не достижимые от корней, добавляются в конце.
        acyclic.forEach { emit(it) }
        return out
    }

    /** Приводит ли цепочка предков [l] обратно к нему самому
     * (или оказывается длиннее 64 шагов)? */
    private fun inCycle(layers: List<Layer>, l: Layer): Boolean {
        var cur = treeParent(l)
        var guard = 0
        while (cur != null) {
            if (cur == l.id) return true
            // Because this guard trips after about 65 steps, a layer whose chain runs into a loop
            // it is not part of, or is just longer than that, also counts as cyclic, and normalize
            // detaches it.
            if (guard++ > 64) return true // защита от бесконечного цикла
            cur = layers.firstOrNull { it.id == cur }?.let { treeParent(it) }
        }
        return false
    }

    /** Куда кладётся перетаскиваемый слой. */
    enum class Place { BEFORE, AFTER, INSIDE }

}
