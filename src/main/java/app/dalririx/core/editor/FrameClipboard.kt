package app.dalririx.core.editor

import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.Symbol

/**
 * Кадры выбранного диапазона по слоям для copy/paste вместе с задействованными символами и медиа.
 * length — длина диапазона; по умолчанию — наибольший end среди всех кадров (0, если кадров нет).
 */
data class FrameClipboard(
    val layers: List<List<Keyframe>>,
    val symbols: List<Symbol>,
    val length: Int = layers.flatten().maxOfOrNull { it.end } ?: 0,
    val media: List<MediaItem> = emptyList(),
)
