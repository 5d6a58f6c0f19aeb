/*
 * Parses UTF-8 XML bytes into a tree of XmlElement in one forward pass, keeping open elements on a
 * stack and attaching each new element to the one on top. Character data is buffered and flushed
 * onto the current top element before every start or end tag, so text split by child elements ends
 * up concatenated in the parent's text. Comments, processing instructions and DOCTYPE are skipped,
 * CDATA becomes text, and entities are decoded by decode. Structural errors are thrown as
 * XmlException with the byte offset.
 */
package app.dalririx.flaimport

// Лёгкий парсер XML для читаемых Flash-форматов (XFL, старый XML FLA).
// Работает прямо над исходными байтами: имена тегов и атрибутов берутся из пула
// строк, значения атрибутов режутся без промежуточных массивов.
object MiniXml {
    class XmlException(msg: String) : Exception(msg)

    @Throws(XmlException::class)
    fun parse(b: ByteArray): XmlElement {
        val len = b.size
        var p = 0
        // BOM (EF BB BF) пропускаем.
        if (len >= 3 && (b[0].toInt() and 0xFF) == 0xEF
            && (b[1].toInt() and 0xFF) == 0xBB && (b[2].toInt() and 0xFF) == 0xBF) p = 3

        /**
         * Maps each name to its first String instance, so repeated tag and attribute names share
         * one object.
         */
        val pool = HashMap<String, String>()   // интер имён тегов/атрибутов
        val st = ArrayList<XmlElement>()       // стек узлов
        var root: XmlElement? = null
        val text = StringBuilder()

        fun fail(at: Int, msg: String): Nothing =
            throw XmlException("XML: $msg (позиция $at)")

        /**
         * Names stop at whitespace or one of the listed delimiters; quotes are not delimiters.
         */
        fun isNameEnd(c: Int) = isSpace(c) || c == 61 || c == 62 || c == 47 || c == 60 // = > / <
        fun str(s: Int, e: Int) = String(b, s, e - s, Charsets.UTF_8)
        fun name(s: Int, e: Int): String {
            val t = str(s, e)
            return pool.getOrPut(t) { t }
        }

        /**
         * Text with no open element is dropped, text that is blank after decoding is dropped too,
         * and anything else is appended to text the parent already holds.
         */
        fun flushText() {
            if (text.isEmpty()) return
            val parent = st.lastOrNull()
            if (parent != null) {
                val t = decode(text.toString())
                if (t.isNotBlank()) parent.text = (parent.text ?: "") + t
            }
            text.setLength(0)
        }

        while (p < len) {
            if ((b[p].toInt() and 0xFF) != 60) {
                // текст до следующего '<'
                val s = p
                while (p < len && (b[p].toInt() and 0xFF) != 60) p++
                if (st.isNotEmpty()) {
                    // пробельные отступы между тегами не копим
                    var blank = true
                    // Whitespace-only runs inside elements, such as indentation, are not buffered,
                    // and text before the root or after it closes is ignored entirely.
                    for (k in s until p)
                        if (!isSpace(b[k].toInt() and 0xFF)) { blank = false; break }
                    if (!blank) text.append(str(s, p))
                }
                continue
            }
            // A '<' as the very last byte cannot start any construct.
            if (p + 1 >= len) fail(p, "обрыв файла")
            when (b[p + 1].toInt() and 0xFF) {
                63 -> { // <? ... ?>
                    var q = p + 2
                    // Scans for '?>'; if it never appears, p lands past the end and the loop stops
                    // without an error.
                    while (q + 1 < len && !(b[q].toInt() == 63 && b[q + 1].toInt() == 62)) q++
                    p = q + 2
                }
                33 -> when {
                    p + 3 < len && b[p + 2].toInt() == 45 && b[p + 3].toInt() == 45 -> { // <!--
                        var q = p + 4
                        // An unterminated comment likewise consumes the rest of the input.
                        while (q + 2 < len &&
                              !(b[q].toInt() == 45 && b[q + 1].toInt() == 45 && b[q + 2].toInt() == 62)) q++
                        p = q + 3
                    }
                    p + 8 < len && str(p, p + 9) == "<![CDATA[" -> { // raw до ]]>
                        var q = p + 9
                        while (q + 2 < len &&
                              !(b[q].toInt() == 93 && b[q + 1].toInt() == 93 && b[q + 2].toInt() == 62)) q++
                        if (st.isNotEmpty()) text.append(str(p + 9, q).replace("&", "&amp;"))
                        p = q + 3
                    }
                    else -> { // <!DOCTYPE ...> — скип со счётом вложенных угловых скобок
                        var q = p + 2
                        // Counts nested brackets so an internal subset is skipped whole: with one
                        // inner declaration, depth goes 2 at its '<', back to 1 at its '>', and 0
                        // at the final '>'.
                        var depth = 1
                        while (q < len && depth > 0) {
                            when (b[q].toInt()) {
                                62 -> depth--
                                60 -> depth++
                            }
                            q++
                        }
                        p = q
                    }
                }
                47 -> { // </tag>
                    flushText()
                    var e = p + 2
                    // Pops the innermost open element; the bytes up to '>' are only skipped, so
                    // the closing name is not read.
                    while (e < len && (b[e].toInt() and 0xFF) != 62) e++
                    if (st.isEmpty()) fail(p, "лишний закрывающий тег")
                    st.removeAt(st.size - 1)
                    p = e + 1
                }
                else -> { // <tag attr="..">
                    flushText()
                    val s = p + 1
                    var q = s
                    while (q < len && !isNameEnd(b[q].toInt() and 0xFF)) q++
                    val tn = name(s, q)
                    val attrs = ArrayList<String>(8)
                    var closed = false
                    // Loops over attributes until '>'; a '/' only marks the element as
                    // self-closing, and the loop continues on to the '>'.
                    while (true) {
                        while (q < len && isSpace(b[q].toInt() and 0xFF)) q++
                        if (q >= len) fail(p, "обрыв внутри тега")
                        val c = b[q].toInt() and 0xFF
                        if (c == 62) { q++; break }
                        if (c == 47) { closed = true; q++; continue } // '/>'
                        val ns = q
                        while (q < len && !isNameEnd(b[q].toInt() and 0xFF)) q++
                        if (q == ns) fail(p, "странный символ в теге")
                        val attrName = name(ns, q)
                        while (q < len && isSpace(b[q].toInt() and 0xFF)) q++
                        if (q < len && b[q].toInt() == 61) { // '='
                            q++
                            while (q < len && isSpace(b[q].toInt() and 0xFF)) q++
                            if (q >= len) fail(p, "обрыв значения")
                            val quote = b[q].toInt() and 0xFF
                            if (quote == 34 || quote == 39) {
                                q++
                                val vs = q
                                // The value ends at the next matching quote, so the other quote
                                // kind may appear inside it.
                                while (q < len && (b[q].toInt() and 0xFF) != quote) q++
                                if (q >= len) fail(p, "обрыв значения")
                                attrs.add(attrName)
                                attrs.add(decode(str(vs, q)))
                                q++
                            } else fail(p, "значение без кавычек")
                        } else { // атрибут без значения
                            // A bare name is stored with an empty value, which getAttribute cannot
                            // tell apart from a missing attribute.
                            attrs.add(attrName); attrs.add("")
                        }
                    }
                    val elem = XmlElement(tn, attrs.toTypedArray())
                    val parent = st.lastOrNull()
                    if (parent != null) {
                        // Child lists are created lazily, so a leaf keeps kids null.
                        val list = parent.kids ?: ArrayList<XmlElement>(4).also { parent.kids = it }
                        list.add(elem)
                    } else {
                        // Only one top-level element is allowed, and a second one fails even after
                        // the first is closed.
                        if (root != null) fail(p, "несколько корневых элементов")
                        root = elem
                    }
                    // Self-closing elements never enter the stack, so they receive neither
                    // children nor text.
                    if (!closed) st.add(elem)
                    p = q
                }
            }
        }
        flushText()
        if (st.isNotEmpty()) fail(p, "не закрыт тег ${st.last().tagName}")
        return root ?: fail(p, "нет корневого элемента")
    }

    private fun isSpace(c: Int) = c == 32 || c == 10 || c == 13 || c == 9

    /**
     * Replaces the five predefined entities and decimal or hex references, so '&#65;' and '&#x41;'
     * both give 'A'; an unknown name such as '&nbsp;', an unparsable number or an '&' with no
     * later ';' is copied unchanged.
     */
    private fun decode(s: String): String {
        if (s.indexOf('&') < 0) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c != '&') { sb.append(c); i++; continue }
            val semi = s.indexOf(';', i)
            if (semi < 0) { sb.append(c); i++; continue }
            val ent = s.substring(i + 1, semi)
            val rep = when {
                ent == "lt" -> "<"
                ent == "gt" -> ">"
                ent == "amp" -> "&"
                ent == "quot" -> "\""
                ent == "apos" -> "'"
                ent.startsWith("#x") || ent.startsWith("#X") ->
                    ent.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
                ent.startsWith("#") -> ent.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
                else -> null
            }
            // On a miss only the '&' is emitted and scanning resumes at the next char, so a later
            // valid entity is still found.
            if (rep != null) { sb.append(rep); i = semi + 1 } else { sb.append(c); i++ }
        }
        return sb.toString()
    }
}
