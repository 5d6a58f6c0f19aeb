/*
 * Verifies ES256 signatures given as the 64-byte JOSE form (r then s, 32 bytes each) by rebuilding
 * the DER SEQUENCE that the JDK SHA256withECDSA verifier expects.
 */
package app.dalririx.core.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * ES256 JWS 验签（JOSE raw r||s ↔ DER）。
 */
object Es256 {
    fun verify(spkiB64: String, data: ByteArray, rawSig: ByteArray): Boolean {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spkiB64.filterNot { it.isWhitespace() })))
        return Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(data) }
            .verify(rawToDer(rawSig))
    }

    fun rawToDer(raw: ByteArray): ByteArray {
        fun enc(b: ByteArray): ByteArray { // INTEGER（最小长度 + 正数补零）
            var i = 0; while (i < b.size - 1 && b[i].toInt() == 0) i++
            val body = b.copyOfRange(i, b.size); val v = if (body[0].toInt() and 0x80 != 0) byteArrayOf(0) + body else body
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        // Assumes exactly 64 bytes; r is bytes 0..31 and s is bytes 32..63.
        val seq = enc(raw.copyOfRange(0, 32)) + enc(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, seq.size.toByte()) + seq
    }
}
