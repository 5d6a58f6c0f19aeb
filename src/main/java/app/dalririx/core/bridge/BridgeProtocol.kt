/*
 * Holds the names, intent extra keys and version numbers that the host and the bridge plugin must
 * both use for their intent handoff, plus a check on file names.
 */
package app.dalririx.core.bridge

/**
 * Constants shared by the host and the bridge plugin for their intent handoff, plus the
 * file-name check for files the bridge handles.
 */
object BridgeProtocol {

    /**
     * This handoff version is kept apart from EXPORT_VERSION, so the two numbers can change
     * independently.
     */
    const val VERSION = 1

    const val APP_PACKAGE = "com.meltenex.toon"
    const val PLUGIN_PACKAGE = "com.meltenex.toon.bridge"

    /** The plugin's import activity. */
    const val PLUGIN_ACTIVITY = "com.meltenex.toon.bridge.ImportActivity"

    /** The plugin's export activity. */
    const val PLUGIN_EXPORT_ACTIVITY = "com.meltenex.toon.bridge.ExportActivity"

    const val DOWNLOAD_PATH = "/download"

    const val EXTRA_PROTOCOL = "com.meltenex.toon.bridge.extra.PROTOCOL"

    const val EXTRA_NAME = "com.meltenex.toon.bridge.extra.NAME"

    const val EXTRA_ERROR = "com.meltenex.toon.bridge.extra.ERROR"

    /** Optional free-text notes. */
    const val EXTRA_NOTES = "com.meltenex.toon.bridge.extra.NOTES"

    /** Export file extension. */
    const val EXPORT_EXT = "fla"
    const val EXPORT_VERSION = 1

    /** Whether [name] ends in .fla or .xfl, ignoring case. */
    fun isBridgeFile(name: String): Boolean {
        // The name is lowercased first, so "A.FLA" and "b.Xfl" both match, while "fla" with no dot
        // does not.
        val lower = name.lowercase()
        return lower.endsWith(".fla") || lower.endsWith(".xfl")
    }
}
