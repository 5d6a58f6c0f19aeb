/*
 * Effect kinds a Filter can take; lerp only blends matching types.
 */
package app.dalririx.core.model

enum class FilterType { BLUR, DROP_SHADOW, GLOW, ADJUST_COLOR }
