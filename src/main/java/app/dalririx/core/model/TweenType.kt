/*
 * The three kinds a Tween is declared with.
 */
package app.dalririx.core.model

enum class TweenType { CLASSIC, SHAPE, MOTION }
