/*
 * Pure decisions over a Lease and trusted time: which LicenseMode applies, when to refresh, and
 * the retry backoff.
 */
package app.dalririx.core.license

/** 纯函数（无 IO）：状态判定 / 刷新时机 / 退避延迟。 */
object LicenseLogic {
    fun mode(lease: Lease?, now: Long, revoked: Boolean, needsLogin: Boolean): LicenseMode = when {
        revoked -> LicenseMode.REVOKED
        lease == null -> LicenseMode.FREE
        now < lease.expiresAt -> LicenseMode.FULL
        // Grace applies only when no login is needed. For example, expiresAt 1000, grace 600 and
        // now 1200 give GRACE, while now 1600 gives EXPIRED.
        !needsLogin && now < lease.expiresAt + lease.graceSeconds -> LicenseMode.GRACE
        else -> LicenseMode.EXPIRED
    }
    fun isFull(mode: LicenseMode): Boolean = mode == LicenseMode.FULL || mode == LicenseMode.GRACE

    const val REFRESH_BEFORE = 24L * 3600 // 授权过期前 24h 内要求尝试换发
    fun shouldRefresh(lease: Lease?, now: Long): Boolean = lease == null || lease.expiresAt - now < REFRESH_BEFORE

    // 60 → 120 → 300 → 900 → 1800 → cap 3600
    fun retryDelaySeconds(failures: Int): Long {
        val ladder = longArrayOf(60, 120, 300, 900, 1800, 3600)
        // Negative failure counts map to 60 s, and five or more failures stay at 3600 s.
        return ladder[failures.coerceIn(0, ladder.size - 1)]
    }
}
