/*
 * Holds a copied selection as an immutable snapshot. Only the element collections decide
 * emptiness, so symbols, media and sceneId alone never make it non-empty.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Element
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol

// ── Clipboard ──────────────────────────────────────────────────────────────────
// буфер обмена для копирования/вставки элементов.

/**
 * Снимок выделения: элементы основного слоя, пути (parts), объекты других слоёв по id слоя,
 * задействованные символы и медиа, а также id исходной сцены.
 */

data class ElementClipboard(
    val main: List<Element>,
    val parts: List<ShapeElement>,
    val others: Map<String, List<Element>>,
    val symbols: List<Symbol>,
    val media: List<MediaItem>,
    val sceneId: String,
) {
    /**
     * An empty others map and a map holding only empty lists both count as empty here.
     */
    val isEmpty get() = main.isEmpty() && parts.isEmpty() && others.values.all { it.isEmpty() }
}
