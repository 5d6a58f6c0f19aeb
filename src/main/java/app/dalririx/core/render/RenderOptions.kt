package app.dalririx.core.render

/**
 * 渲染选项（可见性与效果开关）。
 */
data class RenderOptions(
    val showGuides: Boolean = true,
    /** guide layer（isGuide=true 的层）可见性。 */
    val showGuideLayers: Boolean = true,
    val applyCamera: Boolean = false,
    val alpha: Double = 1.0,
    /** 纯色染色，null 表示不染色。 */
    val tint: Int? = null,
    /** 是否应用相机效果。 */
    val cameraEffects: Boolean = true,
    /** 符号最大嵌套深度。 */
    val maxSymbolDepth: Int = 16,
    /** 正在编辑的层 id；null 表示无。 */
    val editingLayerId: String? = null,
    /** 把粒子合并为批次绘制（见 expandParticles）。 */
    val batchParticles: Boolean = false,
    val lights: Boolean = true,
)
