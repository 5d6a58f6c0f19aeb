/*
 * Keeps the user's saved particle animations as one pack file each in a directory, reading and
 * writing them through PackFormat. list parses every pack and is what rename uses to find the
 * entry it rewrites under the same id. save writes to a temporary file before moving it to its
 * final name. importPack turns each Particles item of an incoming pack into its own new saved
 * pack. An entry's id is its file name without the extension.
 */
package app.dalririx.format

import app.dalririx.core.model.Ids
import java.io.File

/**
 * Persistent store for the user's saved particle animations, one `.stoonpack` file per animation
 * in [dir]. Each saved FX is its own pack, so it can be renamed and deleted on its own.
 */
class MyParticlesStore(private val dir: File) {

  /**
   * One parsed pack: id is the file's base name, item is its first Particles item, and file is
   * the pack on disk.
   */
  data class Entry(
    val id: String,
    val name: String,
    val item: PackFormat.Item.Particles,
    val files: Map<String, ByteArray>,
    val file: File,
  )

  init {
    dir.mkdirs()
  }

  /** All saved particle packs, oldest → newest; unreadable packs are skipped. */
  fun list(): List<Entry> =
    dir
      .listFiles { f -> f.extension == "stoonpack" }
      ?.sortedBy { it.lastModified() }
      ?.mapNotNull { f ->
        runCatching {
            val pack = f.inputStream().use { PackFormat.read(it) }
            // A pack with no Particles item yields null and is dropped by mapNotNull, just like
            // one that fails to parse.
            val item = pack.items.filterIsInstance<PackFormat.Item.Particles>().firstOrNull() ?: return@runCatching null
            Entry(f.nameWithoutExtension, pack.manifest.name.ifEmpty { item.name }, item, pack.files, f)
          }
          .getOrNull()
      } ?: emptyList()

  /**
   * Saves [item] (media keyed by [files]) as a new `.stoonpack`, or overwrites pack [id] when
   * given (used by [rename]). Returns the pack id used.
   */
  fun save(
    name: String,
    item: PackFormat.Item.Particles,
    files: Map<String, ByteArray>,
    id: String? = null,
    author: String = "",
    license: String = PackFormat.License.ATTRIBUTION.id,
    appVersion: String = "",
  ): String {
    // A given id reuses that file name so the write replaces the old pack; otherwise a fresh "fx"
    // id makes a new file.
    val packId = id ?: Ids.next("fx")
    val pack = PackFormat.Pack(
      manifest = PackFormat.Manifest(Ids.next("pack"), name, author, "", license, appVersion = appVersion),
      items = listOf(item.copy(name = name)),
      files = files,
    )
    // The whole pack goes to the .tmp file first, so the .stoonpack is touched only after writing
    // finishes.
    val out = File(dir, "$packId.tmp")
    out.outputStream().use { PackFormat.write(pack, it) }
    val dest = File(dir, "$packId.stoonpack")
    if (dest.exists()) dest.delete() // overwrite by id
    out.renameTo(dest)
    return packId
  }

  /** Renames saved animation [id]; returns whether it was found. */
  fun rename(id: String, name: String): Boolean {
    // Finds the entry by re-reading every pack, then resaves its item and files; save copies the
    // new name into the item.
    val current = list().firstOrNull { it.id == id } ?: return false
    save(name, current.item, current.files, id = id)
    return true
  }

  /** Deletes saved animation [id]; returns whether the file was removed. */
  fun delete(id: String): Boolean = File(dir, "$id.stoonpack").delete()

  /**
   * Imports a `.stoonpack`'s **Particles** content as new saved animations. Returns the number
   * imported and the names of items that were skipped.
   */
  fun importPack(bytes: ByteArray): Pair<Int, List<String>> {
    val parsed = PackFormat.read(bytes.inputStream())
    val skipped = parsed.skipped.toMutableList()
    var n = 0
    // Symbols and Light items are ignored; any other kind is added by name to the names the reader
    // already skipped.
    for (item in parsed.items) when (item) {
      is PackFormat.Item.Particles -> {
        // Keeps only the media this item references, plus its preview. For example, an item using
        // a.png in a pack holding a.png and b.png saves only a.png.
        val used = item.media.map { it.file }.toSet()
        save(
          name = item.name.ifEmpty { parsed.manifest.name },
          item = item,
          files = parsed.files.filterKeys { it in used || it == PackFormat.previewPath(item.id) },
          id = null, // importing is always a *new* animation
          author = parsed.manifest.author,
          license = parsed.manifest.license,
          appVersion = parsed.manifest.appVersion,
        )
        n++
      }
      is PackFormat.Item.Symbols, is PackFormat.Item.Light -> Unit
      else -> skipped += item.name
    }
    return n to skipped
  }
}
