/*
 * Checks the JSON reader and writer. Parsing gives JsonValue trees whose objects keep key order,
 * and both compact and pretty encoding parse back to an equal value. Malformed text of several
 * kinds must throw.
 */
package app.dalririx.core.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class JsonTest {
    @Test
    fun `J1 round trip keeps key order, numbers and colours`() {
        val text = """{"z":1,"a":[true,null,"q\"\n\u00e9"],"c":-16777216,"d":0.1,"e":1.5E-7,"m":-0.0,"n":{}}"""
        val v = Json.parse(text) as JsonValue.Obj
        assertEquals(listOf("z", "a", "c", "d", "e", "m", "n"), v.map.keys.toList())
        // The negative number read as an Int is the bit pattern of opaque black, 0xFF000000.
        assertEquals(0xFF000000.toInt(), v.int("c"))
        assertEquals("q\"\né", (v.arr("a")!!.list[2] as JsonValue.Str).value)
        assertEquals(v, Json.parse(v.encode()))
        assertEquals(v, Json.parse(v.encode(pretty = true)))
        assertEquals(1.5E-7, Json.parse(v.encode()).let { (it as JsonValue.Obj).num("e") })
    }

    @Test
    fun `bad text throws`() {
        // Cases cover empty text, an unclosed object and string, a trailing comma, a missing
        // colon, a cut literal, two top-level values, a lone minus and junk after a number.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "tru", "1 2", "\"open", "-", "01x")) {
            assertThrows(Exception::class.java, { Json.parse(bad) }, bad)
        }
    }
}
