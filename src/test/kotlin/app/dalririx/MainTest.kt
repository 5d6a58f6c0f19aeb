/*
 * Runs the program's main on a temporary directory with the stickman demo and captures standard
 * output. It checks that the run reports free licence mode, writes a project that reads back with
 * at least one scene, and exports a .fla zip whose first entry is named mimetype. ProLimits.isPro
 * and System.out are global, so both are saved first and restored in finally, even when main
 * throws.
 */
package app.dalririx

import app.dalririx.core.editor.ProLimits
import app.dalririx.format.AnixFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class MainTest {
    @Test
    fun `S1 the start runs a demo end to end in free mode`(@TempDir dir: File) {
        val before = ProLimits.isPro
        val out = System.out
        val printed = ByteArrayOutputStream()
        try {
            System.setOut(PrintStream(printed, true, "UTF-8"))
            main(arrayOf(dir.path, "stickman"))
            assertFalse(ProLimits.pro)
        } finally {
            System.setOut(out)
            ProLimits.isPro = before
        }
        val text = printed.toString("UTF-8")
        assertTrue(text.startsWith("Licence: FREE"), text)
        val project = File(dir, "stickman.${AnixFormat.EXT}")
        assertTrue(project.inputStream().use { AnixFormat.read(it) }.document.scenes.isNotEmpty())
        val fla = File(dir, "stickman.fla")
        assertEquals("mimetype", java.util.zip.ZipInputStream(fla.inputStream()).use { it.nextEntry!!.name })
        assertTrue(text.contains("Exported ${fla.path}"), text)
    }
}
