/*
 * Holds an immutable, JSON-serializable editor layout. It records which dock each panel sits in,
 * where the timeline goes and how many rows it shows, the dock sizes, the open tab per dock and an
 * optional preset id. Every editing method returns a copy. `normalized` repairs duplicate, missing
 * or out-of-range data, and `fromJson` always ends with it, so parsed layouts obey the same rules.
 * `fit` uses the dock sizes and the timeline height to decide which open tabs still leave room for
 * the stage. The presets are getters, so each read builds fresh instances.
 */
package app.dalririx.core.workspace

import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.json.jsonObj

/**
 * Editor workspace: which panel lives in which dock, plus dock switches and sizes.
 */
data class WorkspaceLayout(
    val name: String,
    val panels: List<PanelSlot>,
    val tools: Dock = Dock.LEFT,
    val timeline: Dock = Dock.BOTTOM,
    /** Layers shown at once; 0 gives the tallest timeline. */
    val timelineRows: Int = 3,
    val strip: Boolean = true,
    /** Dock sizes, in dp. */
    val leftWidth: Int = DEFAULT_SIDE,
    val rightWidth: Int = DEFAULT_SIDE,
    val bottomHeight: Int = DEFAULT_BOTTOM,
    /** Active tab per dock. */
    val open: Map<Dock, PanelKind> = emptyMap(),
    /** Set when this arrangement came from a built-in preset. */
    val preset: String? = null,
) {
    /** Panels docked into [dock], in their saved order. */
    fun tabsIn(dock: Dock): List<PanelKind> = panels.filter { it.dock == dock }.map { it.kind }

    /** Which dock [kind] lives in, or [Dock.HIDDEN] when it is closed. */
    fun dockOf(kind: PanelKind): Dock = panels.firstOrNull { it.kind == kind }?.dock ?: Dock.HIDDEN

    /**
     * Lists the docks that hold at least one panel, always in the order LEFT, RIGHT, BOTTOM;
     * HIDDEN and TOP never appear, even when panels sit there.
     */
    fun getUsedDocks(): List<Dock> = listOf(
        Dock.LEFT,
        Dock.RIGHT,
        Dock.BOTTOM,
    ).filter { dock -> panels.any { it.dock == dock } }

    /** [kind] docked into [dock], replacing wherever it was. */
    fun move(kind: PanelKind, dock: Dock): WorkspaceLayout {
        // HIDDEN is accepted here, and that is how a panel gets closed.
        require(dock != Dock.TOP) { "TOP is only for the timeline" }
        // Dropping the old slot first keeps one slot per kind, and the moved panel joins the end
        // of its new stack: moving COLOR to LEFT when LEFT holds LIBRARY gives tabsIn(LEFT) =
        // [LIBRARY, COLOR].
        val kept = panels.filterNot { it.kind == kind } + PanelSlot(kind, dock)
        // Any dock whose open tab was this panel loses that entry. Clearing preset means fromJson
        // will keep this layout's own name instead of a preset's.
        return copy(
            panels = kept,
            open = open.filterValues { it != kind },
            preset = null,
        )
    }

    /** Moves [kind] by [delta] slots along its stack, clamped at either end. */
    fun reorder(kind: PanelKind, delta: Int): WorkspaceLayout {
        // A kind with no slot reads as HIDDEN, so it is searched in the hidden stack.
        val dock = dockOf(kind)
        val inStack = panels.filter { it.dock == dock }.toMutableList()
        val from = inStack.indexOfFirst { it.kind == kind }
        // Clamping absorbs overshoot: from 1 with delta -5 in a three-slot stack gives to = 0.
        val to = (from + delta).coerceIn(0, inStack.size - 1)
        // Returns the same instance when the kind isn't in the stack or would not move.
        if (from < 0 || from == to) return this
        // Removing and then inserting shifts the others: [A, B, C] with A moved by +2 becomes [B,
        // C, A].
        inStack.add(to, inStack.removeAt(from))
        // The stack is re-appended after the other docks' slots, so the overall list order changes
        // while the per-dock order that tabsIn reads is kept. Unlike move, the preset id stays.
        return copy(panels = panels.filterNot { it.dock == dock } + inStack)
    }

    /**
     * Every dock other than LEFT and RIGHT reports bottomHeight, TOP and HIDDEN included.
     */
    fun widthOf(dock: Dock): Int = when (dock) {
        Dock.LEFT -> leftWidth
        Dock.RIGHT -> rightWidth
        else -> bottomHeight
    }

    /**
     * Sizes clamp to the same ranges normalized uses, so LEFT at 500 stores 420. TOP and HIDDEN
     * have no size, so the layout comes back unchanged; the preset id is kept.
     */
    fun withSize(dock: Dock, dp: Int): WorkspaceLayout = when (dock) {
        Dock.LEFT -> copy(leftWidth = dp.coerceIn(MIN_SIDE, MAX_SIDE))
        Dock.RIGHT -> copy(rightWidth = dp.coerceIn(MIN_SIDE, MAX_SIDE))
        Dock.BOTTOM -> copy(bottomHeight = dp.coerceIn(MIN_BOTTOM, MAX_BOTTOM))
        else -> this
    }

    /** Repairs a layout that may be incomplete or out of range. */
    fun normalized(): WorkspaceLayout {
        // Every panel exactly once; anything missing rejoins the right rail.
        val seen = LinkedHashMap<PanelKind, PanelSlot>()
        // The first slot for a kind wins and later duplicates are dropped. A panel found in TOP
        // moves to RIGHT, and LinkedHashMap keeps the first-seen order.
        panels.forEach { slot ->
            if (slot.kind !in seen) seen[slot.kind] = slot.copy(dock = slot.dock.let { if (it == Dock.TOP) Dock.RIGHT else it })
        }
        // Kinds absent from the saved data are appended to the right rail after the saved ones, in
        // enum order.
        PanelKind.entries.forEach { kind ->
            if (kind !in seen) seen[kind] = PanelSlot(kind, Dock.RIGHT)
        }
        // Values outside the allowed docks fall back to the defaults. A row count outside 0..99
        // resets to 3 rather than clamping, so 150 becomes 3.
        return copy(
            panels = seen.values.toList(),
            tools = tools.takeIf { it == Dock.LEFT || it == Dock.RIGHT || it == Dock.HIDDEN } ?: Dock.LEFT,
            timeline = timeline.takeIf { it == Dock.BOTTOM || it == Dock.TOP || it == Dock.HIDDEN } ?: Dock.BOTTOM,
            timelineRows = timelineRows.takeIf { it in 0..MAX_ROWS } ?: 3,
            leftWidth = leftWidth.coerceIn(MIN_SIDE, MAX_SIDE),
            rightWidth = rightWidth.coerceIn(MIN_SIDE, MAX_SIDE),
            bottomHeight = bottomHeight.coerceIn(MIN_BOTTOM, MAX_BOTTOM),
            // An open tab stays only while its panel still lives in that dock.
            open = open.filter { (dock, kind) -> seen[kind]?.dock == dock },
        )
    }

    /**
     * The version field is always written as 1, and fromJson never reads it. The open map becomes
     * an array of dock/kind pairs, and "preset" is written only when it is set.
     */
    fun toJson(): JsonValue.Obj = jsonObj(
        "v" to 1,
        "name" to name,
        "panels" to jsonArr(
            panels.map { slot ->
                jsonObj("kind" to slot.kind.code, "dock" to slot.dock.code)
            },
        ),
        "tools" to tools.code,
        "timeline" to timeline.code,
        "rows" to timelineRows,
        "strip" to strip,
        "left" to leftWidth,
        "right" to rightWidth,
        "bottom" to bottomHeight,
        "open" to jsonArr(
            open.map { (dock, kind) ->
                jsonObj("dock" to dock.code, "kind" to kind.code)
            },
        ),
    ).also { if (preset != null) it.put("preset", preset) }

    /** Same arrangement, ignoring the display label. */
    fun sameArrangement(o: WorkspaceLayout): Boolean = copy(name = "") == o.copy(name = "")

    /**
     * Keeps the opened panels that still live in their dock, then drops them
     * until the stage is at least its minimum size.
     */
    fun fit(widthDp: Int, heightDp: Int, opened: List<Pair<Dock, PanelKind>>): Map<Dock, PanelKind> {
        // Only tabs whose panel still lives in the named dock survive. The order of opened is
        // kept, and it decides which tab is dropped first.
        val kept = opened.filter { (dock, kind) -> dockOf(kind) == dock }.toMutableList()
        // Both helpers read the current kept list, so each removal changes what they report on the
        // next check.
        fun stageWidth(): Int {
            var w = widthDp
            if (tools != Dock.HIDDEN) w -= TOOL_RAIL
            listOf(Dock.LEFT, Dock.RIGHT).forEach { dock -> if (tabsIn(dock).isNotEmpty()) w -= TAB_RAIL }
            // For example, width 800 with tools shown (60), both side rails in use (112) and left
            // and right tabs open at 256 each leaves 116, below 200. Dropping the earlier one adds
            // 256 back, giving 372.
            kept.forEach { (dock, _) -> if (dock == Dock.LEFT || dock == Dock.RIGHT) w -= widthOf(dock) }
            return w
        }
        fun stageHeight(): Int {
            // TOP_BAR is 0, so only the timeline, the bottom tab strip and an open bottom dock
            // take height.
            var h = heightDp - TOP_BAR
            // The timeline costs its height at TOP or BOTTOM alike: rows 1 gives 96, rows 3 gives
            // 150, 6 or more is capped at 210, and rows 0 gives 96 + 114 = 210.
            if (timeline != Dock.HIDDEN) h -= timelineHeight()
            if (tabsIn(Dock.BOTTOM).isNotEmpty()) h -= TAB_STRIP
            if (kept.any { it.first == Dock.BOTTOM }) h -= bottomHeight
            return h
        }
        // Each pass removes one entry, so the loop ends once the stage fits or nothing is kept.
        while (kept.isNotEmpty() && (stageWidth() < MIN_STAGE_W || stageHeight() < MIN_STAGE_H)) {
            // Short on height: drop the bottom dock first; otherwise the earliest opened.
            if (stageHeight() < MIN_STAGE_H && kept.any { it.first == Dock.BOTTOM }) {
                kept.removeAt(kept.indexOfFirst { it.first == Dock.BOTTOM })
            } else {
                // Side tabs don't enter stageHeight, so when only height is short and no bottom
                // tab remains, the loop removes every remaining entry.
                kept.removeAt(0)
            }
        }
        // If opened names a dock twice and both survive, associate keeps the later pair.
        return kept.associate { it.first to it.second }
    }

    /** Height the timeline occupies at [timelineRows]. */
    fun timelineHeight(): Int = if (timelineRows == 0) 96 + 6 * 19 else minOf(96 + (timelineRows - 1) * 27, 210)

    companion object {
        const val TOP_BAR = 0
        const val TOOL_RAIL = 60
        const val TAB_RAIL = 56
        const val TAB_STRIP = 40
        const val MIN_STAGE_W = 200
        const val MIN_STAGE_H = 160
        // Side docks stay between 200 and 420 dp wide.
        const val MIN_SIDE = 200
        const val MAX_SIDE = 420
        const val MIN_BOTTOM = 140
        const val MAX_BOTTOM = 420
        const val DEFAULT_SIDE = 256
        const val DEFAULT_BOTTOM = 220
        const val MAX_ROWS = 99

        /** Slots for [order], all in [dock]. */
        private fun all(dock: Dock, vararg order: PanelKind): List<PanelSlot> =
            order.map { PanelSlot(it, dock) }

        /** The full rack on the right, no panel open. */
        val STANDARD: WorkspaceLayout
            get() = WorkspaceLayout(
                name = L("All panels", "Все панели"),
                panels = all(Dock.RIGHT, PanelKind.TOOL, PanelKind.COLOR, PanelKind.PROPS, PanelKind.LIBRARY, PanelKind.SPRITES),
                preset = "standard",
            )

        /** Colour and tools on the right, the rest hidden, one timeline row. */
        val DRAWING: WorkspaceLayout
            get() = WorkspaceLayout(
                name = L("Drawing", "Рисование"),
                panels = all(Dock.RIGHT, PanelKind.COLOR, PanelKind.TOOL) +
                    all(Dock.HIDDEN, PanelKind.PROPS, PanelKind.LIBRARY, PanelKind.SPRITES),
                timelineRows = 1,
                open = mapOf(Dock.RIGHT to PanelKind.COLOR),
                preset = "drawing",
            )

        /** Props open on the right, library and sprites on the left, the tallest timeline. */
        val ANIMATION: WorkspaceLayout
            get() = WorkspaceLayout(
                name = L("Animation", "Анимация"),
                panels = all(Dock.RIGHT, PanelKind.PROPS, PanelKind.COLOR, PanelKind.TOOL) +
                    all(Dock.LEFT, PanelKind.LIBRARY, PanelKind.SPRITES),
                timelineRows = 0,
                leftWidth = 220,
                rightWidth = 280,
                open = mapOf(Dock.RIGHT to PanelKind.PROPS),
                preset = "animation",
            )

        // Each read builds new preset instances, so callers may change them freely.
        val PRESETS: List<WorkspaceLayout>
            get() = listOf(STANDARD, DRAWING, ANIMATION)

        // Matches by preset id; a null id matches nothing, since every preset sets one.
        fun preset(id: String?): WorkspaceLayout? = PRESETS.firstOrNull { it.preset == id }

        fun fromJson(o: JsonValue.Obj?): WorkspaceLayout? {
            if (o == null) return null
            // A missing or non-array "panels" makes the whole layout null. Entries whose kind
            // PanelKind.of rejects are skipped, and the dock lookup is given RIGHT as its
            // fallback.
            val panels = o.arr("panels")?.objs?.mapNotNull { entry ->
                val kind = PanelKind.of(entry.str("kind")) ?: return@mapNotNull null
                PanelSlot(kind, Dock.of(entry.str("dock"), Dock.RIGHT))
            } ?: return null
            // A missing "open" gives an empty map; if a dock repeats, toMap keeps the last entry.
            val open = o.arr("open")?.objs?.mapNotNull { entry ->
                val kind = PanelKind.of(entry.str("kind")) ?: return@mapNotNull null
                Dock.of(entry.str("dock"), Dock.RIGHT) to kind
            }?.toMap().orEmpty()
            val presetId = o.str("preset")
            // A known preset id replaces the stored name with that preset's name. Missing fields
            // take the constructor defaults, and normalized repairs everything else.
            return WorkspaceLayout(
                name = preset(presetId)?.name ?: o.str("name").orEmpty(),
                panels = panels,
                tools = Dock.of(o.str("tools"), Dock.LEFT),
                timeline = Dock.of(o.str("timeline"), Dock.BOTTOM),
                timelineRows = o.int("rows") ?: 3,
                strip = o.bool("strip") ?: true,
                leftWidth = o.int("left") ?: DEFAULT_SIDE,
                rightWidth = o.int("right") ?: DEFAULT_SIDE,
                bottomHeight = o.int("bottom") ?: DEFAULT_BOTTOM,
                open = open,
                preset = presetId,
            ).normalized()
        }

        fun parse(text: String?): WorkspaceLayout? {
            if (text.isNullOrBlank()) return null
            // A parse exception gives null, and so does a top-level value that isn't an object,
            // through fromJson(null).
            return runCatching { fromJson(Json.parse(text) as? JsonValue.Obj) }.getOrNull()
        }

        /** Encodes layouts as one JSON array. */
        fun encodeList(list: List<WorkspaceLayout>): String =
            jsonArr(list.map { it.toJson() }).encode()

        fun parseList(text: String?): List<WorkspaceLayout> {
            if (text.isNullOrBlank()) return emptyList()
            // Any exception empties the whole result, while entries that fromJson rejects are
            // skipped one by one.
            return runCatching {
                (Json.parse(text) as? JsonValue.Arr)?.objs?.mapNotNull { fromJson(it) }.orEmpty()
            }.getOrDefault(emptyList())
        }
    }
}
