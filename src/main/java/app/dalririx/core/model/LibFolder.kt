package app.dalririx.core.model

/** A folder of the library. */
data class LibFolder(val id: String, val name: String)
