/*
 * Edits particle emitters and brings outside symbols and media into the document library,
 * rewriting ids and references so they stay consistent. All edits read the current `state` and
 * write changes back through `set`, `edit` or the emitter and particle-target helpers. Imports
 * work in two steps: first build id maps, then rewrite every instance, bitmap, sound and sprite
 * reference through them. The list of media items paired with their source paths is returned, so
 * the caller can copy the files.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2

class Editor {

    private var state: EditorState

    /**
     * In mergeInto, this decides what happens when an incoming symbol differs from a library
     * symbol with the same id: REUSE keeps the library version and id, while COPY adds the
     * incoming symbol under a fresh id.
     */
    enum class RepeatPolicy {
        REUSE,
        COPY
    }

    /**
     * Only the part at index i changes; an out-of-range i matches no index, so the parts list
     * comes back unchanged.
     */
    private fun setPartOffset(i: Int, o: Vec2, merge: String?) {
        editParticleTarget(merge) { e ->
            e.copy(parts = e.parts.mapIndexed { index, part ->
                if (index == i) part.copy(offset = o) else part
            })
        }
    }

    fun setParticlePartDelay(i: Int, d: Double, merge: String? = null) {
        if (particlesOk()) {
            setPartDelay(i, d, merge)
        }
    }

    /**
     * Negative delays are clamped, so d = -0.5 is stored as 0.0.
     */
    private fun setPartDelay(i: Int, d: Double, merge: String?) {
        editParticleTarget(merge) { e ->
            e.copy(parts = e.parts.mapIndexed { index, part ->
                if (index == i) part.copy(delay = maxOf(0.0, d)) else part
            })
        }
    }

    /**
     * Replacing the template also resets the selected part to index 0, whatever it was before.
     */
    fun setParticleTemplate(t: ParticleElement?) {
        set(state.copy(selectedParticlePart = 0, particleTemplate = t))
    }

    /**
     * Brings an effect's symbols and media into the library, giving clashing ids fresh ones,
     * then applies the effect to the selected emitter or, without one, to the template.
     * Returns the media items together with the source files the host must copy.
     */
    fun useParticleEffect(
        effect: ParticleElement,
        symbols: List<Symbol>,
        media: List<MediaItem>
    ): List<Pair<MediaItem, String>> {
        val lib = state.doc.library
        val takenSymbols = lib.symbols.map { it.id }.toHashSet()
        val takenMedia = lib.media.map { it.id }.toHashSet()
        // Each incoming id maps to itself unless the library already uses it, in which case it
        // gets Ids.next("sym"). Ids are checked only against the library, so duplicate incoming
        // ids collapse into one map entry.
        val symIds = symbols.associate { s ->
            s.id to if (s.id in takenSymbols) Ids.next("sym") else s.id
        }
        val mediaIds = media.associate { m ->
            m.id to if (m.id in takenMedia) Ids.next("media") else m.id
        }
        // Each stored path becomes media/<newId>.<ext>, with the extension taken after the last
        // dot, or "png" if there is none. For example, "fx/spark.jpg" under id m7 becomes
        // "media/m7.jpg". The original path is kept as the pair's second value.
        val imports = media.map { m ->
            val id = mediaIds.getValue(m.id)
            m.copy(
                id = id,
                file = "media/$id.${m.file.substringAfterLast('.', "png")}"
            ) to m.file
        }
        // An id missing from the maps is left as it is, so references to symbols or media outside
        // the imported set stay pointed at the library.
        fun remap(e: Element): Element = when (e) {
            is InstanceElement -> e.copy(symbolId = symIds[e.symbolId] ?: e.symbolId)
            is BitmapElement -> e.copy(mediaId = mediaIds[e.mediaId] ?: e.mediaId)
            else -> e
        }
        val remapped = symbols.map { s ->
            s.copy(
                id = symIds.getValue(s.id),
                layers = s.layers.map { layer ->
                    layer.copy(keyframes = layer.keyframes.map { kf ->
                        kf.copy(
                            elements = kf.elements.map(::remap),
                            sound = kf.sound?.let { clip -> clip.copy(mediaId = mediaIds[clip.mediaId] ?: clip.mediaId) }
                        )
                    })
                }
            )
        }
        // No library edit is made when there is nothing to add.
        if (remapped.isNotEmpty() || imports.isNotEmpty()) {
            edit { d ->
                d.copy(
                    library = d.library.copy(
                        symbols = d.library.symbols + remapped,
                        media = d.library.media + imports.map { it.first }
                    )
                )
            }
        }
        // Sprite symbol references in part settings are renamed with the same map, so they match
        // the ids just added.
        val element = effect.copy(parts = effect.parts.map { part ->
            val settings = part.settings
            part.copy(settings = settings.copy(spriteSymbol = part.settings.spriteSymbol?.let { symIds[it] ?: it }))
        })
        val emitter = selectedEmitter
        // An existing emitter keeps its own id and transform and takes only the effect's parts,
        // stage, limits and preset fields. The template branch instead forces id "template" and
        // the identity transform.
        if (emitter != null) {
            editEmitter(emitter.id, null) {
                it.copy(
                    parts = element.parts,
                    stage = element.stage,
                    maxParticles = element.maxParticles,
                    preset = element.preset,
                    presetEdited = element.presetEdited
                )
            }
        } else {
            set(state.copy(particleTemplate = element.copy(id = "template", transform = Affine.IDENTITY)))
        }
        set(state.copy(selectedParticlePart = 0))
        return imports
    }

    /**
     * True only when an incoming id exists in the library with different content; new ids and
     * identical symbols do not count.
     */
    fun hasConflicts(symbols: List<Symbol>): Boolean {
        return symbols.any { s -> state.doc.library.symbol(s.id)?.let { it != s } == true }
    }

    /**
     * Remap a document's worth of symbols + media into the document's library under the given policy,
     * returning an id-rewritten Document and the bitmap imports the host must persist.
     */
    private fun mergeInto(
        d: Document,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        policy: RepeatPolicy,
        folder: String?,
        skip: Set<String> = emptySet()
    ): Merged {
        val lib = d.library
        val symIds = HashMap<String, String>()
        val replaced = HashSet<String>()
        val altered = HashSet<String>()
        symbols.forEach { s ->
            val existing = lib.symbol(s.id)
            // A new id is kept and added. An equal symbol, or any clash under REUSE, is kept but
            // not added. Under COPY, a clash gets a fresh id, is added and is marked altered.
            when {
                existing == null -> { symIds[s.id] = s.id; replaced.add(s.id) }
                existing == s || policy == RepeatPolicy.REUSE -> symIds[s.id] = s.id
                else -> { symIds[s.id] = Ids.next("sym"); replaced.add(s.id); altered.add(s.id) }
            }
        }
        val existingMedia = lib.media.map { it.id }.toHashSet()
        val mediaIds = HashMap<String, String>()
        val imports = ArrayList<Pair<MediaItem, String>>()
        // Media ids are never renamed; only items not already in the library are imported, with
        // their path rebuilt as media/<id>.<ext>.
        media.forEach { m ->
            if (m.id in existingMedia) {
                mediaIds[m.id] = m.id
            } else {
                mediaIds[m.id] = m.id
                imports.add(
                    m.copy(
                        file = "media/${m.id}.${m.file.substringAfterLast('.', "png")}"
                    ) to m.file
                )
            }
        }
        fun remap(e: Element): Element = when (e) {
            is InstanceElement -> e.copy(symbolId = symIds[e.symbolId] ?: e.symbolId)
            is BitmapElement -> e.copy(mediaId = mediaIds[e.mediaId] ?: e.mediaId)
            else -> e
        }
        // Keyed by the incoming (original) symbol id.
        val remapped = symbols.associate { s ->
            s.id to s.copy(
                id = symIds.getValue(s.id),
                folder = if (s.id in altered && folder != null) folder else s.folder,
                layers = s.layers.map { layer ->
                    layer.copy(keyframes = layer.keyframes.map { kf ->
                        kf.copy(
                            elements = kf.elements.map(::remap),
                            sound = kf.sound?.let { clip -> clip.copy(mediaId = mediaIds[clip.mediaId] ?: clip.mediaId) }
                        )
                    })
                }
            )
        }
        // Only symbols in replaced and not in skip are appended. Skipped symbols still keep their
        // entries in symIds and remapped.
        val doc = d.copy(
            library = lib.copy(
                symbols = lib.symbols + symbols.filter { s ->
                    s.id in replaced && s.id !in skip
                }.map { remapped.getValue(it.id) },
                media = lib.media + imports.map { it.first }
            )
        )
        return Merged(doc, symIds, mediaIds, imports, remapped)
    }

    /**
     * Merges the given symbols and media into the library in a single edit under the given policy.
     * Returns the root symbol's final id and the media items with the source files the host must copy.
     */
    fun addSpriteItems(
        rootId: String,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        policy: RepeatPolicy = RepeatPolicy.REUSE,
        folder: String? = null
    ): Pair<String, List<Pair<MediaItem, String>>> {
        var finalRootId = rootId
        var imports: List<Pair<MediaItem, String>> = emptyList()
        // Both returned values are assigned inside the lambda, so they reflect the merge only once
        // edit has run it. Otherwise rootId and an empty list are returned.
        edit { d ->
            val merged = mergeInto(d, symbols, media, policy, folder)
            // A root id outside the given symbols falls back to rootId unchanged.
            finalRootId = merged.symbolIds[rootId] ?: rootId
            imports = merged.imports
            merged.doc
        }
        return finalRootId to imports
    }
}
