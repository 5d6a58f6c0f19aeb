/*
 * Builds scene, symbol, library and layer model objects from parsed JSON objects. Missing keys get
 * defaults, generated ids or fallback names, so partial input still yields complete objects.
 * Scenes and symbols both read their layers through readLayer and pass the list through
 * LayerTree.normalize. Enum fields share one lookup: the stored string is snake-cased, matched
 * ignoring case, and falls back to a fixed default when absent or unrecognized. Keys that no
 * reader handles go to extraOf through the per-type key sets.
 */
package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Colors
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerContent
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LibFolder
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.LayerTree

object DocumentCodec {

    // Keys read explicitly by each reader; any other key is passed to extraOf.
    private val SCENE_KEYS = setOf("id", "name", "labels", "layers")
    private val SYMBOL_KEYS = setOf("id", "name", "type", "folder", "registration", "layers")
    /**
     * Every key readLayer reads must be listed here, including the nested depth object. Otherwise
     * that key would also reach extraOf as extra data.
     */
    private val LAYER_KEYS = setOf(
        "id", "name", "type", "parent", "color", "visible", "locked", "outline", "open", "content",
        "opacity", "blend", "depth", "attachToCamera", "maskedBy", "guidedBy", "bones", "keyframes",
    )

    fun readScene(o: JsonValue.Obj): Scene {
        val id = o.str("id") ?: Ids.next("sc")
        val name = o.str("name") ?: L("Scene", "Сцена")
        // Normalization runs only after every layer has been read, so it sees the whole list at
        // once.
        val layers = LayerTree.normalize(o.arr("layers")?.objs?.map { readLayer(it) } ?: emptyList())
        val labels = o.arr("labels")?.objs?.map {
            // A label with no frame lands on frame 0 and a missing name becomes an empty string.
            // The layer reference may stay null.
            FrameLabel(it.int_("frame") ?: 0, it.str("name") ?: "", it.str("layer"))
        } ?: emptyList()
        return Scene(id, name, layers, labels, extraOf(o, SCENE_KEYS))
    }

    fun readSymbol(o: JsonValue.Obj): Symbol {
        // Non-numeric entries are silently dropped before the size check below.
        val registration = o.arr("registration")?.list?.mapNotNull { (it as? JsonValue.Num)?.value }
        val id = o.str("id") ?: Ids.next("sy")
        val name = o.str("name") ?: L("Symbol", "Символ")
        // Enum names are matched case-insensitively after snake-casing the stored value.
        val type = o.str("type")?.let { s ->
            val key = snake(s)
            // An unrecognized type string makes firstOrNull return null, which triggers the
            // GRAPHIC fallback.
            SymbolType.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: SymbolType.GRAPHIC
        val layers = LayerTree.normalize(o.arr("layers")?.objs?.map { readLayer(it) } ?: emptyList())
        val folder = o.str("folder")
        // The origin is taken only when exactly two numbers survive. For example, [10, 20] gives
        // Vec2(10, 20), while [10] or [1, 2, 3] gives Vec2.ZERO.
        val origin = if (registration != null && registration.size == 2) {
            Vec2(registration[0], registration[1])
        } else {
            Vec2.ZERO
        }
        return Symbol(id, name, type, layers, folder, origin, extraOf(o, SYMBOL_KEYS))
    }

    /**
     * A null object gives two empty lists, not an error.
     */
    fun readLibraryMeta(o: JsonValue.Obj?): Pair<List<LibFolder>, List<MediaItem>> {
        val folders = o?.arr("folders")?.objs?.map {
            LibFolder(it.str("id") ?: Ids.next("fd"), it.str("name") ?: "")
        } ?: emptyList()
        val media = o?.arr("media")?.objs?.map { m ->
            val id = m.str("id") ?: Ids.next("md")
            val kind = m.str("kind")?.let { s ->
                val key = snake(s)
                MediaKind.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
            } ?: MediaKind.IMAGE
            MediaItem(
                id,
                kind,
                m.str("file") ?: "",
                m.int_("width") ?: 0,
                m.int_("height") ?: 0,
                (m.num("durationMs") ?: 0.0).toLong(),
                m.str("name") ?: "",
            )
        } ?: emptyList()
        return folders to media
    }

    private fun readLayer(o: JsonValue.Obj): Layer {
        val id = o.str("id") ?: Ids.next("ly")
        val name = o.str("name") ?: L("Layer", "Слой")
        val type = o.str("type")?.let { s ->
            val key = snake(s)
            LayerType.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: LayerType.NORMAL
        val parent = o.str("parent")
        // A missing color key falls back to a fixed default color.
        val color = o.str("color")?.let { Colors.fromHex(it) } ?: 0xFF5B9BFF.toInt()
        val visible = o.bool("visible") ?: true
        val locked = o.bool("locked") ?: false
        val outline = o.bool("outline") ?: false
        val open = o.bool("open") ?: true
        val content = o.str("content")?.let { s ->
            val key = snake(s)
            LayerContent.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: LayerContent.VECTOR
        val opacity = o.num("opacity") ?: 1.0
        val blend = o.str("blend")?.let { s ->
            val key = snake(s)
            BlendMode.values().firstOrNull { it.name.equals(key, ignoreCase = true) }
        } ?: BlendMode.NORMAL
        // Depth is nested, as in {"depth": {"value": 2.5}}, which gives 2.5. A missing object or
        // value gives 0.0.
        val depth = o.obj("depth")?.num("value") ?: 0.0
        val attachToCamera = o.bool("attachToCamera") ?: false
        val maskedBy = o.str("maskedBy")
        val guidedBy = o.str("guidedBy")
        // Keyframes are sorted by frame regardless of file order. sortedBy is stable, so keyframes
        // on the same frame keep their file order.
        val keyframes = o.arr("keyframes")?.objs?.map { readKeyframe(it) }?.sortedBy { it.frame } ?: emptyList()
        // Bones without both a parent and a child layer are dropped; angle limits are stored in degrees.
        val bones = o.arr("bones")?.objs?.mapNotNull { b ->
            fun v(key: String): Vec2? = b.arr(key)?.list
                ?.mapNotNull { (it as? JsonValue.Num)?.value }
                ?.takeIf { it.size >= 2 }
                ?.let { Vec2(it[0], it[1]) }

            val boneId = b.str("id") ?: Ids.next("bn")
            val boneParent = b.str("parent") ?: return@mapNotNull null
            val child = b.str("child") ?: return@mapNotNull null
            // Joint and tip come from v, which needs at least two numbers after dropping
            // non-numbers and uses only the first two. So ["a", 1, 2] gives Vec2(1, 2), and
            // anything shorter gives the origin.
            Bone(
                boneId,
                boneParent,
                child,
                v("joint") ?: Vec2(0.0, 0.0),
                v("tip") ?: Vec2(0.0, 0.0),
                readMatrix(b.arr("rest")),
                b.num("min")?.let { Math.toRadians(it) },
                b.num("max")?.let { Math.toRadians(it) },
                b.bool("locked") ?: false,
                b.bool("pinned") ?: false,
            )
        } ?: emptyList()
        // The arguments are positional, so their order must match Layer's constructor. Keyframes
        // come before bones here, unlike the order of the local values above.
        return Layer(
            id, name, type, parent, color, visible, locked, outline, open, content, opacity, blend, depth,
            attachToCamera, maskedBy, guidedBy, keyframes, bones, extraOf(o, LAYER_KEYS),
        )
    }
}
