/*
 * License states returned by LicenseLogic.mode; isFull treats FULL and GRACE alike.
 */
package app.dalririx.core.license

enum class LicenseMode { FREE, FULL, GRACE, EXPIRED, REVOKED }
