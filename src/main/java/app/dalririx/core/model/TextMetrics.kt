/*
 * Estimates a text element's width and height through a swappable measurer, which by default is
 * the character-count approximation below. Text is split on newlines, and when a box width is set
 * each line is wrapped into fixed-size chunks.
 */
package app.dalririx.core.model

object TextMetrics {
    /** Dışarıdan bağlanabilen ölçer; bağlanmazsa yaklaşık yedek (approx) kullanılır. */
    @Volatile
    var measurer: Measurer = Measurer { approx(it) }

    fun interface Measurer { fun size(t: TextElement): Pair<Double, Double> }

    fun size(t: TextElement): Pair<Double, Double> = measurer.size(t)

    fun approx(t: TextElement): Pair<Double, Double> {
        val st = t.style
        // advance ≈ font-size × faktör; aralık ince ayarı (letter-spacing) her karaktere eklenir
        val adv = st.size * (if (st.bold) 0.6 else 0.55) + st.size * st.letterSpacing
        val rawLines = t.text.split('\n')
        val lines: List<Int> = buildList {
            for (ln in rawLines) {
                val ww = t.boxWidth
                if (ww == null || ln.isEmpty()) add(ln.length)
                else {
                    // For example, size 36, not bold and no letter spacing give adv 19.8, and a
                    // box width of 100 gives cap 5, so a 12-character line wraps into 5, 5 and 2.
                    val cap = maxOf(1, (ww / adv).toInt())
                    // satırı kutu genişliğine sığan karakter sayılarına böl
                    for (k in 0 until maxOf(1, (ln.length + cap - 1) / cap)) add(minOf(cap, ln.length - k * cap))
                }
            }
        }
        // A set box width is returned unchanged; otherwise the longest line decides, with 0.3 ×
        // size as the floor for empty text.
        val w = t.boxWidth ?: ((lines.maxOrNull() ?: 0) * adv).coerceAtLeast(st.size * 0.3)
        val h = maxOf(1, lines.size) * st.size * 1.17 * st.lineSpacing
        return w to h
    }
}
