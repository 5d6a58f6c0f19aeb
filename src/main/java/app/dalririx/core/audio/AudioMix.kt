/*
 * Turns scene keyframes that carry sounds into sample-addressed clips, mixes any window of those
 * clips into interleaved stereo floats, and converts the float mix back to 16-bit shorts. clips()
 * has to run first: it resolves trims, loops, skip frames and stream cuts from the scene, so that
 * mix() only does per-sample arithmetic against one PcmSource per clip. The waveform helpers read
 * the same PcmSource either directly (peaks) or through a byte overview built once per source
 * (overview, then overviewPeak). toStandard brings decoded PCM into the 44.1 kHz interleaved
 * stereo layout that every other function assumes.
 */
package app.dalririx.core.audio

import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.model.SoundSync
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Mezcla de audio del timeline: los clips se calculan desde la escena
 * + las longitudes decodificadas, y se mezclan por ventana en floats para poder
 * sumar varias voces.
 */
object AudioMix {

    /**
     * Every sample position, clip field and PcmSource in this file is counted at this rate.
     */
    const val RATE = 44100

    /**
     * Un sonido ubicado en el tiempo del timeline, ya en muestras del formato
     * estándar. Todo lo "infinito" (loops) queda finito en [total]: el motor solo
     * ve clips con tamaño, que es lo que hace tratable el repeat 1x→999x.
     */
    data class Clip(
        val mediaId: String,
        val startSample: Long,     // dónde entra en el timeline final
        val srcStart: Long,        // desde qué muestra de la fuente
        val playLen: Long,         // tamaño de UN ciclo
        val loops: Int,            // repeticiones (1 = sin loop)
        val cutAt: Long?,          // corte duro para stream: no se prolonga al siguiente
        val volume: Double,
        val fadeIn: Long,
        val fadeOut: Long,
        /** Donde arranca el keyframe en el timeline. Distinto de [startSample] si
         *  skip_frames adelantó el arranque a un pre-roll: el pre-roll queda antes
         *  del keyframe y NO suena. */
        val keyStart: Long = startSample,
    ) {
        /**
         * Length on the timeline including repeats: playLen 44100 with loops 3 gives 132300
         * samples.
         */
        val total: Long get() = playLen * loops
    }

    /**
     * Converts milliseconds to samples, truncating: 500 ms gives 22050.
     */
    private fun msToSamples(ms: Long) = ms * RATE / 1000

    /** Clips de toda la escena. Los no decodificables (null) se omiten. */
    fun clips(scene: Scene, fps: Int, lengthOf: (mediaId: String) -> Long?): List<Clip> {
        val out = mutableListOf<Clip>()
        for (layer in scene.layers) {
            // Folders add no sound, and a layer that is hidden or sits under a hidden parent is
            // skipped.
            if (layer.type == LayerType.FOLDER) continue
            if (!RenderVisibility.visible(scene.layers, layer)) continue
            for (kf in layer.keyframes) {
                val s = kf.sound ?: continue
                // A null length means the media could not be decoded, so that keyframe's sound is
                // dropped.
                val len = lengthOf(s.mediaId) ?: continue
                val a = msToSamples(s.trimStartMs.toLong()).coerceIn(0, len)
                // The trim end is clamped to at least the trim start, and a missing trim end plays
                // to the end of the source; an empty range is skipped just below.
                val b = s.trimEndMs?.let { msToSamples(it.toLong()) }?.coerceIn(a, len) ?: len
                val playLen = b - a
                if (playLen <= 0) continue
                // skip_frames adelanta el arranque respecto al frame del keyframe
                // (el pre-roll que queda ANTES del keyframe no suena).
                val skipSamp = s.skipFrames.toLong() * RATE / fps
                // Frames become samples as frame × RATE / fps: at 24 fps a keyframe on frame 48
                // starts at 88200, and skipFrames 6 moves startSample back 11025 to 77175 while
                // keyStart stays at 88200.
                out += Clip(
                    mediaId = s.mediaId,
                    startSample = kf.start.toLong() * RATE / fps - skipSamp,
                    srcStart = a,
                    playLen = playLen,
                    loops = s.loops.coerceIn(1, 999),
                    cutAt = if (s.sync == SoundSync.STREAM) kf.end.toLong() * RATE / fps else null,
                    volume = s.volume,
                    fadeIn = msToSamples(s.fadeInMs.toLong()),
                    fadeOut = msToSamples(s.fadeOutMs.toLong()),
                    keyStart = kf.start.toLong() * RATE / fps,
                )
            }
        }
        return out
    }

    /**
     * Mezcla una ventana [from, from+n) en floats estéreo intercalados. Solo suma
     * las muestras de los clips que caen en la ventana, directamente desde el PCM.
     */
    fun mix(clips: List<Clip>, pcmOf: (String) -> PcmSource?, from: Long, n: Int): FloatArray {
        // Left and right for window sample k sit at indices 2k and 2k+1; the array starts at zero
        // so that clips can be summed into it.
        val out = FloatArray(n * 2)
        for (c in clips) {
            val src = pcmOf(c.mediaId) ?: continue
            // Starting at keyStart keeps the skipped pre-roll silent, while the local offsets
            // below still count from startSample, so the source position includes the skip.
            val a = maxOf(from, c.keyStart)
            // El clip muere donde acaba (o donde lo corta el keyframe en stream):
            // no se prolonga al siguiente.
            val b = minOf(from + n, c.startSample + c.total, c.cutAt ?: Long.MAX_VALUE)
            // A clip that ends before this window, starts after it, or is cut before it adds
            // nothing.
            if (b <= a) continue
            var s = a
            while (s < b) {
                val local = s - c.startSample
                if (local < 0) { s++; continue }
                // Taking local modulo playLen restarts each loop at srcStart.
                val frame = (c.srcStart + (local % c.playLen)).toInt()
                // Source frames past the decoded end are left silent.
                if (frame >= src.frames) { s++; continue }
                // Envelope: fade-in al inicio del clip, fade-out al final.
                var gain = c.volume
                // The fades are linear ramps: halfway through a 22050-sample fade-in the gain is
                // halved. The fade-out ramps toward zero at total, not at cutAt.
                if (c.fadeIn > 0 && local < c.fadeIn) gain *= local.toDouble() / c.fadeIn
                val remain = c.total - local
                if (c.fadeOut > 0 && remain < c.fadeOut) gain *= remain.toDouble() / c.fadeOut
                val i = ((s - from) * 2).toInt()
                // Shorts are scaled by 1/32768 and summed, so overlapping voices can go beyond 1
                // until toShorts clips them.
                out[i] += (src.sample(frame, 0) / 32768.0 * gain).toFloat()
                out[i + 1] += (src.sample(frame, 1) / 32768.0 * gain).toFloat()
                s++
            }
        }
        return out
    }

    /** Floats → PCM para el encoder, recortando cada valor a [-1, 1]. */
    fun toShorts(f: FloatArray): ShortArray {
        val out = ShortArray(f.size)
        for (i in f.indices) {
            // Clamping keeps the sum of several clips from wrapping around when it is narrowed to
            // a short: 1.5 becomes 32767.
            val v = f[i].coerceIn(-1f, 1f)
            out[i] = (v * 32767f).toInt().toShort()
        }
        return out
    }

    /**
     * Forma de onda para pintar: [buckets] valores 0..1 (pico abs / 32768) del
     * rango [fromSample, toSample) de la fuente. Acota a las muestras del audio,
     * así sirve tanto para pintar el clip entero como un tramo en zoom.
     */
    fun peaks(pcm: PcmSource, fromSample: Long, toSample: Long, buckets: Int): FloatArray {
        val b = max(1, buckets)
        val out = FloatArray(b)
        // A zero or reversed range is treated as one sample, so the buckets still divide
        // something.
        val span = (toSample - fromSample).coerceAtLeast(1L)
        for (i in 0 until b) {
            // Bucket i covers span×i/b to span×(i+1)/b and is at least one sample wide: a span of
            // 1000 over 10 buckets gives 100-sample buckets.
            val a0 = fromSample + span * i / b
            val a1 = max(a0 + 1, fromSample + span * (i + 1) / b)
            var peak = 0
            // Reads about 64 evenly spaced samples per bucket, so a peak that falls between reads
            // is not seen. Positions below zero or past frames are not read, which leaves their
            // bucket lower or at zero.
            val step = max(1L, (a1 - a0) / 64)   // ~64 muestras por bucket
            var s = a0.coerceAtLeast(0)
            while (s < a1 && s < pcm.frames) {
                val v = max(abs(pcm.sample(s.toInt(), 0).toInt()), abs(pcm.sample(s.toInt(), 1).toInt()))
                if (v > peak) peak = v
                s += step
            }
            // Takes the louder of the two channels, normalized by 32768.
            out[i] = peak / 32768f
        }
        return out
    }

    // ---- Vista zoomeable: barata para pintar ----

    /** Muestras por bloque del overview (≈172 bloques por segundo a 44.1k). */
    const val OVERVIEW_STEP = 256

    /**
     * Picos mono del audio: máximo absoluto por bloque, decimado para ir
     * liviano. NO depende del zoom: se calcula una vez por fuente y sirve para
     * dibujar a cualquier zoom; el OVERVIEW_STEP define su resolución máxima.
     */
    fun overview(pcm: PcmSource): ByteArray {
        val step = OVERVIEW_STEP
        // Rounds up so that a partial last block is kept: 1000 frames give 4 blocks.
        val blocks = (pcm.frames + step - 1) / step
        val out = ByteArray(blocks)
        for (b in 0 until blocks) {
            val a = b * step
            val e = min(pcm.frames, a + step)
            var peak = 0
            var s = a
            // Only every fourth frame of the block is inspected.
            val stride = 4
            while (s < e) {
                val v = max(abs(pcm.sample(s, 0).toInt()), abs(pcm.sample(s, 1).toInt()))
                if (v > peak) peak = v
                s += stride
            }
            // 0..255: la forma, no el volumen exacto (un waveform, no un medidor).
            out[b] = (peak.coerceAtMost(32767) * 255 / 32767).toByte()
        }
        return out
    }

    /** Pico mono en el rango de muestras [from, to) leyendo el overview: el máximo
     *  de los bloques que cubre el rango (al menos uno). */
    fun overviewPeak(ov: ByteArray, from: Long, to: Long): Float {
        // The start rounds down and the end rounds up to block boundaries: the range 300..700
        // reads blocks 1 and 2.
        val bf = (from / OVERVIEW_STEP).toInt()
        val bt = ((to + OVERVIEW_STEP - 1) / OVERVIEW_STEP).toInt()
        val lo = bf.coerceIn(0, ov.size)
        // Forces at least one block when the range is empty, so 300..300 still reads block 1; a
        // range that starts past the overview's end reads nothing.
        val hi = bt.coerceIn(lo, ov.size).coerceAtLeast((lo + 1).coerceAtMost(ov.size))
        var peak = 0
        // Bytes are read unsigned because the stored values span 0..255.
        for (i in lo until hi) { peak = max(peak, ov[i].toInt() and 0xFF) }
        return peak / 255f
    }

    /**
     * Normaliza PCM crudo de cualquier formato al estándar interno (44.1 kHz
     * estéreo 16 bits).
     *
     * Mono se duplica a los dos canales; con más de dos canales se toman los dos
     * primeros. Las tasas que no son la del motor se remuestrean lineal. Si ya
     * está en la tasa del motor, copia directa.
     */
    fun toStandard(src: ShortArray, rate: Int, channels: Int): Pcm {
        val ch = channels.coerceAtLeast(1)
        // A trailing partial frame is dropped, and no whole frames give an empty Pcm.
        val frames = src.size / ch
        if (frames == 0) return Pcm(shortArrayOf())

        // 1) a estéreo intercalado, misma tasa que la fuente.
        val stereo = ShortArray(frames * 2)
        for (i in 0 until frames) {
            val l: Int
            val r: Int
            when (ch) {
                1 -> { l = src[i].toInt(); r = l }
                2 -> { l = src[i * 2].toInt(); r = src[i * 2 + 1].toInt() }
                else -> { l = src[i * ch].toInt(); r = src[i * ch + 1].toInt() } // tomo los 2 primeros
            }
            stereo[i * 2] = l.toShort()
            stereo[i * 2 + 1] = r.toShort()
        }
        // At the engine rate the stereo copy is returned without resampling.
        if (rate == RATE) return Pcm(stereo)

        // 2) remuestreo lineal al estándar (suficiente para llevar a 44.1k).
        val outFrames = (frames.toLong() * RATE / rate).toInt()
        // Output length scales by RATE/rate: 48000 frames at 48 kHz become 44100.
        val out = ShortArray(outFrames * 2)
        for (j in 0 until outFrames) {
            // This is the fractional source position of output frame j. a and b are its
            // neighboring source frames, and both are clamped to the last frame at the end.
            val pos = j.toDouble() * rate / RATE
            val a = pos.toInt().coerceAtMost(frames - 1)
            val b = (a + 1).coerceAtMost(frames - 1)
            val f = pos - a
            for (k in 0 until 2) {
                val va = stereo[a * 2 + k]
                val vb = stereo[b * 2 + k]
                // Blends the two neighbors linearly by the fraction f, truncating toward zero.
                out[j * 2 + k] = (va * (1 - f) + vb * f).toInt().toShort()
            }
        }
        return Pcm(out)
    }
}
