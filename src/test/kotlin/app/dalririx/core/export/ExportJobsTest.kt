/*
 * Checks export planning, GIF encoding and the watermark. ExportPlan is tested as plain arithmetic
 * on settings: frame ranges, output sizes, GIF delays, bitrates and file names. The GIF test
 * encodes frames, reads them back through ImageIO and compares delays and pixels. The watermark
 * test checks where its draw operations land on a 1920x1080 frame.
 */
package app.dalririx.core.export

import app.dalririx.core.model.BlendMode
import app.dalririx.core.render.DrawOp
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

class ExportJobsTest {
    @Test
    fun `X1 export plan gives frames, capped sizes, delays, bitrate and name`() {
        val s = ExportSettings()
        // Default settings export all 48 frames; the playhead at 5 is ignored.
        assertEquals(0 until 48, ExportPlan.frames(s, 48, 5))
        // A single PNG frame gives only the playhead frame, even with range ALL.
        assertEquals(5..5, ExportPlan.frames(s.copy(format = ExportFormat.PNG_FRAME, range = FrameRange.ALL), 48, 5))
        // A custom range given backwards, from 7 to 3, comes out as 3..7.
        assertEquals(3..7, ExportPlan.frames(s.copy(range = FrameRange.CUSTOM, from = 7, to = 3), 48, 0))
        // The shorter side target, a width that wins over it, the 7680 cap and even MP4 sides.
        assertEquals(1280 to 720, ExportPlan.size(s.copy(videoHeight = 720), 1920, 1080))
        // The custom width wins: 1001 times 1080/1920 is 563.06, kept as 563 for GIF.
        assertEquals(1001 to 563, ExportPlan.size(s.copy(format = ExportFormat.GIF, videoHeight = 720, customWidth = 1001), 1920, 1080))
        // In the default format both sides go down to even numbers: 1001 to 1000 and 563 to 562.
        assertEquals(1000 to 562, ExportPlan.size(s.copy(customWidth = 1001), 1920, 1080))
        // Scale 10 gives 18000 by 9000; capping the long side at 7680 halves the other to 3840.
        assertEquals(7680 to 3840, ExportPlan.size(s.copy(scale = 10.0), 1800, 900))
        // GIF delays are in hundredths of a second: three frames at 30 fps total 10, spread as 3,
        // 4, 3.
        assertArrayEquals(intArrayOf(3, 4, 3), ExportPlan.gifDelays(3, 30))
        // At 120 fps each frame would be under 1 hundredth, yet both delays come out as 2.
        assertArrayEquals(intArrayOf(2, 2), ExportPlan.gifDelays(2, 120))
        assertEquals(2_000_000, ExportPlan.bitrate(s.copy(quality = VideoQuality.DRAFT), 320, 240, 24))
        // 1920 x 1080 x 24 x 0.3 equals 14,929,920, so at the default quality the bitrate matches
        // 0.3 bits per pixel per frame.
        assertEquals(14_929_920, ExportPlan.bitrate(s, 1920, 1080, 24))
        // Bytes are the bitrate over 8 times the running time: 48 frames at 24 fps is 2 seconds.
        assertEquals(14_929_920L / 8 * 48 / 24, ExportPlan.estimateBytes(s, 1920, 1080, 48, 24))
        // The slash and question mark become underscores, and the format adds .gif.
        assertEquals("My_clip_.gif", ExportPlan.fileName("My/clip?", s.copy(format = ExportFormat.GIF)))
    }

    @Test
    fun `X2 gif decodes to the frames and delays given, identical frames merged`() {
        val red = 0xFFFF0000.toInt(); val blue = 0xFF0000FF.toInt()
        // Each row of the 4x3 frame is red in columns 0 and 1 and blue in columns 2 and 3.
        val a = IntArray(4 * 3) { if (it % 4 < 2) red else blue }
        val b = IntArray(4 * 3) { blue }
        val bytes = ByteArrayOutputStream()
        GifEncoder(bytes, 4, 3, dither = false).apply {
            // The second frame has the same pixels as the first, so the encoder merges them into
            // one frame.
            addFrame(a, 5); addFrame(a.copyOf(), 7); addFrame(b, 10); finish()
        }
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes.toByteArray()))
        // Three frames are added but two images come back.
        assertEquals(2, reader.getNumImages(true))
        val delays = (0 until 2).map { i ->
            val root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
            (root.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).getAttribute("delayTime").toInt()
        }
        // The merged frame's delay is 5 + 7 = 12; the blue frame keeps its 10.
        assertEquals(listOf(12, 10), delays)
        // Two colours and no dithering, so the pixels come back exactly.
        assertArrayEquals(a, reader.read(0).getRGB(0, 0, 4, 3, null, 0, 4))
        assertArrayEquals(b, reader.read(1).getRGB(0, 0, 4, 3, null, 0, 4))
    }

    @Test
    fun `X3 watermark sits in the bottom right corner`() {
        // The first op is the panel fill; the stroke and fill checks below run on the same list.
        val ops = Watermark.ops(1920, 1080)
        assertTrue(ops.all { it.blend == BlendMode.NORMAL })
        val panel = (ops.first() as DrawOp.FillOp).path.bounds()!!
        // The panel's right and bottom edges sit in from the frame's edges by 3% of the height,
        // 32.4 pixels.
        assertEquals(1920 - 1080 * 0.03, panel.right, 1e-6)
        assertEquals(1080 - 1080 * 0.03, panel.bottom, 1e-6)
        // The whole panel lies in the bottom-right quarter of the frame.
        assertTrue(panel.left > 960 && panel.top > 540)
        assertEquals(3, ops.count { it is DrawOp.StrokeOp && it.color == Watermark.ACCENT })
        // Every fill lies inside the panel's left and right edges, within 1e-6.
        assertTrue(ops.all { op -> op !is DrawOp.FillOp || op.path.bounds()!!.let { it.left >= panel.left - 1e-6 && it.right <= panel.right + 1e-6 } })
    }
}
