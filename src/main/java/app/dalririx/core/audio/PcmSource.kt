/*
 * Defines the read interface that mix and the waveform helpers use: a frame count plus 16-bit
 * reads per channel at the fixed engine rate.
 */
package app.dalririx.core.audio

/**
 * Una fuente de PCM en el formato estándar del motor (estéreo intercalado
 * [i*2+ch] × 16 bits a [AudioMix.RATE]). Abstracción para que la mezcla y el
 * dibujo de la forma del audio no se casen con un tipo concreto: la implementa,
 * por ejemplo, el [Pcm] en memoria.
 */
abstract class PcmSource {
    abstract val frames: Int
    abstract fun sample(i: Int, ch: Int): Short
    val rate get() = AudioMix.RATE
    /**
     * Integer milliseconds, truncated: 88200 frames give 2000.
     */
    val durationMs get() = frames * 1000L / AudioMix.RATE
}
