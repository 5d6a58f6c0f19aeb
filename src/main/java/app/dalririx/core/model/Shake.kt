/*
 * Holds the amplitude, frequency and decay values that describe a shake.
 */
package app.dalririx.core.model

data class Shake(val amplitude: Double, val frequency: Double, val decay: Double)
