/*
 * Tests the project, brush, pack and user-store formats through full round trips. project() builds
 * one document that touches most element kinds plus extra JSON fields. Each test writes it out,
 * reads it back, or damages single zip entries with replace() to check how readers refuse or skip
 * bad parts. The symbol and particles items made from it feed PackFormat import, PackBuilder and
 * the four file-backed stores, each rooted in its own folder under the temp directory.
 */
package app.dalririx.format

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePart
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Scene
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class FormatJobsTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the store folders under
     * it start empty.
     */
    @TempDir
    lateinit var tmp: File

    /**
     * These bytes are only compared byte for byte after round trips in these tests.
     */
    private val png = byteArrayOf(1, 2, 3, 4)
    private val wav = byteArrayOf(9, 8, 7)

    private fun layer(id: String, vararg keys: Keyframe) = Layer(id, "L $id", keyframes = keys.toList())

    /** Two scenes, a sprite symbol "leaf" (bitmap) under "root", a sound, a tween, particles and a light. */
    private fun project(): AnixFormat.Project {
        // leaf holds a bitmap of media m1, and root an instance of leaf. Exporting root must
        // therefore also bring leaf and m1's file.
        val leaf = Symbol("leaf", "Leaf", SymbolType.GRAPHIC, listOf(layer("ly_l",
            Keyframe(0, 1, listOf(BitmapElement("el_b", mediaId = "m1"))))))
        val root = Symbol("root", "Root", SymbolType.MOVIECLIP, listOf(layer("ly_r",
            Keyframe(0, 1, listOf(InstanceElement("el_i", symbolId = "leaf"))))))
        // The particle sprite also points at leaf, so a particles item needs the leaf symbol and
        // its bitmap too.
        val fx = ParticleElement("el_p", Affine(1.0, 0.0, 0.0, 1.0, 5.5, 7.25),
            parts = listOf(ParticlePart("p1", settings = ParticleSettings(spriteSymbol = "leaf", emitMode = EmitMode.BURST, burstCount = 12))))
        // Unknown nested JSON in extra fields must survive writing, as the document equality after
        // reading checks.
        val light = LightElement("el_li", kind = LightKind.SPOT, intensity = 0.35, extra = JsonValue.Obj()
            .put("light", JsonValue.Obj().put("glow", 2)))
        val s1 = Scene("sc1", "One", listOf(
            layer("ly1",
                Keyframe(0, 5, listOf(InstanceElement("el_a", Affine(1.0, 0.0, 0.0, 1.0, 10.0, 20.0), "root")),
                    tween = Tween(TweenType.CLASSIC)),
                Keyframe(5, 1, listOf(InstanceElement("el_a", Affine(2.0, 0.0, 0.0, 2.0, 30.0, 40.0), "root")))),
            layer("ly2", Keyframe(0, 6, sound = SoundClip("m2", volume = 0.5, fadeInMs = 200, trimEndMs = 900)))))
        val s2 = Scene("sc2", "Two", listOf(layer("ly3", Keyframe(0, 3, listOf(fx, light)))),
            extra = JsonValue.Obj().put("grid", JsonValue.Obj().put("step", 8)))
        val doc = Document("d1", "Doc", 640, 480, 30, scenes = listOf(s1, s2),
            library = Library(listOf(root, leaf), listOf(
                MediaItem("m1", MediaKind.IMAGE, "media/m1.png", 2, 2),
                MediaItem("m2", MediaKind.AUDIO, "media/m2.wav", durationMs = 1500, name = "beep"))),
            extra = JsonValue.Obj().put("future", JsonValue.Arr().add(JsonValue.Str("x"))))
        // Media map keys equal the MediaItem file paths, which is how stored bytes are tied to
        // items.
        return AnixFormat.Project(doc, mapOf("media/m1.png" to png, "media/m2.wav" to wav))
    }

    /** Rewrites one entry of a zip. */
    private fun replace(zip: ByteArray, name: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            ZipInputStream(zip.inputStream()).use { src ->
                while (true) {
                    val e = src.nextEntry ?: break
                    z.putNextEntry(ZipEntry(e.name))
                    // The replaced entry's old bytes are never read, and nextEntry moves past that
                    // unread data.
                    z.write(if (e.name == name) text.toByteArray() else src.readBytes())
                    z.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    @Test
    fun `F1 project file round trip, quick reads and refusals`() {
        val p = project()
        val file = File(tmp, "a.stoon")
        // Preview, import report and media refs are written beside the document. The plain read
        // below compares only the document and media.
        val withExtras = AnixFormat.Project(p.document, p.media, preview = png, importReport = "{}",
            mediaRefs = mapOf("media/m1.png" to "content://x/1"))
        file.outputStream().use { AnixFormat.write(withExtras, it) }

        val back = file.inputStream().use { AnixFormat.read(it) }
        assertEquals(p.document, back.document)
        assertEquals(p.media.keys, back.media.keys)
        assertTrue(back.media.getValue("media/m2.wav").contentEquals(wav))

        // The quick readers take the File rather than a stream and return single facts about it.
        assertEquals(AnixFormat.Info("Doc", 640, 480, 30, true), AnixFormat.readInfo(file))
        assertTrue(AnixFormat.readPreview(file)!!.contentEquals(png))
        assertEquals(mapOf("media/m1.png" to "content://x/1"), AnixFormat.readMediaRefs(file))

        // The plain project's bytes are the base for the damaged copies, and each replace changes
        // one entry.
        val bytes = AnixFormat.toBytes(p)
        val bad = assertThrows(AnixFormat.CorruptedPartException::class.java) {
            // Truncated JSON in one scene's entry is reported with that entry's path in part.
            AnixFormat.read(replace(bytes, "scenes/sc2.json", "{\"id\": ").inputStream())
        }
        assertEquals("scenes/sc2.json", bad.part)
        assertThrows(AnixFormat.UnsupportedVersionException::class.java) {
            // A manifest requiring reader 2.0 is refused with its own exception, not treated as
            // corruption.
            AnixFormat.read(replace(bytes, "manifest.json", "{\"format\":\"stoon\",\"minReaderVersion\":\"2.0\"}").inputStream())
        }
    }

    @Test
    fun `F2 brush preset and library round trip, other text refused`() {
        val a = BrushSettings(name = "Chalk", kind = BrushKind.LINE, size = 12.5, stabilizer = 4, id = "chalk")
        val b = BrushSettings(name = "Pen", opacity = 0.4, spacing = 0.25)
        // A single preset file also reads as a list, and a library keeps its order. b relies on
        // BrushSettings defaults, which must survive the round trip for equality.
        assertEquals(listOf(a), BrushCodec.readFile(BrushCodec.writeFile(a)))
        assertEquals(listOf(a, b), BrushCodec.readFile(BrushCodec.writeLibrary(listOf(a, b))))
        // A JSON array and an object with a foreign format are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { BrushCodec.readFile("[1, 2]") }
        assertThrows(IllegalArgumentException::class.java) { BrushCodec.readFile("{\"format\": \"other\"}") }
    }

    @Test
    fun `F3 symbol and particles items written, read and imported with clashing ids renamed`() {
        val source = project()
        val fx = source.document.scenes[1].layers[0].keyframes[0].elements[0] as ParticleElement
        // The last argument sets the item id. The result lists root and then the symbol it uses,
        // and m1's file becomes one asset under assets/ ending in .png.
        val (sym, symFiles) = PackFormat.symbolItem(source, "root", "it1")
        val (part, partFiles) = PackFormat.particlesItem(source, fx, "Sparks", "it2")
        assertEquals(listOf("root", "leaf"), sym.symbols.map { it.id })
        val asset = symFiles.keys.single()
        assertTrue(asset.startsWith("assets/") && asset.endsWith(".png"))

        // Files of both items are merged into one map for the pack.
        val pack = PackFormat.Pack(PackFormat.Manifest("pk", "Pack", author = "me"), listOf(sym, part), symFiles + partFiles)
        val read = PackFormat.read(PackFormat.toBytes(pack).inputStream())
        assertEquals(listOf(sym, part), read.items)
        assertTrue(read.files.getValue(asset).contentEquals(png))

        // The target already holds "root", "leaf" and "m1": every imported id is renamed.
        val target = project()
        // Returns the new project together with root's new id.
        val (afterSym, rootId) = PackFormat.importSymbols(target, read.items[0] as PackFormat.Item.Symbols, read.files)
        assertNotEquals("root", rootId)
        val lib = afterSym.document.library
        val newRoot = lib.symbol(rootId)!!
        // The copied root's instance must point at leaf's new id, not the old one.
        val leafId = (newRoot.layers[0].keyframes[0].elements[0] as InstanceElement).symbolId
        assertNotEquals("leaf", leafId)
        val bmp = lib.symbol(leafId)!!.layers[0].keyframes[0].elements[0] as BitmapElement
        // single fails unless exactly one media item has the bitmap's media id.
        val media = lib.media.single { it.id == bmp.mediaId }
        assertNotEquals("m1", media.id)
        assertTrue(afterSym.media.getValue(media.file).contentEquals(png))

        // Particles import into the untouched target, not afterSym, so the leaf clash is met again
        // and renamed again.
        val (afterFx, effect) = PackFormat.importParticles(target, read.items[1] as PackFormat.Item.Particles, read.files)
        assertNotEquals(fx.id, effect.id)
        val sprite = effect.parts[0].settings.spriteSymbol!!
        assertNotEquals("leaf", sprite)
        // The renamed sprite symbol keeps its display name Leaf.
        assertEquals("Leaf", afterFx.document.library.symbol(sprite)!!.name)
    }

    @Test
    fun `F3 PackBuilder bundles store entries into a pack that reads back`() {
        val p = project()
        val sprites = MySpritesStore(File(tmp, "sp"))
        val particles = MyParticlesStore(File(tmp, "fx"))
        val lights = MyLightsStore(File(tmp, "li"))
        // With no id argument, symbolItem picks one, and sym.id later finds the sprite's icon in
        // the pack.
        val (sym, symFiles) = PackFormat.symbolItem(p, "root")
        sprites.save("Tree", sym, symFiles, icon = png)
        val fx = p.document.scenes[1].layers[0].keyframes[0].elements[0] as ParticleElement
        val (part, partFiles) = PackFormat.particlesItem(p, fx, "Sparks")
        particles.save("Sparks", part, partFiles)
        lights.save("Lamp", LightElement("x", kind = LightKind.SUN))

        // Items come out as sprites, then particles, then lights, as the name order below checks.
        val bytes = PackBuilder.build("All", "me", "by", "three things", "1.0",
            sprites.list(), particles.list(), lights.list(), cover = png)
        val pack = PackFormat.read(bytes.inputStream())
        assertEquals(listOf("Tree", "Sparks", "Lamp"), pack.items.map { it.name })
        assertEquals(LightKind.SUN, (pack.items[2] as PackFormat.Item.Light).light.kind)
        // The icon saved with the sprite becomes its preview under previewPath(sym.id).
        assertTrue(pack.files.getValue(PackFormat.previewPath(sym.id)).contentEquals(png))
        assertTrue(pack.files.getValue(PackFormat.COVER).contentEquals(png))
        assertEquals(emptyList<String>(), pack.skipped)
    }

    @Test
    fun `F3 damaged and unknown pack items are skipped, a newer pack is refused`() {
        val pack = PackFormat.Pack(PackFormat.Manifest("pk", "Pack"), listOf(
            PackFormat.Item.Light("a", "Lamp", LightElement("x")),
            PackFormat.Item.Brush("b", "Ink", BrushSettings())))
        // Breaking items/b.json, the entry named by the brush item's id, still leaves the light
        // readable.
        var bytes = replace(PackFormat.toBytes(pack), "items/b.json", "{ broken")
        val read = PackFormat.read(bytes.inputStream())
        assertEquals(listOf("Lamp"), read.items.map { it.name })
        // The broken item is reported in skipped instead of failing the whole read.
        assertEquals(1, read.skipped.size)
        // A pack requiring reader 1.5 is refused as unsupported.
        bytes = replace(bytes, "manifest.json", "{\"format\":\"stoon-pack\",\"minReaderVersion\":\"1.5\"}")
        assertThrows(PackFormat.UnsupportedPackException::class.java) { PackFormat.read(bytes.inputStream()) }
        assertThrows(PackFormat.CorruptedPackException::class.java) {
            // A manifest with a foreign format counts as corrupted, not unsupported.
            PackFormat.read(replace(bytes, "manifest.json", "{\"format\":\"zip\"}").inputStream())
        }
    }

    @Test
    fun `F4 the four user stores save, list, rename, delete and import`() {
        val p = project()
        val (sym, symFiles) = PackFormat.symbolItem(p, "root")
        val fx = p.document.scenes[1].layers[0].keyframes[0].elements[0] as ParticleElement
        val (part, partFiles) = PackFormat.particlesItem(p, fx, "Sparks")
        val packBytes = PackFormat.toBytes(PackFormat.Pack(PackFormat.Manifest("pk", "Pack"),
            listOf(sym, part, PackFormat.Item.Light("l1", "Lamp", LightElement("x", radius = 99.0))),
            symFiles + partFiles))

        val lights = MyLightsStore(File(tmp, "li"))
        val lid = lights.save("Lamp", LightElement("x", radius = 77.0))
        assertTrue(lights.rename(lid, "Lantern"))
        // importItems returns how many were added: one light, from the pack's items filtered to
        // lights.
        assertEquals(1, lights.importItems(PackFormat.read(packBytes.inputStream()).items.filterIsInstance<PackFormat.Item.Light>()))
        // The stored lamp keeps its new name and radius 77. The imported one keeps its own name
        // Lamp and radius 99.
        assertEquals(setOf("Lantern" to 77.0, "Lamp" to 99.0), lights.list().map { it.name to it.settings.radius }.toSet())
        // Deleting by lid removes only the renamed lamp, leaving the imported one.
        assertTrue(lights.delete(lid))
        assertEquals(listOf("Lamp"), lights.list().map { it.name })

        val particles = MyParticlesStore(File(tmp, "fx"))
        val fid = particles.save("Sparks", part, partFiles)
        assertTrue(particles.rename(fid, "Embers"))
        // The result pairs the number added with a list of names: one particles item and no names
        // here.
        assertEquals(1 to emptyList<String>(), particles.importPack(packBytes))
        assertEquals(setOf("Embers", "Sparks"), particles.list().map { it.name }.toSet())
        assertTrue(particles.delete(fid))
        assertEquals(listOf("Sparks"), particles.list().map { it.name })

        val sprites = MySpritesStore(File(tmp, "sp"))
        val sid = sprites.save("Tree", sym, symFiles, icon = png)
        assertTrue(sprites.rename(sid, "Oak"))
        // With room = 0, nothing is added and the sprite item's name, Root, is returned. The
        // default room then lets it in.
        assertEquals(0 to listOf("Root"), sprites.importPack(packBytes, room = 0))
        assertEquals(1 to emptyList<String>(), sprites.importPack(packBytes))
        assertEquals(setOf("Oak", "Root"), sprites.list().map { it.name }.toSet())
        // The icon saved with the sprite survives the rename.
        assertTrue(sprites.list().single { it.name == "Oak" }.icon!!.contentEquals(png))
        assertTrue(sprites.delete(sid))
        // Only the imported Root remains after deleting Oak.
        assertEquals(1, sprites.count())

        val packs = MyPacksStore(File(tmp, "pk"))
        // The pack is stored with its cover, and an id is returned for later edits.
        val pid = packs.add(packBytes, cover = png)
        assertTrue(packs.edit(pid, name = "Mine", author = "me"))
        val e = packs.get(pid)!!
        assertEquals("Mine" to "me", e.name to e.pack.manifest.author)
        // The entry splits the pack into sprites, particles and lights, one of each here.
        assertEquals(listOf(1, 1, 1), listOf(e.sprites.size, e.particles.size, e.lights.size))
        assertTrue(e.cover!!.contentEquals(png))
        assertTrue(packs.delete(pid))
        assertEquals(0, packs.list().size)
        // After delete, both the listing and a lookup by id find nothing.
        assertNull(packs.get(pid))
    }
}
