package app.dalririx.flaimport

import java.io.File
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.io.buffered
import kotlin.io.copyTo
import kotlin.io.readBytes
import kotlin.io.use

/**
 * Random-access view over a .fla (zip) archive.
 *
 * The archive is spooled to a temp file and opened as a ZipFile, so entry contents are read on demand;
 * callers can drop bytes they no longer need with [forget].
 *
 * If the stream is not a clean random-access zip, we fall back to loading all entries into memory.
 */
internal class ZipSource private constructor(
    private val zip: ZipFile?,
    private val tmp: File?,
    private val loaded: HashMap<String, ByteArray>?,
    private val warn: (String) -> Unit,
) : AutoCloseable {

    /** All entry names in the archive (directories excluded). */
    val names: Set<String> = zip?.entries()?.asSequence()
        ?.filter { !it.isDirectory }
        ?.map { it.name }
        ?.toHashSet()
        ?: loaded!!.keys

    /** The decompressed bytes of [name], or null if it isn't there or can't be read. */
    operator fun get(name: String): ByteArray? {
        loaded?.let { return it[name] }
        val z = zip ?: return null
        val entry = z.getEntry(name) ?: return null
        return try {
            z.getInputStream(entry).use { it.readBytes() }
        } catch (e: Exception) {
            warn("$name: ${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /** Drops a loaded entry's bytes from the in-memory fallback map so it can be garbage-collected. */
    fun forget(name: String) {
        loaded?.remove(name)
    }

    override fun close() {
        runCatching { zip?.close() }
        tmp?.delete()
    }

    companion object {
        fun open(input: InputStream, tmpDir: File?, warn: (String) -> Unit): ZipSource {
            val tmp = runCatching { File.createTempFile("fla", ".zip", tmpDir) }.getOrNull()
            if (tmp == null) {
                // No temp file could be created — stream the entries straight into memory.
                val loaded = HashMap<String, ByteArray>()
                readStream(input, loaded, warn)
                return ZipSource(null, null, loaded, warn)
            }
            try {
                tmp.outputStream().buffered(65536).use { input.copyTo(it, 65536) }
                return ZipSource(ZipFile(tmp), tmp, null, warn)
            } catch (e: ZipException) {
                // Not a clean random-access zip — recover what we can by streaming.
                val loaded = HashMap<String, ByteArray>()
                tmp.inputStream().buffered(65536).use { readStream(it, loaded, warn) }
                tmp.delete()
                return ZipSource(null, null, loaded, warn)
            } catch (e: Exception) {
                tmp.delete()
                throw e
            }
        }

        private fun readStream(input: InputStream, into: HashMap<String, ByteArray>, warn: (String) -> Unit) {
            ZipInputStream(input).use { zis ->
                while (true) {
                    val entry = try {
                        zis.nextEntry
                    } catch (e: Exception) {
                        warn(e.message ?: e.javaClass.simpleName)
                        null
                    } ?: break
                    if (entry.isDirectory) continue
                    try {
                        into[entry.name] = zis.readBytes()
                    } catch (e: Exception) {
                        warn("${entry.name}: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
            }
        }
    }
}
