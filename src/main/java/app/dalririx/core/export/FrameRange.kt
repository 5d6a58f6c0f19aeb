package app.dalririx.core.export

/** Which slice of the timeline an export run covers. */
enum class FrameRange { ALL, CURRENT, CUSTOM }
