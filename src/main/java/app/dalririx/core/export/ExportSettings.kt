package app.dalririx.core.export

/** Every knob of the export panel. */
data class ExportSettings(
    val format: ExportFormat = ExportFormat.MP4,
    val range: FrameRange = FrameRange.ALL,
    /** 0-based, inclusive — used by [FrameRange.CUSTOM]. */
    val from: Int = 0,
    val to: Int = 0,
    /** Output scale factor (1.0 = document size). Ignored when height/width set. */
    val scale: Double = 1.0,
    /** Target length in px of the document's shorter side. null = scale. */
    val videoHeight: Int? = null,
    /** Target width in px; takes precedence over [videoHeight]. null = scale. */
    val customWidth: Int? = null,
    val transparent: Boolean = false,
    /** Lossy JPEG frames instead of PNG; the free version's downgrade (see ProLimits). */
    val jpeg: Boolean = false,
    val watermark: Boolean = false,
    val camera: Boolean = true,
    /** GIF: loop forever vs play once. */
    val gifLoop: Boolean = true,
    /** GIF: dither colours. */
    val gifDither: Boolean = true,
    /** MP4: quality tier; sets the bits per pixel of the bitrate. */
    val quality: VideoQuality = VideoQuality.HIGH,
    /** Explicit output fps. null = not set. */
    val fps: Int? = null,
)
