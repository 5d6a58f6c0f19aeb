/*
 * Exercises XFL export and the import-side readers. Each example document is written by XflWriter
 * and unzipped. Every XML part is parsed by both the JDK parser and MiniXml, and all() flattens
 * MiniXml's tree so tags can be searched anywhere. Further tests bake a rig layer and read the
 * archive back through ZipSource. Others probe MiniXml's entity and error handling and build a
 * DatBitmap by hand to compare against ImageIO's decoding of toPng.
 */
package app.dalririx.flaimport

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.learn.Examples
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI

class FlaJobsTest {

    /**
     * The sequence is lazy, so readBytes runs right after each nextEntry and takes that entry's
     * bytes before the stream moves on. It stops at the first null entry.
     */
    private fun unzip(bytes: ByteArray): List<Pair<ZipEntry, ByteArray>> = ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
        generateSequence { z.nextEntry }.map { it to z.readBytes() }.toList()
    }

    /**
     * Pre-order walk: the element itself, then each child's subtree in order. A null kids list
     * counts as no children.
     */
    private fun XmlElement.all(): Sequence<XmlElement> = sequenceOf(this) + (kids ?: emptyList()).asSequence().flatMap { it.all() }

    @Test
    fun `F5 the demo documents are written to fla archives`() {
        // One set over every example, so the final check only needs each kind of note to appear in
        // some document's export.
        val notes = HashSet<String>()
        val cam = Layer("cam", "Camera", LayerType.CAMERA, keyframes = listOf(Keyframe(0, 1, camera = CameraState(0.0, 0.0))))
        for (ex in Examples.ALL) {
            // every scene gets a camera layer, which is written first
            val doc = ex.build().let { d -> d.copy(scenes = d.scenes.map { s -> if (s.layers.any { it.type == LayerType.CAMERA }) s else s.copy(layers = listOf(cam) + s.layers) }) }
            val out = ByteArrayOutputStream()
            notes += XflWriter().write(doc, emptyMap(), out)
            val entries = unzip(out.toByteArray())
            // The mimetype entry must come first and be STORED rather than deflated, with the XFL
            // media type as its exact content.
            val (first, mime) = entries.first()
            assertEquals("mimetype", first.name)
            assertEquals(ZipEntry.STORED, first.method)
            assertEquals("application/vnd.adobe.xfl", String(mime))

            val xmls = entries.filter { it.first.name == "DOMDocument.xml" || it.first.name.startsWith("LIBRARY/") && it.first.name.endsWith(".xml") }
            val jdk = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            // jdk.parse throws on XML that is not well formed, so each part must pass the JDK
            // parser as well as MiniXml. Only MiniXml's tree is kept.
            val nodes = xmls.flatMap { (_, b) -> jdk.parse(ByteArrayInputStream(b)); MiniXml.parse(b).all().toList() }
            val layerNames = nodes.filter { it.tagName == "DOMLayer" }.map { it.getAttribute("name") }
            val docLayers = doc.scenes.flatMap { s -> s.layers.filter { it.type != LayerType.CAMERA }.map { it.name } }
            assertTrue(layerNames.containsAll(docLayers), "${ex.id}: $layerNames")
            // Only the text after the last slash is compared, so symbol items stored under folder
            // paths still match their library names.
            val symbolNames = nodes.filter { it.tagName == "DOMSymbolItem" }.map { it.getAttribute("name").substringAfterLast('/') }
            assertTrue(symbolNames.containsAll(doc.library.symbols.map { it.name }), "${ex.id}: $symbolNames")
            val used = nodes.filter { it.tagName == "DOMSymbolInstance" }.map { it.getAttribute("libraryItemName") }.toSet()
            // Every referenced libraryItemName except __Camera__ must equal some symbol item's
            // full name, path included.
            assertTrue((used - "__Camera__").all { n -> nodes.any { it.tagName == "DOMSymbolItem" && it.getAttribute("name") == n } }, "${ex.id}: $used")

            val ids = nodes.map { it.getAttribute("itemID") }.filter { it.isNotEmpty() }
            // There must be at least twice as many itemIDs as library symbols; for example, 3
            // symbols require 6 or more. Each must be two groups of 8 lower-case hex digits joined
            // by a dash, and none may repeat.
            assertTrue(ids.size >= 2 * doc.library.symbols.size && ids.all { it.matches(Regex("[0-9a-f]{8}-[0-9a-f]{8}")) } && ids.toSet().size == ids.size, ids.toString())
            val colors = nodes.filter { it.tagName == "DOMLayer" || it.tagName == "SolidColor" }.map { it.getAttribute("color") }
            // Layer and solid fill colours must be '#' with six upper-case hex digits, and at
            // least one must be present.
            assertTrue(colors.isNotEmpty() && colors.all { it.matches(Regex("#[0-9A-F]{6}")) }, colors.toString())
            assertTrue(nodes.any { it.tagName == "Matrix" && it.getAttribute("tx").isNotEmpty() && it.getAttribute("d").isNotEmpty() })
            // a parent index points at a folder or mask of the same timeline, counting the camera layer
            for (ls in nodes.filter { it.tagName == "layers" }.map { it.kids.orEmpty() }) for (l in ls)
                // ls holds one layers element's children, so the index is resolved within that
                // timeline. Layers with no parentLayerIndex give null and are skipped.
                l.getAttribute("parentLayerIndex").toIntOrNull()?.let { assertTrue(ls[it].getAttribute("layerType") in setOf("folder", "mask"), "${ex.id}: ${l.getAttribute("name")}") }
        }
        assertTrue(notes.any { it.startsWith("Particles are written") } && notes.any { it.startsWith("Rig bones") }, notes.toString())
        // A rig layer's tweened instance is baked as the render evaluates it, turned about its centre.
        val box = Symbol("box", "Box", SymbolType.GRAPHIC, listOf(Layer("bl", "B", keyframes = listOf(Keyframe(0, 1, listOf(ShapeElement("s",
            fills = listOf(Fill("f", -1, PathData.rect(0.0, 0.0, 40.0, 40.0))))))))))
        val inst = InstanceElement("i", symbolId = "box")
        // One bone on the rig layer. The instance tweens from identity to a quarter turn between
        // frames 0 and 10.
        val rig = Layer("r", "Rig", LayerType.RIG, bones = listOf(Bone("b", "p", "c", Vec2.ZERO, Vec2(10.0, 0.0), Affine.IDENTITY)),
            keyframes = listOf(Keyframe(0, 10, listOf(inst), Tween(TweenType.MOTION)), Keyframe(10, 1, listOf(inst.copy(transform = Affine.rotate(PI / 2))))))
        val doc = Document.new("d", 200, 200, 24).copy(scenes = listOf(Scene("s", "S", listOf(rig))), library = Library(listOf(box)))
        // The lambda ignores its two arguments. Comparing keyframes[5] with frame 5 relies on the
        // baked layer holding one keyframe per frame from frame 0.
        val baked = XflBake { _, _ -> }.prepare(doc).scenes[0].layers.single()
        assertEquals(FrameEvaluator.elementsAt(rig, 5, doc.library).single().element, baked.keyframes[5].elements.single())
    }

    @Test
    fun `F6 ZipSource reads the written archive`() {
        val out = ByteArrayOutputStream()
        XflWriter().write(Examples.byId("stickman")!!.build(), emptyMap(), out)
        // Directory entries are dropped because the source's names and reads are compared against
        // file entries only.
        val entries = unzip(out.toByteArray()).filter { !it.first.isDirectory }
        // a temp folder that cannot exist makes ZipSource stream the entries into memory
        for (tmp in listOf(null, File("/nonexistent/fla-tmp"))) {
            ZipSource.open(ByteArrayInputStream(out.toByteArray()), tmp) { }.use { src ->
                assertEquals(entries.map { it.first.name }.toSet(), src.names)
                // Each entry must come back with exactly the bytes unzip read.
                for ((e, b) in entries) assertArrayEquals(b, src[e.name], e.name)
                // An unknown name gives null instead of throwing.
                assertEquals(null, src["missing.xml"])
            }
        }
    }

    @Test
    fun `F6 MiniXml decodes entities, CDATA and nested text and reports broken XML`() {
        val root = MiniXml.parse("<?xml version=\"1.0\"?><a x=\"1 &amp; 2 &#65;\">t1<![CDATA[<raw & more>]]><b>in</b>t2<!-- c --></a>".toByteArray())
        assertEquals("1 & 2 A", root.getAttribute("x"))
        // text joins only the element's own pieces, with CDATA kept literally and the comment
        // dropped. textContent appends child b's text after them, giving t1<raw & more>t2in rather
        // than document order.
        assertEquals("t1<raw & more>t2", root.text)
        assertEquals("t1<raw & more>t2in", root.textContent)
        // The unclosed attribute quote makes parse throw XmlException.
        val e = assertThrows(MiniXml.XmlException::class.java) { MiniXml.parse("<r><a x=\"1></a></r>".toByteArray()) }
        assertTrue(e.message!!.contains("3"), e.message)
        // A close tag that does not match the open element also throws.
        assertThrows(MiniXml.XmlException::class.java) { MiniXml.parse("<r><a></r>".toByteArray()) }
    }

    @Test
    fun `F6 DatBitmap toPng decodes with ImageIO to the same pixels`() {
        // type 5: premultiplied A,R,G,B rows after a 26-byte header, in length-prefixed zlib chunks
        val w = 3; val h = 2
        val argb = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0x00000000, 0x80402000.toInt(), 0xFF0000FF.toInt(), 0xFFFFFFFF.toInt())
        val pix = ByteArray(w * h * 4)
        // Each pixel becomes four bytes A, R, G, B: c = 0 shifts by 24 for alpha, and c = 3 by 0
        // for blue.
        for (i in argb.indices) for (c in 0 until 4) pix[i * 4 + c] = (argb[i] ushr (24 - 8 * c)).toByte()
        val def = Deflater(); def.setInput(pix); def.finish()
        // The 24 input bytes deflate into the 1024-byte buffer in one call, and n is the
        // compressed length.
        val z = ByteArray(1024); val n = def.deflate(z); def.end()
        val dat = ByteArrayOutputStream()
        // The header is two leading bytes, then row bytes (12), width (3) and height (2), each as
        // a little-endian 16-bit value, then 18 zero bytes: 26 in all.
        dat.write(byteArrayOf(3, 5, (w * 4).toByte(), 0, w.toByte(), 0, h.toByte(), 0)); dat.write(ByteArray(18))
        // One chunk: its length n low byte first, the deflated bytes, then a zero length after it.
        dat.write(byteArrayOf(n.toByte(), (n shr 8).toByte())); dat.write(z, 0, n); dat.write(byteArrayOf(0, 0))

        val img: BufferedImage = ImageIO.read(ByteArrayInputStream(DatBitmap.toPng(dat.toByteArray())))
        assertNotNull(img)
        // Expected colours are un-premultiplied. 0x80402000 has alpha 128, so red 0x40 scales by
        // 255/128 to about 0x80 and green 0x20 to 0x40, giving 0x80804000. The fully transparent
        // pixel stays 0.
        val expected = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0, 0x80804000.toInt(), 0xFF0000FF.toInt(), 0xFFFFFFFF.toInt())
        // getRGB returns non-premultiplied ARGB. Index it maps to x = it % 3 and y = it / 3, so
        // rows are read in order.
        assertArrayEquals(expected, IntArray(w * h) { img.getRGB(it % w, it / w) })
    }
}
