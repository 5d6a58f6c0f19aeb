/*
 * Particle emitters, emitter parts and light targets are edited through one EditorState that is
 * never changed in place: each operation builds a copy and hands it to set. Particle edits go to
 * the selected emitter on the current frame if there is one, else to the particle template, else
 * to the general particle settings. ProLimits controls adding sources and editing settings unless
 * sandbox is on. Light picking finds the object under a point and toggles it as a target or an
 * exclusion of the selected light.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import kotlin.math.PI
import kotlin.math.atan2

class Editor {
    private var state: EditorState = EditorState()

    /**
     * When true, setParticles applies the caller's function directly and skips the ProLimits check
     * and dry run.
     */
    private var sandbox = false

    /**
     * Returns false if no light is selected, picking is OFF, or no object lies within tol of p.
     * Otherwise it toggles the hit id as an exclusion or as an OBJECT target and returns true.
     */
    fun pickLightAt(p: Vec2, tol: Double): Boolean {
        selectedLight ?: return false
        if (state.lightPick == LightPick.OFF) return false
        val hit = objectAt(p, tol) ?: return false
        val (_, id) = hit
        if (state.lightPick == LightPick.EXCLUDE) {
            toggleLightExclude(id)
        } else {
            toggleLightTarget(LightTargetKind.OBJECT, id)
        }
        return true
    }

    /**
     * A layer id gives "Layer " plus its name. Otherwise the current frame's keyframe on each
     * layer is searched, and the result pairs a kind label with the layer name, e.g. "Text
     * (Background)". Instances use their symbol's name when the library has it.
     */
    fun lightTargetName(id: String): String {
        state.scene.layers.firstOrNull { it.id == id }?.let {
            return L("Layer ", "Слой ") + it.name
        }
        for (l in state.scene.layers) {
            // Layers with no keyframe at this frame, or without this element, are skipped.
            val el = TimelineOps.keyframeAt(l, state.frame)?.elements?.firstOrNull { it.id == id } ?: continue
            val kind = when (el) {
                is ShapeElement -> L("Drawing", "Рисунок")
                is InstanceElement -> state.doc.library.symbol(el.symbolId)?.name ?: L("Symbol", "Символ")
                is BitmapElement -> L("Picture", "Картинка")
                is TextElement -> L("Text", "Текст")
                is ParticleElement -> L("Particles", "Частицы")
                is LightElement -> L("Light", "Свет")
            }
            return "$kind (${l.name})"
        }
        return L("Not on this frame", "Нет на этом кадре")
    }

    /**
     * Null unless exactly one id is selected and that element on the current frame is a
     * ParticleElement.
     */
    val selectedEmitter: ParticleElement?
        get() = state.selection.singleOrNull()
            ?.let { currentElements().firstOrNull { e -> e.id == it } } as? ParticleElement

    /** Добавить источник частиц: из шаблона, если он задан, иначе — из текущих настроек. */
    fun addEmitter(at: Vec2, toward: Vec2? = null, minLen: Double = 20.0): String? {
        // If canDrawOn returns a message, it is shown and nothing is added.
        canDrawOn(state)?.let { msg ->
            set(state.copy(message = msg)); return null
        }
        // The limit check returns null without setting any message.
        if (!ProLimits.canAddParticleSource(state.doc, state.scene)) return null
        val tpl = state.particleTemplate
        if (tpl != null) {
            // Only a drag longer than minLen rotates the template. A drag along +x gives atan2 =
            // 0, so the rotation is PI/2.
            val ang = if (toward != null && toward.dist(at) > minLen)
                atan2(toward.y - at.y, toward.x - at.x) + PI / 2 else 0.0
            val el = tpl.copy(
                id = Ids.next("pe"),
                xform = Affine.translate(at.x, at.y) * Affine.rotate(ang)
            )
            editLayer(null) { TimelineOps.editElements(it, state.frame) { els -> els + el } }
            set(state.copy(particlePart = 0, selection = setOf(el.id), subSelection = emptySet())); return el.id
        }
        // The drag sets direction and speed. A drag from (0,0) to (30,40) gives angleDeg ≈ 53.13
        // and speed 100.
        val settings = if (toward != null && toward.dist(at) > minLen) {
            val vec = toward.minus(at)
            state.particles.copy(
                angleDeg = Math.toDegrees(atan2(vec.y, vec.x)),
                speed = vec.length() * 2
            )
        } else state.particles
        val el = ParticleElement.single(
            Ids.next("pe"), Affine.translate(at.x, at.y), settings, state.particlePreset
        ).copy(stage = state.particleStage)
        // The new emitter becomes the only selection with part 0, so the next setParticles call
        // edits it.
        editLayer(null) { TimelineOps.editElements(it, state.frame) { els -> els + el } }
        set(state.copy(particlePart = 0, selection = setOf(el.id), subSelection = emptySet())); return el.id
    }

    /**
     * f runs only on the ParticleElement with this id in the current frame's elements; other
     * elements pass through unchanged.
     */
    private fun editEmitter(id: String, merge: String?, f: (ParticleElement) -> ParticleElement) {
        editLayer(merge) { l ->
            TimelineOps.editElements(l, state.frame) { els ->
                els.map { if (it is ParticleElement && it.id == id) f(it) else it }
            }
        }
    }

    /** Изменить настройки частиц: выбранной части выделенного источника, шаблона или общие. */
    fun setParticles(f0: (ParticleSettings) -> ParticleSettings, merge: String? = null) {
        val f: (ParticleSettings) -> ParticleSettings
        var blocked = false
        // Outside sandbox, a change that freeParticleEdit rejects (null) sets blocked and keeps
        // the old settings.
        if (sandbox) f = f0
        else f = { old ->
            ProLimits.freeParticleEdit(old, f0(old)).also { if (it == null) blocked = true } ?: old
        }
        // The dry run finds out whether the edit is blocked before any state changes, so a refused
        // edit makes no partial change.
        if (!ProLimits.pro && !sandbox) {
            // пробный прогон, чтобы заранее узнать, разрешена ли правка
            val cur = particleTarget?.let { it.partSettings(state.particlePart.coerceIn(0, it.parts.lastIndex)) } ?: state.particles
            f(cur)
            if (blocked) { ProLimits.onProNeeded(ProFeature.PARTICLE_SETTINGS); return }
        }
        // The order is selected emitter, then template, then general settings. The part index is
        // clamped because particlePart has no upper bound.
        selectedEmitter?.let { em ->
            val part = state.particlePart.coerceIn(0, em.parts.lastIndex)
            editEmitter(em.id, merge) {
                // confirmed is recomputed as whether the emitter has a preset.
                it.withPartSettings(part, f(it.partSettings(part)))
                    .copy(confirmed = it.preset != null)
            }
            return
        }
        state.particleTemplate?.let { tpl ->
            val part = state.particlePart.coerceIn(0, tpl.parts.lastIndex)
            val conf = tpl.preset != null
            set(state.copy(
                particleTemplate =
                    tpl.withPartSettings(part, f(tpl.partSettings(part)))
                        .copy(confirmed = conf)
            ))
            return
        }
        set(state.copy(particles = f(state.particles)))
    }

    /** Активный эмиттер либо шаблон для нового — те настройки, которые сейчас и редактируются. */
    val particleTarget: ParticleElement?
        get() = selectedEmitter ?: state.particleTemplate

    /** Настройки выбранной части цели, а без неё — общие настройки частиц. */
    val editedParticleSettings: ParticleSettings
        get() = particleTarget?.partSettings(state.particlePart) ?: state.particles

    /**
     * With no selected emitter, a template built from the general settings and stage is created if
     * none exists, and f's result is stored as the template.
     */
    private fun editParticleTarget(merge: String?, f: (ParticleElement) -> ParticleElement) {
        selectedEmitter?.let { editEmitter(it.id, merge, f); return }
        val tpl = state.particleTemplate ?: ParticleElement.single(
            "template", Affine.IDENTITY, state.particles, state.particlePreset
        ).copy(stage = state.particleStage)
        set(state.copy(particleTemplate = f(tpl)))
    }

    /**
     * Only negative values are clamped; callers clamp the upper bound themselves.
     */
    fun selectParticlePart(i: Int) =
        set(state.copy(particlePart = i.coerceAtLeast(0)))

    fun addParticlePart(name: String) {
        if (!particlesOk()) return
        var newIndex = 0
        editParticleTarget(null) {
            val cur = it.partSettings(state.particlePart)
            // The captured index is the appended part's position; it stays 0 if the lambda does
            // not run.
            newIndex = it.parts.size
            it.copy(
                parts = it.parts + ParticlePart(
                    Ids.next("pp"), name,
                    // следующая часть стартует с тех же настроек, но с другим зерном
                    cur.copy(seed = cur.seed + 17)
                )
            )
        }
        set(state.copy(particlePart = newIndex))
    }

    fun removeParticlePart(i: Int) {
        // The last remaining part is never removed; the selection always goes back to part 0.
        editParticleTarget(null) {
            if (it.parts.size <= 1) it
            else it.copy(parts = it.parts.filterIndexed { j, _ -> j != i })
        }
        set(state.copy(particlePart = 0))
    }

    fun renameParticlePart(i: Int, name: String) {
        editParticleTarget(null) {
            it.copy(parts = it.parts.mapIndexed { j, p -> if (j == i) p.copy(name = name) else p })
        }
    }

    /**
     * The target is clamped. With three parts, i = 1 and delta = 1 move the part to the end, and
     * the selection follows it; i = 0 with delta = -1 changes nothing.
     */
    fun moveParticlePart(i: Int, delta: Int) {
        var to = i
        editParticleTarget(null) {
            to = (i + delta).coerceIn(0, it.parts.lastIndex)
            if (to == i) it else {
                val list = it.parts.toMutableList()
                val moved = list.removeAt(i)
                list.add(to, moved)
                it.copy(parts = list)
            }
        }
        set(state.copy(particlePart = to))
    }

    /** Сдвиг части частиц, если частицы сейчас доступны. */
    fun setParticlePartOffset(i: Int, o: app.dalririx.core.model.Vec2, merge: String? = null) {
        // particlesOk must pass before the offset is applied.
        if (!particlesOk()) return
        setPartOffset(i, o, merge)
    }

    companion object {
        /**
         * A getter, so each read calls L again and uses the current language.
         */
        val MSG_LOCKED: String get() = L(
            "The layer is locked: unlock it in the timeline",
            "Слой заблокирован: снимите замок в шкале времени"
        )
    }
}
