/*
 * Property groups that a Tween can ease separately through propEases.
 */
package app.dalririx.core.model

enum class TweenProp { POSITION, ROTATION, SCALE, COLOR, FILTERS }
