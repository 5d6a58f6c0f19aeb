/*
 * Writes a Document and its media bytes out as a zipped XFL package and returns the notes about
 * content that could not be carried over. write first prepares a baked copy of the document and
 * gives every symbol and exported media file a library name. It then writes one XML file per
 * symbol, and a DOMDocument.xml holding the folders, media items, symbol includes and one timeline
 * per scene. Last, it zips all of this with an uncompressed mimetype entry at the front. Timeline
 * output flows from timelineBody through frame to element, which hands off to the shape, instance,
 * text and bitmap writers. The shape writer turns paths into subpaths, orients contours and
 * deduplicates shared edges into XFL edge strings. The notes set, both name maps and the item
 * counter live on the instance, and the frame and fill writers read names that write registered
 * earlier.
 */
package app.dalririx.flaimport

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.ColorEffect
import app.dalririx.core.model.ColorMode
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.SoundSync
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2

import java.io.OutputStream
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Запись документа в архив .xfl. Возвращает пометки о том, что перенести не удалось.
 */
class XflWriter {

    /**
     * LinkedHashSet keeps each distinct message once, in the order it was first reported, so the
     * list returned by write reads in export order. Nothing in write clears it, so notes from
     * earlier calls on the same instance stay in it.
     */
    private val notes = LinkedHashSet<String>()
    /**
     * Both language variants are passed to L, and its result is what gets stored and deduplicated.
     */
    private fun note(ru: String, en: String) { notes.add(L(en, ru)) }

    /**
     * Filled by the first loop in write before any XML is produced. The value is the library path
     * without ".xml", such as "Chars/Hero 2". instance() skips any instance whose symbol id has no
     * entry here.
     */
    private val symbolNames = HashMap<String, String>()      // symbol id -> имя в библиотеке
    /**
     * Only media whose bytes were found and whose type was accepted get an entry. Sound
     * attributes, bitmap instances and bitmap fills are all resolved through this map, so anything
     * missing here is dropped or replaced at those points.
     */
    private val mediaNames = HashMap<String, String>()       // media id -> имя в библиотеке
    /**
     * Source for item(). It starts at 1, grows by one per id and is never reset, so folders,
     * media, symbols and includes never share an id within one writer instance.
     */
    private var nextItem = 1

    /**
     * Steps run in a fixed order: name the symbols, export the media, write the symbol XML, write
     * DOMDocument.xml, then zip. Symbol timelines already read both name maps, so the naming steps
     * must come first.
     */
    fun write(docIn: Document, media: Map<String, ByteArray>, out: OutputStream): List<String> {
        // Maps zip path to bytes. Insertion order is kept, so the archive lists the library media,
        // then the symbol XML, then DOMDocument.xml and the proxy .xfl file. A repeated path
        // overwrites the earlier bytes.
        val entries = LinkedHashMap<String, ByteArray>()
        // эффекты запекаются в копию документа; исходный документ не меняется
        val doc = XflBake { ru, en -> note(ru, en) }.prepare(docIn)

        // ── имя папки по её id (если папки нет — сам id) ──
        fun folderName(id: String?): String? {
            if (id == null) return null
            // An unknown folder id falls back to the id text itself, so the symbol still lands in
            // a folder named after that id.
            return doc.library.folders.firstOrNull { it.id == id }?.name ?: id
        }

        // ── библиотека: символы, картинки, звуки ──
        val used = HashSet<String>()
        for (sym in doc.library.symbols) {
            // Each path segment is cleaned and blank segments are dropped. For example, a folder
            // named "Chars/ /Hero*" becomes "Chars/Hero", and a null or fully blank folder gives
            // an empty path.
            val folderPath = folderName(sym.folder)?.split('/')?.map { clean(it) }?.filter { it.isNotBlank() }?.joinToString("/")
            val dir = if (folderPath.isNullOrEmpty()) "" else "$folderPath/"
            val base = clean(sym.name).ifBlank { "Symbol" }
            var path = "$dir$base"
            var k = 2
            // Collision check is case-insensitive because `used` stores lowercase paths. Two
            // symbols named "Hero" in the same folder become "Hero" and "Hero 2", and a third
            // becomes "Hero 3".
            while (!used.add(path.lowercase())) { path = "$dir$base $k"; k++ }
            symbolNames[sym.id] = path
        }

        val itemsXml = StringBuilder()          // <media>
        var imgN = 1; var sndN = 1
        // Media entries are looked up by m.file, not m.id. A missing file produces a note, and
        // that media gets no library name.
        for (m in doc.library.media) {
            val bytes = media[m.file]
            if (bytes == null) {
                val label = m.name.ifBlank { m.id }
                note("Файл «$label» не найден в проекте", "File “$label” not found in the project"); continue
            }
            // Text after the last dot, lowercased. A file name with no dot gives an empty
            // extension, which fails the image check below.
            val ext = m.file.substringAfterLast('.', "").lowercase()
            when (m.kind) {
                MediaKind.IMAGE -> {
                    if (ext !in setOf("png", "jpg", "jpeg", "gif")) {
                        note("Картинка формата .$ext не перенесена (поддерживаются PNG, JPG, GIF)", "Image of type .$ext skipped (PNG, JPG and GIF are supported)"); continue
                    }
                    // Images are renamed by a counter that only advances for exported images, such
                    // as image_1.png, image_2.jpg. The name in the project is not used.
                    val fname = "image_${imgN++}.$ext"
                    mediaNames[m.id] = fname
                    entries["LIBRARY/$fname"] = bytes
                    itemsXml.append("    <DOMBitmapItem name=\"").append(fname)
                        .append("\" itemID=\"").append(item())
                        .append("\" sourceExternalFilepath=\"").append(fname)
                        .append("\" allowSmoothing=\"true\" useImportedJPEGData=\"")
                        .append(ext != "png" && ext != "gif").append("\" href=\"").append(fname).append("\"")
                    // Pixel size times 20. A 100×50 image gives frameRight 2000 and frameBottom
                    // 1000. A width of 0 omits both attributes.
                    if (m.width > 0) itemsXml.append(" frameRight=\"").append(m.width * 20).append("\" frameBottom=\"").append(m.height * 20).append("\"")
                    itemsXml.append("/>\n")
                }
                MediaKind.AUDIO -> {
                    // A named sound keeps its cleaned name, and the extension is added when the
                    // name has no dot. An unnamed one becomes sound_N.ext, where the counter only
                    // advances for unnamed sounds.
                    var fname = if (m.name.isNotBlank()) m.name else "sound_${sndN++}.$ext"
                    fname = clean(fname); if ('.' !in fname) fname += ".$ext"
                    var cand = fname; var k = 2
                    // Compares against every name exported so far, images included. A second
                    // "boom.wav" becomes "boom_2.wav", then "boom_3.wav".
                    while (cand in mediaNames.values) { cand = "${fname.substringBeforeLast('.')}_$k.${fname.substringAfterLast('.')}"; k++ }
                    fname = cand
                    mediaNames[m.id] = fname
                    entries["LIBRARY/$fname"] = bytes
                    itemsXml.append("    <DOMSoundItem name=\"").append(esc(fname))
                        .append("\" itemID=\"").append(item())
                        .append("\" sourceExternalFilepath=\"").append(esc(fname))
                        .append("\" href=\"").append(esc(fname)).append("\" externalFileSize=\"")
                        .append(bytes.size).append("\"/>\n")
                }
            }
        }

        // Символы — отдельные XML в LIBRARY/.
        val symbolIncludes = StringBuilder()
        for (sym in doc.library.symbols) {
            // Always present, because the first loop named every symbol in this same list.
            val href = "${symbolNames[sym.id]!!}.xml"
            // Only graphic and button symbols get a symbolType attribute. Every other type is
            // written with none.
            val type = when (sym.type) { SymbolType.GRAPHIC -> " symbolType=\"graphic\""; SymbolType.BUTTON -> " symbolType=\"button\""; else -> "" }
            val xml = StringBuilder()
            xml.append("<DOMSymbolItem xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://ns.adobe.com/xfl/2008/\" name=\"").append(esc(symbolNames[sym.id]!!))
                .append("\" itemID=\"").append(item()).append("\"").append(type)
                .append(" lastModified=\"").append(System.currentTimeMillis() / 1000).append("\">\n")
            xml.append("  <timeline>\n")
            // Symbol timelines get no frame labels, and timeline() turns cameras off inside them.
            timeline(xml, sym.name, sym.layers, emptyList(), doc, "    ")
            xml.append("  </timeline>\n</DOMSymbolItem>\n")
            entries["LIBRARY/$href"] = xml.toString().toByteArray(Charsets.UTF_8)
            // The Include line takes its own item id, separate from the one inside the symbol's
            // XML file.
            symbolIncludes.append("    <Include href=\"").append(esc(href)).append("\" itemID=\"").append(item())
                .append("\" loadImmediate=\"false\" lastModified=\"").append(System.currentTimeMillis() / 1000).append("\"/>\n")
        }

        // ── DOMDocument.xml ──
        val sb = StringBuilder()
        // The header takes the background, size and frame rate from the baked copy.
        // nextSceneIdentifier is one past the number of scenes.
        sb.append("<DOMDocument xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
            .append("xmlns=\"http://ns.adobe.com/xfl/2008/\" currentTimeline=\"1\" xflVersion=\"2.97\" ")
            .append("backgroundColor=\"").append(hex(doc.background)).append("\" ")
            .append("width=\"").append(doc.width).append("\" height=\"").append(doc.height).append("\" frameRate=\"").append(doc.fps).append("\" ")
            .append("creatorInfo=\"SymoToon\" platform=\"Windows\" ")
            .append("versionInfo=\"Saved by SymoToon\" majorVersion=\"13\" minorVersion=\"0\" buildNumber=\"1\" ")
            .append("nextSceneIdentifier=\"").append(doc.scenes.size + 1).append("\" ")
            .append("playOptionsPlayLoop=\"false\" playOptionsPlayPages=\"false\" playOptionsPlayFrameActions=\"false\">\n")

        // Структура папок: явные папки и папки символов, каждая вместе со всеми родителями.
        val folderPaths = ArrayList<String>()
        // "A/B/C" adds "A", "A/B" and "A/B/C", so every parent folder is declared even if only the
        // deepest one exists in the library.
        fun addFolderWithParents(path: String) {
            val parts = path.split('/').map(::clean).filter(String::isNotBlank)
            for (i in parts.indices) folderPaths.add(parts.take(i + 1).joinToString("/"))
        }
        for (f in doc.library.folders) addFolderWithParents(f.name)
        // Symbol folders go through the same cleaning as the symbol paths above, so the declared
        // folders match the symbol names.
        for (sym in doc.library.symbols) folderName(sym.folder)?.let(::addFolderWithParents)

        // distinct keeps the first occurrence, so parents are listed before their children.
        val order = folderPaths.distinct()
        if (order.isNotEmpty()) {
            sb.append("  <folders>\n")
            // Folder item ids come after the ones given to media and symbols, because item() is
            // called in output order.
            for (path in order) sb.append("    <DOMFolderItem name=\"").append(esc(path))
                .append("\" itemID=\"").append(item()).append("\" isExpanded=\"true\"/>\n")
            sb.append("  </folders>\n")
        }
        // Empty sections are left out entirely rather than written as empty tags.
        if (itemsXml.isNotEmpty()) sb.append("  <media>\n").append(itemsXml).append("  </media>\n")
        if (symbolIncludes.isNotEmpty()) sb.append("  <symbols>\n").append(symbolIncludes).append("  </symbols>\n")

        // ── timelines: каждая сцена — отдельный DOMTimeline ──
        sb.append("  <timelines>\n")
        for (scene in doc.scenes) {
            // Uses the same test as timelineBody: a camera layer only counts if at least one
            // keyframe carries camera data.
            val hasCamera = scene.layers.any { it.type == LayerType.CAMERA && it.keyframes.any { k -> k.camera != null } }
            // Any layer with non-zero depth turns on layer depth for the whole scene timeline.
            val hasDepth = scene.layers.any { it.depth != 0.0 }
            val sceneName = clean(scene.name).ifBlank { "Scene" }
            sb.append("    <DOMTimeline name=\"").append(esc(sceneName)).append("\"")
                .append(if (hasCamera) " cameraLayerEnabled=\"true\"" else "")
                .append(if (hasDepth) " layerDepthEnabled=\"true\"" else "")
                .append(">\n")
            // Only scene timelines set allowCamera, so only they can contain a camera layer.
            timelineBody(sb, scene.layers, scene.labels, doc, "      ", allowCamera = true)
            sb.append("    </DOMTimeline>\n")
        }
        sb.append("  </timelines>\n</DOMDocument>\n")
        entries["DOMDocument.xml"] = sb.toString().toByteArray(Charsets.UTF_8)
        // The proxy file is named after the cleaned document name. A blank name falls back to a
        // fixed default.
        entries["${clean(doc.name).ifBlank { "SymoToon" }}.xfl"] = "PROXY-CS5".toByteArray(Charsets.UTF_8)

        // Собираем zip: mimetype первым несжатым, CRC считаем вручную.
        ZipOutputStream(out).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED)
            // Kotlin's toByteArray() with no argument encodes as UTF-8.
            val mime = "application/vnd.adobe.xfl".toByteArray()
            val me = ZipEntry("mimetype")
            // ZipOutputStream needs size, compressed size and CRC for a STORED entry before
            // putNextEntry. Without them it throws instead of writing the entry.
            me.method = ZipEntry.STORED
            me.size = mime.size.toLong()
            me.compressedSize = mime.size.toLong()
            val crc = CRC32(); crc.update(mime); me.crc = crc.value
            zip.putNextEntry(me); zip.write(mime); zip.closeEntry()
            // All other entries use the stream's default DEFLATED method at the BEST_SPEED level
            // set above.
            for ((p, b) in entries) { zip.putNextEntry(ZipEntry(p)); zip.write(b); zip.closeEntry() }
        }
        return notes.toList()
    }

    // ── тайм-лайн символа: камера внутри символа не переносится ──
    private fun timeline(sb: StringBuilder, name: String, layers: List<Layer>, labels: List<FrameLabel>, doc: Document, ind: String) {
        // Blank or fully stripped names fall back to "Timeline".
        sb.append(ind).append("<DOMTimeline name=\"").append(esc(clean(name).ifBlank { "Timeline" })).append("\">\n")
        timelineBody(sb, layers, labels, doc, "$ind  ", allowCamera = false)
        sb.append(ind).append("</DOMTimeline>\n")
    }

    /**
     * Writes the <layers> block shared by scene and symbol timelines. allowCamera decides whether
     * the first camera layer with data is written before the regular layers.
     */
    private fun timelineBody(sb: StringBuilder, layersAll: List<Layer>, labels: List<FrameLabel>, doc: Document, ind: String, allowCamera: Boolean) {
        // В <layers> — только обычные слои; камера пишется отдельным слоем.
        val layers = layersAll.filter { it.type != LayerType.CAMERA }
        // Camera layers without any camera keyframe are ignored outright and produce no note.
        val cameras = layersAll.filter { it.type == LayerType.CAMERA && it.keyframes.any { k -> k.camera != null } }
        if (cameras.isNotEmpty() && !allowCamera) note("Камера внутри символа не перенесена", "A camera inside a symbol was not exported")
        if (cameras.size > 1) note("Записана только первая камера", "Only the first camera was exported")
        val indexById = LinkedHashMap<String, Int>()
        // When a camera layer is written first it takes index 0, so every regular layer's index is
        // shifted by one. Three layers then map to 1, 2 and 3.
        layers.forEachIndexed { i, l -> indexById[l.id] = if (allowCamera && cameras.isNotEmpty()) i + 1 else i }

        sb.append(ind).append("<layers>\n")
        // Only the first matching camera is written. The others are covered by the note above.
        if (allowCamera) cameras.firstOrNull()?.let { cameraLayer(sb, it, "$ind  ") }
        // Folder layers span the longest regular layer. With no layers, or when every end is below
        // 1, the span is 1.
        val totalFrames = (layers.maxOfOrNull { it.end } ?: 1).coerceAtLeast(1)
        layers.forEachIndexed { li, l ->
            if (l.blend != BlendMode.NORMAL) note("Наложение слоя «${l.name}» не перенесено", "Blend mode of layer “${l.name}” was not exported")
            // The mask link wins over the parent link. An id that is not a regular layer here,
            // such as a camera layer or a deleted layer, gives null and the attribute is left out.
            val parentIdx = l.maskedBy?.let { indexById[it] } ?: l.parent?.let { indexById[it] }
            val layerType = when (l.type) {
                LayerType.FOLDER -> " layerType=\"folder\""
                LayerType.MASK -> " layerType=\"mask\""
                LayerType.GUIDE -> " layerType=\"guide\""
                else -> ""
            }
            // Unnamed layers are numbered from 1 by their position among regular layers, so the
            // third becomes "Layer 3".
            val lname = clean(l.name).ifBlank { "Layer ${li + 1}" }
            sb.append(ind).append("  <DOMLayer name=\"").append(esc(lname)).append("\" color=\"")
                .append(hex(l.color)).append("\"").append(layerType)
            if (!l.visible) sb.append(" visible=\"false\"")
            // Mask layers are always written as locked, whatever their locked flag says.
            if (l.locked || l.type == LayerType.MASK) sb.append(" locked=\"true\"")
            if (l.outline) sb.append(" outline=\"true\"")
            if (l.depth != 0.0) sb.append(" layerDepth=\"").append(num(l.depth)).append("\"")
            if (parentIdx != null) sb.append(" parentLayerIndex=\"").append(parentIdx).append("\"")
            sb.append(">\n").append(ind).append("    <frames>\n")
            if (l.type == LayerType.FOLDER) {
                // папка — один пустой кадр на всю длину
                sb.append(ind).append("      <DOMFrame index=\"0\" duration=\"").append(totalFrames)
                    .append("\" keyMode=\"9728\"><elements/></DOMFrame>\n")
            } else {
                var frameIndex = 0 // промежутки между ключами заполняются пустыми кадрами
                // Keyframes at 0 (length 5) and 10 (length 2) give a frame at 0, an empty frame at
                // index 5 lasting 5, then the frame at 10.
                for (k in l.keyframes.sortedWith(TimelineBodyComparator())) {
                    if (k.start > frameIndex) {
                        sb.append(ind).append("      <DOMFrame index=\"").append(frameIndex).append("\" duration=\"")
                            .append(k.start - frameIndex).append("\" keyMode=\"9728\"><elements/></DOMFrame>\n")
                    }
                    // A keyframe starting inside the previous one, such as start 3 after 0..4, is
                    // dropped. Only its gap check above may have run.
                    if (k.start < frameIndex) continue
                    val layerAlpha = l.opacity
                    // подпись кадра: своя для слоя или общая (без слоя) — для первого слоя
                    val label = labels.firstOrNull { it.frame == k.start && (it.layerId == l.id || (it.layerId == null && li == 0)) }
                    frame(sb, k, layerAlpha, label, doc, "$ind      ")
                    // A zero or negative duration counts as 1, the same value frame() writes.
                    frameIndex = k.start + k.duration.coerceAtLeast(1)
                }
            }
            sb.append(ind).append("    </frames>\n").append(ind).append("  </DOMLayer>\n")
        }
        sb.append(ind).append("</layers>\n")
    }

    // ── камера — скрытый инстанс символа __Camera__; матрица: масштаб 1/zoom,
    // поворот камеры, сдвиг в её центр ──
    private fun cameraLayer(sb: StringBuilder, l: Layer, ind: String) {
        // The camera layer always has the fixed name "Camera" and a fixed color, whatever the
        // source layer is called.
        sb.append(ind).append("<DOMLayer name=\"Camera\" color=\"#0099FF\" autoNamed=\"false\" layerType=\"camera\">\n")
            .append(ind).append("  <frames>\n")
        var frameIndex = 0
        // Same gap filling and overlap skipping as regular layers, but with the camera keyMode
        // value.
        for (k in l.keyframes.sortedWith(CameraLayerComparator())) {
            if (k.start > frameIndex) {
                sb.append(ind).append("    <DOMFrame index=\"").append(frameIndex).append("\" duration=\"")
                    .append(k.start - frameIndex).append("\" keyMode=\"22017\"><elements/></DOMFrame>\n")
            }
            if (k.start < frameIndex) continue
            val cam = k.camera
            sb.append(ind).append("    <DOMFrame index=\"").append(k.start).append("\" duration=\"")
                .append(k.duration.coerceAtLeast(1)).append("\" keyMode=\"22017\"")
            val tween = k.tween
            // Any tween on a camera key is written as a motion tween, and only its ease curves are
            // carried over.
            if (tween != null) sb.append(" tweenType=\"motion\" motionTweenSnap=\"true\"")
            sb.append(">\n")
            if (tween != null) tweens(sb, tween, "$ind      ")
            sb.append(ind).append("      <elements>\n")
            if (cam != null) {
                if (cam.hasEffects) note("Эффекты камеры (размытие, цвет, виньетка) не перенесены", "Camera effects (blur, color, vignette) were not exported")
                // Zoom is clamped to at least 0.01, so the scale is at most 100. Zoom 2 with
                // rotation 0 gives a = d = 0.5, b = c = 0 and a translation to (cx, cy). Rotation
                // goes through cos and sin, so it is read as radians.
                val s = 1.0 / cam.zoom.coerceAtLeast(0.01)
                val m = Affine(s * cos(cam.rotation), s * sin(cam.rotation),
                    -s * sin(cam.rotation), s * cos(cam.rotation), cam.cx, cam.cy)
                sb.append(ind).append("        <DOMSymbolInstance libraryItemName=\"__Camera__\" name=\"___camera___instance\" isVisible=\"false\">\n")
                matrix(sb, m, "$ind          ")
                sb.append(ind).append("          <transformationPoint><Point/></transformationPoint>\n")
                sb.append(ind).append("        </DOMSymbolInstance>\n")
            }
            // Checked per keyframe but stored once, because notes is a set.
            if (k.shake != null) note("Тряска камеры не перенесена", "Camera shake was not exported")
            sb.append(ind).append("      </elements>\n").append(ind).append("    </DOMFrame>\n")
            frameIndex = k.start + k.duration.coerceAtLeast(1)
        }
        sb.append(ind).append("  </frames>\n").append(ind).append("</DOMLayer>\n")
    }

    // ── кадр / элементы ──
    private fun frame(sb: StringBuilder, k: Keyframe, layerOpacity: Double, label: FrameLabel?, doc: Document, ind: String) {
        // Writes one keyframe with its label, tween attributes, sound attributes, ease curves,
        // script and elements, in that order. Each element gets the layer opacity applied first.
        sb.append(ind).append("<DOMFrame index=\"").append(k.start).append("\" duration=\"")
            .append(k.duration.coerceAtLeast(1)).append("\" keyMode=\"9728\"")
        if (label != null) sb.append(" name=\"").append(esc(label.name)).append("\" labelType=\"name\"")
        val tw = k.tween
        if (tw != null) {
            when (tw.type) {
                TweenType.CLASSIC, TweenType.MOTION -> {
                    sb.append(" tweenType=\"motion\" motionTweenSnap=\"false\" motionTweenSync=\"false\"")
                        .append(" motionTweenScale=\"true\"")
                    // Rotation values not matched here fall back to "auto".
                    val rotAttr = when (tw.rotate) {
                        Rotation.CW -> "clockwise"
                        Rotation.CCW -> "counter-clockwise"
                        Rotation.NONE -> "none"
                        else -> "auto"
                    }
                    sb.append(" motionTweenRotate=\"").append(rotAttr).append("\"")
                    // The turns count is only written when positive.
                    if (tw.turns > 0) sb.append(" motionTweenRotateTimes=\"").append(tw.turns).append("\"")
                    sb.append(" motionTweenOrientToPath=\"").append(tw.orientToPath).append("\"")
                }
                TweenType.SHAPE -> sb.append(" tweenType=\"shape\"")
            }
        }
        // A sound whose media was not exported is dropped silently here. The missing-file note was
        // already recorded during media export.
        k.sound?.let { sp ->
            mediaNames[sp.mediaId]?.let { sndName ->
                sb.append(" soundName=\"").append(esc(sndName)).append("\" soundSync=\"")
                    .append(if (sp.sync == SoundSync.STREAM) "stream" else "event").append("\"")
                // A single play writes no loop attributes. Values of 999 and above mean an endless
                // loop, and anything between is a repeat count.
                if (sp.loops > 1) sb.append(" soundLoopMode=\"").append(if (sp.loops >= 999) "loop" else "repeat")
                    .append("\" soundLoop=\"").append(sp.loops).append("\"")
                // Границы обрезки – в сэмплах 44.1 кГц
                if (sp.trimStartMs > 0) sb.append(" inPoint44=\"").append(sp.trimStartMs.toLong() * 44100 / 1000).append("\"")
                sp.trimEndMs?.let { sb.append(" outPoint44=\"").append(it.toLong() * 44100 / 1000).append("\"") }
            }
        }
        sb.append(">\n")
        // Shape tweens get no <tweens> block. Ease curves are only written for motion and classic
        // tweens.
        if (tw != null && tw.type != TweenType.SHAPE) tweens(sb, tw, "$ind  ")
        // The keyframe's note text is exported as frame script, and blank notes are skipped.
        val script = k.note?.takeIf { it.isNotBlank() }
        if (script != null) {
            sb.append(ind).append("  <Actionscript><script><![CDATA[")
                .append(script.replace("]]>", "]] >"))   // CDATA не допускает буквальный ']]>'
                .append("]]></script></Actionscript>\n")
        }
        sb.append(ind).append("  <elements>\n")
        for (el in k.elements) element(sb, el.withLayerOpacity(layerOpacity), doc, "$ind    ")
        sb.append(ind).append("  </elements>\n").append(ind).append("</DOMFrame>\n")
    }

    // ── <tweens> внутри DOMFrame: имя свойства + кривая в формате CustomEase ──
    private fun tweens(sb: StringBuilder, tw: Tween, ind: String) {
        // Collects named ease curves. The tween's general ease goes under "all" and comes first,
        // followed by the per-property eases in the order propEases yields them.
        val props = ArrayList<Pair<String, Ease>>()
        // A linear general ease adds nothing. Linear per-property eases are added here but removed
        // by curvePoints below.
        if (tw.ease.preset != EasePreset.LINEAR) props.add("all" to tw.ease)
        for ((p, e) in tw.propEases) {
            val name = when (p) {
                TweenProp.POSITION -> "position"
                TweenProp.ROTATION -> "rotation"
                TweenProp.SCALE -> "scale"
                TweenProp.COLOR -> "color"
                TweenProp.FILTERS -> "filters"
            }
            props.add(name to e)
        }
        // Eases with no usable curve are dropped. If none remain, no <tweens> element is written
        // at all.
        val entries = props.mapNotNull { (name, ease) ->
            curvePoints(ease)?.let { name to it }
        }
        if (entries.isEmpty()) return
        sb.append(ind).append("<tweens>\n")
        for ((name, pts) in entries) {
            sb.append(ind).append("  <CustomEase target=\"").append(name).append("\">\n")
            for ((x, y) in pts) sb.append(ind).append("    <Point x=\"").append(num(x))
                .append("\" y=\"").append(num(y)).append("\"/>\n")
            sb.append(ind).append("  </CustomEase>\n")
        }
        sb.append(ind).append("</tweens>\n")
    }

    // Кривая скорости как набор точек: первая (0,0); из четырёх чисел — две
    // контрольные и (1,1); из шестёрок — тройки точек кубических сегментов.
    // null — для линейной или непереносимой кривой (с пометкой).
    private fun curvePoints(e: Ease): List<Pair<Double, Double>>? {
        // Fixed presets supply one cubic as four numbers. CUSTOM uses the stored bezier list as
        // is, and a missing list returns null without a note.
        val c = when (e.preset) {
            EasePreset.LINEAR -> return null
            EasePreset.EASE_IN -> listOf(0.32, 0.0, 0.67, 0.0)
            EasePreset.EASE_OUT -> listOf(0.33, 1.0, 0.68, 1.0)
            EasePreset.EASE_IN_OUT -> listOf(0.65, 0.0, 0.35, 1.0)
            EasePreset.BACK -> listOf(0.34, 1.56, 0.64, 1.0)
            EasePreset.CUSTOM -> e.bezier ?: return null
            else -> {
                note("Скорость «${e.preset.name.lowercase()}» заменена линейной", "Easing “${e.preset.name.lowercase()}” replaced with linear")
                return null
            }
        }
        val points = ArrayList<Pair<Double, Double>>()
        points.add(0.0 to 0.0)
        // EASE_IN gives (0,0), (0.32,0), (0.67,0), (1,1).
        if (c.size == 4) {
            points.add(c[0] to c[1])
            points.add(c[2] to c[3])
            points.add(1.0 to 1.0)
        } else {
            // A length that is neither 4 nor a multiple of 6, such as 5, returns null without a
            // note, and the ease is dropped.
            if (c.size % 6 != 0) return null
            if (c.isEmpty()) return null
            // Twelve numbers give (0,0) followed by six points, two cubic segments of three points
            // each.
            for (i in c.indices step 6) {
                points.add(c[i] to c[i + 1])
                points.add(c[i + 2] to c[i + 3])
                points.add(c[i + 4] to c[i + 5])
            }
        }
        return points
    }

    // ── прозрачность слоя переносится в элементы кадра ──
    private fun Element.withLayerOpacity(op: Double): Element {
        // At 0.999 and above the layer counts as opaque, and the element is returned unchanged.
        if (op >= 0.999) return this
        // Layer opacity 0.5 on an instance with alpha 0.8 gives 0.4. For shapes, every fill and
        // stroke opacity is multiplied instead.
        val a = op.coerceIn(0.0, 1.0)
        return when (this) {
            is InstanceElement -> copy(alpha = alpha * a)
            is ShapeElement -> copy(fills = fills.map { it.copy(opacity = it.opacity * a) },
                strokes = strokes.map { it.copy(opacity = it.opacity * a) })
            is TextElement -> copy(alpha = alpha * a)
            is BitmapElement -> { note("Прозрачность слоя с картинкой не перенесена", "Opacity of a layer with an image was not exported"); this }
            else -> this
        }
    }

    /**
     * Lights and particles produce only a note and no XML. Element types not listed here are
     * passed over without a note.
     */
    private fun element(sb: StringBuilder, e: Element, doc: Document, ind: String) {
        when (e) {
            is ShapeElement -> shape(sb, e, ind)
            is InstanceElement -> instance(sb, e, doc, ind)
            is BitmapElement -> {
                // An image whose media was not exported is left out, and the return skips the rest
                // of this element.
                val name = mediaNames[e.mediaId] ?: run {
                    note("Картинка не перенесена", "An image was not exported"); return
                }
                if (e.warp != null) note("Булавки на картинке не перенесены", "Pins on an image were not exported")
                sb.append(ind).append("<DOMBitmapInstance libraryItemName=\"").append(esc(name)).append("\">\n")
                matrix(sb, e.transform, "$ind  ")
                sb.append(ind).append("</DOMBitmapInstance>\n")
            }
            is TextElement -> text(sb, e, ind)
            is LightElement -> note("Источники света не перенесены", "Light sources were not exported")
            is ParticleElement -> note("Частицы не перенесены", "Particles were not exported")
        }
    }

    private fun instance(sb: StringBuilder, e: InstanceElement, doc: Document, ind: String) {
        // An instance of a symbol that got no library name is skipped with a note, and nothing is
        // written for it.
        val name = symbolNames[e.symbolId] ?: run {
            note("Экземпляр удалённого символа пропущен", "An instance of a missing symbol was skipped"); return
        }
        // If the lookup returns null, the when below takes its empty branch and no symbolType is
        // written.
        val target = doc.library.symbol(e.symbolId)
        if (e.warp != null) note("Булавки на символе не перенесены", "Pins on a symbol were not exported")
        sb.append(ind).append("<DOMSymbolInstance libraryItemName=\"").append(esc(name)).append("\"")
        val iname = e.name?.takeIf { it.isNotBlank() }
        if (iname != null) sb.append(" name=\"").append(esc(iname)).append("\"")
        when (target?.type) {
            SymbolType.GRAPHIC -> {
                // Loop modes not listed here are written as "loop".
                val loop = when (e.loop.mode) {
                    LoopMode.ONCE -> "play once"
                    LoopMode.SINGLE -> "single frame"
                    LoopMode.REVERSE_ONCE -> "play once reverse"
                    LoopMode.REVERSE_LOOP -> "loop reverse"
                    else -> "loop"
                }
                sb.append(" symbolType=\"graphic\" loop=\"").append(loop).append("\"")
                // A first frame of 0 is not written.
                if (e.loop.firstFrame != 0) sb.append(" firstFrame=\"").append(e.loop.firstFrame).append("\"")
            }
            SymbolType.BUTTON -> sb.append(" symbolType=\"button\"")
            else -> {}
        }
        if (e.blend != BlendMode.NORMAL) sb.append(" blendMode=\"").append(blendName(e.blend)).append("\"")
        sb.append(">\n")
        matrix(sb, e.transform, "$ind  ")
        // The pivot is only written when set. Without it the element gets no transformationPoint.
        e.pivot?.let { pv ->
            sb.append(ind).append("  <transformationPoint><Point x=\"").append(num(pv.x)).append("\" y=\"").append(num(pv.y)).append("\"/></transformationPoint>\n")
        }
        filters(sb, e.filters, "$ind  ")
        color(sb, e.color, e.alpha, "$ind  ")
        sb.append(ind).append("</DOMSymbolInstance>\n")
    }

    /**
     * Modes without a mapping, NORMAL included, give "normal". instance() only calls this for
     * non-NORMAL modes.
     */
    private fun blendName(b: BlendMode) = when (b) {
        BlendMode.MULTIPLY -> "multiply"; BlendMode.SCREEN -> "screen"
        BlendMode.OVERLAY -> "overlay"; BlendMode.DARKEN -> "darken"
        BlendMode.LIGHTEN -> "lighten"; BlendMode.HARDLIGHT -> "hardlight"
        BlendMode.ADD -> "add"; BlendMode.DIFFERENCE -> "difference"
        else -> "normal"
    }

    /**
     * Writes a single <Color> element whose attributes depend on the mode. Alpha is clamped to
     * 0..1, and only NONE and ADVANCED carry it.
     */
    private fun color(sb: StringBuilder, c: ColorEffect, alpha: Double, ind: String) {
        // No effect and an effectively opaque alpha mean no <color> element is written at all.
        if (c.isNone && alpha >= 0.999) return
        val a = alpha.coerceIn(0.0, 1.0)
        sb.append(ind).append("<color><Color")
        when (c.mode) {
            ColorMode.NONE -> sb.append(" alphaMultiplier=\"").append(num(a)).append("\"")
            ColorMode.BRIGHTNESS -> sb.append(" brightness=\"").append(num(c.brightness)).append("\"")
            ColorMode.TINT -> sb.append(" tintColor=\"").append(hex(c.tintColor)).append("\" tintMultiplier=\"")
                .append(num(c.tintAmount)).append("\"")
            // The alpha multiplier folds in the element alpha. am 1 with alpha 0.5 gives 0.5. The
            // offsets are written as stored.
            ColorMode.ADVANCED -> sb.append(" alphaMultiplier=\"").append(num(c.am * a))
                .append("\" redMultiplier=\"").append(num(c.rm)).append("\" greenMultiplier=\"").append(num(c.gm))
                .append("\" blueMultiplier=\"").append(num(c.bm)).append("\" redOffset=\"").append(num(c.ro))
                .append("\" greenOffset=\"").append(num(c.go)).append("\" blueOffset=\"").append(num(c.bo))
                .append("\" alphaOffset=\"").append(num(c.ao)).append("\"")
        }
        sb.append("/></color>\n")
        // при яркости и оттенке прозрачность не записывается
        if ((c.mode == ColorMode.BRIGHTNESS || c.mode == ColorMode.TINT) && a < 0.999)
            note("Прозрачность вместе с яркостью или оттенком не перенесена", "Opacity combined with brightness or tint was not exported")
    }

    /**
     * Only enabled filters are written. If none are enabled, no <filters> element appears.
     */
    private fun filters(sb: StringBuilder, list: List<Filter>, ind: String) {
        val enabledFilters = list.filter(Filter::enabled)
        if (enabledFilters.isEmpty()) return
        sb.append(ind).append("<filters>\n")
        for (f in enabledFilters) {
            // альфа цвета — отдельным атрибутом, сам цвет — без неё
            val alpha = (f.color ushr 24 and 0xFF) / 255.0
            val colorHex = hex(f.color or 0xFF000000.toInt())
            when (f.type) {
                FilterType.BLUR -> sb.append(ind).append("  <BlurFilter blurX=\"").append(num(f.blurX))
                    .append("\" blurY=\"").append(num(f.blurY)).append("\" quality=\"").append(f.quality).append("\"/>\n")
                FilterType.DROP_SHADOW -> sb.append(ind).append("  <DropShadowFilter blurX=\"").append(num(f.blurX))
                    .append("\" blurY=\"").append(num(f.blurY)).append("\" quality=\"").append(f.quality)
                    .append("\" angle=\"").append(num(f.angle)).append("\" distance=\"").append(num(f.distance))
                    .append("\" strength=\"").append(num(f.strength))
                    .append("\" color=\"").append(colorHex).append("\" alpha=\"").append(num(alpha))
                    .append("\" inner=\"").append(f.inner).append("\" knockout=\"").append(f.knockout)
                    .append("\" hideObject=\"").append(f.hideObject).append("\"/>\n")
                FilterType.GLOW -> sb.append(ind).append("  <GlowFilter blurX=\"").append(num(f.blurX))
                    .append("\" blurY=\"").append(num(f.blurY)).append("\" quality=\"").append(f.quality)
                    .append("\" strength=\"").append(num(f.strength))
                    .append("\" color=\"").append(colorHex).append("\" alpha=\"").append(num(alpha))
                    .append("\" inner=\"").append(f.inner).append("\" knockout=\"").append(f.knockout).append("\"/>\n")
                FilterType.ADJUST_COLOR -> sb.append(ind).append("  <AdjustColorFilter brightness=\"")
                    .append(num(f.brightness))
                    .append("\" contrast=\"").append(num(f.contrast))
                    .append("\" saturation=\"").append(num(f.saturation))
                    .append("\" hue=\"").append(num(f.hue)).append("\"/>\n")
            }
        }
        sb.append(ind).append("</filters>\n")
    }

    private fun text(sb: StringBuilder, t: TextElement, ind: String) {
        if (t.text.isBlank()) return
        // The measured size supplies the height, and the width when no box width is set.
        val (w, h) = TextMetrics.size(t)
        t.style.let { s ->
            val transform = t.transform.times(Affine.translate(-2.0, -2.0))
            // Size 20 with line spacing 1.5 gives 20 × 1.17 × 0.5 = 11.7. Line spacing 1.0 gives
            // 0.
            val lineSpacing = s.size * 1.17 * (s.lineSpacing - 1.0)
            // без заданной ширины блок растягивается по тексту
            val autoExpand = (t.boxWidth == null).let { if (it) " autoExpand=\"true\"" else "" }
            sb.append(ind).append("<DOMStaticText left=\"0\" width=\"").append(num(t.boxWidth ?: w)).append("\" height=\"").append(num(h)).append("\"").append(autoExpand).append(" isSelectable=\"false\">\n")
            matrix(sb, transform, "$ind  ")
            // Line breaks are written as carriage returns inside the single text run.
            sb.append(ind).append("  <textRuns><DOMTextRun><characters>").append(esc(t.text.replace("\n", "\r")))
                .append("</characters><textAttrs>")
            val align = when (s.align) { TextAlign.CENTER -> "center"; TextAlign.RIGHT -> "right"; else -> "left" }
            sb.append("<DOMTextAttrs alignment=\"").append(align).append("\" size=\"").append(num(s.size))
                .append("\" fillColor=\"").append(hex(s.color)).append("\"")
            // Text alpha is the color's own alpha times the element alpha. It is only written when
            // below 0.999.
            val textAlpha = Colors.alpha(s.color) * t.alpha
            if (textAlpha < 0.999) sb.append(" alpha=\"").append(num(textAlpha)).append("\"")
            sb.append(" face=\"").append(esc(s.font)).append("\" lineSpacing=\"").append(num(lineSpacing))
                .append("\" letterSpacing=\"").append(num(s.letterSpacing * s.size)).append("\"")
            if (s.bold) sb.append(" bold=\"true\"")
            if (s.italic) sb.append(" italic=\"true\"")
            sb.append("/></textAttrs></DOMTextRun></textRuns>\n")
            sb.append(ind).append("</DOMStaticText>\n")
        }
    }

    // ── геометрия ──
    // Подпуть: начальная точка и сегменты (control == null — прямая, иначе квадратичная кривая).
    private class Sub(val start: Vec2, val segs: List<SubpathSegment>, val closed: Boolean) {
        /**
         * A null control makes a straight segment. Otherwise the segment is a quadratic curve from
         * the previous point to `point`.
         */
        class SubpathSegment(val control: Vec2?, val point: Vec2)
        /**
         * Polyline used for area and hit tests. Each curve adds its t = 0.5 point, (P0 + 2C + P2)
         * / 4, before its end point. A curve from (0,0) through control (2,4) to (4,0) adds (2,2).
         */
        val points: List<Vec2> by lazy {
            val r = arrayListOf(start)
            for (s in segs) {
                val ctrl = s.control
                if (ctrl != null) r.add(Vec2((r.last().x + 2 * ctrl.x + s.point.x) / 4, (r.last().y + 2 * ctrl.y + s.point.y) / 4))
                r.add(s.point)
            }
            r
        }
        /**
         * Shoelace formula over the polyline, with wraparound from the last point to the first.
         * The sign gives orientation: orientedFill treats a positive value as counter-clockwise.
         */
        val area: Double by lazy {
            val pt = points
            var a = 0.0
            for (i in pt.indices) { val q = pt[(i + 1) % pt.size]; a += pt[i].x * q.y - q.x * pt[i].y }
            a / 2
        }
        /**
         * Even-odd ray casting toward +x. Each polyline edge that straddles pt.y and lies to the
         * right of pt flips the result.
         */
        fun contains(pt: Vec2): Boolean {
            val v = points; var inside = false
            var j = v.size - 1
            for (i in v.indices) {
                if ((v[i].y > pt.y) != (v[j].y > pt.y)) {
                    val x = v[i].x + (v[j].x - v[i].x) * (pt.y - v[i].y) / (v[j].y - v[i].y)
                    if (pt.x < x) inside = !inside
                }
                j = i
            }
            return inside
        }
        /**
         * Walks the segments backwards. Each one runs from its old end to its old start and keeps
         * its control point, so the curve shape is unchanged and only the direction flips.
         */
        fun reversed(): Sub {
            val r = arrayListOf(start)
            r.addAll(segs.map { it.point })
            val s = arrayListOf<SubpathSegment>()
            for (i in segs.indices.reversed()) s.add(SubpathSegment(segs[i].control, r[i]))
            return Sub(r.last(), s, closed)
        }
    }

    // Ребро XFL: концы — в полутвипах (×40), контрольная точка — в тысячных долях твипа.
    private class EdgeRecord(val startX: Long, val startY: Long, val controlX: Long?, val controlY: Long?, val endX: Long, val endY: Long) {
        fun reversed() = EdgeRecord(endX, endY, controlX, controlY, startX, startY)
        /**
         * Direction-independent key. (0,0)→(40,0) and (40,0)→(0,0) both give "0,0,null,null,40,0",
         * which is how shapeGroup finds edges shared by two contours.
         */
        fun key(): String = if (startX < endX || (startX == endX && startY <= endY))
            "$startX,$startY,$controlX,$controlY,$endX,$endY" else "$endX,$endY,$controlX,$controlY,$startX,$startY"
    }

    /**
     * 1.25 px becomes 50 half-twips, later printed by formatHalf as "25".
     */
    private fun toHalfTwips(v: Double) = Math.round(v * 40)
    /**
     * 1.25 px becomes 25000, later printed by formatMilli as "25".
     */
    private fun toMilliTwips(v: Double) = Math.round(v * 20 * 1000)
    /**
     * Rounds every segment to XFL units. Each record starts where the previous one ended after
     * rounding, so consecutive records stay joined.
     */
    private fun edgesFromSubpath(sub: Sub): List<EdgeRecord> {
        val result = ArrayList<EdgeRecord>(sub.segs.size)
        var curX = toHalfTwips(sub.start.x)
        var curY = toHalfTwips(sub.start.y)
        for (s in sub.segs) {
            val endX = toHalfTwips(s.point.x)
            val endY = toHalfTwips(s.point.y)
            val c = s.control
            if (c == null) {
                // Straight segments that round to zero length are dropped. Curved segments are
                // kept even when degenerate.
                if (endX != curX || endY != curY) result.add(EdgeRecord(curX, curY, null, null, endX, endY))
            } else {
                result.add(EdgeRecord(curX, curY, toMilliTwips(c.x), toMilliTwips(c.y), endX, endY))
            }
            curX = endX; curY = endY
        }
        return result
    }

    /**
     * Majority vote on edge midpoints of `sub` tested against `b`. If every sample lies near b's
     * boundary, both counts stay 0 and the result is false.
     */
    private fun insideOf(sub: Sub, b: Sub): Boolean {
        val pts = sub.points
        val bp = b.points
        var inB = 0; var outB = 0
        // середины рёбер, через каждые step точек
        val step = maxOf(1, pts.size / 8)
        var i = 0
        while (i < pts.size) {
            val m = Vec2((pts[i].x + pts[(i + 1) % pts.size].x) / 2, (pts[i].y + pts[(i + 1) % pts.size].y) / 2)
            // точка слишком близко к границе b — пограничный случай, не считаем
            if (!nearBoundary(bp, m)) {
                if (b.contains(m)) inB++ else outB++
            }
            i += step
        }
        return inB > outB
    }

    /**
     * Distance from p to each segment between consecutive points, with the projection clamped to
     * the segment. Closed subpaths end on their start point, because subpaths() appends a closing
     * segment, so this covers the whole outline.
     */
    private fun nearBoundary(poly: List<Vec2>, p: Vec2, tol: Double = 0.03): Boolean {
        for (i in 0 until poly.size - 1) {
            val a = poly[i]; val b = poly[i + 1]
            val dx = b.x - a.x; val dy = b.y - a.y
            val len2 = dx * dx + dy * dy
            val t = if (len2 < 1e-12) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
            if (Math.hypot(p.x - (a.x + dx * t), p.y - (a.y + dy * t)) < tol) return true
        }
        return false
    }

    /**
     * Orients each closed contour by nesting depth. An outer ring has depth 0 and ends with
     * positive area, a hole inside it has depth 1 and is reversed to negative area, and an island
     * inside the hole is positive again.
     */
    private fun orientedFill(f: Fill): List<Sub> {
        val subs = subpaths(f.path, closed = true)
        val out = ArrayList<Sub>()
        for (i in subs.indices) {
            var sub = subs[i]
            // чётная глубина вложенности — обход против часовой, нечётная — по часовой
            var depth = 0
            // Every other contour is tested, so this costs n² containment checks for n contours.
            for (j in subs.indices) if (j != i && insideOf(sub, subs[j])) depth++
            val wantCcw = depth % 2 == 0
            val isCcw = sub.area > 0
            if (isCcw != wantCcw) sub = sub.reversed()
            out.add(sub)
        }
        return out
    }

    /**
     * Even-odd fill test over all contours. A hit that lies near a contour's boundary does not
     * count.
     */
    private fun insideFill(subs: List<Sub>, p: Vec2): Boolean {
        var hits = 0
        for (sub in subs) if (sub.contains(p) && !nearBoundary(sub.points, p)) hits++
        return hits % 2 == 1
    }

    private fun boundsOf(list: List<Sub>): Rect? = Rect.of(list.flatMap { it.points })
    /**
     * A bounding-box test first, then sample points of each side tested against the other's fill.
     * Touching boxes alone do not make two fills overlap.
     */
    private fun overlaps(a: List<Sub>, b: List<Sub>): Boolean {
        val ba = boundsOf(a) ?: return false
        val bb = boundsOf(b) ?: return false
        if (!ba.intersects(bb)) return false
        for (p in samplePoints(a)) if (insideFill(b, p)) return true
        for (p in samplePoints(b)) if (insideFill(a, p)) return true
        return false
    }

    /**
     * Vertices and edge midpoints, taken at every step-th index. The loop stops before the last
     * point, so a one-point contour gives no samples.
     */
    private fun samplePoints(list: List<Sub>): List<Vec2> {
        val result = ArrayList<Vec2>()
        for (sub in list) {
            val points = sub.points
            val step = maxOf(1, points.size / 8)
            var index = 0
            while (index < points.size - 1) {
                result.add(points[index])
                result.add(Vec2((points[index].x + points[index + 1].x) / 2, (points[index].y + points[index + 1].y) / 2))
                index += step
            }
        }
        return result
    }

    /**
     * Splits one shape element into one or more <DOMShape> groups and writes each one. Only the
     * first group carries the strokes.
     */
    private fun shape(sb: StringBuilder, e: ShapeElement, ind: String) {
        if (e.warp != null) note("Булавки на фигуре не перенесены (форма записана в исходном виде)", "Pins on a shape were not exported (the original form is written)")
        // В режиме объекта непересекающиеся заливки собираются в общие <DOMShape>,
        // пересекающиеся — в разные; иначе все заливки — в одну фигуру.
        val filled = e.fills.filter { !it.path.isEmpty }.map { Pair(it, orientedFill(it)) }.filter { it.second.isNotEmpty() }
        val shapeGroups = ArrayList<MutableList<Pair<Fill, List<Sub>>>>()
        // Greedy grouping: each fill goes into the first group where it overlaps no member. With
        // A, B overlapping A, and C clear of A, groups are {A, C} and {B}. One fill, or more than
        // 400, keeps everything in one group.
        if (e.mode == DrawingMode.OBJECT && filled.size in 2..400) {
            for (entry in filled) {
                val target = shapeGroups.firstOrNull { group -> group.none { other -> overlaps(other.second, entry.second) } }
                if (target != null) target.add(entry) else shapeGroups.add(mutableListOf(entry))
            }
        } else if (filled.isNotEmpty()) {
            shapeGroups.add(filled.toMutableList())
        }
        val strokes = e.strokes.filter { !it.path.isEmpty }
        if (shapeGroups.isEmpty() && strokes.isEmpty()) return
        // Strokes with no fills still need a <DOMShape> to sit in, so an empty fill group is
        // added.
        if (shapeGroups.isEmpty()) shapeGroups.add(ArrayList())   // штрих без заливки
        for ((i, group) in shapeGroups.withIndex()) {
            // штрихи несёт только первая фигура
            shapeGroup(sb, e, group, if (i == 0) strokes else emptyList(), ind)
        }
    }

    /**
     * Builds the style tables and edge lists for one <DOMShape>. Each contour becomes a row of
     * edge records, and consecutive records with the same styles that join end to start are merged
     * into one <Edge>.
     */
    private fun shapeGroup(sb: StringBuilder, e: ShapeElement, fills: List<Pair<Fill, List<Sub>>>, strokes: List<StrokePath>, ind: String) {
        val fillKeys = ArrayList<String>()
        val fillStyles = ArrayList<String>()
        val strokeKeys = ArrayList<String>()
        val edgeCache = HashMap<String, ShapeGroupRec>()
        val shapeEdges = ArrayList<ShapeGroupRec?>()
        val shapeRows = ArrayList<List<ShapeGroupRec?>>()
        for ((f, contours) in fills) {
            // Style indices are 1-based and deduplicated by their XML. Two fills with identical
            // style share one index.
            val fillIndex = fillIndex(fillKeys, fillStyles, f)
            for (sub in contours) {
                val row = ArrayList<ShapeGroupRec?>()
                for (r in edgesFromSubpath(sub)) {
                    val key = r.key()
                    val cached = edgeCache[key]
                    if (cached == null) {
                        // The first time an edge is seen, its fill goes into fillStyle1 and
                        // fillStyle0 stays empty.
                        val rec = ShapeGroupRec(r, null, fillIndex, null)
                        edgeCache[key] = rec; shapeEdges.add(rec); row.add(rec)
                    } else {
                        // When the same edge appears again in the opposite direction, and the
                        // record has no fillStyle0 yet, the second fill becomes fillStyle0 on the
                        // shared record. A repeat in the same direction changes nothing.
                        if ((cached.sg.startX != r.startX || cached.sg.startY != r.startY || cached.sg.endX != r.endX || cached.sg.endY != r.endY) && cached.s0 == null) cached.s0 = fillIndex
                        // A duplicate edge is not written again. The null breaks the current run,
                        // so the row's edge string restarts after it.
                        row.add(null)
                    }
                }
                shapeRows.add(row)
            }
        }
        val strokeRows = ArrayList<List<ShapeGroupRec?>>()
        for (path in strokes) {
            val strokeIndex = strokeIndex(strokeKeys, path)
            for (sub in subpaths(path.path, closed = false)) {
                val row = ArrayList<ShapeGroupRec?>()
                for (r in edgesFromSubpath(sub)) {
                    val cached = edgeCache[r.key()]
                    // A stroke over an existing fill edge adds its stroke style to that record, if
                    // it has none yet. Other stroke edges get records with only a stroke style.
                    if (cached != null) { if (cached.st == null) cached.st = strokeIndex; row.add(null) }
                    else { val rec = ShapeGroupRec(r, null, null, strokeIndex); edgeCache[r.key()] = rec; row.add(rec) }
                }
                strokeRows.add(row)
            }
        }
        sb.append(ind).append("<DOMShape")
        if (e.mode == DrawingMode.OBJECT) sb.append(" isDrawingObject=\"true\"")
        sb.append(">\n")
        matrix(sb, e.transform, "$ind  ")
        if (fillStyles.isNotEmpty()) {
            sb.append(ind).append("  <fills>")
            // The style XML strings are written in the order they were first used, numbered from
            // 1, matching the indices stored in the records.
            for ((index, entry) in fillStyles.withIndex()) sb.append("<FillStyle index=\"").append(index + 1).append("\">").append(entry).append("</FillStyle>")
            sb.append("</fills>\n")
        }
        if (strokeKeys.isNotEmpty()) {
            sb.append(ind).append("  <strokes>")
            for ((index, entry) in strokeKeys.withIndex()) sb.append("<StrokeStyle index=\"").append(index + 1).append("\">").append(entry).append("</StrokeStyle>")
            sb.append("</strokes>\n")
        }
        sb.append(ind).append("  <edges>\n")
        // Writes one <Edge> with whichever style attributes are set, plus the accumulated command
        // string. A null builder or owner writes nothing.
        fun flushShapeEdge(builder: StringBuilder?, rec: ShapeGroupRec?) {
            if (builder == null || rec == null) return
            sb.append(ind).append("    <Edge")
            rec.s0?.let { sb.append(" fillStyle0=\"").append(it).append("\"") }
            rec.s1?.let { sb.append(" fillStyle1=\"").append(it).append("\"") }
            rec.st?.let { sb.append(" strokeStyle=\"").append(it).append("\"") }
            sb.append(" edges=\"").append(builder).append("\"/>\n")
        }
        // Fill rows come first, then stroke rows. Each row starts with no open run.
        for (row in shapeRows + strokeRows) {
            var builder: StringBuilder? = null; var owner: ShapeGroupRec? = null
            for (r in row) {
                if (r == null) { flushShapeEdge(builder, owner); builder = null; owner = null; continue }
                val beforeEdge = owner
                // A new run starts when any style differs or when this edge does not begin where
                // the previous one ended.
                if (beforeEdge != null && (beforeEdge.s0 != r.s0 || beforeEdge.s1 != r.s1 || beforeEdge.st != r.st || beforeEdge.sg.endX != r.sg.startX || beforeEdge.sg.endY != r.sg.startY)) {
                    flushShapeEdge(builder, owner); builder = null; owner = null
                }
                // Each run starts with a move command "!" to the first edge's start point.
                val b = builder ?: StringBuilder("!").append(formatHalf(r.sg.startX)).append(' ').append(formatHalf(r.sg.startY)).also { builder = it }
                val sg = r.sg
                val cx = sg.controlX
                val cy = sg.controlY
                // "|" is a straight line to the end point. "[" is followed by the control point,
                // in milli-twips, and then the end point.
                if (cx == null) b.append('|').append(formatHalf(sg.endX)).append(' ').append(formatHalf(sg.endY))
                else b.append('[').append(formatMilli(cx)).append(' ').append(formatMilli(cy!!)).append(' ').append(formatHalf(sg.endX)).append(' ').append(formatHalf(sg.endY))
                owner = r
            }
            flushShapeEdge(builder, owner)
        }
        sb.append(ind).append("  </edges>\n").append(ind).append("</DOMShape>\n")
    }

    /**
     * sg is the geometry, s0 and s1 are the fill indices for fillStyle0 and fillStyle1, and st is
     * the stroke index. Any of the last three may be null.
     */
    private class ShapeGroupRec(val sg: EdgeRecord, var s0: Int?, var s1: Int?, var st: Int?)

    /**
     * Half-twips back to twips: 50 → "25", 5 → "2.5", -5 → "-2.5".
     */
    private fun formatHalf(value: Long): String = if (value % 2 == 0L) (value / 2).toString() else "${if (value < 0L) "-" else ""}${kotlin.math.abs(value) / 2}.5"
    /**
     * Milli-twips back to twips with trailing zeros removed: 25000 → "25", 12340 → "12.34", -500 →
     * "-0.5".
     */
    private fun formatMilli(value: Long): String = if (value % 1000L == 0L) (value / 1000L).toString() else {
        val whole = kotlin.math.abs(value) / 1000L
        val frac = (kotlin.math.abs(value) % 1000L).toString().padStart(3, '0').trimEnd('0')
        "${if (value < 0L) "-" else ""}$whole.$frac"
    }
    /**
     * The fill's style XML is the key. A repeated key returns the existing 1-based index, and a
     * new one is appended and gets the next number.
     */
    private fun fillIndex(fillKeys: ArrayList<String>, fillStyles: ArrayList<String>, f: Fill): Int {
        val sb = StringBuilder(); fillStyle(sb, f)
        val key = sb.toString()
        val existing = fillKeys.indexOf(key)
        if (existing >= 0) return existing + 1
        fillKeys.add(key); fillStyles.add(key); return fillKeys.size
    }

    /**
     * Same lookup as fillIndex, keyed by the stroke style XML string.
     */
    private fun strokeIndex(strokeKeys: ArrayList<String>, path: StrokePath): Int {
        val style = strokeStyleXml(path)
        val existing = strokeKeys.indexOf(style)
        if (existing >= 0) return existing + 1
        strokeKeys.add(style); return strokeKeys.size
    }

    private fun strokeStyleXml(s: StrokePath): String {
        // The variable width profile is dropped, and the weight is taken from s.width alone.
        if (s.profile != null) note("Переменная толщина линии записана постоянной", "Variable line width was written as constant")
        // Stroke opacity is folded into the color's alpha, so 0x80 alpha with opacity 0.5 ends up
        // near 0.25 in the alpha attribute.
        val color = Colors.withAlpha(s.color, Colors.alpha(s.color) * s.opacity)
        val caps = when (s.cap) { LineCap.BUTT -> "none"; LineCap.SQUARE -> "square"; else -> "round" }
        val joints = when (s.join) { LineJoin.MITER -> "miter"; LineJoin.BEVEL -> "bevel"; else -> "round" }
        val scale = when (s.scale) { StrokeScale.NONE -> "none"; StrokeScale.HORIZONTAL -> "horizontal"; StrokeScale.VERTICAL -> "vertical"; else -> "normal" }
        val common = "scaleMode=\"$scale\" weight=\"${num(s.width)}\" caps=\"$caps\" joints=\"$joints\""
        val kind: String
        val advanced: String
        when (s.style) {
            // Only the first two numbers of the dash pattern are written. The code expects a
            // non-null pattern for DASHED strokes.
            LineStyle.DASHED -> { val p = s.dashPattern()!!; kind = "DashedStroke"; advanced = " dash1=\"${num(p[0])}\" dash2=\"${num(p[1])}\"" }
            // Dot spacing uses the gap when positive and the line width otherwise.
            LineStyle.DOTTED -> { kind = "DottedStroke"; advanced = " dotSpace=\"${num(if (s.gap > 0.0) s.gap else s.width)}\"" }
            LineStyle.HAIRLINE -> { kind = "SolidStroke"; advanced = " solidStyle=\"hairline\"" }
            else -> { kind = "SolidStroke"; advanced = "" }
        }
        val alpha = Colors.alpha(color)
        return "<$kind $common$advanced><fill><SolidColor color=\"${hex(color)}\" alpha=\"${num(alpha)}\"/></fill></$kind>"
    }

    /**
     * Picks a gradient, a bitmap or a solid color, in that order. Fill opacity is clamped to 0..1
     * and multiplied into every alpha written.
     */
    private fun fillStyle(sb: StringBuilder, f: Fill) {
        val alpha = f.opacity.coerceIn(0.0, 1.0)
        val g = f.gradient
        val b = f.bitmap
        when {
            g != null -> {
                val tag = if (g.kind == GradientKind.RADIAL) "RadialGradient" else "LinearGradient"
                // матрица градиента масштабируется на 1/819.2
                val m = g.matrix.times(Affine.scale(0.001220703125, 0.001220703125))
                sb.append("<").append(tag).append(">")
                matrix(sb, m, "", inline = true)
                // Each stop's own alpha times the fill opacity. A stop at alpha 1 in a fill at 0.5
                // is written as 0.5.
                for (st in g.sortedStops) sb.append("<GradientEntry ratio=\"").append(num(st.pos))
                    .append("\" color=\"").append(hex(st.color))
                    .append("\" alpha=\"").append(num(Colors.alpha(st.color) * alpha)).append("\"/>")
                sb.append("</").append(tag).append(">")
            }
            // A bitmap fill whose media was not exported falls through to the solid color branch,
            // using f.color.
            b != null && mediaNames[b.mediaId] != null -> {
                // линейная часть матрицы картинки — ×20, сдвиг без изменений
                val m = Affine(b.matrix.a * 20.0, b.matrix.b * 20.0, b.matrix.c * 20.0,
                    b.matrix.d * 20.0, b.matrix.tx, b.matrix.ty)
                sb.append("<BitmapFill bitmapPath=\"").append(esc(mediaNames[b.mediaId]!!)).append("\">")
                matrix(sb, m, "", inline = true)
                sb.append("</BitmapFill>")
            }
            else -> sb.append("<SolidColor color=\"").append(hex(f.color)).append("\" alpha=\"")
                .append(num(Colors.alpha(f.color) * alpha)).append("\"/>")
        }
        if (f.blend != BlendMode.NORMAL) note("Наложение отдельной заливки не перенесено", "Blend mode of a single fill was not exported")
    }

    // ── путь → подпути; кубические кривые разбиваются на 4 квадратичных сегмента ──
    private fun lerp2(a: Vec2, b: Vec2, t: Double) = Vec2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    /**
     * De Casteljau evaluation of the cubic at t, by three rounds of linear interpolation.
     */
    private fun pointAt(p0: Vec2, p1: Vec2, p2: Vec2, p3: Vec2, t: Double): Vec2 {
        val a = lerp2(p0, p1, t); val b = lerp2(p1, p2, t); val c = lerp2(p2, p3, t)
        return lerp2(lerp2(a, b, t), lerp2(b, c, t), t)
    }

    /**
     * Derivative of the cubic at t, equal to three times the difference of the last two de
     * Casteljau points. It gives the tangents used to split cubics below.
     */
    private fun derivativeAt(p0: Vec2, p1: Vec2, p2: Vec2, p3: Vec2, t: Double): Vec2 {
        val a = lerp2(p0, p1, t); val b = lerp2(p1, p2, t); val c = lerp2(p2, p3, t)
        val d = lerp2(a, b, t); val e = lerp2(b, c, t)
        return Vec2(3 * (e.x - d.x), 3 * (e.y - d.y))
    }

    /**
     * Splits path commands into subpaths. A Move ends the current subpath, closing it when
     * `closed` is set, and a Close always closes it. Lines, quads and cubics before any Move start
     * from the current point, which begins at the origin.
     */
    private fun subpaths(p: PathData, closed: Boolean): List<Sub> {
        val out = ArrayList<Sub>()
        var start: Vec2? = null; var cur = Vec2.ZERO; var segs = ArrayList<Sub.SubpathSegment>()
        fun flush(endClosed: Boolean) {
            val s = start ?: return
            if (segs.isNotEmpty()) {
                // Closing adds a straight segment back to the start when the end is more than 1e-3
                // away from it. Otherwise the subpath already counts as closed.
                if (endClosed && cur.dist(s) > 1e-3) segs.add(Sub.SubpathSegment(null, s))
                out.add(Sub(s, segs, endClosed))
            }
            segs = ArrayList(); start = null
        }
        for (c in p.cmds) when (c) {
            is PathCmd.Move -> { flush(closed); val m = Vec2(c.x, c.y); start = m; cur = m }
            is PathCmd.Line -> { if (start == null) start = cur; segs.add(Sub.SubpathSegment(null, Vec2(c.x, c.y))); cur = Vec2(c.x, c.y) }
            is PathCmd.Quad -> {
                if (start == null) start = cur
                segs.add(Sub.SubpathSegment(Vec2(c.cx, c.cy), Vec2(c.x, c.y))); cur = Vec2(c.x, c.y)
            }
            is PathCmd.Cubic -> {
                if (start == null) start = cur
                val p0 = cur
                val p1 = Vec2(c.c1x, c.c1y)
                val p2 = Vec2(c.c2x, c.c2y)
                val p3 = Vec2(c.x, c.y)
                // Each quarter of the cubic gets its exact sub-cubic control points from the
                // tangents, then one quadratic control point.
                for (i in 0 until 4) {
                    val t0 = i / 4.0
                    val t1 = (i + 1) / 4.0
                    val a = pointAt(p0, p1, p2, p3, t0)
                    val b = pointAt(p0, p1, p2, p3, t1)
                    val dt = (t1 - t0) / 3
                    val da = derivativeAt(p0, p1, p2, p3, t0)
                    val db = derivativeAt(p0, p1, p2, p3, t1)
                    val c1 = Vec2(a.x + da.x * dt, a.y + da.y * dt)
                    val c2 = Vec2(b.x - db.x * dt, b.y - db.y * dt)
                    // Takes the midpoint of the two control points each extrapolated to a
                    // quadratic. a=(0,0), c1=(1,0), c2=(3,0), b=(4,0) give (3×4 − 0 − 4)/4 = 2, so
                    // the control is (2,0).
                    val ctrl = Vec2((3 * (c1.x + c2.x) - a.x - b.x) / 4, (3 * (c1.y + c2.y) - a.y - b.y) / 4)
                    segs.add(Sub.SubpathSegment(ctrl, b))
                }
                cur = p3
            }
            // After a close, the current point goes back to the start of the last stored subpath,
            // so a following Line starts there.
            PathCmd.Close -> { flush(true); cur = out.lastOrNull()?.start ?: cur }
        }
        flush(closed)
        // пустые подпути выбрасываются, у замкнутых — ещё и вырожденные (нулевой площади)
        return out.filter { it.segs.isNotEmpty() && (!closed || abs(it.area) > 1e-6) }
    }

    /**
     * Identity matrices are left out of element output. In inline mode, used inside fill styles,
     * an empty <Matrix/> is written instead, because the style XML always contains a matrix.
     */
    private fun matrix(sb: StringBuilder, m: Affine, ind: String, inline: Boolean = false) {
        if (m == Affine.IDENTITY) { if (inline) sb.append("<matrix><Matrix/></matrix>"); return }
        val s = "<matrix><Matrix a=\"" + num(m.a) + "\" b=\"" + num(m.b) + "\" c=\"" + num(m.c) +
            "\" d=\"" + num(m.d) + "\" tx=\"" + num(m.tx) + "\" ty=\"" + num(m.ty) + "\"/></matrix>"
        if (inline) sb.append(s) else sb.append(ind).append(s).append('\n')
    }

    /**
     * The counter in hex after a fixed prefix: 1 gives "00000000-00000001", and 26 gives
     * "00000000-0000001a".
     */
    private fun item(): String = String.format(Locale.ROOT, "00000000-%08x", nextItem++)
    /**
     * Drops the alpha byte: 0x80FF8800 becomes "#FF8800".
     */
    private fun hex(argb: Int): String = String.format(Locale.ROOT, "#%06X", argb and 0xFFFFFF)
    /**
     * NaN and infinities are written as "0". Other values are rounded to six decimals, and whole
     * numbers are printed without a fraction.
     */
    private fun num(v: Double): String {
        if (v.isNaN() || v.isInfinite()) return "0"
        val r = (Math.round(v * 1_000_000) / 1_000_000.0)
        // 2.0 → "2", 0.1234567 → "0.123457", and -3.5 → "-3.5".
        return if (r == Math.rint(r) && abs(r) < 1e12) r.toLong().toString() else r.toString()
    }
    /**
     * Removes characters not allowed in file names and control characters, then trims spaces and
     * dots at the ends: "  Hero. " becomes "Hero", and "a/b" becomes "ab".
     */
    private fun clean(s: String) = s.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "").trim().trim('.')
    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped twice.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
