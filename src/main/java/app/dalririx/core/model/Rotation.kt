/*
 * Four rotation choices as an enum: AUTO, NONE, CW, CCW.
 */
package app.dalririx.core.model

enum class Rotation { AUTO, NONE, CW, CCW }
