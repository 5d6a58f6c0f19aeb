/*
 * Checks lease verification and the licence rules built on it. Leases are compact ES256 JWS
 * strings signed with P-256 keys the test generates, so verify only ever sees keys that do not
 * match, kids that are not listed, or malformed text. The pure rules are then fed fixed numbers:
 * mode from a lease, a time and two flags; which modes count as full; when to refresh; retry
 * delays for counts -1 to 9; and a clock that runs on from a saved anchor.
 */
package app.dalririx.core.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class LicenseTest {
    /**
     * JWS segments are base64url without padding.
     */
    private val b64u = Base64.getUrlEncoder().withoutPadding()

    /**
     * Each call makes a fresh P-256 pair, the curve ES256 signs with.
     */
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Signs [body] with a key of the test's own; DER signature turned into the 64-byte JOSE form. */
    private fun jws(body: String, kid: String, key: java.security.PrivateKey): String {
        // Header and body are encoded and joined with a dot. The signature covers that joined
        // text, as JWS signing input requires.
        val input = b64u.encodeToString("""{"alg":"ES256","kid":"$kid"}""".toByteArray()) + "." +
            b64u.encodeToString(body.toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(input.toByteArray()) }.sign()
        // A DER ECDSA signature is a SEQUENCE of two INTEGERs, each written as a tag, one length
        // byte and big-endian bytes. int reads the one at offset at and returns it as exactly 32
        // bytes, together with the offset after it. A 33-byte value that carries a sign byte keeps
        // its last 32 bytes, and a shorter one is left-padded with zeros.
        fun int(at: Int): Pair<ByteArray, Int> {
            val len = der[at + 1].toInt()
            val v = der.copyOfRange(at + 2, at + 2 + len).let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
            return ByteArray(32 - v.size) + v to at + 2 + len
        }
        // Offset 2 skips the SEQUENCE tag and its one-byte length, and s starts where r ended. The
        // JOSE form is r then s, 64 bytes in all.
        val (r, next) = int(2)
        val (s, _) = int(next)
        return input + "." + b64u.encodeToString(r + s)
    }

    /**
     * aud matches the "app" audience passed to verify below, and product is the verifier's own
     * constant.
     */
    private val body = """{"aud":"app","product":"${LeaseVerifier.PRODUCT}","kid":"k1","device_key_thumbprint":"sha256:00",""" +
        """"license_id":"L","device_id":"D","iat":1,"exp":2}"""

    @Test
    fun `C6 verify refuses malformed, wrongly signed and unknown-key leases`() {
        val signer = keyPair()
        // Only the public half of another key is listed; nothing signs with it.
        val otherKeys = mapOf("k1" to Base64.getEncoder().encodeToString(keyPair().public.encoded))
        // Signed by a key that is not the one listed under k1, or under a kid that is not listed.
        assertNull(LeaseVerifier.verify(jws(body, "k1", signer.private), otherKeys, "app", null))
        assertNull(LeaseVerifier.verify(jws(body, "k9", signer.private), otherKeys, "app", null))
        assertNull(LeaseVerifier.verify("not.a-lease", otherKeys, "app", null))
        assertNull(LeaseVerifier.verify("", otherKeys, "app", null))
        // 0x7f bytes have the high bit clear, so neither half needs a sign byte. Each INTEGER
        // takes 2 + 32 = 34 bytes, and the SEQUENCE header adds 2, giving 70.
        assertTrue(Es256.rawToDer(ByteArray(64) { 0x7f }).size in 68..72)
        val tp = LeaseVerifier.thumbprint(byteArrayOf(1, 2, 3))
        // The thumbprint is "sha256:" followed by 64 lowercase hex digits, the 32 bytes of a
        // SHA-256 digest.
        assertTrue(tp.matches(Regex("sha256:[0-9a-f]{64}")))
    }

    @Test
    fun `C6 modes, refresh, backoff and clock`() {
        val lease = Lease("", "L", "D", "t", LeaseVerifier.PRODUCT, "pro", 0, 1000, 600, "j", "k")
        assertEquals(LicenseMode.FREE, LicenseLogic.mode(null, 0, false, false))
        // Times 999, 1200 and 1600 sit before the lease's 1000, between 1000 and 1000 + 600 =
        // 1600, and at 1600. These give FULL, GRACE and EXPIRED.
        assertEquals(LicenseMode.FULL, LicenseLogic.mode(lease, 999, false, false))
        assertEquals(LicenseMode.GRACE, LicenseLogic.mode(lease, 1200, false, false))
        // The fourth flag turns the GRACE time 1200 into EXPIRED. The third flag gives REVOKED
        // even at time 0.
        assertEquals(LicenseMode.EXPIRED, LicenseLogic.mode(lease, 1200, false, true))
        assertEquals(LicenseMode.EXPIRED, LicenseLogic.mode(lease, 1600, false, false))
        assertEquals(LicenseMode.REVOKED, LicenseLogic.mode(lease, 0, true, false))
        assertTrue(LicenseLogic.isFull(LicenseMode.GRACE))
        assertFalse(LicenseLogic.isFull(LicenseMode.FREE))
        assertTrue(LicenseLogic.shouldRefresh(lease, 0))
        // The lease as built needs a refresh at time 0, but not once expiresAt is moved out to
        // 100000.
        assertFalse(LicenseLogic.shouldRefresh(lease.copy(expiresAt = 100_000), 0))
        // -1 and 0 share the first delay of 60 s, 2 gets 300 s, and 9 reaches 3600 s.
        assertEquals(listOf(60L, 60L, 300L, 3600L), listOf(-1, 0, 2, 9).map(LicenseLogic::retryDelaySeconds))
        assertEquals(2000, LicenseClock.now(1500, 2000, null, 0, 1))
        // 65000 − 5000 = 60000 adds 60 to the anchor's 1000, so the difference is counted in
        // thousandths. This holds while the last argument, 7, equals the anchor's third field.
        assertEquals(1060, LicenseClock.now(10, 0, LicenseClock.Anchor(1000, 5000, 7), 65000, 7))
        // With 8 not matching the anchor's 7, the result is the anchor's own 1000, not the 10 or 0
        // passed in.
        assertEquals(1000, LicenseClock.now(10, 0, LicenseClock.Anchor(1000, 5000, 7), 65000, 8))
    }
}
