/*
 * Keeps a directory of single-sprite pack files and converts them to and from the in-memory Entry
 * form through PackFormat. save writes one Symbols item, its asset files and an optional preview
 * into a pack. read parses a pack back into an Entry, and rename reads and then saves under the
 * same id. importPack splits a multi-item pack into one saved file per Symbols item, while
 * exportPack merges several saved files into one pack's bytes.
 */
package app.dalririx.format

import app.dalririx.core.model.Ids
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The sprite library: one `.stoonpack` per sprite. The pack holds the
 * sprite's Symbols item, the assets it uses and an optional preview image,
 * so a saved sprite can be re-placed or shared as a single file.
 */
class MySpritesStore(private val dir: File) {
    init { dir.mkdirs() }

    data class Entry(
        val id: String,            // = file name stem
        val name: String,
        val item: PackFormat.Item.Symbols,
        val files: Map<String, ByteArray>,   // all files of the pack (assets + preview)
        val icon: ByteArray?,      // preview image bytes
        val file: File,
    )

    /**
     * Any failure while opening or parsing yields null, as does a pack with no Symbols item. Only
     * the first Symbols item is used, and a blank manifest name falls back to that item's name.
     */
    private fun read(f: File): Entry? = runCatching {
        val p = f.inputStream().use { PackFormat.read(it) }
        val sym = p.items.filterIsInstance<PackFormat.Item.Symbols>().firstOrNull() ?: return null
        Entry(
            id = f.nameWithoutExtension,
            name = p.manifest.name.ifEmpty { sym.name },
            item = sym,
            files = p.files,                       // assets + preview
            icon = p.files[PackFormat.previewPath(sym.id)],
            file = f,
        )
    }.getOrNull()

    /** Saved sprites, oldest first. */
    fun list(): List<Entry> =
        (dir.listFiles { f -> f.extension == "stoonpack" } ?: emptyArray())
            .sortedBy { it.lastModified() }
            .mapNotNull { read(it) }

    /**
     * Counts files by extension without parsing them, so a file that read() rejects is counted
     * here but missing from list().
     */
    fun count(): Int = (dir.listFiles { f -> f.extension == "stoonpack" } ?: emptyArray()).size

    /** Pack a sprite. [id] null ⇒ new entry; otherwise it overwrites (and renames) that one. */
    fun save(
        name: String, item: PackFormat.Item.Symbols, files: Map<String, ByteArray>, icon: ByteArray?,
        id: String? = null, author: String = "", license: String = PackFormat.License.ATTRIBUTION.id,
        appVersion: String = "",
    ): String {
        val newId = id ?: Ids.next("sp")
        // Only keys under "assets/" are kept, so a preview already in the map is dropped and
        // re-added from icon under this item's own id.
        val assets = LinkedHashMap(files.filterKeys { it.startsWith("assets/") })
        icon?.let { assets[PackFormat.previewPath(item.id)] = it }
        // Every save stamps a fresh manifest id, and the stored item takes the given name.
        val pack = PackFormat.Pack(
            manifest = PackFormat.Manifest(id = Ids.next("pack"), name = name, author = author,
                description = "", license = license, appVersion = appVersion),
            items = listOf(item.copy(name = name)), files = assets,
        )
        // Write to a temporary file first, then replace the pack with it.
        val tmp = File(dir, "$newId.tmp")
        tmp.outputStream().use { PackFormat.write(pack, it) }
        // Deleting first frees the target name, so saving with an existing id replaces that
        // sprite's file.
        File(dir, "$newId.stoonpack").let { if (it.exists()) it.delete(); tmp.renameTo(it) }
        return newId
    }

    /** Rename by re-stamping the manifest (reuses the sprite's assets + preview). */
    fun rename(id: String, name: String): Boolean {
        val e = read(File(dir, "$id.stoonpack")) ?: return false
        // e.files holds the preview too, but save keeps only "assets/" keys and re-adds the
        // preview from e.icon. Author, license and app version take save's defaults.
        save(name, e.item, e.files, e.icon, id = id)
        return true
    }

    fun delete(id: String): Boolean = File(dir, "$id.stoonpack").delete()

    /**
     * Import a (possibly multi-sprite) pack into the library, one
     * `.stoonpack` per Symbols item. [room] caps how many slots are left;
     * extras are returned as skipped. Returns (imported, skippedNames).
     */
    fun importPack(bytes: ByteArray, room: Int? = null): Pair<Int, List<String>> {
        val pack = PackFormat.read(ByteArrayInputStream(bytes))
        val skipped = pack.skipped.toMutableList()
        var n = 0
        pack.items.filterIsInstance<PackFormat.Item.Symbols>().forEach { sym ->
            if (room != null && n >= room) { skipped += sym.name; return@forEach }
            val paths = sym.media.map { it.file }.toSet()
            val name = sym.name.ifEmpty { pack.manifest.name }
            // Only paths named by this item's media are passed on, and save then keeps just those
            // under "assets/". The preview travels separately, keyed by the item's id.
            val assets = pack.files.filterKeys { it in paths }   // only this sprite's media files
            save(name, sym, assets, pack.files[PackFormat.previewPath(sym.id)],
                author = pack.manifest.author, license = pack.manifest.license,
                appVersion = pack.manifest.appVersion)
            n++
        }
        // The skipped list holds names skipped by the pack reader first, then names cut off by
        // room.
        return n to skipped
    }

    /** Pack several sprites into one pack file. */
    fun exportPack(
        ids: List<String>, name: String, author: String = "",
        license: String = PackFormat.License.ATTRIBUTION.id, appVersion: String = "",
        description: String = "",
    ): ByteArray {
        // Ids with no readable pack are dropped without error.
        val entries = ids.mapNotNull { read(File(dir, "$it.stoonpack")) }
        val files = LinkedHashMap<String, ByteArray>()
        // Assets from all entries share one map, so a later entry with the same path replaces
        // earlier bytes.
        entries.forEach { e ->
            e.files.forEach { (k, v) -> if (k.startsWith("assets/")) files[k] = v }
            e.icon?.let { files[PackFormat.previewPath(e.item.id)] = it }
        }
        val manifest = PackFormat.Manifest(id = Ids.next("pack"), name = name, author = author,
            description = description, license = license, appVersion = appVersion)
        return PackFormat.toBytes(PackFormat.Pack(manifest,
            entries.map { it.item.copy(name = it.name) }, files))
    }
}
