/*
 * Checks that texts follow the global I18n.lang. A Tr pair and L pick their string when read.
 * plural chooses among three Russian forms by the count. Lang parses system locale strings and
 * short codes, and an unknown code gives null.
 */
package app.dalririx.core.i18n

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class I18nTest {
    /**
     * The language is global state, so it is put back to English after every test to keep other
     * tests unaffected.
     */
    @AfterEach
    fun reset() { I18n.lang = Lang.EN }

    @Test
    fun `J2 texts follow the current language`() {
        val t = Tr("Layer", "Слой")
        assertEquals("Layer", t.get())
        I18n.lang = Lang.fromSystem("ru_RU")
        assertEquals("Слой", t.get())
        assertEquals("Слой", L("Layer", "Слой"))
        // 21 takes the singular form, 3 the few form, and 12 the many form even though it ends in
        // 2.
        assertEquals("21 кадр", plural(21, "frame", "frames", "кадр", "кадра", "кадров"))
        assertEquals("12 кадров", plural(12, "frame", "frames", "кадр", "кадра", "кадров"))
        assertEquals("3 кадра", plural(3, "frame", "frames", "кадр", "кадра", "кадров"))
        I18n.lang = Lang.EN
        assertEquals("1 frame", plural(1, "frame", "frames", "кадр", "кадра", "кадров"))
        assertEquals(Lang.EN, Lang.fromSystem(null))
        assertEquals(Lang.RU, Lang.fromCode("ru"))
        assertNull(Lang.fromCode("de"))
    }
}
