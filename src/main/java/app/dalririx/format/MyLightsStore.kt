/*
 * Keeps saved light settings as one JSON file per light in a flat directory, named by id with the
 * stoonlight extension. Every write goes through save, which rename and importItems reuse. list
 * rereads and parses every file on each call, with no cache, and returns entries oldest first by
 * file modification time.
 */
package app.dalririx.format

import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Ids
import app.dalririx.core.model.LightElement
import java.io.File

/**
 * Библиотека света на устройстве: каталог из файлов `.stoonlight`.
 * Свет хранится плоским списком, без дерева.
 */
class MyLightsStore(private val dir: File) {

    /** Запись: id, имя и настройки света. */
    data class Entry(val id: String, val name: String, val settings: LightElement)

    /**
     * Creates the directory up front so that save can write into it without checking first.
     */
    init { dir.mkdirs() }

    /** Все файлы по дате изменения (старые первыми); нечитаемые пропускаются. */
    fun list(): List<Entry> =
        (dir.listFiles { f -> f.extension == EXT } ?: emptyArray())
            .sortedBy { it.lastModified() }
            .mapNotNull { f ->
                runCatching {
                    // A root that is not an object, or one that lacks a light object, throws here;
                    // runCatching turns the throw into null, so that file is skipped.
                    val root = Json.parse(f.readText()) as JsonValue.Obj
                    Entry(
                        f.nameWithoutExtension,
                        root.str("name") ?: "",
                        (DocumentCodec.readElement(root.obj("light")!!) as LightElement).settingsOnly(),
                    )
                }.getOrNull()
            }

    /** Сохраняет настройки света → id. */
    fun save(name: String, light: LightElement, id: String? = null): String {
        // A caller-given id overwrites that entry's file; without one, a fresh id with the prefix
        // li is drawn.
        val fid = id ?: Ids.next("li")
        val json = JsonValue.Obj()
            .put("format", "stoon-light")
            .put("name", name)
            .put("light", DocumentCodec.elementJson(light.settingsOnly()))
        // The JSON goes to <id>.tmp first and only then replaces the .stoonlight file, so list,
        // which filters by extension, never sees a half-written file.
        val tmp = File(dir, "$fid.tmp").also { it.writeText(json.encode(false)) }
        File(dir, "$fid.$EXT").run {
            if (exists()) delete()
            tmp.renameTo(this)
        }
        return fid
    }

    fun rename(id: String, name: String): Boolean {
        // Looks the id up through list, so an unreadable file counts as missing; re-saving
        // rewrites the file and moves it to the end of the date-sorted list.
        val e = list().firstOrNull { it.id == id } ?: return false
        save(name, e.settings, id); return true
    }

    fun delete(id: String): Boolean = File(dir, "$id.$EXT").delete()

    /** Импортирует свет из пака → количество элементов. */
    fun importItems(items: List<PackFormat.Item.Light>): Int {
        // Each item gets a fresh id, so importing the same items twice yields duplicates; the
        // result is always items.size, and 0 for an empty list.
        for (l in items) save(l.name.ifEmpty { "Свет" }, l.light)
        return items.size
    }

    companion object { const val EXT = "stoonlight" }
}
