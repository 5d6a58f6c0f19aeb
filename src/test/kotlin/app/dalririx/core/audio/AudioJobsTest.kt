/*
 * Tests how sound keys on scene layers become sample-placed clips. It also checks that clips add
 * into a float buffer, floats clamp to 16-bit, and 16-bit audio gives waveform peaks and an
 * overview. Finally it checks conversion of other rates and channel counts to 44.1 kHz stereo, and
 * that the streaming Resampler gives the same output however its input is split.
 */
package app.dalririx.core.audio

import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.SoundSync
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AudioJobsTest {
    private fun level(frames: Int, v: Int) = Pcm(ShortArray(frames * 2) { v.toShort() })

    @Test
    fun `A1 clips from sound keys mix, give peaks and resample to the standard format`() {
        val layers = listOf(
            Layer("a", "a", type = LayerType.AUDIO, keyframes = listOf(
                Keyframe(24, 24, sound = SoundClip("m1", volume = 0.5, sync = SoundSync.EVENT, loops = 2)))),
            Layer("b", "b", keyframes = listOf(Keyframe(0, 12, sound = SoundClip("m2", trimStartMs = 500)))),
            Layer("hidden", "hidden", visible = false, keyframes = listOf(Keyframe(0, 12, sound = SoundClip("m1")))),
        )
        // The scene runs at 24 fps and every sound is taken as 44100 samples long. The hidden
        // layer's clip is dropped, which leaves two clips.
        val clips = AudioMix.clips(Scene("s", "s", layers), 24) { 44100L }
        assertEquals(2, clips.size)
        val (c1, c2) = clips
        // A key at frame 24 at 24 fps starts at 1 s, which is sample 44100. Two loops of 44100
        // samples give a total of 88200. For the second clip, a 500 ms trim is 22050 source
        // samples, and its 12-frame key lasts 0.5 s, so it is cut at 22050.
        assertEquals(listOf<Any?>(44100L, 88200L, 2, null), listOf(c1.startSample, c1.total, c1.loops, c1.cutAt))
        assertEquals(listOf(0L, 22050L, 22050L, 22050L), listOf(c2.startSample, c2.srcStart, c2.playLen, c2.cutAt))
        // Where both play the two voices add up; past the stream cut only the first plays.
        val pcm = mapOf("m1" to level(44100, 16384), "m2" to level(44100, 8192))
        val mixed = AudioMix.mix(listOf(c1, c2.copy(startSample = 44100, keyStart = 44100, cutAt = null)), pcm::get, 44100, 4)
        // 16384 / 32768 at volume 0.5 gives 0.25, and 8192 / 32768 gives 0.25, so the two voices
        // sum to 0.5.
        assertEquals(0.5f, mixed[0], 1e-4f)
        assertEquals(0.25f, AudioMix.mix(clips, pcm::get, 44100, 1)[1], 1e-4f)
        // 1.5 clamps to 32767 and -2 clamps to -32767. 0.5 × 32767 = 16383.5, which gives 16383.
        assertArrayEquals(shortArrayOf(32767, -32767, 16383), AudioMix.toShorts(floatArrayOf(1.5f, -2f, 0.5f)))
        // Waveforms: a loud second half shows in the peaks and the overview.
        val wave = Pcm(ShortArray(4096) { if (it >= 2048) 32767 else 0 })
        // The 4096 shorts are 2048 stereo frames, split into two buckets. The loud second half
        // peaks at 32767 / 32768.
        assertArrayEquals(floatArrayOf(0f, 32767 / 32768f), AudioMix.peaks(wave, 0, 2048, 2))
        val ov = AudioMix.overview(wave)
        assertEquals(listOf(0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f), ov.map { (it.toInt() and 0xFF) / 255f })
        assertEquals(0f, AudioMix.overviewPeak(ov, 0, 300))
        assertEquals(1f, AudioMix.overviewPeak(ov, 1100, 1200))
        // 22.05 kHz mono becomes 44.1 kHz stereo of twice the frames, with the halfway samples between.
        val std = AudioMix.toStandard(shortArrayOf(0, 100, 200), 22050, 1)
        assertEquals(6, std.frames)
        // Each mono sample fills both channels, and 50 and 150 are the midpoints. The last frame
        // repeats 200.
        assertArrayEquals(shortArrayOf(0, 0, 50, 50, 100, 100, 150, 150, 200, 200, 200, 200), std.data)
    }

    @Test
    fun `resampler output does not depend on the block size`() {
        val src = ShortArray(400) { (it * 37 % 1000).toShort() }
        val whole = Resampler(22050, 1).feed(src)
        val r = Resampler(22050, 1)
        val parts = r.feed(src.copyOfRange(0, 123)) + r.feed(src.copyOfRange(123, 400))
        assertArrayEquals(whole, parts)
        // 400 input samples give 2·400 − 2 = 798 stereo frames, which is 1596 shorts.
        assertEquals(whole.size, 2 * (2 * 400 - 2))
    }
}
