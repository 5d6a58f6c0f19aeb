/*
 * Lists the MP4 quality presets, each pairing a localized label with a bits-per-pixel target, so
 * bitrate follows bitsPerPixel × width × height × fps: NORMAL at 1920x1080 and 30 fps gives about
 * 9.3 Mbit/s.
 */
package app.dalririx.core.export

import app.dalririx.core.i18n.Tr

/**
 * Concrete MP4 encode quality.
 *
 * Values are **bits-per-pixel** targets, so the bitrate can scale with the
 * actual output resolution.
 */
enum class VideoQuality(private val titleTr: Tr, /** Bits per pixel per frame the encoder targets. */ val bitsPerPixel: Double) {
    DRAFT(Tr("Draft", "Черновик"), 0.06),
    NORMAL(Tr("Normal", "Обычное"), 0.15),
    HIGH(Tr("High", "Высокое"), 0.30),
    MAX(Tr("Maximum", "Максимальное"), 0.60);

    /** Human-readable label. */
    val title: String get() = titleTr.get()
}
