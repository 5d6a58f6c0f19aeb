/*
 * Describes a colour adjustment in one of four modes and reduces every mode to the same eight
 * numbers: r, g, b, a multipliers, then offsets. transform does that reduction and asAdvanced
 * stores the result as explicit ADVANCED fields. lerp blends two effects and converts both to
 * ADVANCED when their modes differ and neither is NONE.
 */
package app.dalririx.core.model

data class ColorEffect(
    val mode: ColorMode = ColorMode.NONE,

    val brightness: Double = 0.0,

    val tintColor: Int = 0xFFFFFFFF.toInt(),

    val tintAmount: Double = 0.0,

    val rm: Double = 1.0, val gm: Double = 1.0, val bm: Double = 1.0, val am: Double = 1.0,
    val ro: Double = 0.0, val go: Double = 0.0, val bo: Double = 0.0, val ao: Double = 0.0,
) {
    val isNone get() = mode == ColorMode.NONE

    fun transform(): DoubleArray = when (mode) {
        ColorMode.NONE -> doubleArrayOf(1.0, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0)
        ColorMode.BRIGHTNESS -> {
            val b = brightness.coerceIn(-1.0, 1.0)
            // Positive b fades toward white. For example, b = 0.5 maps a channel of 0 to 127.5 and
            // keeps 255 at 255. Negative b only scales channels toward black.
            if (b >= 0) doubleArrayOf(1 - b, 1 - b, 1 - b, 1.0, 255 * b, 255 * b, 255 * b, 0.0)
            else doubleArrayOf(1 + b, 1 + b, 1 + b, 1.0, 0.0, 0.0, 0.0, 0.0)
        }
        ColorMode.TINT -> {
            val t = tintAmount.coerceIn(0.0, 1.0)
            val c = tintColor
            // Each channel keeps 1 - t of itself and gains t times the tint channel. Alpha is
            // never changed, whatever the tint colour's alpha is.
            doubleArrayOf(
                1 - t, 1 - t, 1 - t, 1.0,
                t * ((c shr 16) and 0xFF), t * ((c shr 8) and 0xFF), t * (c and 0xFF), 0.0,
            )
        }
        ColorMode.ADVANCED -> doubleArrayOf(rm, gm, bm, am, ro, go, bo, ao)
    }

    /**
     * Lets lerp blend two different modes component by component.
     */
    fun asAdvanced(): ColorEffect {
        val m = transform()
        return ColorEffect(
            mode = ColorMode.ADVANCED,
            rm = m[0], gm = m[1], bm = m[2], am = m[3],
            ro = m[4], go = m[5], bo = m[6], ao = m[7],
        )
    }

    companion object {
        fun lerp(a: ColorEffect, b: ColorEffect, t: Double): ColorEffect {
            if (a == b) return a
            // Mixed modes are rebuilt as matrices first, because brightness and tint fields of
            // different modes cannot be blended directly.
            if (a.mode != b.mode && !a.isNone && !b.isNone) {
                return lerp(a.asAdvanced(), b.asAdvanced(), t)
            }
            val mode = if (a.isNone) b.mode else a.mode
            // A NONE side becomes a neutral copy of the other side, so the result takes the other
            // side's mode and tint colour. For example, NONE to TINT with tintAmount 0.8 at t =
            // 0.5 gives TINT with tintAmount 0.4.
            val x = if (a.isNone) b.copy(brightness = 0.0, tintAmount = 0.0, rm = 1.0, gm = 1.0, bm = 1.0, am = 1.0, ro = 0.0, go = 0.0, bo = 0.0, ao = 0.0) else a
            val y = if (b.isNone) a.copy(brightness = 0.0, tintAmount = 0.0, rm = 1.0, gm = 1.0, bm = 1.0, am = 1.0, ro = 0.0, go = 0.0, bo = 0.0, ao = 0.0) else b

            fun l(p: Double, q: Double) = p + (q - p) * t
            fun lc(p: Int, q: Int, shift: Int): Int {
                val pc = (p shr shift) and 0xFF
                val qc = (q shr shift) and 0xFF
                // toInt truncates before the clamp, so 127.9 becomes 127 and t outside 0 to 1
                // cannot push a channel past 0 or 255.
                return l(pc.toDouble(), qc.toDouble()).toInt().coerceIn(0, 255) shl shift
            }
            val tint = lc(x.tintColor, y.tintColor, 24) or lc(x.tintColor, y.tintColor, 16) or
                lc(x.tintColor, y.tintColor, 8) or lc(x.tintColor, y.tintColor, 0)
            return ColorEffect(
                mode = mode,
                brightness = l(x.brightness, y.brightness),
                tintColor = tint,
                tintAmount = l(x.tintAmount, y.tintAmount),
                rm = l(x.rm, y.rm), gm = l(x.gm, y.gm), bm = l(x.bm, y.bm), am = l(x.am, y.am),
                ro = l(x.ro, y.ro), go = l(x.go, y.go), bo = l(x.bo, y.bo), ao = l(x.ao, y.ao),
            )
        }
    }
}
