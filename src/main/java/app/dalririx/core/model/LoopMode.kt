package app.dalririx.core.model

// --- Frame loop modes ---

enum class LoopMode { LOOP, ONCE, TIMES, SINGLE, REVERSE_ONCE, REVERSE_LOOP }
