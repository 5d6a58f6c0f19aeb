/*
 * Light-pick modes; anything but OFF turns an empty press into PICK.
 */
package app.dalririx.core.editor

enum class LightPick { OFF, TARGETS, EXCLUDE }
