/*
 * The start: runs the engine end to end on a built-in demo project. It takes an output folder and
 * optionally a demo id, sets the Pro status from the licence state first, draws on the demo in an
 * Editor, renders the current frame, saves and re-reads the project file, exports an .fla and
 * prints what each step did.
 */
package app.dalririx

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.learn.Examples
import app.dalririx.core.license.LicenseLogic
import app.dalririx.core.model.Document
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.flaimport.XflWriter
import app.dalririx.format.AnixFormat
import java.io.File
import kotlin.math.sin
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // No lease is held, so the licence state is free mode and every Pro limit stays in force.
    val mode = LicenseLogic.mode(null, System.currentTimeMillis() / 1000, revoked = false, needsLogin = false)
    ProLimits.isPro = { LicenseLogic.isFull(mode) }
    if (args.isEmpty()) {
        System.err.println("usage: <output folder> [demo id: ${Examples.ALL.joinToString { it.id }}]")
        exitProcess(2)
    }
    val out = File(args[0]).apply { mkdirs() }
    val id = args.getOrElse(1) { Examples.ALL.first().id }
    val example = Examples.byId(id) ?: run {
        System.err.println("Unknown demo '$id'. Known demos: ${Examples.ALL.joinToString { it.id }}")
        exitProcess(2)
    }
    println("Licence: $mode (Pro: ${ProLimits.pro})")
    val demo = example.build()
    println("Demo '${example.id}' (${example.title}): ${demo.scenes.first().layers.size} layers, " +
        "${demo.library.symbols.size} symbols, ${demo.tour.size} tour steps")

    // Draw on a new layer: a brush stroke, an outlined rectangle, and a bucket fill inside it.
    val e = Editor(demo)
    e.addLayer(LayerType.NORMAL)
    val stroke = StrokeBuilder(BrushSettings.INK.copy(size = 8.0))
    for (i in 0..40) stroke.add(120.0 + i * 10, 560.0 + 40 * sin(i / 6.0), 0.8)
    e.commitStroke(stroke)
    e.setShapeSettings(e.state.shape.copy(filled = false))
    e.commitShape(Vec2(200.0, 150.0), Vec2(520.0, 400.0), ellipse = false)
    e.setFillColor(0xFFFFC83D.toInt())
    e.setFillAllLayers(false)
    val fill = e.planFill(Vec2(360.0, 275.0))
    e.applyFill(fill)
    val st = e.state
    println("Drew on layer '${st.layer.name}': ${e.currentElements().size} element(s), bucket fill: ${fill::class.simpleName}")

    val ops = RenderPlan.build(st.doc, st.scene, st.frame, RenderOptions())
    println("Frame ${st.frame}: ${ops.size} draw ops " +
        ops.groupingBy { it::class.simpleName }.eachCount().entries.joinToString(prefix = "(", postfix = ")") { "${it.key} ${it.value}" })

    val project = File(out, "${example.id}.${AnixFormat.EXT}")
    project.outputStream().use { AnixFormat.write(AnixFormat.Project(st.doc), it) }
    val back = project.inputStream().use { AnixFormat.read(it) }.document
    fun shapeOf(d: Document) = d.scenes.map { s -> s.layers.map { l -> l.id to l.keyframes.map { it.start to it.elements.map { el -> el.id } } } }
    check(back.name == st.doc.name && shapeOf(back) == shapeOf(st.doc)) { "project read back differs" }
    println("Saved and read back ${project.path} (${project.length()} bytes): same layers, keys and elements")

    val fla = File(out, "${example.id}.fla")
    val notes = fla.outputStream().use { XflWriter().write(st.doc, emptyMap(), it) }
    println("Exported ${fla.path} (${fla.length()} bytes)")
    println("Files written: ${project.path}, ${fla.path}")
    println("Export notes: " + if (notes.isEmpty()) "none" else notes.joinToString("\n  ", prefix = "\n  "))
}
