/*
 * Decides which editor and export actions a free user may take, comparing scene counts, layer
 * flags and export settings against fixed free maximums. Checks read the Pro status through the
 * replaceable isPro lambda, and any blocked check reports its feature to onProNeeded before
 * returning false. Source counts walk every layer and keyframe of a scene, descending into library
 * symbols referenced by instances. Export is never refused: effectiveExport returns a downgraded
 * copy, while exportOverLimits lists which limits a request would exceed.
 */
package app.dalririx.core.editor

import app.dalririx.core.export.ExportPlan
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Scene

/**
 * Центральная точка платных лимитов. Статус Pro задаётся через [isPro]; при блокировке фичи
 * вызывается [onProNeeded].
 *
 * Экспорт — исключение: он не блокируется, а понижается до бесплатных лимитов через [effectiveExport].
 */
object ProLimits {

    // ---------- бесплатные максимумы ----------
    const val FREE_SPRITES = 5            // 5 кастомных спрайтов
    const val FREE_CUSTOM_BRUSHES = 3     // 3 собственные кисти
    const val FREE_PARTICLE_SOURCES = 1   // 1 источник частиц в сцене
    const val FREE_LIGHT_SOURCES = 1      // 1 источник света в сцене
    const val FREE_DEPTH_LAYERS = 2       // параллакс: 2 слоя с ненулевой глубиной, не прикреплённых к камере
    const val FREE_EXPORT_SHORT_SIDE = 1440 // меньшая сторона
    /**
     * The export limits are applied to the export size and frame rate that effectiveExport and
     * exportOverLimits compute.
     */
    const val FREE_EXPORT_FPS = 30

    /** Pro включён? По умолч. true (всё открыто). */
    @Volatile var isPro: () -> Boolean = { true }

    /** Коллбек при блокировке фичи. */
    @Volatile var onProNeeded: (ProFeature) -> Unit = {}

    /**
     * Calls the lambda on every read, so a replaced isPro or a status change takes effect at the
     * next check without caching.
     */
    val pro: Boolean get() = isPro()

    /** true если разрешено: Pro или лимит не исчерпан; иначе зовёт [onProNeeded] и false. */
    fun allow(feature: ProFeature, ok: Boolean): Boolean {
        // The callback fires only when the limit is exhausted and the user is not Pro; Pro or an
        // unexhausted limit returns true silently.
        if (!ok && !pro) { onProNeeded(feature); return false }
        return true
    }

    // ---------- счётчики источников в сцене ----------

    /** Уникальные PARTICLE-источники в текущей сцене. */
    fun particleSources(doc: Document, scene: Scene): Int =
        countIds(doc, scene) { it is ParticleElement }

    /** Уникальные LIGHT-источники в текущей сцене. */
    fun lightSources(doc: Document, scene: Scene): Int =
        countIds(doc, scene) { it is LightElement }

    /**
     * Counts distinct element ids, so the same source repeated across many keyframes counts once.
     */
    private fun countIds(doc: Document, scene: Scene, pick: (Element) -> Boolean): Int {
        val ids = HashSet<String>()
        // Symbol ids already expanded; shared across the whole walk so a symbol used many times,
        // or referencing itself, is visited only once.
        val countedSym = HashSet<String>()
        for (layer in scene.layers) for (kf in layer.keyframes) walk(kf.elements, doc, pick, ids, countedSym)
        return ids.size
    }

    private fun walk(
        els: List<Element>, doc: Document, pick: (Element) -> Boolean,
        ids: HashSet<String>, countedSym: HashSet<String>,
    ) {
        for (e in els) {
            // Ids go into a set, so an element seen again in another keyframe or symbol adds
            // nothing.
            if (pick(e)) ids.add(e.id)
            // считаем и источники внутри символов; каждый символ обходится один раз
            if (e is InstanceElement && countedSym.add(e.symbolId)) {
                // An instance whose symbol is missing from the library is skipped, and its id
                // stays marked in countedSym.
                val sym = doc.library.symbol(e.symbolId) ?: continue
                sym.layers?.forEach { l -> l.keyframes.forEach { k -> walk(k.elements, doc, pick, ids, countedSym) } }
            }
        }
    }

    /** Сколько источников (particle/light) приходит со списка новых элементов. */
    fun sourcesIn(els: List<Element>): Pair<Int, Int> =
        els.count { it is ParticleElement } to els.count { it is LightElement }

    /** Одна проверка на пачку — полный лимит vs (уже в сцене + новые). false ⇒ вызван [onProNeeded]. */
    fun canAddSources(doc: Document, scene: Scene, particles: Int, lights: Int): Boolean {
        // With both kinds over the limit, only PARTICLE_SOURCES is reported because the particle
        // check returns first.
        if (pro) return true
        // Example: one particle source already in the scene plus one new gives 2, above the free
        // maximum of 1, so the batch is refused.
        if (particles > 0 && particleSources(doc, scene) + particles > FREE_PARTICLE_SOURCES)
            return allow(ProFeature.PARTICLE_SOURCES, false)
        if (lights > 0 && lightSources(doc, scene) + lights > FREE_LIGHT_SOURCES)
            return allow(ProFeature.LIGHT_SOURCES, false)
        return true
    }

    // ---------- проверки при ДОБАВЛЕНИИ ----------

    /** Разрешить добавить ещё один PARTICLE-источник? Если нет — зовёт [onProNeeded]. */
    fun canAddParticleSource(doc: Document, scene: Scene): Boolean =
        allow(ProFeature.PARTICLE_SOURCES, particleSources(doc, scene) < FREE_PARTICLE_SOURCES)

    /** Разрешить добавить ещё один LIGHT-источник? Если нет — зовёт [onProNeeded]. */
    fun canAddLightSource(doc: Document, scene: Scene): Boolean =
        allow(ProFeature.LIGHT_SOURCES, lightSources(doc, scene) < FREE_LIGHT_SOURCES)

    /** Во ФРИ разрешены правки только shapeSize, rate, direction и colors; любая другая правка ⇒ null.
     *  Pro ⇒ значение как есть. */
    fun freeParticleEdit(old: ParticleSettings, new: ParticleSettings): ParticleSettings? {
        if (pro) return new
        // An unchanged value passes even when it is outside what a free user could have set.
        if (new == old) return new
        // если после возврата разрешённых полей к старым значениям остаются отличия — правка запрещена
        val allowed = new.copy(
            shapeSize = old.shapeSize, rate = old.rate, direction = old.direction,
            colors = old.colors,
        )
        // Example: changing only rate makes allowed equal old, so the new settings pass; changing
        // rate and any other field leaves a difference and returns null.
        return if (allowed == old) new else null
    }

    // ---------- параллакс-слои ----------

    /** Сколько слоёв «в объёме»: глубина≠0 И не прикреплён к камере. Лимит — именно на них. */
    fun depthLayers(scene: Scene): Int =
        scene.layers.count { it.depth != 0.0 && !it.attachToCamera }

    /** Можно ли задать слою [layerId] глубину≠0? Разрешено если лимит не исчерпан ИЛИ глубина слоя уже≠0. */
    fun canSetDepth(scene: Scene, layerId: String, value: Double): Boolean {
        // Setting depth to zero never adds to the count, so it is always allowed.
        if (value == 0.0) return true
        // An unknown layer id is allowed rather than blocked.
        val layer = scene.layers.firstOrNull { it.id == layerId } ?: return true
        if (layer.depth != 0.0) return true          // уже с глубиной — правка не увеличивает счётчик
        return allow(ProFeature.DEPTH, depthLayers(scene) < FREE_DEPTH_LAYERS)
    }

    /** Можно ли открепить слой [layerId] от камеры? К лимиту это добавляет только слой
     *  с глубиной≠0; иначе пропускаем. */
    fun canDetachFromCamera(scene: Scene, layerId: String): Boolean {
        val layer = scene.layers.firstOrNull { it.id == layerId } ?: return true
        // An already-detached layer or one with zero depth does not change depthLayers when
        // detached.
        if (!layer.attachToCamera || layer.depth == 0.0) return true  // счётчик не меняется
        return allow(ProFeature.DEPTH, depthLayers(scene) < FREE_DEPTH_LAYERS)
    }

    // ---------- кисти / спрайты ----------

    fun canAddCustomBrush(customCount: Int): Boolean =
        allow(ProFeature.BRUSHES, customCount < FREE_CUSTOM_BRUSHES)

    /**
     * Example: with 4 sprites the add is allowed; with 5 it is blocked and SPRITES is reported.
     */
    fun canAddSprite(spriteCount: Int): Boolean =
        allow(ProFeature.SPRITES, spriteCount < FREE_SPRITES)

    // ---------- экспорт ----------

    /**
     * Понижает запрос на экспорт до Free-лимитов. Pro ⇒ как есть.
     *  • transparent → false, jpeg → true;
     *  • меньшая сторона > 1440 → меньшая сторона = 1440;
     *  • fps > 30 → 30.
     */
    fun effectiveExport(s: ExportSettings, docW: Int, docH: Int, projectFps: Int): ExportSettings {
        if (pro) return s
        // Works from the final export dimensions that ExportPlan.size computes, not from docW and
        // docH directly.
        val (ew, eh) = ExportPlan.size(s, docW, docH)
        var out = s.copy(transparent = false, jpeg = true)
        if (minOf(ew, eh) > FREE_EXPORT_SHORT_SIDE)
            // Example: 3840×2160 has short side 2160 above 1440, so the copy gets videoHeight 1440
            // and customWidth null; 1920×1080 keeps its size.
            out = out.copy(videoHeight = FREE_EXPORT_SHORT_SIDE, customWidth = null)
        // A null fps means the project rate; a 60 fps project exported with fps null becomes 30.
        val reqFps = s.fps ?: projectFps
        if (reqFps > FREE_EXPORT_FPS) out = out.copy(fps = FREE_EXPORT_FPS)
        return out
    }

    /** Какие лимиты экспорта [s] превышены. Пусто для Pro. */
    fun exportOverLimits(s: ExportSettings, docW: Int, docH: Int, projectFps: Int): Set<ProFeature> {
        // Uses the same size and fps tests as effectiveExport, so the set names exactly what that
        // method would lower; jpeg is not reported.
        if (pro) return emptySet()
        val out = HashSet<ProFeature>()
        val (ew, eh) = ExportPlan.size(s, docW, docH)
        if (minOf(ew, eh) > FREE_EXPORT_SHORT_SIDE)
            out.add(ProFeature.EXPORT_SIZE)
        if ((s.fps ?: projectFps) > FREE_EXPORT_FPS) out.add(ProFeature.EXPORT_FPS)
        if (s.transparent) out.add(ProFeature.EXPORT_TRANSPARENT)
        return out
    }
}
