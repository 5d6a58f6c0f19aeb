/*
 * Builders shared by the editor tests. rectEditor turns on object drawing before committing its
 * rectangle, so the result is a separate object shape. box wraps a 40x40 square in a one-layer,
 * one-keyframe graphic symbol whose layer, shape and fill ids are derived from the symbol id.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Document
import app.dalririx.core.model.DrawingMode
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.Vec2

/**
 * Accepts any Number, so tests can write integer coordinates.
 */
internal fun v(x: Number, y: Number) = Vec2(x.toDouble(), y.toDouble())

/** An editor with one object rectangle from (20,20) to (60,60) at frame 0. */
internal fun rectEditor(): Editor {
    val e = Editor(Document.new("t", 400, 300, 24))
    e.setObjectDrawing(true)
    e.commitShape(v(20, 20), v(60, 60), ellipse = false)
    return e
}

/** A graphic symbol [id] holding one 40x40 object square. */
internal fun box(id: String, color: Int = 0xFFFF0000.toInt()) = Symbol(id, id, SymbolType.GRAPHIC, listOf(Layer("l$id", "L",
    keyframes = listOf(Keyframe(0, 1, listOf(ShapeElement("s$id", mode = DrawingMode.OBJECT,
        fills = listOf(Fill("f$id", color, PathData.rect(0.0, 0.0, 40.0, 40.0))))))))))
