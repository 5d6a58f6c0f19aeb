/*
 * Checks that BridgeProtocol.isBridgeFile accepts names ending in .fla or .xfl in any letter case,
 * and rejects a bare extension without a dot or another extension.
 */
package app.dalririx.core.bridge

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BridgeProtocolTest {
    @Test
    fun `C7 bridge file names`() {
        assertTrue(BridgeProtocol.isBridgeFile("A.FLA"))
        assertTrue(BridgeProtocol.isBridgeFile("b.Xfl"))
        assertFalse(BridgeProtocol.isBridgeFile("fla"))
        assertFalse(BridgeProtocol.isBridgeFile("a.stoon"))
    }
}
