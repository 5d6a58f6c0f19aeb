/*
 * Lists the two kinds of thing a light target can name.
 */
package app.dalririx.core.model

enum class LightTargetKind { LAYER, OBJECT }
