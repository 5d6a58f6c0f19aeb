/*
 * Holds an immutable animation document: canvas size, frame rate, background colour, scenes, a
 * symbol library and editor settings such as the onion-skin range, its colours, guides and a tour.
 * Scene lookup tries the scenes first. It then tries a library symbol, wrapped in a temporary
 * Scene. Otherwise it falls back to the first scene, so the scene list must never be empty. The
 * companion builds a minimal starting document with one scene, one layer and one keyframe.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue

data class Document(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val background: Int = 0xFFFFFFFF.toInt(),
    val scenes: List<Scene>,
    val library: Library = Library(),
    val drawingMode: DrawingMode = DrawingMode.MERGE,
    val focalLength: Double = 120.0,
    // Стек «луковица» в редакторе.
    val onionBefore: Int = 2,
    val onionAfter: Int = 2,
    val onionKeysOnly: Boolean = false,
    // Прозрачность фантомных кадров и базовые цвета (прошлый/будущий).
    val onionOpacity: Double = 0.35,
    val onionColorBefore: Int = 0xFFE0564B.toInt(),
    val onionColorAfter: Int = 0xFF3FBF8A.toInt(),
    val onionTint: Boolean = true,
    // Осветление документа. По умолчанию нет.
    val lightening: Int? = null,
    // Линии-направляющие на рабочем поле.
    val guides: List<Guide> = emptyList(),
    // Пошаговый тур по проекту.
    val tour: List<TourStep> = emptyList(),
    // Неизвестные ключи корня документа.
    val extra: JsonValue.Obj? = null,
) {
    // Сцена по id, иначе символ библиотеки как сцена, иначе первая сцена.
    fun scene(id: String): Scene =
        scenes.find { it.id == id } ?: library.symbol(id)
            ?.let { Scene(it.id, it.name, it.layers) } ?: scenes.first()

    /**
     * True only when no scene has this id and the library does; a scene id shadows a symbol with
     * the same id, matching the lookup order of scene().
     */
    fun isSymbol(id: String): Boolean = scenes.none { it.id == id } && library.symbol(id) != null

    companion object {
        fun new(name: String, width: Int, height: Int, fps: Int, background: Int = 0xFFFFFFFF.toInt()): Document {
            val layer = Layer(
                id = Ids.next("ly"),
                name = L("Layer 1", "Слой 1"),
                keyframes = listOf(Keyframe(start = 0, duration = 1)),
            )
            // The frame rate is clamped to 1..120, so an fps of 0 becomes 1 and 240 becomes 120.
            return Document(
                id = Ids.next("doc"),
                name = name,
                width = width,
                height = height,
                fps = fps.coerceIn(1, 120),
                background = background,
                scenes = listOf(Scene(id = Ids.next("sc"), name = L("Scene 1", "Сцена 1"), layers = listOf(layer))),
            )
        }
    }
}
