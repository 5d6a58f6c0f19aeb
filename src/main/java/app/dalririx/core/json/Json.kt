/*
 * Reads JSON text into the JsonValue tree and writes the tree back as text. Objects keep their key
 * order and every number is read as a Double; numbers are written so that they read back to the
 * same Double.
 */
package app.dalririx.core.json

/** JSON text reader and writer for [JsonValue]. */
object Json {

    /** Parses [text] holding any JSON value; malformed text throws [IllegalArgumentException]. */
    fun parse(text: String): JsonValue {
        // The reader's index starts at 0. value() skips leading whitespace itself, so only
        // trailing whitespace needs the skipWs below. Anything left after that, such as the second
        // number in "1 2", fails with its index rather than being ignored.
        val r = Reader(text)
        val v = r.value()
        r.skipWs()
        if (r.i != text.length) r.fail("trailing text")
        return v
    }

    /** Appends [v] to [sb]; [pretty] indents nested values by two spaces from level [indent]. */
    fun write(v: JsonValue, sb: StringBuilder, pretty: Boolean, indent: Int) {
        // Each branch only appends to sb. Arrays and objects recurse with indent + 1, so in pretty
        // mode an element at depth n starts on a new line after 2n spaces.
        when (v) {
            is JsonValue.Null -> sb.append("null")
            is JsonValue.Bool -> sb.append(v.value)
            is JsonValue.Num -> number(v.value, sb)
            is JsonValue.Str -> string(v.value, sb)
            is JsonValue.Arr -> {
                sb.append('[')
                // A comma goes before every element except the first, so no trailing comma is
                // written.
                v.list.forEachIndexed { n, item ->
                    if (n > 0) sb.append(',')
                    if (pretty) newline(sb, indent + 1)
                    write(item, sb, pretty, indent + 1)
                }
                // The closing newline is added only after at least one element, so an empty array
                // stays "[]" even when pretty.
                if (pretty && v.list.isNotEmpty()) newline(sb, indent)
                sb.append(']')
            }
            is JsonValue.Obj -> {
                sb.append('{')
                var n = 0
                for ((k, item) in v.map) {
                    if (n++ > 0) sb.append(',')
                    if (pretty) newline(sb, indent + 1)
                    string(k, sb)
                    // Pretty output puts a space after the colon, as in {"a": 1}; compact output
                    // writes {"a":1}.
                    sb.append(if (pretty) ": " else ":")
                    write(item, sb, pretty, indent + 1)
                }
                if (pretty && v.map.isNotEmpty()) newline(sb, indent)
                sb.append('}')
            }
        }
    }

    private fun newline(sb: StringBuilder, level: Int) {
        sb.append('\n')
        repeat(level) { sb.append("  ") }
    }

    /** Whole numbers are written without a fraction (but -0.0 keeps its sign); other values in their shortest exact form. */
    private fun number(d: Double, sb: StringBuilder) {
        when {
            !d.isFinite() -> sb.append("null")
            // Worked cases: 3.0 gives "3". 1e15 fails the size test and falls to toString, giving
            // "1.0E15". For -0.0 the test d != 0.0 is false because -0.0 equals 0.0, and 1 / d is
            // -Infinity, so it also falls to toString and gives "-0.0". For 0.0, 1 / d is
            // +Infinity, so it gives "0". NaN and infinities become null because JSON has no
            // literal for them.
            d == Math.rint(d) && Math.abs(d) < 1e15 && (d != 0.0 || 1 / d > 0) -> sb.append(d.toLong())
            else -> sb.append(d.toString())
        }
    }

    private fun string(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    /**
     * A single cursor i walks s. Each parse method is entered with i on its first character and
     * returns with i just past what it consumed. fail() reports the current i, so the error index
     * points where reading stopped.
     */
    private class Reader(val s: String) {
        var i = 0

        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON: $what at $i")

        fun skipWs() {
            // Only space, LF, CR and tab are skipped, the four whitespace characters JSON allows.
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun value(): JsonValue {
            skipWs()
            if (i >= s.length) fail("unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JsonValue.Str(str())
                't' -> word("true", JsonValue.Bool(true))
                'f' -> word("false", JsonValue.Bool(false))
                'n' -> word("null", JsonValue.Null)
                else -> if (c == '-' || c in '0'..'9') num() else fail("unexpected '$c'")
            }
        }

        /**
         * startsWith checks the whole word at i, so "tru" fails here. "trux" also fails here,
         * since the fourth character does not match.
         */
        fun word(w: String, v: JsonValue): JsonValue {
            if (!s.startsWith(w, i)) fail("bad literal")
            i += w.length
            return v
        }

        fun obj(): JsonValue.Obj {
            val o = JsonValue.Obj()
            i++
            skipWs()
            // The opening brace was consumed above. An empty object returns at once. Otherwise
            // each round must start with a quoted key, so a trailing comma as in {"a":1,} fails
            // with "expected key".
            if (i < s.length && s[i] == '}') { i++; return o }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') fail("expected key")
                val k = str()
                skipWs()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++
                o.map[k] = value()
                skipWs()
                if (i >= s.length) fail("unexpected end")
                // The separator is consumed by i++. On a wrong character i is stepped back first,
                // so the reported index is that character's position.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return o
                    else -> { i--; fail("expected ',' or '}'") }
                }
            }
        }

        fun arr(): JsonValue.Arr {
            val a = JsonValue.Arr()
            i++
            skipWs()
            if (i < s.length && s[i] == ']') { i++; return a }
            while (true) {
                // value() is called straight after a comma. So in [1,] it meets ']' and fails with
                // "unexpected".
                a.list.add(value())
                skipWs()
                if (i >= s.length) fail("unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return a
                    else -> { i--; fail("expected ',' or ']'") }
                }
            }
        }

        fun str(): String {
            val sb = StringBuilder()
            // i++ skips the opening quote. The result is built in a StringBuilder, and the loop
            // returns on the closing quote.
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > s.length) fail("bad escape")
                                sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("bad escape"))
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    // Raw characters below space must be escaped inside a JSON string, so they are
                    // rejected.
                    c < ' ' -> fail("control character in string")
                    else -> sb.append(c)
                }
            }
        }

        fun num(): JsonValue.Num {
            val start = i
            if (s[i] == '-') i++
            val digits = i
            while (i < s.length && s[i] in '0'..'9') i++
            if (i == digits) fail("bad number")
            if (i < s.length && s[i] == '.') {
                i++
                val f = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == f) fail("bad number")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                val e = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == e) fail("bad number")
            }
            return JsonValue.Num(s.substring(start, i).toDouble())
        }
    }
}

/** An array of [items]. */
fun jsonArr(items: List<JsonValue>): JsonValue.Arr = JsonValue.Arr(items.toMutableList())

/** An object of [pairs] in order; values are wrapped as [JsonValue.Obj.put] does, and nulls are left out. */
fun jsonObj(vararg pairs: Pair<String, Any?>): JsonValue.Obj {
    val o = JsonValue.Obj()
    // Each value is dispatched by its runtime type. A value that is null, or of any type other
    // than JsonValue, String, Number or Boolean, matches no put and is left out.
    for ((k, v) in pairs) {
        when (v) {
            null -> {}
            is JsonValue -> o.put(k, v)
            is String -> o.put(k, v)
            is Number -> o.put(k, v)
            is Boolean -> o.put(k, v)
        }
    }
    return o
}
