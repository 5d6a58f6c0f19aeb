/*
 * Lists the two sync modes a sound clip can use.
 */
package app.dalririx.core.model

enum class SoundSync { STREAM, EVENT }
