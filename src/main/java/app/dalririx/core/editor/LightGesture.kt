/*
 * Tracks one pointer gesture on lights. down classifies the press, move applies handle or move
 * drags, and up finishes the click-like kinds. Calls run down, then any number of move, then up.
 * Both down and up reset the gesture fields, so from, to and last only hold values within one
 * gesture. Every edit in one drag carries the same merge key, which is created fresh in down.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.LightElement
import app.dalririx.core.model.Vec2

/**
 * Жест редактирования света: ручки выделенного источника, перенос,
 * выбор источника, снятие выделения и создание нового. Несёт и MERGE-ключ
 * сессии перетаскивания.
 */
class LightGesture(private val editor: Editor) {
    enum class Kind { NONE, HANDLE, MOVE, PICK, DESELECT, CREATE }

    var kind: Kind = Kind.NONE
        private set
    var from: Vec2? = null
        private set
        /** Текущая точка (для превью CREATE). */
        var to: Vec2? = null
            private set

    private var handle: LightHandles.H? = null
    private var last: Vec2? = null
    /**
     * Sent with every edit of the current drag. reset leaves it alone; only down replaces it.
     */
    private var merge = ""

    fun reset() {
        kind = Kind.NONE; handle = null; from = null; to = null; last = null
    }

    /**
     * down: ручка выделенного источника → иначе клик по свету →
     * свет на другом слое → выбор (PICK) → снятие выделения или создание нового.
     */
    fun down(p: Vec2, handleR: Double, hitR: Double): Kind {
        reset()
        merge = "light-drag-${System.nanoTime()}"
        from = p; to = p; last = p
        editor.selectedLight?.let { s ->
            val handles = LightHandles.scene(s)
            // Handle hits are checked before the light body, so a handle lying over a light wins.
            val i = Grab.pick(handles.map { it.pos }, p, handleR)
            if (i != null) {
                handle = handles[i].h; kind = Kind.HANDLE
                return kind
            }
        }
        val topHit = editor.hitTop(p, hitR)?.element as? LightElement
        if (topHit != null) {
            // Selection changes only when a different light is hit.
            if (editor.selectedLight?.id != topHit.id) editor.select(setOf(topHit.id))
            kind = Kind.MOVE
            return kind
        }
        // Свет на другом слое — переключаемся на его слой и выделяем его.
        editor.lightOnOtherLayer(p, hitR)?.let { (lid, eid) ->
            editor.selectLayer(lid)
            editor.select(setOf(eid))
            kind = Kind.MOVE
            return kind
        }
        // PICK needs a selected light and a pick mode other than OFF.
        if (editor.selectedLight != null && editor.state.lightPick != LightPick.OFF) {
            kind = Kind.PICK; return kind
        }
        // An empty press with a light selected deselects; with nothing selected it creates a
        // light.
        kind = if (editor.selectedLight != null) Kind.DESELECT else Kind.CREATE
        return kind
    }

    fun move(p: Vec2) {
        to = p
        when (kind) {
            Kind.HANDLE -> handle?.let { hh ->
                editor.selectedLight?.let { s ->
                    editor.replaceSelectedLight(LightHandles.drag(s, hh, p), merge)
                }
            }
            // Applies the step since the last point. From last (10,10) to p (13,8), the selection
            // moves by (3,-2).
            Kind.MOVE -> last?.let { l ->
                editor.moveSelection(p.x - l.x, p.y - l.y, merge)
                last = p
            }
            else -> Unit
        }
    }

    /**
     * up: [minLen] — дистанция, ниже которой жест PICK считается кликом;
     * для CREATE передаётся в `addLight`. [hitR] — зона попадания по
     * источнику для PICK.
     *
     * Возвращает результат `addLight` для CREATE, иначе null.
     */
    fun up(minLen: Double, hitR: Double = minLen): String? {
        // These are read before reset, because reset clears them.
        val k = kind
        val f = from
        val t = to
        reset()
        return when (k) {
            Kind.PICK -> {
                // With minLen 4, from (0,0) to (3,0) is a click and picks at f. Ending at (5,0)
                // picks nothing.
                if (f != null && (t == null || f.dist(t) < minLen)) editor.pickLightAt(f, hitR)
                null
            }
            Kind.DESELECT -> {
                editor.clearSelection(); null
            }
            // CREATE is the only kind that can return a non-null result.
            Kind.CREATE -> if (f != null) editor.addLight(f, t, minLen) else null
            else -> null
        }
    }
}
