/*
 * Lists the media kinds a media item may be.
 */
package app.dalririx.core.model

enum class MediaKind { IMAGE, AUDIO }
