/*
 * Parses a compact JWS lease and returns a Lease only if every check passes. The checks are:
 * header alg and kid, the ES256 signature over the signing input, the audience, the product, the
 * kid echoed in the body and the device thumbprint. The thumbprint helper produces the string
 * format that the device_key_thumbprint claim is compared against.
 */
package app.dalririx.core.license

import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import java.security.MessageDigest
import java.util.Base64

object LeaseVerifier {
    const val PRODUCT = "symotoon-pro"
    private val b64u = Base64.getUrlDecoder()

    /** 验签（alg / kid / aud / product / device_key_thumbprint）+ 取声明。失败 null。 */
    fun verify(jws: String, keys: Map<String, String>, audience: String, deviceThumbprint: String?): Lease? {
        // Any decoding, JSON or crypto exception becomes null, so callers only ever see a Lease or
        // null.
        return try {
            val parts = jws.split('.')
            if (parts.size != 3) null else {
                val header = Json.parse(String(b64u.decode(parts[0]))) as? JsonValue.Obj ?: return null
                val body = Json.parse(String(b64u.decode(parts[1]))) as? JsonValue.Obj ?: return null
                val kid = header.str("kid") ?: return null
                // The header kid selects the SPKI from keys, so an unknown kid rejects, and the
                // body must later repeat the same kid.
                val spki = keys[kid] ?: return null
                val raw = b64u.decode(parts[2])
                // The raw signature must be exactly 64 bytes because Es256.rawToDer splits it at
                // byte 32. It is verified over the ASCII header.body text before any claim is
                // trusted.
                if (header.str("alg") != "ES256" || raw.size != 64) null
                else if (!Es256.verify(spki, "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII), raw)) null
                else if (body.str("aud") != audience || body.str("product") != PRODUCT || body.str("kid") != kid) null
                else {
                    val tp = body.str("device_key_thumbprint") ?: return null
                    // A null deviceThumbprint skips the binding check, but the claim must still
                    // exist. A missing license_id, device_id, iat or exp rejects, grace is clamped
                    // to 0..2592000 s, and profile defaults to pro.
                    if (deviceThumbprint != null && tp != deviceThumbprint) null
                    else Lease(
                        raw = jws,
                        licenseId = body.str("license_id") ?: return null,
                        deviceId = body.str("device_id") ?: return null,
                        deviceThumbprint = tp,
                        product = PRODUCT,
                        profile = body.str("features_profile") ?: "pro",
                        issuedAt = body.num("iat")?.toLong() ?: return null,
                        expiresAt = body.num("exp")?.toLong() ?: return null,
                        graceSeconds = (body.num("grace")?.toLong() ?: 0L).coerceIn(0, 30L * 86400),
                        tokenId = body.str("jti") ?: "",
                        keyId = kid,
                    )
                }
            }
        } catch (e: Exception) { null }
    }

    /** 设备公钥 SPKI → "sha256:" + hex(sha256(spki))。 */
    fun thumbprint(spki: ByteArray): String =
        "sha256:" + MessageDigest.getInstance("SHA-256").digest(spki).joinToString("") { "%02x".format(it) }
}
