/*
 * Holds the editor's current EditorState and applies every change by building a new state and
 * passing it to set. Edits to content go through editLayer and TimelineOps.editElements on the
 * current frame. Afterwards a new state is set with the updated selection or an actionError
 * message. Light operations work on the single selected LightElement when there is one. Otherwise
 * they change the template state.light, which addLight copies for each new source. Targets and
 * exclusions are kept apart, and hit lookups walk selectableLayers in order, taking the first
 * match.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Ids
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightPresets
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.RenderPlan
import kotlin.math.PI
import kotlin.math.atan2

/**
 * Редактор: держит текущее [EditorState] и меняет его через [set].
 */
class Editor(initial: Document = Document()) {
    @Volatile
    private var mixColors = false
    /**
     * Assigned by the init block through set, so it is ready before any member runs.
     */
    private lateinit var state: EditorState
    /**
     * The initial state goes through set like every later one.
     */
    init { set(EditorState(doc = initial)) }

    companion object {
        val MSG_LOCKED: String
            get() = L("The layer is locked: unlock it in the timeline", "Слой заблокирован: снимите замок в шкале времени")
    }

    /**
     * Добавляет вдоль края выделенных заливок полосу шириной [w].
     */
    fun edgeBand(w: Double) {
        // materializeCut runs before the permission check. If drawing is refused, the method
        // returns here without setting an error.
        materializeCut(); if (!canDraw()) return
        if (state.fillPaint == FillPaint.NONE) { set(state.copy(actionError = L("The fill has “no color”: pick a band color", "У заливки «нет цвета»: выберите цвет полосы"))); return }
        // Maps element id to a pair whose first component is the set of selected fill ids.
        val target = selectedParts(currentElements())
        // The loop only looks for the first entry that has fills. One editLayer call then updates
        // every targeted element, and the return below ends the method, so the edit runs at most
        // once.
        for (part in target.values) {
            if (part.first.isEmpty()) continue
            // Кадр и заливка берутся из состояния на момент вызова.
            val st = state
            editLayer { l ->
                TimelineOps.editElements(l, st.frame) { els ->
                    els.map { el ->
                        val fillIds = target[el.id]
                        // Non-shape elements and shapes without selected fills pass through
                        // unchanged.
                        if (el !is ShapeElement || fillIds == null || fillIds.first.isEmpty()) el
                        else run {
                            // sh accumulates the result: each band is merged into the shape
                            // returned by the previous addFill, so later bands are added on top of
                            // earlier ones.
                            var sh = el
                            val selected = sh.fills.filter { it.id in fillIds.first }
                            for (fill in selected) {
                                val contour = ContourOps.edgeBand(fill, w)
                                // Fills whose band contour comes out empty are skipped.
                                if (contour.isEmpty()) continue
                                // A null from paintFill skips the fill instead of failing the
                                // whole edit.
                                val stroke = paintFill(st, ExactFill.toPath(contour))
                                    ?: continue
                                sh = MergeOps.addFill(sh, stroke, mixColors = mixColors).shape
                            }
                            sh
                        }
                    }
                }
            }
            set(state.copy(selectedDetailFills = emptySet()))
            // Returning here keeps the "Select fills" error below for the case where no selected
            // fills were found.
            return
        }
        set(state.copy(actionError = L("Select fills", "Выделите заливки")))
    }

    /** Единственный выделенный элемент, если это источник света. */
    val selectedLight: LightElement?
        get() = state.selection.singleOrNull()?.let { id -> currentElements().find { it.id == id } as? LightElement }

    /** Выделенный источник света или общие настройки света для новых источников. */
    val editedLight: LightElement get() = selectedLight ?: state.light

    /** Добавить свет в точку [at]: если [toward] дальше [minLen], источник повёрнут к нему,
     *  иначе точечный свет без поворота, остальные — на четверть оборота.
     *  Возвращает id нового источника или null, если добавить нельзя. */
    fun addLight(
        at: Vec2,
        toward: Vec2? = null,
        minLen: Double = 20.0,
    ): String? {
        // canDrawOn returns an error message or null. A message is stored in actionError and no
        // light is added.
        canDrawOn(state)?.let { set(state.copy(actionError = it)); return null }
        // A refusal from ProLimits returns null without setting an error here.
        if (!ProLimits.canAddLightSource(state.doc, state.scene)) return null
        // Example: at (0,0), toward (30,30) gives a distance of about 42.4, which is over 20, so
        // rot = atan2(30,30) = π/4. toward (10,0) is only 10 away, so the choice falls to the
        // light kind.
        val rot = when {
            toward != null && toward.dist(at) > minLen -> atan2(toward.y - at.y, toward.x - at.x)
            state.light.kind == LightKind.POINT -> 0.0
            else -> PI / 2
        }
        // The positional arguments are the new id and the transform. Targets and exclusions are
        // cleared, so the template's lists never reach a new source.
        val lightEl = state.light.copy(
            Ids.next("li"),
            Affine.translate(at.x, at.y) * Affine.rotate(rot),
            targets = emptyList(),
            exclude = emptyList(),
        )
        // The light is appended to the end of the current frame's element list, with no merge key.
        editLayer(null) { l -> TimelineOps.editElements(l, state.frame) { it + lightEl } }
        set(state.copy(selection = setOf(lightEl.id), selectedDetailFills = emptySet()))
        return lightEl.id
    }

    /** Правит на текущем кадре источник света с [id]. */
    private fun editLightEl(
        id: String?,
        merge: String?,
        f: (LightElement) -> LightElement,
    ) = editLayer(merge) { l ->
        TimelineOps.editElements(l, state.frame) { els ->
            els.map { e -> if (e is LightElement && e.id == id) f(e) else e }
        }
    }

    /** Изменить выделенный источник света или, без выделения, общие настройки [EditorState.light]. */
    fun setLight(
        merge: String? = null,
        f: (LightElement) -> LightElement,
    ) {
        // Without this feature allowed, neither the selected light nor the template changes, and
        // no error is set.
        if (!ProLimits.allow(ProFeature.LIGHT_SETTINGS, false)) return
        val sel = selectedLight
        if (sel != null) {
            // The result of f is forced back to the old id and transform, so f can change settings
            // but cannot rename or move the source.
            editLightEl(sel.id, merge) { old ->
                setLightMark(
                    old,
                    f(old).copy(
                        old.id,
                        old.transform,
                    ),
                )
            }
        } else {
            set(
                state.copy(
                    light = setLightMark(state.light, f(state.light).copy(targets = emptyList(), exclude = emptyList())),
                ),
            )
        }
    }

    /** Изменённый свет с пресетом помечается как правленный вручную. */
    private fun setLightMark(
        old: LightElement,
        ne: LightElement,
    ): LightElement =
        if (ne != old && old.preset != null) {
            // A source with a preset is marked only when the edit really changes it. An edit that
            // changes nothing leaves userEdited alone, and a light without a preset is never
            // marked.
            ne.copy(userEdited = true)
        } else {
            ne
        }

    /** Применить пресет каталога по [id]; false, если такого пресета нет. */
    fun applyLightPreset(id: String): Boolean {
        val preset = LightPresets.byId(id) ?: return false
        useLightSettings(preset.settings, preset.id)
        return true
    }

    /**
     * Применить настройки шаблона, не трогая положение и поворот конкретного источника.
     */
    fun useLightSettings(
        settings: LightElement,
        preset: String? = null,
    ) {
        val sel = selectedLight
        // Unlike setLight, there is no ProLimits check on this path.
        if (sel != null) editLightEl(sel.id, null) { it.withSettingsOf(settings, preset) }
        else set(state.copy(light = state.light.withSettingsOf(settings, preset).copy(
            targets = emptyList(), exclude = emptyList())))
    }

    /** Заменить выделенный источник на [e], сохранив его id; без Pro переносится только трансформ. */
    fun replaceSelectedLight(e: LightElement, merge: String?) {
        val sel = selectedLight ?: return
        // Without Pro, only the transform of e is taken and all other settings stay as they were.
        if (!ProLimits.pro) {
            editLightEl(sel.id, merge) { old -> old.copy(transform = e.transform) }
        } else {
            // With Pro, all of e is taken except the id.
            editLightEl(sel.id, merge) { old -> e.copy(id = old.id) }
        }
    }

    /**
     * Without a selected light, the pick mode is forced to OFF whatever m is.
     */
    fun setLightPick(m: LightPick) { set(state.copy(lightPick = if (selectedLight == null) LightPick.OFF else m)) }

    /** Часть объекта, которую освещают новые цели. */
    fun setLightPart(p: LightPart) { set(state.copy(lightPart = p)) }

    /** Добавить или убрать цель [id] у выделенного источника; новая цель снимается с исключения. */
    fun toggleLightTarget(
        kind: LightTargetKind,
        id: String,
    ) { val sel = selectedLight ?: return
        // A new target takes the current state.lightPart. Removing a target leaves the exclusion
        // list alone.
        editLightEl(sel.id, null) { e ->
            if (e.targets.any { it.id == id }) e.copy(targets = e.targets.filterNot { it.id == id })
            else e.copy(
                targets = e.targets + LightTarget(kind, id, state.lightPart),
                exclude = e.exclude - id) } }

    /** Задать часть [part] у цели [id] выделенного источника. */
    fun setLightTargetPart(id: String, part: LightPart) {
        val sel = selectedLight ?: return
        // Other targets are kept. If id is not a target, the list comes out unchanged.
        editLightEl(sel.id, null) { e ->
            e.copy(targets = e.targets.map { t ->
                if (t.id == id) t.copy(part = part) else t }) }
    }

    /** Исключить объект [id] из освещения или вернуть его; исключённый объект убирается из целей. */
    fun toggleLightExclude(id: String) { val sel = selectedLight ?: return
        // Excluding an id removes it from targets, and toggleLightTarget removes a new target from
        // exclusions, so the two lists never share an id.
        editLightEl(sel.id, null) { e ->
            if (id in e.exclude)
                e.copy(exclude = e.exclude - id)
            else
                e.copy(exclude = e.exclude + id, targets = e.targets.filterNot { it.id == id })
        } }

    /** Источник света под точкой на другом слое: пара (слой, элемент). */
    fun lightOnOtherLayer(p: Vec2, tol: Double): Pair<String, String>? {
        // The current layer is skipped. Only the top hit on each layer is checked, so a light
        // under another object on that layer is not found.
        for (meta in selectableLayers()) {
            if (meta.id == state.layerId) continue
            val hit = hitTop(p, tol, meta.id) ?: continue
            if (hit.element is LightElement) return meta.id to hit.element.id
        }
        return null
    }

    /** Источники света видимых слоёв на текущем кадре. */
    fun lightsOnFrame(): List<LightElement> = state.scene.layers
        .filter { RenderPlan.isLayerVisible(state.scene, it) }
        .flatMap { FrameEvaluator.elementsAt(it, state.frame, state.doc.library) }
        .mapNotNull { it.element as? LightElement }

    /** Верхний объект под точкой, кроме источников света: пара (слой, элемент). */
    fun objectAt(p: Vec2, tol: Double): Pair<String, String>? {
        // The current layer is included. If the top hit on a layer is a light, the search moves on
        // to the next layer instead of looking below that light.
        for (meta in selectableLayers()) {
            val hit = hitTop(p, tol, meta.id) ?: continue
            if (hit.element !is LightElement) {
                return meta.id to hit.element.id
            }
        }
        return null
    }

}
