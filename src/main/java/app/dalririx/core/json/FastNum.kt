/*
 * Number text helpers for the hot paths of path data: rounded decimal output with no trailing
 * zeros, and a plain decimal token read without allocating a substring.
 */
package app.dalririx.core.json

object FastNum {
    private val POW10 = DoubleArray(19) { Math.pow(10.0, it.toDouble()) }

    /** Appends [v] rounded half away from zero to [decimals] places, trailing zeros dropped. */
    fun appendRounded(v: Double, decimals: Int, sb: StringBuilder) {
        val scale = POW10[decimals]
        val scaled = Math.abs(v) * scale
        if (!scaled.isFinite() || scaled >= 9e15) { sb.append(v); return }
        val r = Math.round(scaled)
        if (r == 0L) { sb.append('0'); return }
        if (v < 0) sb.append('-')
        val p = scale.toLong()
        sb.append(r / p)
        var frac = r % p
        if (frac == 0L) return
        var width = decimals
        while (frac % 10 == 0L) { frac /= 10; width-- }
        sb.append('.')
        val f = frac.toString()
        repeat(width - f.length) { sb.append('0') }
        sb.append(f)
    }

    /** Reads the decimal token `[-+]digits[.digits]` in [s] from [start] to [end] (no exponent). */
    fun parse(s: String, start: Int, end: Int): Double {
        var i = start
        var neg = false
        if (i < end && (s[i] == '-' || s[i] == '+')) { neg = s[i] == '-'; i++ }
        var m = 0L
        var digits = 0
        var fracDigits = 0
        var dot = false
        while (i < end) {
            val c = s[i++]
            if (c == '.') { dot = true; continue }
            m = m * 10 + (c - '0')
            digits++
            if (dot) fracDigits++
        }
        // Beyond 15 digits the mantissa is no longer exact: leave it to the full parser.
        if (digits > 15) return s.substring(start, end).toDouble()
        val v = if (fracDigits == 0) m.toDouble() else m / POW10[fracDigits]
        return if (neg) -v else v
    }
}
