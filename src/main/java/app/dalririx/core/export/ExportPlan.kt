/*
 * Turns export settings, the document size and the timeline position into concrete run parameters:
 * which frames to render, the output pixel size, GIF delays, MP4 bitrate, a byte estimate and a
 * default file name. size builds on scale, estimateBytes reuses bitrate, and both of those take an
 * output width and height such as size returns.
 */
package app.dalririx.core.export

import app.dalririx.core.i18n.L
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Frame range, output size, timing and size estimates for an export run.
 */
object ExportPlan {
    /** Hard ceiling for any single output side. */
    const val MAX_SIDE = 7680

    /** Concrete frame indices an export run writes, in timeline order. */
    fun frames(s: ExportSettings, length: Int, current: Int): IntRange {
        return when {
            // A single-frame PNG ignores the range setting; length must be at least 1, since
            // coerceIn throws when its maximum is below 0.
            s.format == ExportFormat.PNG_FRAME || s.range == FrameRange.CURRENT ->
                current.coerceIn(0, length - 1).let { it..it }
            s.range == FrameRange.CUSTOM ->
                s.from.coerceIn(0, length - 1).let { a ->
                    val b = s.to.coerceIn(0, length - 1)
                    // Swapped endpoints are reordered, e.g. from 7 and to 3 give 3..7.
                    min(a, b)..max(a, b)
                }
            else -> 0 until length
        }
    }

    /** Effective output scale factor over the document size. */
    fun scale(s: ExportSettings, docW: Int, docH: Int): Double {
        // customWidth beats videoHeight, which beats scale; non-positive targets count as unset.
        // Example: videoHeight 720 on 1920x1080 gives 720/1080 ≈ 0.667.
        val byWidth = s.customWidth?.takeIf { it > 0 }?.let { it.toDouble() / docW }
        val byHeight = s.videoHeight?.takeIf { it > 0 }?.let { it.toDouble() / min(docW, docH) }
        return (byWidth ?: byHeight ?: s.scale).coerceIn(0.01, 16.0)
    }

    /**
     * Output pixel size: the chosen scale, clamped to [MAX_SIDE] (aspect
     * preserved) and, for MP4, rounded down to even sides.
     */
    fun size(s: ExportSettings, docW: Int, docH: Int): Pair<Int, Int> {
        val sc = scale(s, docW, docH)
        var w = (docW * sc).roundToInt().coerceAtLeast(2)
        var h = (docH * sc).roundToInt().coerceAtLeast(2)
        val longest = max(w, h)
        if (longest > MAX_SIDE) {
            // Both sides shrink by one factor so aspect holds, e.g. 9000x4500 becomes 7680x3840.
            val k = MAX_SIDE.toDouble() / longest
            w = (w * k).roundToInt()
            h = (h * k).roundToInt()
        }
        if (s.format == ExportFormat.MP4) {
            // Even sides for MP4: 1081 becomes 1080.
            w -= w % 2
            h -= h % 2
        }
        return w to h
    }

    /**
     * Per-frame GIF delays in 1/100 s whose running total tracks the target
     * fps; each delay is at least 2.
     */
    fun gifDelays(n: Int, fps: Int): IntArray {
        val out = IntArray(n)
        var last = 0
        for (i in 0 until n) {
            // Rounding the cumulative end time keeps drift from building: at 30 fps, ends 3, 7, 10
            // give delays 3, 4, 3.
            val end = ((i + 1) * 100.0 / fps).roundToInt()
            out[i] = (end - last).coerceAtLeast(2)
            last = end
        }
        return out
    }

    /** MP4 target bitrate (2 Mb/s floor, 120 Mb/s ceiling). */
    fun bitrate(s: ExportSettings, w: Int, h: Int, fps: Int): Int {
        // Example: 1920x1080 at 24 fps is 49,766,400 pixels per second, times the tier's bits per
        // pixel.
        val raw = (w.toLong() * h * fps * s.quality.bitsPerPixel).toLong()
        return raw.coerceIn(2_000_000L, 120_000_000L).toInt()
    }

    /**
     * Rough output size in bytes. GIF is a crude content-free heuristic;
     * project files report 0.
     */
    fun estimateBytes(s: ExportSettings, w: Int, h: Int, frames: Int, fps: Int): Long {
        val area = w.toLong() * h
        return when (s.format) {
            ExportFormat.MP4 -> (bitrate(s, w, h, fps).toLong() / 8) * frames / fps
            ExportFormat.GIF -> (area * frames * 0.35).toLong()
            ExportFormat.PNG_SEQUENCE -> area * frames / 4
            ExportFormat.PNG_FRAME -> area / 4
            ExportFormat.ANIX -> 0L
        }
    }

    /** Default output file name for the chosen format. */
    fun fileName(docName: String, s: ExportSettings): String {
        // Anything but letters, digits, underscore, space and hyphen becomes an underscore.
        val base = docName.replace(Regex("[^\\p{L}\\p{N}_ -]"), "_").ifBlank { "symotoon" }
        val extra = if (s.format == ExportFormat.PNG_SEQUENCE) L("_frames", "_кадры") else ""
        return "$base$extra.${s.format.ext}"
    }
}
