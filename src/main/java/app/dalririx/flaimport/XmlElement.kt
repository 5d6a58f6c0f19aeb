/*
 * Parsed XML node holding its name, its attributes, lazily created children and its text.
 */
package app.dalririx.flaimport

/** Узел дерева. attrs — плоский массив пар имя,значение. */
class XmlElement(val tagName: String, private val attrs: Array<String>) {
    var kids: ArrayList<XmlElement>? = null
    var text: String? = null

    /**
     * Linear scan over name,value pairs that returns the first match, or an empty string when the
     * name is absent.
     */
    fun getAttribute(name: String): String {
        var i = 0
        while (i < attrs.size) {
            if (attrs[i] == name) return attrs[i + 1]
            i += 2
        }
        return ""
    }

    /**
     * Own text, already joined by parse from all its segments, then each child's textContent: text
     * 'a', child 'b', then text 'c' yields 'acb'.
     */
    val textContent: String get() {
        val k = kids
        if (k.isNullOrEmpty()) return text ?: ""
        val base = text ?: ""
        val sb = StringBuilder(base)
        for (c in k) sb.append(c.textContent)
        return sb.toString()
    }
}
