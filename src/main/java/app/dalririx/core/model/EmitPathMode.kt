/*
 * Chooses whether emission uses a path's EDGE or its AREA.
 */
package app.dalririx.core.model

enum class EmitPathMode { EDGE, AREA }
