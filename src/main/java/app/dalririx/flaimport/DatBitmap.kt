package app.dalririx.flaimport

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Decodes a compiled bitmap DAT blob to RGBA and encodes it as a PNG.
 * Returns PNG bytes, or null if the format is unsupported/corrupt.
 */
object DatBitmap {

    class Image(val width: Int, val height: Int, val rgba: ByteArray)   // rgba: row-major, 4 bytes/px (R,G,B,A)

    /** DAT → PNG bytes (or null if it can't be decoded). */
    fun toPng(dat: ByteArray): ByteArray? = decode(dat)?.let(::encodePng)

    /** DAT → RGBA image (or null). */
    fun decode(d: ByteArray): Image? = runCatching { decodeUnsafe(d) }.getOrNull()

    private fun u8(d: ByteArray, i: Int) = d[i].toInt() and 0xFF
    private fun u16(d: ByteArray, i: Int) = u8(d, i) or (u8(d, i + 1) shl 8)              // little-endian

    private fun decodeUnsafe(d: ByteArray): Image? {
        if (d.size < 30 || u8(d, 0) != 0x03) return null                                   // first byte must be 0x03
        val type = u8(d, 1)
        val bpp = u16(d, 2)
        val w = u16(d, 4)
        val h = u16(d, 6)
        if (w <= 0 || h <= 0 || h.toLong() * w > 64_000_000L) return null                  // dimension sanity
        val dataStart = when (type) { 3 -> 1052; 5 -> 26; else -> return null }

        // Collect the length-prefixed zlib chunks that follow the header, then inflate them.
        var p = dataStart
        val zin = ByteArrayOutputStream()
        while (p + 2 <= d.size) {
            val chunkLen = u16(d, p); p += 2
            if (chunkLen == 0) break
            if (p + chunkLen > d.size) break
            zin.write(d, p, chunkLen); p += chunkLen
        }
        val inf = Inflater().apply { setInput(zin.toByteArray()) }
        val need = bpp * h
        val pix = ByteArray(need)
        var got = 0
        while (got < need) { val n = inf.inflate(pix, got, need - got); if (n <= 0) break; got += n }
        inf.end()
        if (got < need) return null

        val rgba = ByteArray(w * h * 4)
        if (type == 5) {
            // premultiplied A, R, G, B pixels (row stride bpp) → straight RGBA.
            for (y in 0 until h) for (x in 0 until w) {
                val src = y * bpp + x * 4                                                 // A at +0, R,G,B at +1..+3
                val dst = (y * w + x) * 4
                val a = u8(pix, src)
                rgba[dst]     = fix(a, u8(pix, src + 1)).toByte()
                rgba[dst + 1] = fix(a, u8(pix, src + 2)).toByte()
                rgba[dst + 2] = fix(a, u8(pix, src + 3)).toByte()
                rgba[dst + 3] = a.toByte()
            }
        } else {
            // colour-map (type 3): decode the palette once, then map each index.
            val pal = IntArray(256) { decodeEntry(d, it) }                                 // 0xAARRGGBB
            for (y in 0 until h) for (x in 0 until w) {
                val idx = u8(pix, y * bpp + x)
                val c = pal[idx]
                val o = (y * w + x) * 4
                rgba[o] = (c shr 16).toByte(); rgba[o + 1] = (c shr 8).toByte(); rgba[o + 2] = c.toByte(); rgba[o + 3] = (c ushr 24).toByte()
            }
        }
        return Image(w, h, rgba)
    }

    /** One colour-map palette entry → 0xAARRGGBB, read little-endian from offset 28 + (idx - 2) * 4.
     *  Indices 0 and 1 are fixed (black, alpha = index); entries past the end are 0. */
    private fun decodeEntry(d: ByteArray, idx: Int): Int {
        if (idx < 2) return idx shl 24
        val off = 0x1C + (idx - 2) * 4
        if (off + 3 >= d.size) return 0
        return u8(d, off) or (u8(d, off + 1) shl 8) or (u8(d, off + 2) shl 16) or (u8(d, off + 3) shl 24)
    }

    /** Un-premultiplies one channel: fixed = (alpha == 0) ? 0 : min(0xFF, round(stored * 0xFF / alpha)). */
    private fun fix(alpha: Int, stored: Int): Int {
        if (alpha == 0) return 0
        if (alpha == 0xFF) return stored
        val v = (stored * 0xFF + (alpha / 2)) / alpha                                       // round-to-nearest
        return minOf(0xFF, v)
    }

    // ---------- tiny PNG encoder ----------

    fun encodePng(img: Image): ByteArray {
        val w = img.width; val h = img.height
        // Scanlines: filter byte 0 (None) + raw RGBA per row.
        val raw = ByteArrayOutputStream(h * (w * 4 + 1))
        for (y in 0 until h) { raw.write(0); raw.write(img.rgba, y * w * 4, w * 4) }
        val def = Deflater(3); def.setInput(raw.toByteArray()); def.finish()
        val idat = ByteArrayOutputStream(); val buf = ByteArray(65536)
        while (!def.finished()) idat.write(buf, 0, def.deflate(buf))
        def.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        writeChunk(out, "IHDR", be32(w) + be32(h) + byteArrayOf(8, 6, 0, 0, 0))
        writeChunk(out, "IDAT", idat.toByteArray())
        writeChunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun be32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun writeChunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.write(be32(data.size)); val t = type.toByteArray(Charsets.US_ASCII); out.write(t); out.write(data)
        val crc = CRC32().apply { update(t); update(data) }
        out.write(be32(crc.value.toInt()))
    }
}
