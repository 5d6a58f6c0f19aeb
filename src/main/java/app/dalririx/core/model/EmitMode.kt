/*
 * Lists the four emission modes: CONTINUOUS, BURST, BURSTS and DURATION.
 */
package app.dalririx.core.model

enum class EmitMode { CONTINUOUS, BURST, BURSTS, DURATION }
