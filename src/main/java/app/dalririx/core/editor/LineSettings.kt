package app.dalririx.core.editor

// ── Настройки линии ──────────────

data class LineSettings(
    val width: Double = 2.0,   // ширина пера
    val snap: Boolean = true,
)
