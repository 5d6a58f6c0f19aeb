/*
 * Describes how a media item plays as sound: volume, fades, trimming, loops, sync.
 */
package app.dalririx.core.model

data class SoundClip(
    val mediaId: String,
    val volume: Double = 1.0,
    val fadeInMs: Int = 0,
    val fadeOutMs: Int = 0,
    val trimStartMs: Int = 0,
    val trimEndMs: Int? = null,
    val loops: Int = 1,
    val sync: SoundSync = SoundSync.STREAM,
    val skipFrames: Int = 0
)
