/*
 * Serves an interleaved stereo array that is already in the standard format as a PcmSource, two
 * shorts per frame.
 */
package app.dalririx.core.audio

/** PCM en memoria, ya en el formato estándar, decodificado del todo. */
class Pcm(val data: ShortArray) : PcmSource() {
    override val frames get() = data.size / 2
    override fun sample(i: Int, ch: Int) = data[i * 2 + ch]
}
