package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Document
import app.dalririx.core.model.Library
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Symbol
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.util.IdentityHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Контейнер проекта `.stoon` (прежнее расширение `.anix`) — ZIP из частей.
 * Медиа и превью пишутся Stored, JSON — Deflate.
 */
object AnixFormat {

    const val EXT = "stoon"
    const val LEGACY_EXT = "anix"

    /** Уровень DEFLATE при записи (системное свойство anix.deflate, по умолчанию 1). */
    var DEFLATE_LEVEL: Int? = Integer.getInteger("anix.deflate", 1)
    const val FORMAT_VERSION = "1.0"
    const val MIN_READER_VERSION = "1.0"
    /** Наибольшая minReaderVersion, которую понимает эта версия приложения. */
    const val APP_READER_VERSION = 1.0

    /** Ссылки на медиа: путь внутри архива → URI. */
    const val MEDIA_REFS = "media/refs.json"

    fun isProjectExt(ext: String): Boolean =
        ext.equals(EXT, ignoreCase = true) || ext.equals(LEGACY_EXT, ignoreCase = true)

    /** Проект: документ, медиа-файлы, необязательное PNG-превью, отчёт импорта
     *  и ссылки на медиа (путь внутри → URI). */
    class Project(
        val document: Document,
        val media: Map<String, ByteArray> = emptyMap(),
        val preview: ByteArray? = null,
        val importReport: String? = null,
        val mediaRefs: Map<String, String> = emptyMap()
    )

    /**
     * Кэш сериализованных частей (сцен и символов) между сохранениями, ключ — identity
     * объекта. reused — сколько частей при последней записи взято из кэша без сериализации.
     */
    class WriteCache {
        internal var parts: IdentityHashMap<Any, ByteArray> = IdentityHashMap()
        var reused: Int = 0
            internal set
    }

    /** Записывает проект. appVersion — строка версии для manifest.app. cache —
     *  опциональный кэш частей (null = полная сериализация). */
    fun write(project: Project, out: OutputStream, appVersion: String = "0.1.0", cache: WriteCache? = null) {
        val doc = project.document
        val freshParts = IdentityHashMap<Any, ByteArray>()
        var reused = 0
        ZipOutputStream(out).use { z ->
            z.setLevel(DEFLATE_LEVEL!!)
            writeJson(z, "manifest.json", JsonValue.Obj()
                .put("format", "stoon")
                .put("formatVersion", FORMAT_VERSION)
                .put("minReaderVersion", MIN_READER_VERSION)
                .put("app", JsonValue.Obj().put("name", "SymoToon").put("version", appVersion).put("platform", "android"))
                .put("modified", Instant.now().toString())
            )
            writeJson(z, "document.json", DocumentCodec.documentJson(doc))
            writeJson(z, "library.json", DocumentCodec.libraryJson(doc.library))
            for (scene in doc.scenes) {
                val cached = writePart(cache, freshParts, z, "scenes/${scene.id}.json", scene) {
                    DocumentCodec.sceneJson(scene)
                }
                if (cached) reused++
            }
            for (symbol in doc.library.symbols) {
                val cached = writePart(cache, freshParts, z, "symbols/${symbol.id}.json", symbol) {
                    DocumentCodec.symbolJson(symbol)
                }
                if (cached) reused++
            }
            for ((path, bytes) in project.media) {
                // Медиа пишутся без пережатия (STORED).
                putStored(z, path, bytes)
            }
            if (project.mediaRefs.isNotEmpty()) {
                val refs = JsonValue.Obj()
                for ((path, uri) in project.mediaRefs.toSortedMap()) refs.put(path, uri)
                writeJson(z, MEDIA_REFS, refs)
            }
            if (project.preview != null) putStored(z, "preview.png", project.preview)
            // Отчёт импорта — текст в UTF-8, пишется Deflate.
            if (project.importReport != null)
                putDeflated(z, "import/report.json", project.importReport.toByteArray(Charsets.UTF_8))
        }
        // Новый кэш — только после успешной записи (поток уже закрыт).
        if (cache != null) { cache.parts = freshParts; cache.reused = reused }
    }

    private fun writeJson(z: ZipOutputStream, name: String, json: JsonValue) =
        putDeflated(z, name, json.encode(false).toByteArray())

    /**
     * Пишет JSON-часть, переиспользуя байты из кэша (по identity объекта),
     * и регистрирует её в новом кэше. Возвращает true, если байты взяты из кэша.
     */
    private fun writePart(
        cache: WriteCache?,
        fresh: IdentityHashMap<Any, ByteArray>,
        z: ZipOutputStream,
        name: String,
        obj: Any,
        json: () -> JsonValue
    ): Boolean {
        var reused = false
        val bytes = cache?.parts?.get(obj)?.also { reused = true }
            ?: json().encode(false).toByteArray()
        fresh[obj] = bytes
        putDeflated(z, name, bytes)
        return reused
    }

    class UnsupportedVersionException(val required: String) :
        Exception(L("The file was created by a newer version of the app (requires $required)", "Файл создан более новой версией приложения (нужна $required)"))

    class CorruptedPartException(val part: String, cause: Throwable) :
        Exception(L("Part of the file is damaged: $part", "Повреждена часть файла: $part"), cause)

    /** Читает проект из потока. Бросает UnsupportedVersionException, если требуется более новая версия. */
    fun read(input: InputStream): Project {
        val parts = HashMap<String, ByteArray>()
        ZipInputStream(input).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (e.isDirectory) continue
                parts[e.name] = z.readBytes()
            }
        }

        val manifest = readParse(parts, "manifest.json")
            ?: throw CorruptedPartException("manifest.json", IllegalStateException(L("no file", "нет файла")))
        val minRaw = manifest.str("minReaderVersion") ?: MIN_READER_VERSION
        // Отказ — только когда файл требует версию читателя выше APP_READER_VERSION;
        // нечисловое значение считается 1.0.
        if ((minRaw.toDoubleOrNull() ?: 1.0) > APP_READER_VERSION) throw UnsupportedVersionException(minRaw)

        val docJson = readParse(parts, "document.json")
            ?: throw CorruptedPartException("document.json", IllegalStateException(L("no file", "нет файла")))
        val sceneOrder = docJson.arr("scenes")?.list?.mapNotNull { (it as? JsonValue.Str)?.value } ?: emptyList()
        val symbolKeys = parts.keys.filter { it.startsWith("symbols/") && it.endsWith(".json") }.sorted()
        // Сцены и символы разбираются параллельно; порядок результатов сохраняется.
        val jobs: List<() -> Any?> =
            sceneOrder.map { id: String -> { readParse(parts, "scenes/$id.json")?.let { DocumentCodec.readScene(it) } } } +
            symbolKeys.map { key: String -> { readParse(parts, key)?.let { DocumentCodec.readSymbol(it) } } }
        val parsed = parallelMap(jobs)
        val scenes = parsed.take(sceneOrder.size).filterIsInstance<Scene>()
        val libSymbols = parsed.drop(sceneOrder.size).filterIsInstance<Symbol>()
        val libJson = readParse(parts, "library.json")
        val (folders, medias) = DocumentCodec.readLibraryMeta(libJson)
        // library.json lists the symbols in library order; any it does not list go last
        val rank = libJson?.arr("symbols")?.objs.orEmpty().mapNotNull { it.str("id") }.withIndex().associate { it.value to it.index }
        val library = Library(libSymbols.sortedBy { rank[it.id] ?: rank.size }, medias, folders)
        val doc = DocumentCodec.readDocument(docJson, scenes.ifEmpty { listOf(Document.new("tmp", 1, 1, 24).scenes[0]) }, library)

        val media = parts.filterKeys { it.startsWith("media/") && it != MEDIA_REFS }
        val refs = readRefs(parts[MEDIA_REFS])
        val preview = parts["preview.png"]
        val report = parts["import/report.json"]?.toString(Charsets.UTF_8)
        return Project(doc, media, preview, report, refs)
    }

    /** Разбирает JSON-часть [name]: null, если части нет или это не объект;
     *  ошибка разбора → CorruptedPartException с именем части. */
    private fun readParse(parts: Map<String, ByteArray>, name: String): JsonValue.Obj? {
        val bytes = parts[name] ?: return null
        return try {
            Json.parse(bytes.toString(Charsets.UTF_8)) as? JsonValue.Obj
        } catch (t: Throwable) {
            throw CorruptedPartException(name, t)
        }
    }

    /** Имя → snake-ключ формата. */
    fun enumKey(s: String): String = DocumentCodec.snake(s)

    /** Независимые задачи → результаты в исходном порядке. Мало задач / одно
     *  ядро → последовательно без пула. Потоков — от 1 до 4. */
    private fun parallelMap(jobs: List<() -> Any?>): List<Any?> {
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
        if (jobs.size < 3 || threads == 1) return jobs.map { it() }
        val pool = Executors.newFixedThreadPool(threads)
        try {
            return jobs.map { pool.submit(Callable { it() }) }
                // ExecutionException раскрываем до cause, чтобы исходная ошибка
                // (например, CorruptedPartException) дошла как есть.
                .map { f -> try { f.get() } catch (e: ExecutionException) { throw (e.cause ?: e) } }
        } finally { pool.shutdown() }
    }

    /** Ссылки на медиа → разобранная карта (если файла нет или это не объект — пусто). */
    private fun readRefs(bytes: ByteArray?): Map<String, String> {
        bytes ?: return emptyMap()
        val json = try {
            Json.parse(bytes.toString(Charsets.UTF_8)) as? JsonValue.Obj
        } catch (t: Throwable) { throw CorruptedPartException(MEDIA_REFS, t) } ?: return emptyMap()
        return json.map.keys.mapNotNull { key -> json.str(key)?.let { key to it } }.toMap()
    }

    /** Карта путь→URI медиа без чтения самих байт медиа. */
    fun readMediaRefs(file: File): Map<String, String> = ZipFile(file).use { zip ->
        val entry = zip.getEntry(MEDIA_REFS) ?: return emptyMap()
        val bytes = zip.getInputStream(entry).use { it.readBytes() }
        readRefs(bytes)
    }

    /** Сведения о проекте: имя, размер, FPS и признак импорта из FLA. */
    data class Info(val name: String, val width: Int, val height: Int, val fps: Int, val importedFromFla: Boolean)

    /** Читает сведения из document.json без разбора всего проекта. */
    fun readInfo(file: File): Info = ZipFile(file).use { zip ->
        val entry = zip.getEntry("document.json")
            ?: throw CorruptedPartException("document.json", IllegalStateException(L("no file", "нет файла")))
        val doc = zip.getInputStream(entry).use { Json.parse(it.readBytes().toString(Charsets.UTF_8)) as JsonValue.Obj }
        val name = doc.str("name") ?: file.nameWithoutExtension
        val w = (doc["width"] as? JsonValue.Num)?.value?.toInt() ?: 0
        val h = (doc["height"] as? JsonValue.Num)?.value?.toInt() ?: 0
        val fps = (doc["fps"] as? JsonValue.Num)?.value?.toInt() ?: 24
        Info(name, w, h, fps, zip.getEntry("import/report.json") != null)
    }

    /** Только байты превью, без разбора проекта. */
    fun readPreview(file: File): ByteArray? = ZipFile(file).use { zip ->
        val entry = zip.getEntry("preview.png") ?: return null
        zip.getInputStream(entry).use { it.readBytes() }
    }

    fun toBytes(project: Project): ByteArray = ByteArrayOutputStream().also { write(project, it) }.toByteArray()

    private fun putDeflated(z: ZipOutputStream, name: String, bytes: ByteArray) {
        val e = ZipEntry(name); e.method = ZipEntry.DEFLATED
        z.putNextEntry(e); z.write(bytes); z.closeEntry()
    }

    private fun putStored(z: ZipOutputStream, name: String, bytes: ByteArray) {
        val e = ZipEntry(name); e.method = ZipEntry.STORED
        e.size = bytes.size.toLong(); e.compressedSize = bytes.size.toLong()
        e.crc = CRC32().apply { update(bytes) }.value
        z.putNextEntry(e); z.write(bytes); z.closeEntry()
    }
}
