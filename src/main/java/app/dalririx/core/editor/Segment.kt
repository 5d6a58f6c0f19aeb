package app.dalririx.core.editor

import app.dalririx.core.model.Vec2

/**
 * One edge of a polyline from `a` to `b`. `owner` is the polyline it came from and `idx`
 * its edge index within that polyline.
 */
data class S(val a: Vec2, val b: Vec2, val owner: Int, val idx: Int)
