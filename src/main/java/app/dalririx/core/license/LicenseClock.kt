/*
 * Computes a monotonic-leaning trusted time from the wall clock, the highest time seen so far and
 * an optional server anchor.
 */
package app.dalririx.core.license

object LicenseClock {
    data class Anchor(val serverTime: Long, val elapsedMs: Long, val bootId: Int)

    /**
     * 可信当前时间（unix 秒）。取墙钟与 [maxSeen] 的较大者，调慢时钟不能让 lease 重新生效。
     * 有 anchor 时以服务器时间为下界，同一次启动内再按 elapsedMs 的流逝推算。
     */
    fun now(wallSeconds: Long, maxSeen: Long, anchor: Anchor?, elapsedMs: Long, bootId: Int): Long {
        var t = maxOf(wallSeconds, maxSeen) // ① 钳到历史最大，防调慢
        if (anchor != null) {
            t = maxOf(t, anchor.serverTime) // ② 锚点下界
            // Elapsed time is only comparable within one boot. For example, serverTime 1000,
            // anchor elapsedMs 5000 and current 65000 give 1060.
            if (anchor.bootId == bootId && elapsedMs >= anchor.elapsedMs) // ③ 本次启动内的流逝推算
                t = maxOf(t, anchor.serverTime + (elapsedMs - anchor.elapsedMs) / 1000)
        }
        return t
    }
}
