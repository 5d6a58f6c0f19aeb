/*
 * Lists the export choices, each pairing a bilingual title with the file extension and MIME type
 * used when writing output.
 */
package app.dalririx.core.export

import app.dalririx.core.i18n.Tr

/** Export formats the workspace offers. */
enum class ExportFormat(private val titleTr: Tr, val ext: String, val mime: String) {
    PNG_FRAME(Tr("PNG frame", "PNG: кадр"), "png", "image/png"),
    /**
     * A frame sequence ships as one zip archive.
     */
    PNG_SEQUENCE(Tr("PNG sequence", "PNG: последовательность"), "zip", "application/zip"),
    GIF(Tr("GIF", "GIF"), "gif", "image/gif"),
    MP4(Tr("MP4 video", "Видео MP4"), "mp4", "video/mp4"),
    ANIX(Tr(".stoon project", "Проект .stoon"), "stoon", "application/octet-stream");

    /** Runtime language selection — no static string caching. */
    val title: String get() = titleTr.get()
}
