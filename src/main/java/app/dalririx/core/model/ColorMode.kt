/*
 * Lists how a ColorEffect is specified before transform turns it into a matrix.
 */
package app.dalririx.core.model

enum class ColorMode { NONE, BRIGHTNESS, TINT, ADVANCED }
