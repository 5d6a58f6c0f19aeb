/*
 * Converts packed ARGB ints to and from #RRGGBBAA text and mixes or re-alphas them channel by
 * channel. Text puts alpha last while the int keeps it in the top byte, so the two conversions
 * reorder bytes oppositely.
 */
package app.dalririx.core.model

object Colors {
    /**
     * For example, 0x80FF0000 becomes "#FF000080".
     */
    fun toHex(argb: Int): String =
        "#%02X%02X%02X%02X".format((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF, (argb ushr 24) and 0xFF)

    fun fromHex(s: String): Int {
        val c = s.removePrefix("#")
        // Six digits mean opaque and any other length gives opaque black. Non-hex digits make
        // toInt throw NumberFormatException.
        return when (c.length) {
            6 -> (0xFF shl 24) or c.toInt(16)
            8 -> (c.substring(0, 6).toInt(16)) or (c.substring(6, 8).toInt(16) shl 24)
            else -> 0xFF shl 24 and 0xFFFFFFFF.toInt()
        }
    }

    fun withAlpha(argb: Int, alpha: Double): Int {
        // Alpha 0.5 rounds to 128.
        val a = Math.round(alpha.coerceIn(0.0, 1.0) * 255).toInt()
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    private fun channelOf(c: Int, shift: Int) = (c shr shift) and 0xFF

    fun lerp(a: Int, b: Int, t: Double): Int {
        fun ch(shift: Int): Int =
            Math.round(channelOf(a, shift) + (channelOf(b, shift) - channelOf(a, shift)) * t).toInt().coerceIn(0, 255)
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    fun alpha(argb: Int): Double = ((argb ushr 24) and 0xFF) / 255.0
}
