/*
 * Converts a stream of interleaved 16-bit blocks from any rate and channel count to engine-rate
 * stereo, one block per feed call. It carries the last source frame and a fractional read position
 * from one call to the next, so that interpolation crosses block boundaries.
 */
package app.dalririx.core.audio

import kotlin.math.floor

/**
 * Llevar audio a [AudioMix.RATE] 16-bit estéreo, en streaming y dueño de SU
 * estado entre bloques.
 *
 * Guarda el último frame fuente y la posición entre bloques, así el resultado
 * no depende del tamaño de los bloques en que llega el audio.
 *
 * Interpolación lineal entre frames vecinos del fuente.
 */
class Resampler(private val srcRate: Int, channels: Int) {
    private val ch = channels.coerceAtLeast(1)

    /** Frames fuente consumidos por cada frame de salida. */
    private val step = srcRate.toDouble() / AudioMix.RATE

    /** Posición en fuente, relativa al inicio del bloque (negativa = el frame `lastL`). */
    private var pos = 0.0

    private var started = false
    private var lastL = 0
    private var lastR = 0

    /** Remuestrea los primeros [n] shorts de [src] (intercalados con los canales de
     *  la fuente). Devuelve shorts estéreo intercalados a 44.1k. */
    fun feed(src: ShortArray, n: Int = src.size): ShortArray {
        val inFrames = n / ch
        if (inFrames == 0) return ShortArray(0)
        // A block that is already at the engine rate and in stereo is copied as is, and the stored
        // position and last frame are left untouched.
        if (srcRate == AudioMix.RATE && ch == 2) return src.copyOf(inFrames * 2)

        // El primer bloque arranca en el propio primer frame.
        if (!started) {
            // Before the first block there is no previous frame, so the first block's own first
            // frame stands in for it.
            started = true
            lastL = leftAt(src, 0)
            lastR = rightAt(src, 0)
        }

        // Upper bound on the output shorts for this block: two per output frame, with slack for
        // the carried position. At 48 kHz, 1024 frames give 1888 shorts.
        val cap = ((inFrames + 2) / step).toInt() * 2 + 4
        val dst = ShortArray(cap)
        var out = 0
        // Stops once the next neighbor would fall outside this block; the block's last frame is
        // kept for the next call, where it acts as frame -1.
        while (pos < inFrames - 1 && out + 1 < dst.size) {
            val i = floor(pos).toInt()       // negativo = lastL (frame del bloque anterior)
            val f = pos - i
            val l0 = leftAt(src, i); val l1 = leftAt(src, i + 1)
            dst[out++] = (l0 + (l1 - l0) * f).toInt().toShort()
            val r0 = rightAt(src, i); val r1 = rightAt(src, i + 1)
            dst[out++] = (r0 + (r1 - r0) * f).toInt().toShort()
            pos += step
        }

        // El frame `lastL` pasa a ser el último del bloque ya consumido; restar el
        // bloque deja la posición relativa al siguiente sin perder fase.
        lastL = leftAt(src, inFrames - 1)
        lastR = rightAt(src, inFrames - 1)
        // Shifting by the block length makes pos relative to the next block: ending at 1023.4 with
        // 1024 frames gives -0.6, which interpolates between the kept frame and the next block's
        // first frame.
        pos -= inFrames
        return dst.copyOf(out)
    }

    private fun leftAt(s: ShortArray, i: Int) = if (i < 0) lastL else s[i * ch].toInt()
    /**
     * Mono reads channel 0 for both sides; with more than two channels only the first two are
     * read.
     */
    private fun rightAt(s: ShortArray, i: Int) = if (i < 0) lastR else s[i * ch + if (ch == 1) 0 else 1].toInt()
}
