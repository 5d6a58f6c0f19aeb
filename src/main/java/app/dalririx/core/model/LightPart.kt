/*
 * Declares the three light parts ALL, FILL and STROKE, without behavior.
 */
package app.dalririx.core.model

enum class LightPart { ALL, FILL, STROKE }
