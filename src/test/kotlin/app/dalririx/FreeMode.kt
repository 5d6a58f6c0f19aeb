package app.dalririx

import app.dalririx.core.editor.ProLimits
import app.dalririx.core.license.LicenseLogic
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * Every test class runs behind the licence check, as the start does: with no lease the state is
 * free mode, so the free-version limits hold. A test that needs Pro sets it to paid in its own
 * code and puts free back with [free] after itself.
 */
class FreeMode : BeforeAllCallback {
    override fun beforeAll(context: ExtensionContext) = free()

    companion object {
        fun free() {
            val mode = LicenseLogic.mode(null, System.currentTimeMillis() / 1000, revoked = false, needsLogin = false)
            ProLimits.isPro = { LicenseLogic.isFull(mode) }
        }
    }
}
