package app.dalririx.core.license

/** 验签 + 校验通过的授权声明。 */
data class Lease(
    val raw: String,              // 原始 JWS
    val licenseId: String,
    val deviceId: String,
    val deviceThumbprint: String,
    val product: String,
    val profile: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val graceSeconds: Long,
    val tokenId: String,
    val keyId: String,
)
