/*
 * Applies a chain of per-pixel filters to packed ARGB int arrays of size w×h, in the order the
 * filter list gives. Colour channels are treated as premultiplied by alpha. `apply` feeds each
 * filter the previous filter's output. Blur and the shadow/glow path share the separable box blur.
 * Shadow builds an alpha mask, blurs it, may shift it, and composites it with `over`. `margin`
 * gives the padding a caller needs around the content so blurred or offset pixels are not clipped.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterType
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 像素滤镜。
 * 链顺序 = Filter 列表顺序；blurX/Y 与 distance 乘以调用方传入的缩放 k。
 * 全逐像素，无 GPU 依赖。
 */
object PixelFilters {
    /**
     * Sums the reach of every filter, scaled by k, then rounds and adds 2. Example: blurX 4, blurY
     * 8, k 1.5 and a drop shadow at distance 4 gives 12 + 6 = 18, so the result is 20.
     */
    fun margin(filters: List<Filter>, k: Double): Int {
        var m = 0.0
        for (f in filters) m += max(f.blurX, f.blurY) * k + if (f.type == FilterType.DROP_SHADOW) f.distance * k else 0.0
        return m.roundToInt() + 2
    }

    /**
     * With an empty list, the same `src` array is returned, not a copy. The blur radius is half of
     * blurX·k because the box radius is measured from the centre.
     */
    fun apply(src: IntArray, w: Int, h: Int, filters: List<Filter>, k: Double): IntArray {
        var cur = src
        for (f in filters) {
            cur = when (f.type) {
                FilterType.BLUR -> blur(cur, w, h, f.blurX * k / 2, f.blurY * k / 2, f.quality)
                FilterType.DROP_SHADOW -> shadow(cur, w, h, f, k, true)
                FilterType.GLOW -> shadow(cur, w, h, f, k, false)
                FilterType.ADJUST_COLOR -> adjustColor(cur, f)
            }
        }
        return cur
    }

    // ── AdjustColor：3×5 矩阵 = 亮度/对比/饱和/色相的乘法链合成 ──────
    fun adjustMatrix(f: Filter): DoubleArray {
        // 行主序 3×5：每行 (r,g,b,a,offset)，a 列不参与。从恒等开始逐个左乘（顺序：brightness→contrast→saturation→hue）
        var m = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        // Composes `cm` after the current `m`, treating both as 3×4 affine maps with an implicit
        // last row (0,0,0,1). The alpha column (index 3) is never read, and `cm`'s offset is added
        // once. Because of this order, brightness acts on the colour first and hue acts last.
        fun mul(cm: DoubleArray) {
            val n = DoubleArray(15)
            for (r in 0 until 3) for (c in 0 until 5) {
                var s = 0.0
                for (k in 0 until 3) s += cm[r * 5 + k] * m[k * 5 + c]
                if (c == 4) s += cm[r * 5 + 4]
                n[r * 5 + c] = s
            }
            m = n
        }
        run {   // brightness：各通道加 v 偏移
            val v = f.brightness.coerceIn(-100.0, 100.0) / 100.0
            if (v != 0.0) mul(doubleArrayOf(1.0, 0.0, 0.0, 0.0, v, 0.0, 1.0, 0.0, 0.0, v, 0.0, 0.0, 1.0, 0.0, v))
        }
        run {   // contrast：负值按比例压缩，正值放大（上限 99），围绕 0.5 缩放
            val c = f.contrast.coerceIn(-100.0, 100.0)
            if (c != 0.0) {
                // Examples: c = -50 gives mm 0.5 and t 0.25, so 0→0.25 and 1→0.75. c = 50 gives mm
                // 2 and t -0.5. Capping c at 99 keeps 1 - c/100 from reaching zero; c = 100 yields
                // mm 100.
                val mm = if (c < 0) (c + 100) / 100 else 1 / (1 - min(c, 99.0) / 100)
                val t = (1 - mm) * 0.5
                mul(doubleArrayOf(mm, 0.0, 0.0, 0.0, t, 0.0, mm, 0.0, 0.0, t, 0.0, 0.0, mm, 0.0, t))
            }
        }
        run {   // saturation：-100..100，0=不变；正值放大 3 倍
            val s = f.saturation.coerceIn(-100.0, 100.0)
            if (s != 0.0) {
                // s = 100 gives mul3 4, and s = -100 gives 0, which sets all three rows to the
                // same luminance weights, i.e. greyscale. Each row sums to 1 for any s, so greys
                // are unchanged.
                val mul3 = if (s > 0) 1 + s * 3 / 100 else 1 + s / 100          // s=0→1=identity
                val r = (1 - mul3) * 0.3086; val g = (1 - mul3) * 0.6094; val b = (1 - mul3) * 0.0820
                mul(doubleArrayOf(r + mul3, g, b, 0.0, 0.0, r, g + mul3, b, 0.0, 0.0, r, g, b + mul3, 0.0, 0.0))
            }
        }
        run {   // hue：度→色相旋转矩阵
            val hdeg = f.hue.coerceIn(-180.0, 180.0)
            if (hdeg != 0.0) {
                // For every angle, each row's 0.213/0.715/0.072 coefficients sum to 1, and the cos
                // and sin terms cancel across the row, so neutral greys keep their value.
                val rad = Math.toRadians(hdeg); val cos = cos(rad); val sin = sin(rad)
                mul(doubleArrayOf(
                    0.213 + cos * (1 - 0.213) + sin * -0.213, 0.715 + cos * -0.715 + sin * -0.715, 0.072 + cos * -0.072 + sin * (1 - 0.072), 0.0, 0.0,
                    0.213 + cos * -0.213 + sin * 0.143, 0.715 + cos * (1 - 0.715) + sin * 0.140, 0.072 + cos * -0.072 + sin * -0.283, 0.0, 0.0,
                    0.213 + cos * -0.213 + sin * -(1 - 0.213), 0.715 + cos * -0.715 + sin * 0.715, 0.072 + cos * (1 - 0.072) + sin * 0.072, 0.0, 0.0))
            }
        }
        return m
    }

    private fun adjustColor(src: IntArray, f: Filter): IntArray {
        val m = adjustMatrix(f)
        return IntArray(src.size).also { out ->
            for (i in src.indices) {          // 除以 a 得 0..1→矩阵→再乘回 a
                val px = src[i]; val a = px ushr 24
                if (a == 0) continue
                val inv = 255.0 / a
                val r = ((px shr 16) and 0xFF) * inv / 255; val g = ((px shr 8) and 0xFF) * inv / 255; val b = (px and 0xFF) * inv / 255
                fun ch(ci: Int): Int {
                    val v = m[ci * 5] * r + m[ci * 5 + 1] * g + m[ci * 5 + 2] * b + m[ci * 5 + 4]
                    return (v.coerceIn(0.0, 1.0) * a).roundToInt().coerceIn(0, a)
                }
                out[i] = (a shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
            }
        }
    }

    /**
     * The mask keeps only source alpha. With `inner` it is inverted, so blurring bleeds the
     * outside inward. Only drop shadows (outer = true) are offset; glows are not.
     */
    private fun shadow(src: IntArray, w: Int, h: Int, f: Filter, k: Double, outer: Boolean): IntArray {
        val ca = (f.color ushr 24) / 255.0; val cr = (f.color shr 16) and 0xFF
        val cg = (f.color shr 8) and 0xFF; val cb = f.color and 0xFF
        // 提取 alpha（inner 时取反）→ blur
        val ov = IntArray(w * h) { i ->
            var a = src[i] ushr 24; if (f.inner) a = 255 - a
            a shl 24
        }
        var blurred = blur(ov, w, h, f.blurX * k / 2, f.blurY * k / 2, f.quality)
        if (outer && f.distance != 0.0) {
            val rad = Math.toRadians(f.angle)
            // Angle is in degrees. Example: angle 45, distance 4, k 1 gives 2.83, which rounds to
            // dx = dy = 3.
            val dx = (cos(rad) * f.distance * k).roundToInt(); val dy = (sin(rad) * f.distance * k).roundToInt()
            blurred = shift(blurred, w, h, dx, dy)
        }
        return IntArray(w * h) { i ->
            // v = blurAlpha × strength，上限 1；alpha = color.a × v
            var v = (blurred[i] ushr 24) / 255.0 * f.strength
            if (v > 1.0) v = 1.0
            val alpha = v * ca
            val a = src[i] ushr 24 // 外阴影：knockout 或 hideObject 时不绘制原图
            val ko = !f.inner && (f.knockout || f.hideObject)
            // Multiplying by source alpha confines the inner colour to the shape. It is then drawn
            // over the source, or over transparent 0 when knockout or hideObject is set.
            if (f.inner) {
                // 内发光：色框 alpha = 色 alpha × 形状 alpha，under = knockout||hideObject?0:src
                val koIn = f.knockout || f.hideObject
                over(premulColor(cr, cg, cb, alpha * (a / 255.0)), if (koIn) 0 else src[i])
            } else {
                // For an outer effect, knockout cuts the glow where the object is opaque and
                // returns only the glow. hideObject returns the full glow without the object.
                // Otherwise the source is drawn over the glow.
                val glow = premulColor(cr, cg, cb, if (f.knockout) alpha * (1 - a / 255.0) else alpha)
                if (ko) glow else over(src[i], glow)  // knockout 局部孔洞开关
            }
        }
    }

    // 预乘色：各分量按 a 预乘
    private fun premulColor(r: Int, g: Int, b: Int, alpha: Double): Int {
        // Integer division truncates, e.g. alpha 0.5 gives a 128, and red 255 becomes 128.
        val a = (alpha * 255).roundToInt().coerceIn(0, 255)
        return (a shl 24) or ((r * a / 255) shl 16) or ((g * a / 255) shl 8) or (b * a / 255)
    }

    // 预乘 over（source-over）
    fun over(a: Int, b: Int): Int {
        // Computes a + b·(255 − aα)/255 per channel, alpha included, with +127 for rounding and a
        // cap of 255. Example: a's alpha 128 over an opaque b gives 128 + 127 = 255.
        val af = a ushr 24
        if (af == 255) return a
        if (af == 0) return b
        val inv = 255 - af
        fun ch(shift: Int) = min(255, ((a shr shift) and 0xFF) + (((b shr shift) and 0xFF) * inv + 127) / 255)
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * Each output pixel reads from (x − dx, y − dy), so content moves by +dx, +dy. Uncovered
     * pixels are 0, and pixels moved past the edge are dropped.
     */
    private fun shift(src: IntArray, w: Int, h: Int, dx: Int, dy: Int): IntArray =
        IntArray(w * h).also { out ->
            for (y in 0 until h) for (x in 0 until w) {
                val sx = x - dx; val sy = y - dy
                if (sx in 0 until w && sy in 0 until h) out[y * w + x] = src[sy * w + sx]
            }
        }

    // 盒式模糊：passes 次迭代，每次半径 = r/√passes
    fun blur(src: IntArray, w: Int, h: Int, rx: Double, ry: Double, passes: Int): IntArray {
        // Works on a copy, so `src` is never written. a and b are swapped after every pass, so `a`
        // always holds the latest result.
        var a = src.copyOf()
        var b = IntArray(w * h)
        // Passes are clamped to 1..3, and the radius shrinks by √q so repeated boxes spread about
        // as far as one, e.g. rx 6 with q 3 gives 3.46, which rounds to 3. If both radii round to
        // 0, the copy is returned unblurred.
        val q = passes.coerceIn(1, 3)
        val rxi = (rx / sqrt(q.toDouble())).roundToInt()
        val ryi = (ry / sqrt(q.toDouble())).roundToInt()
        repeat(q) {
            if (rxi > 0) { boxH(a, b, w, h, rxi); a = b.also { b = a } }
            if (ryi > 0) { boxV(a, b, w, h, ryi); a = b.also { b = a } }
        }
        return a
    }

    /**
     * A running sum over a window of 2r+1 pixels, with each channel summed separately. Pixels
     * outside the row count as transparent 0, so edges fade. Adding r before dividing by d rounds
     * to the nearest value.
     */
    private fun boxH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val d = 2 * r + 1
        for (y in 0 until h) {
            val row = y * w
            var aS = 0; var rS = 0; var gS = 0; var bS = 0
            // Primes the window for x = 0, covering −r..r.
            for (x in -r..r) { val p = if (x in 0 until w) src[row + x] else 0; aS += p ushr 24; rS += (p shr 16) and 0xFF; gS += (p shr 8) and 0xFF; bS += p and 0xFF }
            for (x in 0 until w) {
                dst[row + x] = ((aS + r) / d shl 24) or (((rS + r) / d) shl 16) or (((gS + r) / d) shl 8) or ((bS + r) / d)
                // Removes pixel x−r and adds x+r+1, so the sums match the window centred on x+1.
                val out0 = x - r; val in0 = x + r + 1
                val op = if (out0 in 0 until w) src[row + out0] else 0
                val ip = if (in0 in 0 until w) src[row + in0] else 0
                aS += (ip ushr 24) - (op ushr 24); rS += ((ip shr 16) and 0xFF) - ((op shr 16) and 0xFF)
                gS += ((ip shr 8) and 0xFF) - ((op shr 8) and 0xFF); bS += (ip and 0xFF) - (op and 0xFF)
            }
        }
    }

    /**
     * The same sliding-window box as `boxH`, run down each column instead of along each row.
     */
    private fun boxV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val d = 2 * r + 1
        for (x in 0 until w) {
            var aS = 0; var rS = 0; var gS = 0; var bS = 0
            for (y in -r..r) { val p = if (y in 0 until h) src[y * w + x] else 0; aS += p ushr 24; rS += (p shr 16) and 0xFF; gS += (p shr 8) and 0xFF; bS += p and 0xFF }
            for (y in 0 until h) {
                dst[y * w + x] = ((aS + r) / d shl 24) or (((rS + r) / d) shl 16) or (((gS + r) / d) shl 8) or ((bS + r) / d)
                val out0 = y - r; val in0 = y + r + 1
                val op = if (out0 in 0 until h) src[out0 * w + x] else 0
                val ip = if (in0 in 0 until h) src[in0 * w + x] else 0
                aS += (ip ushr 24) - (op ushr 24); rS += ((ip shr 16) and 0xFF) - ((op shr 16) and 0xFF)
                gS += ((ip shr 8) and 0xFF) - ((op shr 8) and 0xFF); bS += (ip and 0xFF) - (op and 0xFF)
            }
        }
    }

}
