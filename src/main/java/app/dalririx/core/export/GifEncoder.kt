/*
 * Turns a sequence of ARGB frames into an animated GIF89a written straight to the stream. addFrame
 * holds each frame back until a different one arrives, so runs of identical frames collapse into
 * one image whose delay is their sum. writeFrame writes the header lazily on first use, then
 * quantizes the frame and writes a graphic control extension, a full-canvas image descriptor with
 * its own local color table, and the LZW-coded pixel indices. finish must be called last: it
 * writes the frame still being held and then the trailer. Mutable state (pending frame, delay,
 * started flag) ties one instance to one output GIF.
 */
package app.dalririx.core.export

import app.dalririx.core.i18n.L

import java.io.OutputStream

/**
 * Minimal GIF89a writer (8-bit indexed, LZW, Netscape loop). Each frame is quantized to
 * <=256 colors (median cut), LZW-compressed, and written frame by frame.
 *
 * Durations are in centiseconds (1/100 s). Palette color 0 is reserved as the transparent index
 * when [transparent] is set.
 */
internal class GifEncoder(
    private val out: OutputStream,
    private val width: Int,
    private val height: Int,
    private val loop: Boolean = true,
    private val dither: Boolean = true,
    private val transparent: Boolean = false,
) {
    // Frames are buffered as ARGB so a run of identical consecutive frames can be merged into
    // one GIF frame with a summed delay.
    private var pending: IntArray? = null
    /**
     * Delay summed for the held frame, in centiseconds; three identical frames of 4 cs each become
     * one frame with delay 12.
     */
    private var pendingDelay: Int = 0
    /**
     * Set by writeHeader so the header is written exactly once, whether the first frame triggers
     * it or finish does on an empty encoder.
     */
    private var started = false

    /**
     * argb must hold exactly width*height pixels in row-major order, or IllegalArgumentException
     * is thrown; the new frame is only buffered, and the previously held one is written when the
     * content changes.
     */
    fun addFrame(argb: IntArray, delayCs: Int) {
        require(argb.size == width * height) { L("frame size", "размер кадра") }
        val prev = pending
        if (prev != null && prev.contentEquals(argb)) {
            pendingDelay += delayCs
            return
        }
        if (prev != null) writeFrame(prev, pendingDelay)
        // Copied so later changes to the caller's array cannot alter the buffered frame or the
        // equality check against the next frame.
        pending = argb.copyOf()
        pendingDelay = delayCs
    }

    fun finish() {
        // The last held frame is only written here, so skipping finish loses both it and the
        // trailer.
        pending?.let { writeFrame(it, pendingDelay) }
        pending = null
        if (!started) writeHeader() // an empty encoder still yields a valid (tiny) GIF
        out.write(0x3B) // trailer
        out.flush()
    }

    private fun writeHeader() {
        started = true
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        le16(width); le16(height)
        out.write(0x70) // no global color table, 8 bits per channel
        out.write(0)    // background color index
        out.write(0)    // pixel aspect ratio
        if (loop) {
            out.write(0x21); out.write(0xFF); out.write(11)
            out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
            out.write(3); out.write(1); le16(0); out.write(0) // loop forever
        }
    }

    /**
     * Every frame covers the whole canvas at offset 0,0 and carries its own palette, which is why
     * the header declares no global table.
     */
    private fun writeFrame(argb: IntArray, delayCs: Int) {
        if (!started) writeHeader()
        val q = quantize(argb)
        val colors = q.palette
        val indices = q.indices
        val trans = q.trans // -1 if no transparent index reserved / used
        // Graphic Control Extension.
        out.write(0x21); out.write(0xF9); out.write(4)
        val disposal = if (transparent) 2 else 1 // restore-to-bg for transparent, else leave in place
        // Packed byte with disposal in bits 2 to 4 and the transparency flag in bit 0; a
        // transparent encoder with trans 0 writes (2 shl 2) or 1 = 9.
        out.write((disposal shl 2) or (if (trans >= 0) 1 else 0))
        // The delay field is unsigned 16-bit, so negative delays become 0 and very long ones are
        // capped.
        le16(delayCs.coerceIn(0, 0xFFFF))
        out.write(if (trans < 0) 0 else trans)
        out.write(0)
        // Image descriptor + local color table.
        out.write(0x2C); le16(0); le16(0); le16(width); le16(height)
        // The smallest power of two that holds the palette, at least 2 entries: 3 colors give bits
        // 2 (4 entries), 256 give 8, and a single color gives 1.
        var bits = 1
        while ((1 shl bits) < colors.size) bits++
        out.write(0x80 or (bits - 1)) // local color table, 2^bits entries
        // Entries beyond the palette are padded with black so the table has exactly 2^bits
        // entries.
        for (i in 0 until (1 shl bits)) {
            val c = if (i < colors.size) colors[i] else 0
            out.write((c shr 16) and 0xFF); out.write((c shr 8) and 0xFF); out.write(c and 0xFF)
        }
        // GIF does not allow an LZW minimum code size below 2, so a 2-entry table is still coded
        // with size 2.
        lzw(indices, maxOf(2, bits))
    }

    /**
     * GIF stores 16-bit fields little-endian, low byte first.
     */
    private fun le16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    /** Quantize to <=256 colors; fully-transparent pixels map to the reserved index 0 when [transparent]. */
    private data class Q(val palette: IntArray, val indices: ByteArray, val trans: Int)

    /**
     * Uses the exact colors when they fit in the available slots and otherwise falls back to a
     * median-cut palette, with or without dithering. The returned trans is 0 whenever transparent
     * is set, even if no pixel is transparent, and -1 otherwise.
     */
    private fun quantize(argb: IntArray): Q {
        val n = argb.size
        /**
         * With transparency on, alpha of 128 or more counts as drawn; with it off, every pixel is
         * drawn regardless of alpha.
         */
        val isDrawn = { c: Int -> if (transparent) (c ushr 24) >= 128 else true } // opaque enough to draw?
        // Slot 0 is reserved for transparency when requested; the rest are real colors.
        val slots = if (transparent) 255 else 256
        // Exact palette fast path: images with few enough colors keep them bit-exact.
        val exact = HashMap<Int, Int>() // rgb (no alpha) -> index offset (added later)
        /**
         * Becomes false, and the scan stops, as soon as a new color turns up after every slot is
         * taken.
         */
        var allExact = true
        var usedSlots = 0
        for (c in argb) {
            if (!isDrawn(c)) continue
            val rgb = c and 0xFFFFFF
            if (exact.containsKey(rgb)) continue
            if (usedSlots >= slots) { allExact = false; break }
            exact[rgb] = usedSlots; usedSlots++
        }
        /**
         * Offset that keeps real colors out of slot 0 when that slot is reserved for transparency.
         */
        val base = if (transparent) 1 else 0
        if (allExact) {
            val palette = IntArray(base + exact.size)
            for ((rgb, idx) in exact) palette[base + idx] = rgb
            val idx = ByteArray(n)
            for (i in 0 until n) {
                val c = argb[i]
                // The lookup cannot be null, because on this path the loop above inserted the rgb
                // of every drawn pixel.
                idx[i] = if (!isDrawn(c)) 0 else (base + exact[c and 0xFFFFFF]!!).toByte()
            }
            return Q(palette, idx, if (transparent) 0 else -1)
        }

        // RGB median cut over a strided sample for a representative palette.
        val step = maxOf(1, n / 60000)
        val samples = ArrayList<Int>(n / step + 1)
        var i = 0
        while (i < n) { val c = argb[i]; if (isDrawn(c)) samples.add(c and 0xFFFFFF); i += step }
        /**
         * An all-transparent frame yields no samples, and medianCut then returns a single black
         * entry.
         */
        val cuts = medianCut(samples.toIntArray(), slots)
        val palette = IntArray(base + cuts.size)
        for (k in cuts.indices) palette[base + k] = cuts[k]
        // Nearest-match map (top bits of each channel), memoized so each color searches once.
        val cache = IntArray(32 * 32 * 32) { -1 }
        fun nearest(r: Int, g: Int, b: Int): Int {
            // A 15-bit key from the top 5 bits of each channel, so close colors share one cached
            // result: (200,100,50) and (207,103,55) both map to key parts 25, 12, 6.
            val key = ((r shr 3) shl 10) or ((g shr 3) shl 5) or (b shr 3)
            val hit = cache[key]; if (hit >= 0) return hit
            // Search starts at base, so the reserved transparent slot is never chosen as a match.
            var best = base; var bestD = Int.MAX_VALUE
            for (p in base until palette.size) {
                val c = palette[p]
                val dr = ((c shr 16) and 0xFF) - r
                val dg = ((c shr 8) and 0xFF) - g
                val db = (c and 0xFF) - b
                val d = 2 * dr * dr + 4 * dg * dg + 3 * db * db // cheap perceptual weights
                if (d < bestD) { bestD = d; best = p }
            }
            cache[key] = best
            return best
        }

        val idx = ByteArray(n)
        if (!dither) {
            for (k in 0 until n) {
                val c = argb[k]
                if (!isDrawn(c)) { idx[k] = 0; continue }
                idx[k] = nearest((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF).toByte()
            }
            return Q(palette, idx, if (transparent) 0 else -1)
        }
        // Floyd-Steinberg error diffusion: the quantization error of each pixel is pushed onto the
        // unprocessed neighbors. Runs row-by-row with per-channel error buffers; transparent pixels
        // are skipped and produce no error.
        val w = width
        /**
         * Rows are padded by one cell on each side, so column x lives at index x+1 and error
         * pushed past either edge lands in a spare cell that is never read.
         */
        var curR = IntArray(w + 2); var curG = IntArray(w + 2); var curB = IntArray(w + 2)
        var nxtR = IntArray(w + 2); var nxtG = IntArray(w + 2); var nxtB = IntArray(w + 2)
        for (y in 0 until height) {
            for (x in 0 until w) {
                val k = y * w + x
                val c = argb[k]
                if (!isDrawn(c)) { idx[k] = 0; continue }
                // The weights add up to 16 (7+3+5+1), so dividing by 16 gives the diffused share,
                // with integer division truncating toward zero.
                val r = ((c shr 16) and 0xFF) + curR[x + 1] / 16
                val g = ((c shr 8) and 0xFF) + curG[x + 1] / 16
                val b = (c and 0xFF) + curB[x + 1] / 16
                // Error is measured from the clamped value, so overshoot beyond 0..255 is not
                // carried forward.
                val rr = r.coerceIn(0, 255); val gg = g.coerceIn(0, 255); val bb = b.coerceIn(0, 255)
                val p = nearest(rr, gg, bb)
                idx[k] = p.toByte()
                val pc = palette[p]
                val er = rr - ((pc shr 16) and 0xFF)
                val eg = gg - ((pc shr 8) and 0xFF)
                val eb = bb - (pc and 0xFF)
                // Right neighbour gets 7/16 of the error; the row below gets 3/16 at left, 5/16
                // directly under and 1/16 at right.
                curR[x + 2] += er * 7; curG[x + 2] += eg * 7; curB[x + 2] += eb * 7
                nxtR[x] += er * 3; nxtG[x] += eg * 3; nxtB[x] += eb * 3
                nxtR[x + 1] += er * 5; nxtG[x + 1] += eg * 5; nxtB[x + 1] += eb * 5
                nxtR[x + 2] += er; nxtG[x + 2] += eg; nxtB[x + 2] += eb
            }
            // Next-row errors become the current row, and fresh zeroed buffers take the row after
            // it.
            curR = nxtR; curG = nxtG; curB = nxtB
            nxtR = IntArray(w + 2); nxtG = IntArray(w + 2); nxtB = IntArray(w + 2)
        }
        return Q(palette, idx, if (transparent) 0 else -1)
    }

    // --- median cut ----------------------------------------------------------------------

    private fun medianCut(px: IntArray, k: Int): IntArray {
        // An empty sample still gives a one-entry palette; note that px is reordered in place as
        // boxes are split.
        if (px.isEmpty()) return intArrayOf(0)
        // A box is the slice [from, to) of the shared sample array; init records the channel with
        // the widest spread, preferring green on ties, then red.
        class Box(val a: IntArray, val from: Int, val to: Int /*exclusive*/) {
            val size get() = to - from
            var range = 0; var ch = 0
            init {
                var rmin = 255; var gmin = 255; var bmin = 255; var rmax = 0; var gmax = 0; var bmax = 0
                for (j in from until to) {
                    val c = a[j]; val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
                    if (r < rmin) rmin = r; if (r > rmax) rmax = r
                    if (g < gmin) gmin = g; if (g > gmax) gmax = g
                    if (b < bmin) bmin = b; if (b > bmax) bmax = b
                }
                val rr = rmax - rmin; val gr = gmax - gmin; val bb = bmax - bmin
                when {
                    gr >= rr && gr >= bb -> { ch = 8; range = gr }     // shift 8 = green
                    rr >= bb -> { ch = 16; range = rr }                // shift 16 = red
                    else -> { ch = 0; range = bb }                     // shift 0 = blue
                }
            }
            fun avg(): Int {
                var r = 0L; var g = 0L; var b = 0L
                for (j in from until to) { val c = a[j]; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF }
                // Channel sums are kept as Long so large boxes cannot overflow, and the averages
                // truncate.
                val n = maxOf(1, size).toLong()
                return (((r / n).toInt()) shl 16) or (((g / n).toInt()) shl 8) or (b / n).toInt()
            }
        }
        val boxes = ArrayList<Box>().apply { add(Box(px, 0, px.size)) }
        // Boxes split until there are k of them, one per palette slot, unless no box can split any
        // further.
        while (boxes.size < k) {
            // Split the splittable box with the largest range * size; stop when nothing can split.
            val idx = boxes.indices
                .filter { boxes[it].size > 1 && boxes[it].range > 0 }
                .maxByOrNull { boxes[it].range.toLong() * boxes[it].size } ?: break
            val b = boxes[idx]
            val ch = b.ch
            // Sorting only this slice on the chosen channel and writing it back keeps every box
            // contiguous, so the split gives the lower and upper halves of that channel; a box of
            // 5 pixels starting at 10 splits into [10,12) and [12,15).
            val seg = px.copyOfRange(b.from, b.to).toList().sortedBy { (it shr ch) and 0xFF }
            for (j in seg.indices) px[b.from + j] = seg[j]
            val mid = b.from + b.size / 2
            boxes[idx] = Box(px, b.from, mid)
            boxes.add(Box(px, mid, b.to))
        }
        // Boxes with equal averages merge, so the palette can have fewer than k colors.
        return boxes.map { it.avg() }.distinct().toIntArray()
    }

    // --- GIF LZW ----------------------------------------------------------------------

    private fun lzw(indices: ByteArray, minCodeSize: Int) {
        // The image data begins with the minimum code size byte.
        out.write(minCodeSize)
        // Output bytes are grouped into sub-blocks of at most 255 bytes, each preceded by its
        // length.
        val sub = ByteArray(255); var subLen = 0
        fun emitByte(b: Int) { sub[subLen++] = b.toByte(); if (subLen == 255) { out.write(255); out.write(sub, 0, 255); subLen = 0 } }
        // Bit packer for the variable-width codes, LSB-first (GIF order).
        var bitBuf = 0; var bitCount = 0; var codeSize = minCodeSize + 1
        fun emit(code: Int) { bitBuf = bitBuf or (code shl bitCount); bitCount += codeSize; while (bitCount >= 8) { emitByte(bitBuf and 0xFF); bitBuf = bitBuf ushr 8; bitCount -= 8 } }
        // Clear and end follow the literal codes: with minCodeSize 8 they are 256 and 257, and the
        // first table code is 258.
        val clear = 1 shl minCodeSize; val end = clear + 1
        // Open-addressing table with integer keys: low 8 bits = char, high bits = prefix code.
        val keys = IntArray(1 shl 13); val codes = IntArray(1 shl 13) { -1 }
        var nextCode = end + 1
        fun findSlot(key: Int): Int {
            var h = (key * -1640531527) ushr 19; // 8192 slots
            while (codes[h] >= 0 && keys[h] != key) h = (h + 1) and 8191
            return h
        }
        fun reset() { codes.fill(-1); codeSize = minCodeSize + 1; nextCode = end + 1 }
        emit(clear)
        if (indices.isEmpty()) { emit(end); } else {
            // prefix holds the code of the longest string matched so far.
            var prefix = indices[0].toInt() and 0xFF
            for (p in 1 until indices.size) {
                val char = indices[p].toInt() and 0xFF
                val key = (prefix shl 8) or char
                val slot = findSlot(key)
                // This string plus the next char is already in the table, so the match is extended
                // without emitting anything.
                if (codes[slot] >= 0) { prefix = codes[slot]; continue }
                emit(prefix)
                // Codes are capped at 12 bits (4096 entries), and the code width grows once
                // nextCode passes the current power of two. When the table is full, clear is
                // emitted at the old width before reset shrinks it.
                if (nextCode < 4096) {
                    keys[slot] = key; codes[slot] = nextCode++
                    if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
                } else {
                    emit(clear); reset()
                }
                prefix = char
            }
            emit(prefix)
            if (nextCode + 1 > (1 shl codeSize) && codeSize < 12) codeSize++
            emit(end)
        }
        // Pads the last partial byte with zero bits.
        if (bitCount > 0) emitByte(bitBuf and 0xFF)
        if (subLen > 0) { out.write(subLen); out.write(sub, 0, subLen) }
        out.write(0) // block terminator
    }
}
