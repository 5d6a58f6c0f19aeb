/*
 * Packs reusable assets (particle effects, symbol trees, brushes, lights) into a zip archive with
 * a JSON manifest, and reads such archives back. `write` puts the manifest first, then one compact
 * JSON entry per item under `items/`, then the raw files, while `read` loads every entry into
 * memory, checks the format and reader version, and decodes each item on its own so that one bad
 * item is only listed in `skipped`. `symbolItem` and `particlesItem` gather a symbol's full
 * dependency closure and its media bytes out of a project. `importSymbols` and `importParticles`
 * go the other way through `addSymbols`, which renames clashing ids and rewrites every reference
 * to them.
 */
package app.dalririx.format

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Tr
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Symbol

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Пакет — zip `.stoonpack` с манифестом, элементами (частицы, символы,
 * кисти, свет) и файлами (медиа, превью, обложка).
 *
 * Элементы пишутся тем же кодеком, что и документ `.anix`; пакет добавляет
 * только метаданные манифеста.
 */
object PackFormat {

    /**
     * `read` compares the manifest's "format" key with FORMAT and rejects any other value as a
     * corrupted manifest.
     */
    const val EXT = "stoonpack"
    const val FORMAT = "stoon-pack"

    /** Версия формата и самая старая версия читалки, способная это открыть. */
    const val FORMAT_VERSION = "1.0"
    /**
     * This value is written into every manifest, and `read` parses it as a decimal number to
     * compare with APP_READER_VERSION.
     */
    const val MIN_READER_VERSION = "1.0"

    /** Версия, которую понимает эта сборка. */
    const val APP_READER_VERSION = 1.0

    /**
     * These strings go into each item reference in the manifest; `kindOf` produces them and `read`
     * switches on them, so renaming one stops older packs from loading.
     */
    const val KIND_PARTICLES = "particles"
    const val KIND_SYMBOL = "symbol"
    const val KIND_BRUSH = "brush"
    const val KIND_LIGHT = "light"

    // ——— типы ———

    sealed class Item {
        /**
         * The id also forms the item's entry path `items/<id>.json`, both when writing and in the
         * manifest reference.
         */
        abstract val id: String
        abstract val name: String

        /**
         * The effect is stored with an identity affine. When `symbols` and `media` are empty, the
         * keys are left out of the item JSON, and reading them back gives empty lists again.
         */
        data class Particles(
            override val id: String,
            override val name: String,
            val effect: ParticleElement,
            /** Спрайтовые символы системы со всем, на что ссылаются. */
            val symbols: List<Symbol> = emptyList(),
            val media: List<MediaItem> = emptyList(),
        ) : Item()

        /**
         * rootId must match one of `symbols`; `importSymbols` maps it through the rename table to
         * find the imported root.
         */
        data class Symbols(
            override val id: String,
            override val name: String,
            val rootId: String,
            val symbols: List<Symbol>,
            val media: List<MediaItem>,
        ) : Item()

        data class Brush(
            override val id: String,
            override val name: String,
            val brush: BrushSettings,
        ) : Item()

        data class Light(
            override val id: String,
            override val name: String,
            val light: LightElement,
        ) : Item()
    }

    /**
     * `created` defaults to the instant at which the Manifest object is constructed, not the
     * moment it is written.
     */
    data class Manifest(
        val id: String,
        val name: String,
        val author: String = "",
        val description: String = "",
        /** Id лицензии ([License.id]). */
        val license: String = License.ATTRIBUTION.id,
        val created: String = java.time.Instant.now().toString(),
        val appVersion: String = "",
        /** Поля манифеста, которые эта версия не знает, — переживают пересохранение. */
        val extra: JsonValue.Obj? = null,
    )

    /**
     * Keys of `files` are zip entry paths. On read only `assets/`, `previews/` and the cover are
     * kept here.
     */
    data class Pack(
        val manifest: Manifest,
        val items: List<Item>,
        /** Путь в zip → байты (медиа, превью, обложка). */
        val files: Map<String, ByteArray> = emptyMap(),
        /** Пропущено при чтении: «причина: kind «name»». */
        val skipped: List<String> = emptyList(),
    )

    // ——— лицензия ———

    enum class License(val id: String, val title: Tr) {
        /**
         * `id` is the string stored in the manifest's "license" field.
         */
        ANY("any", Tr("Use anywhere", "Можно использовать везде")),
        ATTRIBUTION("by", Tr("Credit the author", "С указанием автора")),
        NONCOMMERCIAL("nc", Tr("Non-commercial only", "Только некоммерческое")),
        ATTRIBUTION_NONCOMMERCIAL("by-nc",
            Tr("Credit the author, non-commercial only", "Только с указанием автора и некоммерческое")),
        ALL_RIGHTS("all-rights", Tr("All rights reserved by the author", "Все права у автора")),
        OTHER("other", Tr("Other", "Другое"));

        companion object {
            /**
             * A null or unrecognised id falls back to OTHER; for example, of("xyz") gives OTHER
             * rather than failing.
             */
            fun of(id: String?) = entries.firstOrNull { it.id == id } ?: OTHER
        }
    }

    /**
     * `required` holds the raw minReaderVersion string from the manifest, even when it did not
     * parse as a number.
     */
    class UnsupportedPackException(val required: String) : Exception(
        L("The pack was created by a newer version of the app (requires $required)",
            "Пакет создан более новой версией приложения (нужна $required)")
    )

    /**
     * `part` is "zip" for archive-level failures, or else the entry path that failed to decode.
     */
    class CorruptedPackException(val part: String, cause: Throwable?) : Exception(
        L("Part of the pack is damaged: $part",
            "Повреждена часть пакета: $part"), cause
    )

    // ——— запись ———

    private const val MANIFEST = "manifest.json"
    /**
     * `read` keeps only entries matching COVER, `previews/` or `assets/` in `Pack.files`, so any
     * other path given to `write` is lost on the next read.
     */
    const val COVER = "cover.png"
    fun previewPath(itemId: String) = "previews/$itemId.png"

    /** Ключи манифеста, которые формат пишет сам. */
    private val KNOWN_MANIFEST = setOf(
        "format", "formatVersion", "minReaderVersion", "id", "name", "author",
        "description", "license", "created", "app", "items"
    )

    /**
     * The manifest's item list and the item entries both come from `pack.items` in the same order,
     * and the paths built here are the ones `read` follows.
     */
    fun write(pack: Pack, out: OutputStream) {
        // `use` closes the ZipOutputStream, which also closes `out`, so callers cannot append to
        // the stream afterwards.
        ZipOutputStream(out).use { zip ->
            val m = pack.manifest
            // Unknown keys are copied in first, so the known keys put afterwards overwrite any
            // extra key with the same name.
            val manifest = JsonValue.Obj().also {
                m.extra?.map?.forEach { (k, v) -> it.put(k, v) }
            }.put("format", FORMAT)
                .put("formatVersion", FORMAT_VERSION)
                .put("minReaderVersion", MIN_READER_VERSION)
                .put("id", m.id)
                .put("name", m.name)
                .put("author", m.author.ifEmpty { null })
                .put("description", m.description.ifEmpty { null })
                .put("license", m.license)
                .put("created", m.created)
                .put("app", JsonValue.Obj()
                    .put("name", "SymoToon")
                    .put("version", m.appVersion.ifEmpty { null }))
                .put("items", jsonArr(pack.items.map { item ->
                    JsonValue.Obj()
                        .put("kind", kindOf(item))
                        .put("id", item.id)
                        .put("name", item.name)
                        .put("path", "items/${item.id}.json")
                }))
            // Writes one entry whole; putNextEntry and closeEntry must pair around each write.
            fun entry(path: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry()
            }
            // The manifest is pretty-printed; item entries are written compact.
            entry(MANIFEST, manifest.encode(pretty = true).toByteArray())
            for (item in pack.items) {
                entry("items/${item.id}.json",
                    itemJson(item).encode(pretty = false).toByteArray())
            }
            // Sorting by path makes the entry order the same for the same pack, whatever order the
            // caller's map has.
            for ((path, bytes) in pack.files.toSortedMap()) entry(path, bytes)
        }
    }

    /**
     * Writes the whole pack into an in-memory buffer and returns its bytes.
     */
    fun toBytes(pack: Pack): ByteArray =
        ByteArrayOutputStream().also { write(pack, it) }.toByteArray()

    private fun kindOf(item: Item): String = when (item) {
        is Item.Particles -> KIND_PARTICLES
        is Item.Symbols -> KIND_SYMBOL
        is Item.Brush -> KIND_BRUSH
        is Item.Light -> KIND_LIGHT
    }

    /**
     * Particle effects and lights go through the document element codec and symbols through its
     * symbol codec, so `read` decodes them with the matching DocumentCodec readers.
     */
    private fun itemJson(item: Item): JsonValue.Obj = when (item) {
        is Item.Particles -> JsonValue.Obj()
            .put("effect", DocumentCodec.elementJson(item.effect.copy(transform = Affine.IDENTITY)))
            .put("symbols", item.symbols.takeIf { it.isNotEmpty() }
                ?.let { jsonArr(it.map(DocumentCodec::symbolJson)) })
            .put("media", item.media.takeIf { it.isNotEmpty() }?.let(::mediaJson))
        is Item.Symbols -> JsonValue.Obj()
            .put("root", item.rootId)
            .put("symbols", jsonArr(item.symbols.map(DocumentCodec::symbolJson)))
            .put("media", mediaJson(item.media))
        is Item.Brush -> JsonValue.Obj().put("brush", BrushCodec.toJson(item.brush))
        is Item.Light -> JsonValue.Obj().put("light",
            DocumentCodec.elementJson(item.light.settingsOnly()))
    }

    /**
     * The kind is written as the lowercase enum name; `readMedia` matches it without regard to
     * case, so "image" reads back as IMAGE.
     */
    private fun mediaJson(list: List<MediaItem>) = jsonArr(list.map { m ->
        JsonValue.Obj().put("id", m.id).put("kind", m.kind.name.lowercase())
            .put("file", m.file).put("width", m.width).put("height", m.height)
            .put("durationMs", m.durationMs).put("name", m.name.ifEmpty { null })
    })

    /**
     * Entries without an id or file are dropped. A missing width or height becomes 0, an unknown
     * kind becomes IMAGE, and the duration is read as a number and truncated to Long, for example
     * 1500.9 gives 1500.
     */
    private fun readMedia(arr: List<JsonValue.Obj>) = arr.mapNotNull { o ->
        val id = o.str("id") ?: return@mapNotNull null
        MediaItem(
            id,
            enumOf(o.str("kind"), MediaKind.IMAGE),
            o.str("file") ?: return@mapNotNull null,
            o.int("width") ?: 0, o.int("height") ?: 0,
            (o.num("durationMs") ?: 0.0).toLong(),
            o.str("name").orEmpty()
        )
    }

    /** Значение перечисления по имени без учёта регистра, иначе [def]. */
    private inline fun <reified T : Enum<T>> enumOf(s: String?, def: T): T =
        enumValues<T>().firstOrNull { it.name.equals(s, true) } ?: def

    // ——— чтение ———

    /**
     * Совместимость: старая версия открывает новый пакет, если всё, что она
     * не понимает, факультативно. Возвращает пакет либо бросает
     * [UnsupportedPackException] (нужна читалка новее) или
     * [CorruptedPackException].
     */
    fun read(input: InputStream): Pack {
        // The whole archive is buffered by entry name before anything is parsed, so manifest and
        // items can be looked up in any order.
        val entries = HashMap<String, ByteArray>()
        try {
            // Any failure while walking the archive, such as a truncated or non-zip stream, is
            // reported as CorruptedPackException with part "zip".
            ZipInputStream(input).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    if (!e.isDirectory) entries[e.name] = zip.readBytes()
                }
            }
        } catch (e: Throwable) {
            throw CorruptedPackException("zip", e)
        }
        // Returns null for an absent entry or for valid JSON that is not an object; bytes that
        // fail decoding or JSON parsing throw CorruptedPackException naming the path.
        fun parse(path: String): JsonValue.Obj? =
            entries[path]?.runCatching { String(this, Charsets.UTF_8) }
                ?.getOrElse { throw CorruptedPackException(path, it) }
                ?.runCatching { Json.parse(this) }
                ?.getOrElse { throw CorruptedPackException(path, it) }
                ?.let { it as? JsonValue.Obj }

        // A missing manifest, or one whose top level is not an object, fails the whole read.
        val m = parse(MANIFEST) ?: throw CorruptedPackException(MANIFEST, null)
        if (m.str("format") != FORMAT) {
            throw CorruptedPackException(MANIFEST, IllegalStateException("format"))
        }
        // A missing value counts as "1.0". "1.5" parses to 1.5 > 1.0 and throws, while a string
        // that does not parse as a number falls back to 1.0 and is accepted.
        val need = m.str("minReaderVersion") ?: MIN_READER_VERSION
        if ((need.toDoubleOrNull() ?: 1.0) > APP_READER_VERSION) {
            throw UnsupportedPackException(need)
        }

        // Every top-level key outside the known set is kept in `extra`, which stays null when
        // there are none, so `write` can carry it forward.
        val known = KNOWN_MANIFEST
        val extra = JsonValue.Obj().also { obj ->
            m.map.filterKeys { it !in known }.forEach { (k, v) -> obj.put(k, v) }
        }.takeIf { it.map.isNotEmpty() }

        // A missing id gets a freshly generated one, and a missing license becomes the attribution
        // id. Other missing strings become empty.
        val manifest = Manifest(
            id = m.str("id") ?: Ids.next("pack"),
            name = m.str("name").orEmpty(),
            author = m.str("author").orEmpty(),
            description = m.str("description").orEmpty(),
            license = m.str("license") ?: License.ATTRIBUTION.id,
            created = m.str("created").orEmpty(),
            appVersion = m.obj("app")?.str("version").orEmpty(),
            extra = extra
        )

        val items = ArrayList<Item>()
        val skipped = ArrayList<String>()
        // References without a kind or id are skipped silently and are not listed in `skipped`.
        for (ref in m.arr("items")?.objs.orEmpty()) {
            val kind = ref.str("kind") ?: continue
            val id = ref.str("id") ?: continue
            val name = ref.str("name").orEmpty()
            val path = ref.str("path")
            // A damaged item entry is turned into null here instead of failing the pack, so it
            // ends up in `skipped`.
            val o = path?.let {
                try { parse(it) } catch (e: CorruptedPackException) { null }
            }
            // Any exception while decoding the item is caught and treated like a missing item.
            val item = o?.let { obj ->
                runCatching {
                    when (kind) {
                        // If the effect element decodes to something other than a ParticleElement,
                        // the item counts as damaged.
                        KIND_PARTICLES -> (obj.obj("effect")?.let { DocumentCodec.readElement(it) } as? ParticleElement)
                            ?.let { effect ->
                                val symbols = obj.arr("symbols")?.objs.orEmpty().map { DocumentCodec.readSymbol(it) }
                                val media = readMedia(obj.arr("media")?.objs.orEmpty())
                                Item.Particles(id, name, effect, symbols, media)
                            }
                        KIND_SYMBOL -> Item.Symbols(
                            id, name, obj.str("root").orEmpty(),
                            obj.arr("symbols")?.objs.orEmpty().map { DocumentCodec.readSymbol(it) },
                            readMedia(obj.arr("media")?.objs.orEmpty())
                        )
                        KIND_BRUSH -> obj.obj("brush")?.let(BrushCodec::fromJson)?.let { Item.Brush(id, name, it) }
                        KIND_LIGHT -> (obj.obj("light")?.let(DocumentCodec::readElement) as? LightElement)
                            ?.settingsOnly()?.let { Item.Light(id, name, it) }
                        else -> null
                    }
                }.getOrNull()
            }
            // Known kinds that failed are reported as "damaged: <kind> «name»", and any other kind
            // as "unknown kind: <kind> «name»", in both languages.
            if (item != null) items.add(item)
            else skipped.add(L(
                if (kind in setOf(KIND_PARTICLES, KIND_SYMBOL, KIND_BRUSH, KIND_LIGHT))
                    "damaged" else "unknown kind",
                if (kind in setOf(KIND_PARTICLES, KIND_SYMBOL, KIND_BRUSH, KIND_LIGHT))
                    "повреждён" else "незнакомый вид"
            ) + ": $kind «$name»")
        }

        // Item and manifest entries are not copied into `files`; they survive only as parsed data.
        val files = entries.filterKeys {
            it.startsWith("assets/") || it.startsWith("previews/") || it == COVER
        }
        return Pack(manifest, items, files, skipped)
    }

    /** Первые 32 hex-символа SHA-256 от байтов. */
    fun hashOf(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(32)

    // ——— извлечение / применение ———

    /** Полное замыкание символа: сам символ и всё, на что он ссылается рекурсивно. */
    fun dependencies(lib: Library, rootId: String): Pair<List<Symbol>, List<String>> {
        // Insertion-ordered maps keep the root first and the rest in depth-first discovery order.
        val symbols = LinkedHashMap<String, Symbol>()
        val mediaIds = LinkedHashSet<String>()
        // The early return on an already visited id stops recursion on cycles and shared
        // sub-symbols.
        fun walk(id: String) {
            if (id in symbols) return
            // Ids not found in the library are ignored, so the closure may lack symbols that are
            // referenced.
            val sym = lib.symbol(id) ?: return
            symbols[id] = sym
            for (layer in sym.layers) for (k in layer.keyframes) {
                // Keyframe sounds count as media dependencies alongside bitmap elements.
                k.sound?.let { mediaIds.add(it.mediaId) }
                for (el in k.elements) when (el) {
                    is InstanceElement -> walk(el.symbolId)
                    is BitmapElement -> mediaIds.add(el.mediaId)
                    else -> {}
                }
            }
        }
        // Only instance and bitmap references are followed; other element kinds add nothing.
        walk(rootId)
        return symbols.values.toList() to mediaIds.toList()
    }

    /**
     * Собирает символ со всем замыканием в элемент пакета; файлы медиа
     * кладутся в `assets/` под именем по хэшу содержимого.
     */
    fun symbolItem(
        project: AnixFormat.Project,
        rootId: String,
        itemId: String = Ids.next("item"),
        bytesOf: (MediaItem) -> ByteArray? = { project.media[it.file] }
    ): Pair<Item.Symbols, Map<String, ByteArray>> {
        // Returns the item and the `assets/` files it needs; the caller has to put those files
        // into `Pack.files` for the item to import with its media.
        val lib = project.document.library
        val (symbols, mediaIds) = dependencies(lib, rootId)
        val files = LinkedHashMap<String, ByteArray>()
        // Media missing from the library, or whose bytes `bytesOf` cannot supply, is left out of
        // the item entirely.
        val packMedia = mediaIds.mapNotNull { mid ->
            val m = lib.media.firstOrNull { it.id == mid } ?: return@mapNotNull null
            val bytes = bytesOf(m) ?: return@mapNotNull null
            // A file "walk.png" becomes "assets/<32 hex chars>.png", and a name with no dot gets
            // "bin". Identical bytes map to the same key, so shared media is stored once.
            val key = "assets/${hashOf(bytes)}.${m.file.substringAfterLast('.', "bin")}"
            files[key] = bytes
            m.copy(file = key)
        }
        // An unknown root gives an empty name but still yields an item.
        val name = lib.symbol(rootId)?.name.orEmpty()
        return Item.Symbols(itemId, name, rootId, symbols, packMedia) to files
    }

    /** Добавляет символы элемента в проект; возвращает проект и id корневого символа. */
    fun importSymbols(
        project: AnixFormat.Project,
        item: Item.Symbols,
        files: Map<String, ByteArray>
    ): Pair<AnixFormat.Project, String> {
        // The returned id is the root's id after any rename caused by a clash with the project
        // library.
        val (out, remap) = addSymbols(project, item.symbols, item.media, files)
        return out to (remap[item.rootId] ?: item.rootId)
    }

    /** Собирает эффект частиц со спрайтовыми символами в элемент пакета. */
    fun particlesItem(
        project: AnixFormat.Project,
        effect: ParticleElement,
        name: String,
        itemId: String = Ids.next("item"),
        bytesOf: (MediaItem) -> ByteArray? = { project.media[it.file] }
    ): Pair<Item.Particles, Map<String, ByteArray>> {
        // Parts without a sprite symbol contribute nothing, and repeated sprite ids are processed
        // once.
        val roots = effect.parts.mapNotNull { it.settings.spriteSymbol }.distinct()
        val symbols = LinkedHashMap<String, Symbol>()
        val media = LinkedHashMap<String, MediaItem>()
        val files = LinkedHashMap<String, ByteArray>()
        for (id in roots) {
            // Each root's closure is gathered separately; only its symbols, media and files are
            // kept, and the per-root item itself is discarded.
            val (its, bytes) = symbolItem(project, id, itemId, bytesOf)
            // putIfAbsent keeps the first copy when two sprite roots share dependencies.
            its.symbols.forEach { symbols.putIfAbsent(it.id, it) }
            its.media.forEach { media.putIfAbsent(it.id, it) }
            files += bytes
        }
        // The packed effect loses its placement by being reset to the identity affine; its id is
        // left unchanged.
        val packedEffect = effect.copy(transform = Affine.IDENTITY)
        return Item.Particles(itemId, name, packedEffect, symbols.values.toList(), media.values.toList()) to files
    }

    /**
     * Применяет эффект, перепривязав его спрайты к добавленным символам.
     * Сам эффект возвращается с новым id.
     */
    fun importParticles(
        project: AnixFormat.Project,
        item: Item.Particles,
        files: Map<String, ByteArray>
    ): Pair<AnixFormat.Project, ParticleElement> {
        // The symbols are added first so their rename table can be applied to the sprite
        // references.
        val (out, remap) = addSymbols(project, item.symbols, item.media, files)
        val effect = item.effect.copy(
            id = Ids.next("pe"),
            parts = item.effect.parts.map { part ->
                val s = part.settings
                val sp = s.spriteSymbol
                // Sprite ids absent from the rename table, such as symbols not included in the
                // pack, are kept unchanged.
                part.copy(settings = s.copy(spriteSymbol = sp?.let { remap[it] ?: it }))
            }
        )
        return out to effect
    }

    /**
     * Works on copies: the input project is not changed, and the caller receives a new project
     * plus the symbol rename table.
     */
    private fun addSymbols(
        project: AnixFormat.Project,
        symbols: List<Symbol>,
        media: List<MediaItem>,
        files: Map<String, ByteArray>
    ): Pair<AnixFormat.Project, Map<String, String>> {
        val document = project.document
        val lib = document.library
        // Clashes are checked only against ids already in the library, not among the incoming
        // symbols themselves.
        val usedSym = lib.symbols.map { it.id }.toHashSet()
        val usedMedia = lib.media.map { it.id }.toHashSet()
        // For example, if the library already holds "s1" and the pack brings "s1", the incoming
        // one gets a new generated id while a free "s2" keeps its id.
        val symRemap = symbols.associate { sym ->
            sym.id to (if (sym.id in usedSym) Ids.next("sym") else sym.id)
        }
        val mediaRemap = media.associate { m ->
            m.id to (if (m.id in usedMedia) Ids.next("media") else m.id)
        }
        // Only instance and bitmap references are rewritten; ids not in the tables stay as they
        // are.
        fun remap(el: Element): Element = when (el) {
            is InstanceElement -> el.copy(symbolId = symRemap[el.symbolId] ?: el.symbolId)
            is BitmapElement -> el.copy(mediaId = mediaRemap[el.mediaId] ?: el.mediaId)
            else -> el
        }
        // A new map is built from the project's media files, so the original project's map is left
        // as it was.
        val mediaFiles = HashMap(project.media)
        // Media whose pack file is missing from `files` is not added to the library.
        val addedMedia = media.mapNotNull { m ->
            val bytes = files[m.file] ?: return@mapNotNull null
            val newId = mediaRemap.getValue(m.id)
            // Project media is stored as `media/<id>.<ext>`; for example "assets/ab12….png" with
            // new id m7 becomes "media/m7.png".
            val file = "media/$newId.${m.file.substringAfterLast('.', "bin")}"
            mediaFiles[file] = bytes
            m.copy(id = newId, file = file)
        }
        // Every keyframe's elements and sound are rewritten so that renamed ids stay consistent
        // inside the added symbols.
        val addedSymbols = symbols.map { sym ->
            val newId = symRemap.getValue(sym.id)
            sym.copy(id = newId, layers = sym.layers.map { layer ->
                layer.copy(keyframes = layer.keyframes.map { k ->
                    k.copy(
                        elements = k.elements.map { el -> remap(el) },
                        sound = k.sound?.let { it.copy(mediaId = mediaRemap[it.mediaId] ?: it.mediaId) }
                    )
                })
            })
        }
        // Added symbols and media are appended after the existing ones, keeping the library's
        // current order.
        val newLib = lib.copy(
            symbols = lib.symbols + addedSymbols,
            media = lib.media + addedMedia
        )
        // Preview, import report and media refs are passed through unchanged from the input
        // project.
        return AnixFormat.Project(
            document.copy(library = newLib),
            mediaFiles,
            project.preview,
            project.importReport,
            project.mediaRefs
        ) to symRemap
    }
}
