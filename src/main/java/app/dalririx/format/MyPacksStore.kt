/*
 * Stores installed packs as one PackFormat file per pack, named by id with the stoonpack
 * extension. Every change reads the whole pack through get, copies it with altered files or
 * manifest, and hands the copy to write. write stages the bytes in a temp file before replacing
 * the target. Entry exposes derived views over the parsed pack and its file.
 */
package app.dalririx.format

import app.dalririx.core.model.Ids
import java.io.ByteArrayInputStream
import java.io.File

/**
 * Библиотека паков на устройстве: каталог из файлов `.stoonpack`.
 * Каждый пак лежит целиком в своём файле.
 */
class MyPacksStore(private val dir: File) {

    /** Запись пака: id + содержимое + файл. */
    class Entry(val id: String, val pack: PackFormat.Pack, val file: File) {
        val name: String get() = pack.manifest.name
        val cover: ByteArray? get() = pack.files["cover.png"]
        /**
         * These item lists are filtered again from pack.items on every access, so hot loops should
         * keep the result.
         */
        val sprites: List<PackFormat.Item.Symbols> get() = pack.items.filterIsInstance<PackFormat.Item.Symbols>()
        val particles: List<PackFormat.Item.Particles> get() = pack.items.filterIsInstance<PackFormat.Item.Particles>()
        val lights: List<PackFormat.Item.Light> get() = pack.items.filterIsInstance<PackFormat.Item.Light>()
        val count: Int get() = pack.items.size
        /**
         * Reads the timestamp at access time, so it reflects the latest write to the file.
         */
        val modified: Long get() = file.lastModified()

        /** Превью-иконки для тайла каталога (до [max] штук). */
        fun icons(max: Int = 4): List<ByteArray> =
            pack.items.mapNotNull { pack.files[PackFormat.previewPath(it.id)] }.take(max)
    }

    init { dir.mkdirs() }

    private fun fileOf(id: String) = File(dir, "$id.stoonpack")

    /**
     * Any failure, from a missing file to a malformed pack, yields null instead of an exception;
     * use closes the stream either way.
     */
    private fun read(f: File): Entry? = runCatching {
        Entry(f.nameWithoutExtension, f.inputStream().use { PackFormat.read(it) }, f)
    }.getOrNull()

    /** Все читаемые паки. */
    fun list(): List<Entry> =
        (dir.listFiles { f -> f.extension == "stoonpack" } ?: emptyArray())
            .mapNotNull(::read)

    /**
     * Counts files by extension without parsing them, so the result can exceed list().size when
     * some packs are unreadable.
     */
    fun count(): Int =
        (dir.listFiles { f -> f.extension == "stoonpack" } ?: emptyArray()).size

    /**
     * Returns null both for an unknown id and for a pack that fails to parse.
     */
    fun get(id: String): Entry? = read(fileOf(id))

    /** Устанавливает пак из байтов `.stoonpack`, валидируя → id. */
    fun add(bytes: ByteArray, cover: ByteArray? = null): String {
        // Parsing comes first, so invalid bytes throw before any id is drawn or any file is
        // written.
        val pack = PackFormat.read(ByteArrayInputStream(bytes))
        // Copies the file map so the parsed pack stays unchanged; a given cover replaces any
        // cover.png the pack already carried.
        val files = LinkedHashMap(pack.files).apply {
            if (cover != null) put("cover.png", cover)
        }
        val id = Ids.next("pk")
        write(id, pack.copy(files = files))
        return id
    }

    /** Меняет обложку (null — убрать) → true. */
    fun setCover(id: String, cover: ByteArray?): Boolean {
        // Returns false when the pack is missing or unreadable; a null cover removes cover.png,
        // which makes Entry.cover null.
        val e = get(id) ?: return false
        val files = LinkedHashMap(e.pack.files).apply {
            if (cover == null) remove("cover.png") else put("cover.png", cover)
        }
        write(id, e.pack.copy(files = files)); return true
    }

    /**
     * Редактирует метаданные пака — имя/автор/лицензия/описание.
     * Null (или пустое имя) = не менять поле. Перезаписывает `.stoonpack`.
     */
    fun edit(
        id: String,
        name: String? = null,
        author: String? = null,
        license: String? = null,
        description: String? = null,
    ): Boolean {
        val e = get(id) ?: return false
        val m = e.pack.manifest
        // Only name treats a blank string as no change; empty strings for author, license or
        // description do overwrite the old values.
        write(id, e.pack.copy(
            manifest = m.copy(
                name = name?.takeIf { it.isNotBlank() } ?: m.name,
                author = author ?: m.author,
                license = license ?: m.license,
                description = description ?: m.description,
            )
        ))
        return true
    }

    /**
     * Returns false when no file with that id exists.
     */
    fun delete(id: String): Boolean = fileOf(id).delete()

    /**
     * Обёртка спрайта пака под [MySpritesStore.Entry]: entry несёт файлы
     * этого пака и превью спрайта из него.
     */
    fun spriteEntry(e: Entry, item: PackFormat.Item.Symbols): MySpritesStore.Entry =
        MySpritesStore.Entry(
            "${e.id}:${item.id}",
            item.name,
            item,
            e.pack.files,
            e.pack.files[PackFormat.previewPath(item.id)],
            e.file,
        )

    /**
     * Writes to <id>.tmp, then deletes the old file and renames the temp file into place; list and
     * count ignore the .tmp file because they filter by extension.
     */
    private fun write(id: String, pack: PackFormat.Pack) {
        val tmp = File(dir, "$id.tmp")
        tmp.outputStream().use { PackFormat.write(pack, it) }
        val dst = fileOf(id)
        if (dst.exists()) dst.delete()
        tmp.renameTo(dst)
    }
}
