/*
 * Holds every editor setting and the current document position in one value, so a change means
 * building a new copy of it. The getters at the end are computed on each access from the stored
 * fields and are never stored themselves. The scene and layer getters look up the current scene
 * and layer from doc, sceneId and layerId. The root getters read the outermost entry of editStack,
 * which makes that first entry the level a symbol edit started from.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.GapSize
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Scene
import app.dalririx.core.model.TextStyle

/** Whole editor state as an immutable data class, with per-feature settings. */
data class EditorState(
    val doc: Document,
    val sceneId: String,
    val layerId: String,
    val frame: Int,
    val tool: Tool = Tool.BRUSH,
    val brush: BrushSettings = BrushSettings.INK,
    val pencil: BrushSettings = BrushSettings.PENCIL,
    val fillGap: GapSize = GapSize.SMALL,
    val fillStrokes: Boolean = true,
    val fillAllLayers: Boolean = true,
    val shape: ShapeSettings = ShapeSettings(),
    val snap: Boolean = true,
    val eraser: EraserSettings = EraserSettings(),
    val select: SelectSettings = SelectSettings(),
    val pins: PinSettings = PinSettings(),
    val ink: InkSettings = InkSettings(),
    val lineStyle: LineStyleSettings = LineStyleSettings(),
    val lineCap: LineCap = LineCap.ROUND,
    val lineJoin: LineJoin = LineJoin.ROUND,
    val objectDrawing: Boolean = false,
    val lasso: LassoMode = LassoMode.FREE,
    val line: LineSettings = LineSettings(),
    val transform: TransformSettings = TransformSettings(),
    val continueTween: Boolean = true,
    val fillColor: Int = 0xFF2B2D42.toInt(),
    val strokeColor: Int = 0xFF111111.toInt(),
    val fillPaint: FillPaint = FillPaint.SOLID,
    val gradientStops: List<GradientStop> = Gradient.DEFAULT_STOPS,
    val strokeNone: Boolean = false,
    val textStyle: TextStyle = TextStyle(),
    val particles: ParticleSettings = ParticlePresets.ALL[0].settings,
    /** Id of the preset the particle settings came from; null when there is none. */
    val particlePreset: String? = ParticlePresets.ALL[0].id,
    val particleStage: Double = 0.0,
    val particlePart: Int = 0,
    val particleTemplate: ParticleElement? = null,
    val particleDrawing: ParticleDrawing? = null,
    /** The light template new lights are made from. */
    val light: LightElement = LightElement("new"),
    val lightPick: LightPick = LightPick.OFF,
    val lightPart: LightPart = LightPart.ALL,
    val selection: Set<String> = emptySet(),
    val parts: Set<PartRef> = emptySet(),
    val others: Map<String, Set<String>> = emptyMap(),
    val range: FrameRange? = null,
    val onion: Boolean = false,
    val playing: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val dirty: Boolean = false,
    val message: String? = null,
    val editStack: List<EditLevel> = emptyList(),
    val editMatrix: Affine = Affine.IDENTITY,
    val isolated: Boolean = false,
    val pointTarget: PointEdit.Target? = null,
) {
    // True whenever editStack holds at least one level, and false for an empty stack. rootSceneId
    // and rootFrame read the same stack, so all three agree on whether a symbol is being edited.
    val editingSymbol: Boolean get() = editStack.isNotEmpty()
    /** Scene of the outermost edit level, or the current scene when no symbol is being edited. */
    val rootSceneId: String get() = editStack.firstOrNull()?.sceneId ?: sceneId
    // Works like rootSceneId: an empty stack returns the current frame, and otherwise the frame
    // stored in the first EditLevel. For example, with levels recorded at frames 12 and then 3,
    // this returns 12 whatever the current frame is.
    val rootFrame: Int get() = editStack.firstOrNull()?.frame ?: frame

    // The scene is looked up from doc on every access, so a copy with a new sceneId or doc
    // resolves at once. Because layer calls first() on this scene's layers, the scene must hold at
    // least one layer, or Kotlin throws NoSuchElementException.
    val scene: Scene get() = doc.scene(sceneId)
    /** The layer with [layerId], falling back to the scene's first layer. */
    val layer: Layer
        get() = scene.layers.firstOrNull { it.id == layerId } ?: scene.layers.first()
}
