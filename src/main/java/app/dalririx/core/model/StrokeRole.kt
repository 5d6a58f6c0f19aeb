/*
 * The kinds of stroke a StrokePath can be tagged with; LINE is its default.
 */
package app.dalririx.core.model

enum class StrokeRole { LINE, GUIDE }
